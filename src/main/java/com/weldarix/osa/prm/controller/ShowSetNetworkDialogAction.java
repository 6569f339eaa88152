/*
 * Action that calls showSetNetworkDialog on the LoginManager passed at construction, with no logic
 * of its own.
 */
package com.weldarix.osa.prm.controller;

final class ShowSetNetworkDialogAction implements Action {
    private LoginManager loginManager;

    ShowSetNetworkDialogAction(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public final void run() {
        loginManager.showSetNetworkDialog();
    }
}
