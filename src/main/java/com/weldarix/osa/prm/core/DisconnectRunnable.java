/*
 * Deferred disconnect report that sendDisconnected posts when a client is logged in. It runs only
 * if nothing cancels it within the 15-second delay, and then sends a Disconnected BaseMessage with
 * no payload to the dispatcher's Handler.
 */
package com.weldarix.osa.prm.core;

import android.os.Message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.BaseMessage;
import com.weldarix.osa.prm.core.model.Command;

final class DisconnectRunnable implements Runnable {

    private CoreDispatchManager dispatcher;

    DisconnectRunnable(CoreDispatchManager dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {

        Logger.logInfo("CoreDispatchManager._sendDisconnectRunnable.run Send CoreMsgType.Disconnected");
        Message msg = new Message();
        BaseMessage bMessage = new BaseMessage(null, Command.Disconnected);
        // Uses code 3, the code sendNetworkChanged uses for network changes, not code 5 as on the
        // immediate path.
        msg.what = 3;
        msg.obj = bMessage;
        dispatcher.handler.sendMessage(msg);
    }
}
