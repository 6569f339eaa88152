/*
 * Builds and owns the per-session collaborators around one KmppStack: contact, chat, login,
 * user-sync and account managers, plus an HttpManager. It passes outcomes to the caller's Handler
 * as Messages. DispatchHandler is handed to the HttpManager and the login manager, and its
 * handling calls back into this class. workerTick moves HTTP requests, keep-alive checks and the
 * stack forward on each call. Disconnect reports go out at once when no client is logged in and
 * are deferred 15 seconds otherwise. close stops the thread and the HTTP work before it logs out.
 */
package com.weldarix.osa.prm.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.core.http.HttpManager;
import com.weldarix.osa.prm.core.http.HttpPostRequestBase;
import com.weldarix.osa.prm.core.http.HttpRequest;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.BaseMessage;
import com.weldarix.osa.prm.core.model.ClientType;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.notify.NetworkChangedNotify;
import com.weldarix.osa.prm.stack.KmppStack;
import com.weldarix.osa.prm.utils.ByteUtils;
import com.weldarix.osa.prm.utils.FlowMonitor;

import java.util.ArrayList;

public final class CoreDispatchManager {

    private ClientType platform;

    /**
     * Kept privately and handed out only as copies through getToken; an empty token reads as null
     * or as last byte 0.
     */
    private byte[] token;
    private byte[] key;
    /**
     * Tick counter that paces stack.process and wraps back to 0 after passing 254.
     */
    private int sequence = 0;
    private HttpManager httpManager;

    private CoreWorkThread prmThread;
    /**
     * One instance is reused, so removeCallbacks can cancel a deferred disconnect that is still
     * pending before it is posted again.
     */
    private Runnable disconnectRunnable = new DisconnectRunnable(this);
    private Runnable smsTimeoutRunnable = null;
    /**
     * Package-private because DisconnectRunnable, SmsTimeoutRunnable and DispatchHandler post to
     * the caller through it directly.
     */
    Handler handler;
    private Handler disconnectHandler = null;

    private Handler smsTimeoutHandler = null;

    private Context context;
    KmppStack stack;
    private ContactManager contactManager;
    private ChatManager chatManager;
    CoreLoginManager sessionManager;
    private UserSyncHandler syncHandler;
    AccountManager accountManager;
    /**
     * Created in the field initializer, which runs before the constructor body, so it already
     * exists when it is passed to CoreLoginManager and the HttpManager.
     */
    private Handler dispatchHandler = new DispatchHandler(this);

    public CoreDispatchManager(
            Handler handler, Context ctx, byte[] token, byte[] key,
            ClientType platform, KmppStack stack)
    {
        this.handler = handler;
        this.context = ctx;
        this.token = token;
        // On OAndroid an empty or missing key is replaced by the device GUID; other platforms keep
        // the key exactly as it was passed.
        if (!ByteUtils.isNotEmpty(key) && platform == ClientType.OAndroid) {
            key = CoreUtil.deviceGuid(ctx);
        }

        // No-argument Handlers bind to the Looper of the constructing thread, so the delayed
        // disconnect and SMS-timeout runnables run there, and the constructor needs a thread that
        // has a Looper.
        disconnectHandler = new Handler();
        smsTimeoutHandler = new Handler();
        this.key = key;
        this.platform = platform;
        this.stack = stack;
        contactManager = new ContactManager(handler, stack);
        chatManager = new ChatManager(handler, stack);
        sessionManager = new CoreLoginManager(handler, stack, dispatchHandler, this);
        syncHandler = new UserSyncHandler(handler, stack);
        if (httpManager == null) {
            httpManager = new HttpManager();
        }
        accountManager = new AccountManager(handler, stack, httpManager, this);
        // HTTP results are routed through DispatchHandler rather than straight to the caller's
        // handler.
        httpManager.setHandler(dispatchHandler);
        // The thread is only created here; nothing runs until startThread.
        prmThread = new CoreWorkThread(this, "PrmSdkThread");
    }

    final void sendEvent(BaseMessage event, int what) {
        Message mess = handler.obtainMessage(what, event);
        handler.sendMessage(mess);
    }

    /**
     * Any earlier timeout is cancelled first, so only the newest one is live; it fires 60000 ms,
     * that is 60 seconds, after this call.
     */
    public final void startSmsTimeout() {

        this.clearSmsTimeout();
        this.smsTimeoutRunnable = new SmsTimeoutRunnable(this);
        this.smsTimeoutHandler.postDelayed(this.smsTimeoutRunnable, 60000);
    }

    /**
     * Code 3 is also used for kick-off notifications and for the deferred disconnect, so receivers
     * tell them apart by the type of obj.
     */
    public final void sendNetworkChanged(boolean isConnected) {

        Message msg = new Message();
        msg.what = 3;
        NetworkChangedNotify noti = new NetworkChangedNotify();
        noti.setConnected(isConnected);
        msg.obj = noti;
        this.handler.sendMessage(msg);
    }

    public final void setServerSeed(byte[] seed) {

        this.sessionManager.setServerSeed(seed);
    }

