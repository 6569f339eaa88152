package com.weldarix.osa.prm.controller;

/**
 * Runs LoginManager.showSetNetworkDialog when this action is triggered.
 */
final class ShowSetNetworkDialogActionTwo implements Action {
    private LoginManager loginManager;

    ShowSetNetworkDialogActionTwo(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public final void run() {
        loginManager.showSetNetworkDialog();
    }
}
