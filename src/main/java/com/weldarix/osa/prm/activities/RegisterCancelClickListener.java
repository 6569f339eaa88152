package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

/** The listener interface for receiving register cancel click actions. */
final class RegisterCancelClickListener implements
		DialogInterface.OnClickListener {
	private RegisterActivity activity;

	/**
	 * Instantiates a new register cancel click listener.
	 * 
	 * @param a
	 *            the owner activity
	 */
	RegisterCancelClickListener(RegisterActivity a) {
		this.activity = a;
	}

	/**
	 * Invoked when the register dialog button is pressed, exits prm.
	 * 
	 * @param dialog
	 *            the dialog
	 * @param whichButton
	 *            the which button
	 */
	public final void onClick(DialogInterface dialog, int whichButton) {
		// Exits PRM whichever dialog button was pressed.
		activity.prmService.exitPrm();
	}
}
