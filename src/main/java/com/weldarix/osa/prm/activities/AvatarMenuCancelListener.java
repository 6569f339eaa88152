package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

/** Click listener that dismisses the dialog it belongs to. */
final class AvatarMenuCancelListener implements DialogInterface.OnClickListener {
	/**
	 * Held but never read; the click only dismisses the dialog.
	 */
	private AvatarMenuClickListener owner;

	/**
	 * Instantiates a new dismissing dialog listener.
	 * 
	 * @param o
	 *            the owner listener
	 */
	AvatarMenuCancelListener(AvatarMenuClickListener o) {
		this.owner = o;
	}

	/**
	 * Invoked when the dialog button is pressed, dismiss the dialog.
	 * 
	 * @param dialog
	 *            the dialog
	 * @param whichButton
	 *            the which button
	 */
	public final void onClick(DialogInterface dialog, int whichButton) {
		// Dismisses the dialog no matter which button was pressed.
		dialog.dismiss();
	}
}
