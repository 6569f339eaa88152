package com.weldarix.osa.prm.activities;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * This class is the listener to make the register click action for the
 * register.
 */
final class RegisterEnrollClickListener implements
		View.OnClickListener {
	private RegisterActivity activity;

	/**
	 * Instantiates a new register enroll on click listener.
	 * 
	 * @param a
	 *            the owner activity
	 */
	RegisterEnrollClickListener(RegisterActivity a) {
		activity = a;
	}

	/** {@inheritDoc} */
	public final void onClick(View v) {
		InputMethodManager mgr = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before the progress dialog so it does not cover it.
		mgr.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
		
		// Dialog id 0 is shown before the request starts and stays up while verification runs.
		activity.showDialog(0);
		
		// The phone number is sent as typed, with no check here.
		activity.prmService.getEnrollManager().quickEnroll(
				activity.phoneInput.getText().toString());
	}
}
