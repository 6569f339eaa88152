package com.weldarix.osa.prm.activities;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/** The Class is to call the software keyboard popup function. */
final class ShowKeyboardRunnable implements Runnable {
	
	/** The owner activity. */
	private RegisterActivity activity;

	/**
	 * Instantiates a new show keyboard runnable.
	 * 
	 * @param a
	 *            the activity
	 */
	ShowKeyboardRunnable(RegisterActivity a) {
		this.activity = a;
	}

	/**
	 * {@inheritDoc} 
	 * 
	 * Toggles the software keyboard so the user can type.
	 */
	public final void run() {
		InputMethodManager mgr = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// SHOW_FORCED keeps the keyboard up until it is hidden on purpose.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
