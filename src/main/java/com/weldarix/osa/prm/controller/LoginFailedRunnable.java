/*
 * Runnable that shows a fixed-text toast through the service context, skipped while ActivityStack
 * reports the app is in the background.
 */
package com.weldarix.osa.prm.controller;

import com.weldarix.osa.prm.activities.ActivityStack;
import com.weldarix.osa.prm.utils.Utility;

final class LoginFailedRunnable implements Runnable {
    private LoginManager loginManager;

    LoginFailedRunnable(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public final void run() {
        if (!ActivityStack.getInstance().isInBackground()) {
            Utility.showToast(PrmService.getInstance(), "登录认证失败");
        }
    }
}
