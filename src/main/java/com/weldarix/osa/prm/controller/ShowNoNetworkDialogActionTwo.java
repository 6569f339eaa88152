package com.weldarix.osa.prm.controller;

/**
 * Runs LoginManager.showNoNetworkDialog when this action is triggered.
 */
final class ShowNoNetworkDialogActionTwo implements Action {
    private LoginManager loginManager;

    ShowNoNetworkDialogActionTwo(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public final void run() {
        loginManager.showNoNetworkDialog();
    }
}
