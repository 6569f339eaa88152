/*
 * Runnable that shows the loginfailed string resource as a toast through the service context, but
 * only when ActivityStack reports the app is not in the background.
 */
package com.weldarix.osa.prm.controller;

import com.weldarix.osa.prm.activities.ActivityStack;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.utils.Utility;

final class LoginErrorTask implements Runnable {
    private LoginManager loginManager;

    LoginErrorTask(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public final void run() {
        if (!ActivityStack.getInstance().isInBackground()) {
            Utility.showToast(PrmService.getInstance(), R.string.loginfailed);
        }
    }
}
