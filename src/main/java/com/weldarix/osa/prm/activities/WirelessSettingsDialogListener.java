package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system wireless settings and then marks registration to retry when it starts again.
 */
final class WirelessSettingsDialogListener implements DialogInterface.OnClickListener {

    private RegisterActivity activity;

    WirelessSettingsDialogListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        activity.startActivity(intent);

        // Runs after startActivity so the settings screen is already requested.
        RegisterActivity.markRetryOnResume();
    }
}
