/*
 * Runs one KMPP connection for a caller. start connects and builds a transaction manager bound to
 * the given Android Handler, and createOutgoing makes outgoing transactions. process and tick are
 * called repeatedly to expire timed-out transactions and flush the connection. Send failures and
 * disconnects arrive through the listener methods and are posted to the Handler, with what 5
 * carrying the Transaction and what 4 the reason text. stop fails every pending transaction,
 * closes the connection and the manager, and detaches the Handler.
 */
package com.weldarix.osa.prm.stack;

import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.kmpp.ConnectionFactory;
import com.weldarix.osa.prm.kmpp.KmppConnection;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.transaction.Direction;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;
import com.weldarix.osa.prm.kmpp.transaction.TransactionManager;
import com.weldarix.osa.prm.stack.listener.DisconnectListener;
import com.weldarix.osa.prm.stack.listener.SendFailureListener;

import java.util.ArrayList;
import java.util.Iterator;

public final class KmppStack implements SendFailureListener, DisconnectListener {
    /**
     * Passed to the TransactionManager only in start, so a change takes effect on the next start.
     */
    private int timeoutMs = 30000; // 30 seconds

    private KmppConnection connection;
    private TransactionManager queue;
    private boolean started;
    private Handler handler;
    /**
     * Counts tick calls made while stopped, for throttled logging.
     */
    private int droppedCount = 0;

    public final Transaction createOutgoing(RequestPacket request, Object userData) {
        // Also throws before the first start, since started begins false.
        if (!started) throw new IllegalStateException("Stack has stop.");
        return new Transaction(queue, request, userData, Direction.Outgoing);
    }

    @Override
    public final void onSendFailed(Transaction transaction, boolean isClose) {
        // Nothing is removed or posted once stop has cleared the handler.
        if (handler != null && transaction != null) {
            queue.removeTransaction(transaction);
            Message msg = new Message();
            msg.what = 5;
            msg.obj = transaction;
            handler.sendMessage(msg);
            if (isClose) {
                // stop, reached through onDisconnected, reports the remaining transactions with
                // isClose false, so this path does not recurse.
                this.onDisconnected("send message error, close socket");
            }
        }
    }

    @Override
    public final void onDisconnected(String reason) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 4;
            msg.obj = reason;
            handler.sendMessage(msg);
        }
        Logger.logInfo("KmppStack.onDisconnected() to Stop stackConnection");
        // Stops even when no handler is set, so every disconnect ends the stack.
        this.stop();
    }

    public final void start(String address, int port, Handler h) {
        if (started) {
            Logger.logException("Stack has started.");
            throw new IllegalStateException("Stack has started.");
        }
        connection = ConnectionFactory.connect(address, port);
        // On failure started stays false, so start can be called again.
        if (connection == null) {
            Logger.logException("Connect failed.");//连接服务端失败
            throw new IllegalArgumentException("Connect failed.");
        }
        // The stack registers itself for both error and send-failure callbacks, so connection
        // failures route back through onDisconnected and onSendFailed.
        connection.errorListener = this;
        connection.sendFailureListener = this;

        handler = h;
        // The manager gets the same connection, handler and timeout, and a new one is made on each
        // start.
        queue = new TransactionManager(connection, handler, timeoutMs);
        started = true;
    }

    public final boolean isStarted() {
        return started;
    }


    public final void process() {
        if (queue != null) {
            // queue survives stop, so expiry can still run after the stack has stopped.
            queue.expireTransactions();
        }
    }

    public final void tick() {
        if (connection != null) {
            // Flushes even while stopped, since stop closes the connection but keeps the field.
            connection.flush();
        }
        if (!started) {
            droppedCount++;
            // Logs only every tenth call made while stopped, to keep the log short.
            if (droppedCount % 10 == 0) {
                Logger.logInfo("KmppStack.SendMessage.mStarted==false");
            }
        }
    }

    /**
     * stop the channel
     */
    public final void stop() {
        // Each pending transaction is reported as failed before the connection closes, so
        // callers get a result for every one.
        if (started) {
            // Uses the manager's list of pending transactions; onSendFailed also removes each one
            // from the manager.
            ArrayList list = queue.getTransactions();
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                Transaction tran = (Transaction) it.next();
                this.onSendFailed(tran, false);
            }
            connection.close();
            queue.close();
            started = false;
        }
        Logger.logInfo("KmppStack.stop()");
        // Cleared even when not started, so later onSendFailed() and onDisconnected() post nothing.
        handler = null;
    }


}
