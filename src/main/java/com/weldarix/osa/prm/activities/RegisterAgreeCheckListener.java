package com.weldarix.osa.prm.activities;

import android.widget.CompoundButton;

/**
 * This class is to respond to the status change of a check box in the
 * register page by refreshing the enroll state.
 */
final class RegisterAgreeCheckListener implements
		CompoundButton.OnCheckedChangeListener {
	private RegisterActivity activity;

	/**
	 * Instantiates a new register agree check listener.
	 * 
	 * @param o
	 *            the owner activity
	 */
	RegisterAgreeCheckListener(RegisterActivity o) {
		activity = o;
	}

	/** {@inheritDoc} */
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Refreshes on either check state, letting the activity decide what the new state allows.
		RegisterActivity.updateEnrollButton(activity);
	}
}
