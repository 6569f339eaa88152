package com.weldarix.osa.prm.callback;

public interface StopCallback extends BaseCallback {

    /**
     * Called when the contact list has changed.
     */
    void onContactsChanged();
}
