/*
 * Cancel handler for a registration dialog: drops any pending keyboard-showing task from the
 * handler, then calls exitPrm on the bound service.
 */
package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

final class RegisterCancelListener implements DialogInterface.OnClickListener {

    private RegisterActivity activity;

    RegisterCancelListener(RegisterActivity activty) {
        this.activity = activty;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.handler.removeCallbacks(activity.showKeyboardTask);
        activity.service.exitPrm();
    }
}
