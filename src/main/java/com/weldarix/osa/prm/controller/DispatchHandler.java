package com.weldarix.osa.prm.controller;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Sends each message to a manager picked by msg.what: 1 session, 2 buddy, 3 login, 4 account, 5
 * enroll. Any other value is only logged.
 */
final class DispatchHandler extends Handler {
    private PrmService service;

    DispatchHandler(PrmService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 1) {
            service.sessionManager.onMessage(msg.obj);
        } else if (msg.what == 2) {
            service.buddyManager.onMessage(msg.obj);
        } else if (msg.what == 3) {
            service.loginManager.onMessage(msg.obj);
        } else if (msg.what == 4) {
            service.accountManager.onMessage(msg.obj);
        } else if (msg.what == 5) {
            service.enrollManager.onMessage(msg.obj);
        } else {
            Log.d("DispatchManager.handleMessage", "HandleMessage收到不应该出现的键值");
        }
    }
}
