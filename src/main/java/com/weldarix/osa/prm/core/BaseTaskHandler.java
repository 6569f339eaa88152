/*
 * Base for task handlers: each one keeps the Handler that its results are posted to and the
 * KmppStack it sends requests through, and subclasses implement handle.
 */
package com.weldarix.osa.prm.core;

import android.os.Handler;

import com.weldarix.osa.prm.stack.KmppStack;

public abstract class BaseTaskHandler {

    protected KmppStack transport = null;
    protected Handler handler;

    public BaseTaskHandler(Handler handler, KmppStack transport) {
        this.handler = handler;
        this.transport = transport;
    }

    public abstract void handle(Object task);
}
