package com.weldarix.osa.prm.controller;

/**
 * Starts the LoginManager download when this runnable runs.
 */
final class DelayedRunnable implements Runnable {
    private LoginManager loginManager;

    DelayedRunnable(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public final void run() {
        loginManager.startDownload();
    }
}
