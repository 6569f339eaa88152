/*
 * Action that shows the registration dialog whose id is held in pendingDialogId, logging the
 * message of any exception instead of letting it escape.
 */
package com.weldarix.osa.prm.activities;

import com.weldarix.osa.prm.controller.Action;
import com.weldarix.osa.prm.core.log.Logger;

final class RegisterServiceCallback implements Action {

    private RegisterActivity activity;

    RegisterServiceCallback(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.showDialog(this.activity.pendingDialogId);
        } catch (Exception e) {
            Logger.logInfo("RegisterAcitivity showDialogEx:" + e.getMessage());
        }
    }
}
