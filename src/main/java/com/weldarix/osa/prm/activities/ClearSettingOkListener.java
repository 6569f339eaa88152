package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;
import android.content.Intent;

import com.weldarix.osa.prm.controller.PrmDownloadService;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.controller.download.DownloadStore;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;

/** The listener interface for receiving okClear cache message dialog click actions. */
final class ClearSettingOkListener implements DialogInterface.OnClickListener {
	private ClearSettingClickListener owner;

	/**
	 * Instantiates a new ok clear cache message dialog listener.
	 * 
	 * @param o
	 *            the owner listener
	 */
	ClearSettingOkListener(ClearSettingClickListener o) {
		this.owner = o;
	}

	/**
	 * Invoked when the clear dialog button is pressed, clears the cache, resets
	 * the sdk and returns to the register page.
	 * 
	 * @param dialog
	 *            the dialog
	 * @param whichButton
	 *            the which button
	 */
	public final void onClick(DialogInterface dialog, int whichButton) {

		// The engine is destroyed first; cache and download cleanup then go ahead even if it fails
		// partway.
		PrmEngine.getInstance().destroy();
		try {
			// A failure here is logged and skipped so the reset and return to registration still
			// happen.
			PrmService.getInstance().clearAllCache();
		} catch (Exception e) {
			Logger
					.logInfo("PrmService.getPrmServiceInstance().clearAllCache error:"
							+ e.getMessage());
		}
		// shutdown is called only when a download service instance exists.
		if (PrmDownloadService.getInstance() != null) {
			PrmDownloadService.shutdown();
		}

		try {
			// Runs even when no service existed; any error, including a null store, is logged and
			// skipped.
			DownloadStore store = PrmDownloadService.getStore();
			store.clearDownloads();
		} catch (Exception e) {
			Logger.logErrorTagged("UserSettingActivitiy.clear", e.toString());
		}

		// Resets the SDK with null arguments before logging in again and leaving for the register
		// page.
		owner.activity.prmService.initSDK(null, null, null);
		PrmService.getInstance().login(false);
		Intent intent = new Intent(owner.activity, RegisterActivity.class);
		// CLEAR_TOP removes activities above an existing RegisterActivity instance in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		owner.activity.startActivity(intent);
		owner.activity.finish();

	}
}
