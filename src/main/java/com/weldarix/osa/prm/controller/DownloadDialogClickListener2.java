package com.weldarix.osa.prm.controller;

import android.content.DialogInterface;

import com.weldarix.osa.prm.activities.ActivityBase;

/**
 * Closes the dialog and reports a login failure; when an update is required, the process is then
 * killed.
 */
final class DownloadDialogClickListener2 implements
		DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		ActivityBase.dialog = null;
		PrmDownloadService.loginFailed();
		
		if (PrmDownloadService.mustUpdate) {
			PrmDownloadService.killProcess();
		}
	}
}
