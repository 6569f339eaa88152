/*
 * When the dialog button is pressed, stores the activity's pending flag as the service's auto-boot
 * setting, so the value set by CheckBoxConfirmListener reaches the settings.
 */
package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

import com.weldarix.osa.prm.controller.PrmService;

final class SaveSettingListener implements DialogInterface.OnClickListener {
	private AutoReceiveCheckListener owner;

	SaveSettingListener(AutoReceiveCheckListener owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		PrmService.getInstance().getSettings().setAutoBoot(owner.activity.pending);
	}
}
