package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

/** The listener interface for receiving dialog button clicks in the register page. */
final class RegisterDialogCancelListener implements
		DialogInterface.OnClickListener {
	private RegisterActivity activity;

	/**
	 * Instantiates a new register dialog cancel listener.
	 * 
	 * @param a
	 *            the activity
	 */
	RegisterDialogCancelListener(RegisterActivity a) {
		this.activity = a;
	}

	/**
	 * Invoked when the register dialog button is pressed, call the sdk to exit.
	 * 
	 * @param dialog
	 *            the dialog
	 * @param whichButton
	 *            the which button
	 */
	public final void onClick(DialogInterface dialog, int whichButton) {
		// Exits PRM through the service whichever button was pressed.
		activity.prmService.exitPrm();
	}
}
