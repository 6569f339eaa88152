/*
 * Value holder pairing a result Packet with a success flag, stored together with a ChatManager
 * reference that nothing here reads.
 */
package com.weldarix.osa.prm.core;

import com.weldarix.osa.prm.kmpp.model.Packet;

public final class RequestInfo {

    @SuppressWarnings("unused")
    private ChatManager manager;
    public Packet result;
    public boolean success;

    public RequestInfo(ChatManager manager, Packet result, boolean success) {

        this.manager = manager;
        this.result = result;
        this.success = success;
    }
}
