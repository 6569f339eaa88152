/*
 * Single callback that is handed a TransactionPacket to handle.
 */
package com.weldarix.osa.prm.stack.listener;

import com.weldarix.osa.prm.kmpp.model.TransactionPacket;

public interface MessageListener {
    void onMessage(TransactionPacket packet);
}
