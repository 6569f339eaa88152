/*
 * Confirming the dialog ticks the auto-boot check box and sets the activity's pending flag, which
 * SaveSettingListener writes to the settings.
 */
package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

final class CheckBoxConfirmListener implements DialogInterface.OnClickListener {
	private AutoReceiveCheckListener owner;

	CheckBoxConfirmListener(AutoReceiveCheckListener owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		owner.activity.autoBootCheck.setChecked(true);
		owner.activity.pending = true;
	}
}