    /**
     * Exceptions from removing the callback are swallowed, so calling this with nothing pending
     * has no effect.
     */
    public final void clearSmsTimeout() {

        Logger.logInfo("clearSmsTimeOutRunnable call");
        if (this.smsTimeoutHandler != null && this.smsTimeoutRunnable != null) {
            try {
                this.smsTimeoutHandler.removeCallbacks(this.smsTimeoutRunnable);
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    public final void setToken(byte[] token) {
        this.token = token;
    }

    /**
     * Cancels the engine's pending shutdown and any deferred disconnect, but leaves the work
     * thread and the HTTP queue running.
     */
    public final void release() {

        PrmEngine.getInstance().cancelShutdown();
        this.disconnectHandler.removeCallbacks(this.disconnectRunnable);
    }

    /**
     * While a client is logged in, each call restarts a 15000 ms countdown, so several disconnects
     * within 15 seconds produce one deferred report; otherwise the current HTTP request is
     * cancelled and code 5 is posted at once.
     */
    public final void sendDisconnected() {

        Logger.logInfo("CoreDispatchManager.sendDisconnected() Send CoreMsgType.Disconnected");
        Message msg = this.handler.obtainMessage();
        BaseMessage baseMsg = new BaseMessage(null, Command.Disconnected);

        if (this.sessionManager.isClientLogin()) {
            this.disconnectHandler.removeCallbacks(this.disconnectRunnable);
            this.disconnectHandler.postDelayed(this.disconnectRunnable, 15000);
        } else {
            msg.what = 5;
            msg.obj = baseMsg;
            this.httpManager.cancelCurrent();
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Order matters: stopping the thread first cancels HTTP transactions, which notifies pending
     * POSTs with -4. The manager is then dropped, and later workerTick or cancelTransactions calls
     * skip HTTP work through their null checks. Always returns true.
     */
    public final boolean close() {

        this.stopWorkThread();
        this.sessionManager.onLogout(true);
        if (this.httpManager != null) {
            this.httpManager.clearRequests();
            this.httpManager = null;
        }

        return true;
    }

    public final byte[] getToken() {
        return ByteUtils.isNotEmpty(token) ? token.clone() : null;
    }

    public final byte getTokenLastByte() {
        return ByteUtils.isNotEmpty(token) ? token[token.length - 1] : 0;
    }

    public final byte[] getKey() {
        return key.clone();
    }

    public final ClientType getPlatform() {
        return platform;
    }

    public final Context getContext() {
        return context;
    }

    public final CoreLoginManager getSessionManager() {
        return sessionManager;
    }

    public final UserSyncHandler getSyncHandler() {
        return syncHandler;
    }

    public final ChatManager getChatManager() {
        return chatManager;
    }

    public final ContactManager getContactManager() {
        return contactManager;
    }

    public final AccountManager getAccountManager() {
        return accountManager;
    }

    /**
     * An HTTP exception is logged and swallowed so the keep-alive check and the stack still run on
     * this tick. Trace: sequence goes 4 to 5, and 5 % 5 == 0, so process runs. At 255 process
     * runs, then the counter resets to 0, and the next process comes at 5, so the every-fifth-tick
     * cadence holds across the wrap.
     */
    public final void workerTick() {
        if (httpManager != null) {
            try {
                httpManager.startNext();
                httpManager.checkTimeout();
            } catch (Exception e) {
                Logger.logInfo("CoreDispatchManager.WorkThreadDoSomething()" + e.getMessage());
            }
        }

        if (sessionManager != null) {
            sessionManager.checkKeepAlive();
        }

        if (stack != null) {
            stack.tick();
            sequence++;
            if (sequence % 5 == 0) {
                stack.process();
            }

            if (sequence > 254) {
                sequence = 0;
            }
        }

        FlowMonitor.getInstance().flush(false);
    }

    /**
     * If starting the current thread throws, that thread is stopped and a fresh CoreWorkThread is
     * started in its place; a null thread, as after stopWorkThread, is recreated the same way.
     */
    public final void startThread() {
        if (prmThread != null) {
            try {
                prmThread.startThread();
            } catch (Exception e) {
                prmThread.stopThread();
                prmThread = new CoreWorkThread(this, "PrmSdkThread");
                prmThread.startThread();
            }
        } else {
            prmThread = new CoreWorkThread(this, "PrmSdkThread");
            prmThread.startThread();
        }
    }

    /**
     * Pending POST requests are each notified with status -4 before the queue is cleared; pending
     * requests of other kinds are dropped without notice.
     */
    public final void cancelTransactions() {

        if (httpManager != null) {
            httpManager.cancelCurrent();
            ArrayList<HttpRequest> requests = httpManager.getPendingRequests();
            for (HttpRequest request : requests) {
                if (request instanceof HttpPostRequestBase) {
                    HttpPostRequestBase postRequest = (HttpPostRequestBase) request;
                    postRequest.notifyStatus(-4);
                }
            }

            httpManager.clearRequests();
        }
    }

    /**
     * The thread reference is cleared only when stopThread succeeds; if it throws, the old thread
     * stays and startThread will try it first.
     */
    public final void stopWorkThread() {

        Logger.logInfo("CoreDispatchManager.StopWorkThread. to call StopWorkThread");
        if (httpManager != null) {
            this.cancelTransactions();
        }

        if (prmThread != null) {
            try {
                prmThread.stopThread();
                this.prmThread = null;
            } catch (Exception e) {
				Logger.logInfoTagged("StopWorkThread error", e.getMessage());
            }
        }
    }
}
