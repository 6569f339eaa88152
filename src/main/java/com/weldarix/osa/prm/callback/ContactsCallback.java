package com.weldarix.osa.prm.callback;

/**
 * Listener for contact list changes. It adds one method to BaseCallback.
 */
public interface ContactsCallback extends BaseCallback {

    /**
     * Called when the contact list has changed.
     */
    void onContactsChanged();
}
