/*
 * Pressing this dialog button calls exitPrm on the startup page's service; the dialog and button
 * arguments are unused.
 */
package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

final class StartupDialogListener implements DialogInterface.OnClickListener {
	private StartupPage startupPage;

	StartupDialogListener(StartupPage startupPage) {
		this.startupPage = startupPage;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		startupPage.prmService.exitPrm();
	}
}
