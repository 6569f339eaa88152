/*
 * Hands the bound service to an ActivityBase: the binder is cast to ServiceBinder, its service is
 * stored in three activity fields, and only then is onServiceReady called.
 */
package com.weldarix.osa.prm.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.weldarix.osa.prm.controller.ServiceBinder;

final class ActivityServiceConnection implements ServiceConnection {

    private ActivityBase activity;

    ActivityServiceConnection(ActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.activity.service =
                ((ServiceBinder) service).getService();
        this.activity.prmService = this.activity.controller = this.activity.service;

        // Called last so the ready hook already sees service, prmService and controller set to the
        // same object.
        this.activity.onServiceReady();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
