/*
 * Action wrapper that opens the upgrade dialog and logs any exception instead of letting it escape
 * run.
 */
package com.weldarix.osa.prm.controller;

import com.weldarix.osa.prm.core.log.Logger;

final class ShowUpgradeDialogAction implements Action{
	@Override
	public final void run(){
		try {
			PrmDownloadService.showUpgradeDialog();
		} catch (Exception e) {
			Logger.logInfo("PrmDownloadService showStartDownloadDialog:" + e.getMessage());
		}
	}
}
