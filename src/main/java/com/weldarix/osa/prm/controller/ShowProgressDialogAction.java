/*
 * Action wrapper that shows the download progress dialog and logs any exception instead of
 * propagating it.
 */
package com.weldarix.osa.prm.controller;

import com.weldarix.osa.prm.core.log.Logger;

final class ShowProgressDialogAction implements Action{
	@Override
	public final void run(){
		try {
			PrmDownloadService.showProgressDialog();
		} catch (Exception e) {
			Logger.logInfo("PrmDownloadService crateProcess:" + e.getMessage());
		}
	}
}
