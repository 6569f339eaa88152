package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

import com.weldarix.osa.prm.callback.EnrollStatus;

/** The listener interface for receiving register retry click actions. */
final class RegisterRetryClickListener implements
		DialogInterface.OnClickListener {
	private RegisterActivity activity;

	/**
	 * Instantiates a new register retry click listener.
	 * 
	 * @param a
	 *            the owner activity
	 */
	RegisterRetryClickListener(RegisterActivity a) {
		this.activity = a;
	}

	/**
	 * Invoked when the register dialog button is pressed, reset the register
	 * status
	 * 
	 * @param dialog
	 *            the dialog
	 * @param whichButton
	 *            the which button
	 */
	public final void onClick(DialogInterface dialog, int whichButton) {
		// The enroll manager is reset before the status goes back to EnrollInit, so the page
		// redraws from a fresh state.
		activity.prmService.getEnrollManager().reset();
		activity.onStatusChanged(EnrollStatus.EnrollInit);
	}
}
