package com.weldarix.osa.prm.activities;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * This class is a watcher of an input field in the register page, which
 * refreshes the enroll state after the text changes.
 */
final class RegisterInputWatcher implements TextWatcher {
	private RegisterActivity activity;

	/**
	 * Instantiates a new register input watcher.
	 * 
	 * @param o
	 *            the owner activity
	 */
	RegisterInputWatcher(RegisterActivity o) {
		activity = o;
	}

	/** {@inheritDoc} */
	public final void afterTextChanged(Editable s) {
		// Refreshes after every edit, so the enroll state always follows the current text.
		RegisterActivity.updateEnrollButton(activity);
	}

	/** {@inheritDoc} */
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// do nothing
	}

	/** {@inheritDoc} */
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// do nothing
	}
}
