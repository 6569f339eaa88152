package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

/** Click listener for the clear dialog that takes no action of its own. */
final class ClearSettingCancelListener implements
		DialogInterface.OnClickListener {
	/**
	 * Held but never read by this listener.
	 */
	private ClearSettingClickListener owner;

	/**
	 * Instantiates a new clear dialog listener.
	 * 
	 * @param o
	 *            the owner listener
	 */
	ClearSettingCancelListener(ClearSettingClickListener o) {
		// The owner is stored but unused, since onClick has no body.
		this.owner = o;
	}

	/**
	 * Invoked when the clear dialog button is pressed; does nothing.
	 * 
	 * @param dialog
	 *            the dialog
	 * @param whichButton
	 *            the which button
	 */
	public final void onClick(DialogInterface dialog, int whichButton) {

	}
}
