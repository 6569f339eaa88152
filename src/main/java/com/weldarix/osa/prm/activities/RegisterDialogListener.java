/*
 * Dialog button handler on the registration screen that calls exitPrm on the activity's bound
 * service.
 */
package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

final class RegisterDialogListener implements DialogInterface.OnClickListener {

    private RegisterActivity activity;

    RegisterDialogListener(RegisterActivity activty) {
        this.activity = activty;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.service.exitPrm();
    }

}
