package com.weldarix.osa.prm.controller.message;

import com.weldarix.osa.prm.core.model.MessageStatus;

/**
 * Tag of a sent message status (receipt). The reply hands it back, so the session and message it
 * belongs to can be found and the receive state moved on.
 */
public final class MessageStatusItem {
    /**
     * Key of the session row; together with msgId it finds the message.
     */
    private final int sessionDbKeyId;
    private final int msgId;
    private final MessageStatus status;
    private final ReceiveState state;

    /**
     * All four fields are fixed here, so the item cannot change after construction.
     */
    public MessageStatusItem(int sessionDbKeyId, int msgId, MessageStatus status, ReceiveState state) {
        this.sessionDbKeyId = sessionDbKeyId;
        this.msgId = msgId;
        this.status = status;
        this.state = state;
    }

    public final int getSessionDbKeyId() {
        return sessionDbKeyId;
    }

    public final int getMsgId() {
        return msgId;
    }

    /**
     * The receive state the message had when the status was sent.
     */
    public final ReceiveState getState() {
        return state;
    }
}
