package com.weldarix.osa.prm.controller;

/**
 * Runs LoginManager.showSetNetworkDialog when this action is triggered.
 */
final class ShowSetNetworkDialogWhenReadyAction implements Action {
    private LoginManager loginManager;

    ShowSetNetworkDialogWhenReadyAction(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public final void run() {
        loginManager.showSetNetworkDialog();
    }
}
