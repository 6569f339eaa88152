/*
 * Dialog button handler that shuts down the download service through its static shutdown method,
 * then calls exitPrm on the activity's bound service.
 */
package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

import com.weldarix.osa.prm.controller.PrmDownloadService;

final class StopDownloadDialogListener implements DialogInterface.OnClickListener {

    private ActivityBase activity;

    StopDownloadDialogListener(ActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PrmDownloadService.shutdown();
        this.activity.service.exitPrm();
    }
}
