/*
 * Action that calls showNoNetworkDialog on the LoginManager passed at construction, with no logic
 * of its own.
 */
package com.weldarix.osa.prm.controller;

final class ShowNoNetworkDialogAction implements Action {
    private LoginManager loginManager;

    ShowNoNetworkDialogAction(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public final void run() {
        loginManager.showNoNetworkDialog();
    }
}
