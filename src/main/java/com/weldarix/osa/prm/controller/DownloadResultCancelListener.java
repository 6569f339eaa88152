package com.weldarix.osa.prm.controller;

import android.content.DialogInterface;

import com.weldarix.osa.prm.activities.ActivityBase;

/**
 * Closes the dialog and stops the download service; when an update is required, the application
 * is then shut down.
 */
final class DownloadResultCancelListener implements
		DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Cleared so the shared field no longer points at the closed dialog.
		ActivityBase.dialog = null;
		PrmDownloadService.shutdown();
		
		// Checked after shutdown, so the download service is stopped before the application exits.
		if (PrmDownloadService.mustUpdate) {
			PrmDownloadService.exitApplication();
		}
	}
}
