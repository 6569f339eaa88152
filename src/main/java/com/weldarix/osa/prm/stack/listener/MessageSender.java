package com.weldarix.osa.prm.stack.listener;

import com.weldarix.osa.prm.kmpp.transaction.Transaction;

/**
 * Called when a transaction finishes; isClose asks the receiver to drop the connection too.
 */
public interface MessageSender {
    void send(Transaction transaction, boolean isClose);
}
