/*
 * Dismisses the dialog whichever of its buttons is pressed; the owning listener is stored but not
 * used.
 */
package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	private ContactDetailItemClickListener owner;

	DismissDialogListener(ContactDetailItemClickListener owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
	}
}
