package com.weldarix.osa.prm.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.weldarix.osa.prm.activities.ActivityBase;
import com.weldarix.osa.prm.activities.ActivityStack;

/**
 * Closes the dialog, clears the shared dialog fields and opens the system wireless settings.
 */
final class NoNetworkSettingsClickListener implements DialogInterface.OnClickListener {
    private LoginManager loginManager;

    NoNetworkSettingsClickListener(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The error from dismiss is ignored, so the cleanup and the settings launch still happen.
        try {
            dialog.dismiss();
        } catch (Exception e) {
            // ignored
        }
        LoginManager.onDialogDismissed();
        ActivityBase.dialog = null;
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityStack.getInstance().getCurrentActivity().startActivity(intent);
    }
}
