/*
 * Whether the startup dialog is clicked or cancelled, the page's slide runnable is posted to run
 * 3000 ms (3 s) later, so both ways of closing it lead to the same delayed slide.
 */
package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

final class StartupDelayListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	private StartupPage startupPage;

	StartupDelayListener(StartupPage startupPage) {
		this.startupPage = startupPage;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		startupPage.handler.postDelayed(startupPage.slideRunnable, 3000L);
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		startupPage.handler.postDelayed(startupPage.slideRunnable, 3000L);
	}
}
