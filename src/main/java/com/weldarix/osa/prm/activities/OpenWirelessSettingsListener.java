/*
 * Dialog button handler on the registration screen that opens the system wireless settings,
 * leaving the registration activity open beneath them.
 */
package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class OpenWirelessSettingsListener implements DialogInterface.OnClickListener {

    private RegisterActivity activity;

    OpenWirelessSettingsListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        activity.startActivity(intent);
    }
}
