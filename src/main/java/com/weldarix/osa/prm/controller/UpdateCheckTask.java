/*
 * Runnable that calls startDownload on the LoginManager given at construction.
 */
package com.weldarix.osa.prm.controller;

final class UpdateCheckTask implements Runnable {
    private LoginManager loginManager;

    UpdateCheckTask(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public final void run() {
        loginManager.startDownload();
    }
}
