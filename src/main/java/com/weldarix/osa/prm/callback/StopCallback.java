package com.weldarix.osa.prm.callback;

public interface StopCallback extends BaseCallback {

    /**
     * Called once when the stopped operation has ended.
     */
    void onStop();
}
