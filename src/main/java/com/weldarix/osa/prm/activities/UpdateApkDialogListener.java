/*
 * Dialog button handler on the registration screen that logs the choice and starts the update
 * download through the login manager of the PrmService singleton.
 */
package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.core.log.Logger;

final class UpdateApkDialogListener implements DialogInterface.OnClickListener {

    private RegisterActivity activity;

    UpdateApkDialogListener(RegisterActivity activty) {
        this.activity = activty;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Logger.logInfo("Enroll UpdatePrmApk");
        PrmService.getInstance().getLoginManager().startDownload();
    }
}
