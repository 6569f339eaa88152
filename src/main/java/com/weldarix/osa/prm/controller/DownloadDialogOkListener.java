/*
 * Handles the OK button after a download attempt. It clears the current dialog, finishes the
 * upgrade on success, exits when the update is mandatory, and then reopens the upgrade dialog.
 */
package com.weldarix.osa.prm.controller;

import android.content.DialogInterface;

import com.weldarix.osa.prm.activities.ActivityBase;

final class DownloadDialogOkListener implements DialogInterface.OnClickListener{
	@Override
	public final void onClick(DialogInterface dialog, int which){
		ActivityBase.currentDialog = null;
		if (PrmDownloadService.downloadSucceeded){
			PrmDownloadService.finishUpgrade(true);
			if (PrmDownloadService.mustUpdate)
				PrmDownloadService.exitApplication();
		}
		else if (PrmDownloadService.mustUpdate)
			PrmDownloadService.exitApplication();		
		PrmDownloadService.showUpgradeDialog();
	}
}
