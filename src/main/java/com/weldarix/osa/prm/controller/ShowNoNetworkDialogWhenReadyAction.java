package com.weldarix.osa.prm.controller;

/**
 * Runs LoginManager.showNoNetworkDialog when this action is triggered.
 */
final class ShowNoNetworkDialogWhenReadyAction implements Action {
    private LoginManager loginManager;

    ShowNoNetworkDialogWhenReadyAction(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public final void run() {
        loginManager.showNoNetworkDialog();
    }
}
