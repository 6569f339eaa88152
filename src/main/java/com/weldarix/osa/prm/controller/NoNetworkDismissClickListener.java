package com.weldarix.osa.prm.controller;

import android.content.DialogInterface;

import com.weldarix.osa.prm.activities.ActivityBase;

/**
 * Closes the dialog and clears the shared dialog fields so another dialog can be shown.
 */
final class NoNetworkDismissClickListener implements DialogInterface.OnClickListener {
    private LoginManager loginManager;

    NoNetworkDismissClickListener(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The error from dismiss is ignored, so the cleanup still happens.
        try {
            dialog.dismiss();
        } catch (Exception ex) {
            // ignored
        }
        LoginManager.onDialogDismissed();
        ActivityBase.dialog = null;
    }
}
