package com.weldarix.osa.prm.callback;

import com.weldarix.osa.prm.core.model.ChatState;

/**
 * Listener for the chat screen: finished recordings, the peer's input state, message arrivals and
 * read notices, and the connection going down and coming back.
 */
public interface ChatCallback extends BaseCallback {

    void onRecordStopped(String amrFileName);

    void onInputState(short cuid, String mobile, ChatState state);

    /**
     * isArrivedStatus is true for a new message and false for a read notice.
     */
    void onMessageNotify(short cuid, String mobile, boolean isArrivedStatus);

    void onReconnected();

    void onConnectionLost();
}
