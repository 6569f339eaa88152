/*
 * Action that asks PrmDownloadService to show the download result, logging any exception message
 * instead of throwing.
 */
package com.weldarix.osa.prm.controller;

import com.weldarix.osa.prm.core.log.Logger;

final class ShowDownloadResultAction implements Action {
	@Override
	public final void run() {
		try {
			PrmDownloadService.showDownloadResult();
		} catch (Exception e) {
			Logger.logInfo("PrmDownloadService setDownloadNotify:" + e.getMessage());
		}
	}
}
