/*
 * Single callback that receives a text reason when a disconnect happens.
 */
package com.weldarix.osa.prm.stack.listener;

public interface DisconnectListener {
    void onDisconnected(String reason);
}
