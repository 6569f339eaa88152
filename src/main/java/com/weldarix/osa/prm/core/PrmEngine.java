/*
 * Process-wide singleton that fronts the SDK. start builds a KmppStack and a CoreDispatchManager,
 * starts the worker thread and registers a connectivity receiver. Most public methods then hand
 * their arguments to one of the dispatch manager's sub-managers. onNetworkChanged resets the
 * session and connection on every change, then either restarts work and schedules resetTask, or
 * winds work down and schedules shutdownTask. destroy undoes start and clears the session.
 */
package com.weldarix.osa.prm.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.log.NetworkStatus;
import com.weldarix.osa.prm.core.message.ClientVersionArgs;
import com.weldarix.osa.prm.core.message.DeliveryArgs;
import com.weldarix.osa.prm.core.message.IndexedDataArgs;
import com.weldarix.osa.prm.core.message.MessageArgs;
import com.weldarix.osa.prm.core.message.MessageStatusArgs;
import com.weldarix.osa.prm.core.message.PagedListArgs;
import com.weldarix.osa.prm.core.message.TimeoutArgs;
import com.weldarix.osa.prm.core.message.VoiceIdArgs;
import com.weldarix.osa.prm.core.model.ClientType;
import com.weldarix.osa.prm.core.model.Credentials;
import com.weldarix.osa.prm.stack.KmppStack;
import com.weldarix.osa.prm.utils.NetCheckReceiver;
import com.weldarix.osa.prm.utils.SmsReceiver;

import lombok.SneakyThrows;

/**
 * SDK main engine.
 */
public final class PrmEngine {

    //~ Data ======================================================================================
    CoreDispatchManager engine;

    /**
     * Holds 0 or 1: markActive sets 1, and verifySmsCode and reset set 0.
     */
    private int status;
    private Credentials session;

    /**
     * Created in start and given to the dispatch manager, and kept here so onNetworkChanged and
     * destroy can stop it.
     */
    private KmppStack connection = null;
    /**
     * Set from NetworkStatus.isWifiConnected, so it tracks a Wi-Fi connection, not connectivity in
     * general.
     */
    private boolean networkAvailable = false;
    private boolean keepAliveEnabled = true;

    private NetCheckReceiver netCheckReceiver = new NetCheckReceiver();

    /**
     * Not the handler passed to start; it is created lazily by the first onNetworkChanged that
     * gets past its engine check.
     */
    private Handler handler = null;
    private static Object lock = new Object();
    private static PrmEngine instance = null;
    private Runnable resetTask = new ResetRunnable(this);
    private Runnable shutdownTask = new ShutdownRunnable(this);

    /**
     * Private, so getInstance is the only way to obtain an engine.
     */
    private PrmEngine() {
    }

    /**
     * set ServerUrl
     */
    public static void setBaseUrl(String baseUrl) {
        // Works without an instance or a started engine, because it calls the static
        // AccountManager.setServerUrl directly.
        Logger.logInfo("PrmEngineer.setBaseUrl(" + baseUrl + ")");
        AccountManager.setServerUrl(baseUrl);
    }

    //~ Methods ===================================================================================

    public static PrmEngine getInstance() {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two racing first callers from each building an engine.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new PrmEngine();
                }
            }
        }
        return instance;
    }

    public final int getStatus() {
        return this.status;
    }

    /**
     * Like the other delegating methods, this dereferences engine without a check, so it throws
     * NullPointerException before start or after destroy.
     */
    public final int requestConfig(ClientVersionArgs args, String serverUrl) {
        return this.engine.getAccountManager().requestConfig(args, serverUrl);
    }

    public final int sendTextMessage(MessageArgs args) {
        return this.engine.getChatManager().sendMessage(args);
    }

    public final int syncContactList(PagedListArgs args) {
        return this.engine.getContactManager().syncContactList(args);
    }

    public final int syncUser(IndexedDataArgs args) {
        return this.engine.getSyncHandler().syncUser(args);
    }

    public final int sendMessageStatus(MessageStatusArgs args) {
        return this.engine.getChatManager().sendMessageStatus(args);
    }

    public final int sendMessageInfo(DeliveryArgs args) {
        return this.engine.getChatManager().sendMessageInfo(args);
    }

    public final int sendOfflineRequest(VoiceIdArgs args) {
        return this.engine.getChatManager().sendOfflineRequest(args);
    }

    public final int getPortrait(TimeoutArgs args) {
        return this.engine.getContactManager().getPortrait(args);
    }

    public final int login(String casUrl) {
        return this.engine.getSessionManager().login(casUrl);
    }

    public final int enroll(String telNum, String imageCode) {
        return this.engine.getAccountManager().login(telNum, imageCode);
    }

    /**
     * 启动引擎
     */
    @SneakyThrows
    public final void start(Handler handler, ClientType platform, byte[] authBytes,
        byte[] keyBytes, Context context, byte[] certificate, Credentials session) {
        // A repeat start first tears everything down through destroy, which unregisters the
        // receiver, closes the engine, stops the connection and clears session.
        if (this.engine != null) {
            this.destroy();

            this.engine = null;
            this.connection = null;
        }

        // The check runs after any teardown, so a rejected call still leaves a previous engine
        // destroyed. @SneakyThrows lets the checked Exception escape without a throws clause.
        if ((handler == null) || (context == null) || (session == null)) {
            throw new Exception("参数错误");
        }

        this.session = session;
        this.connection = new KmppStack();

        this.engine = new CoreDispatchManager(
                handler, context, authBytes, keyBytes, platform, connection);

        this.engine.setServerSeed(certificate);
        // start the worker thread
        this.engine.startThread();

        this.networkAvailable = NetworkStatus.isWifiConnected(context);

        // If registration fails, the error is logged and swallowed, so start still completes
        // without connectivity broadcasts.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(netCheckReceiver, filter);

            Logger.logInfo("registerReceiver NetCheckReceiver");
        } catch (Exception e) {
            Logger.logInfo("registerReceiver NetCheckReceiver error" + e.getMessage());
        }
    }

    /**
     * 网络状态改变
     */
    public final void onNetworkChanged(boolean available) {
        Logger.logInfo("network chnaged isAlive:" + available);

        // Changes are ignored until start has built an engine with a session manager.
        if ((this.engine == null) || (this.engine.getSessionManager() == null)) {
            return;
        }
        boolean loggedIn = this.engine.getSessionManager().isClientLogin();

        // When the client is logged in, the caller's flag is replaced by CoreLoginManager's own
        // check.
        if (loggedIn) {
            available = CoreLoginManager.isNetworkAvailable();
        }

        Logger.logInfo("network chnagedex isAlive:" + available);
        // Pending reset and shutdown callbacks are dropped first, so a quick up/down flap leaves
        // only the task posted by this call.
        if (this.handler != null) {
            this.handler.removeCallbacks(this.resetTask);
        }

        this.cancelShutdown();
        // The no-argument Handler binds to the calling thread's Looper, so the first change that
        // reaches this point must come from a thread that has one.
        if (this.handler == null) {
            this.handler = new Handler();
        }

        // The session is reset, and a started connection is stopped, whether the network came up
        // or went down.
        this.engine.getSessionManager().reset();

        if ((this.connection != null) && this.connection.isStarted()) {
            this.connection.stop();
        }
        this.engine.sendNetworkChanged(available);
        if (available) {
            this.networkAvailable = NetworkStatus.isWifiConnected(this.engine.getContext());
            this.engine.startThread();
            this.engine.getSessionManager().quickLogin();
            // resetTask runs 2000 ms later unless another change or destroy removes it first.
            this.handler.postDelayed(this.resetTask, 2000);
            // With the engine's keep-alive disabled but logged in, the keep-alive service's
            // wakeup, cancelled when the network went, is rescheduled right away.
            if (!this.keepAliveEnabled && loggedIn) {
                KeepAliveService.rescheduleAfter(0);
                KeepAliveService.resetInterval();
            }
        } else {
            // On loss, pending transactions are cancelled, the worker stops and keep-alives stop.
            // shutdownTask is then queued 10000 ms out, and a change arriving within that window
            // removes it through cancelShutdown.
            this.engine.cancelTransactions();
            this.engine.stopWorkThread();
            if (KeepAliveService.getInstance() != null) {
                KeepAliveService.getInstance().stopKeepAlives();
            }
            this.handler.postDelayed(this.shutdownTask, 10000);
        }
    }

    public final int sendVoiceMessage(MessageArgs args) {
        return this.engine.getChatManager().sendVoiceMessage(args);
    }

    public final int startEnroll(String telNum) {
        return this.engine.getAccountManager().update(telNum);
    }

    public final void reset() {
        this.status = 0;
    }

    /**
     * set keep-alive value
     */
    public final void setKeepAlive(boolean keepAlive) {
        this.keepAliveEnabled = keepAlive;
        // true stops KeepAliveService's keep-alives. false, with a logged-in engine, starts the
        // service if it is not running or else resets its interval. false with no engine or no
        // login does nothing.
        if (this.keepAliveEnabled) {
            if (KeepAliveService.getInstance() != null) {
                KeepAliveService.getInstance().stopKeepAlives();
            }
        } else if ((engine != null) && engine.getSessionManager().isClientLogin()) {
            if (KeepAliveService.getInstance() == null) {
                // getInstance() is this same singleton, and its context comes from the engine
                // through getContext.
                Intent intent = new Intent(getInstance().getContext(), KeepAliveService.class);
                getInstance().getContext().startService(intent);
            } else {
                KeepAliveService.resetInterval();
            }
        }
    }

    public final int verifySmsCode(String smsCode) {
        SmsReceiver.stopSearch();
        this.status = 0;
        // Returns -1 when no engine exists, and otherwise the account manager's result. The SMS
        // search stops and status returns to 0 in both cases.
        int result = -1;
        if (this.engine != null) {
            this.engine.clearSmsTimeout();
            result = this.engine.getAccountManager().enroll(smsCode);
        }
        return result;
    }

    /**
     * get the credential
     */
    public final Credentials getSession() {
        return this.session;
    }

    /**
     * 清空Engineer
     */
    public final void destroy() {
        // Each stage has its own try, so one failure does not skip the rest. For example,
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered. The receiver is removed before engine is nulled, because getContext reads
        // the context from the engine.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            this.getContext().unregisterReceiver(netCheckReceiver);
            Logger.logInfo("unregisterReceiver NetCheckReceiver");
        } catch (Exception e) {
            Logger.logInfo("unregisterReceiver NetCheckReceiver error" + e.getMessage());
        }

        try {
            if (this.engine != null) {
                this.engine.close();
                this.engine = null;
            }
        } catch (Exception e) {
            Logger.logExceptionTagged("DestroyEngineer error", e.getMessage());
        }

        // Both delayed tasks are removed, so neither runs after teardown.
        if (this.handler != null) {
            this.handler.removeCallbacks(this.resetTask);
            this.handler.removeCallbacks(this.shutdownTask);
        }

        try {
            // close the connection
            if (this.connection != null) {
                Logger.logInfo("PrmEngineer.DestroyEngineer(): to Stop stackConnection");
                this.connection.stop();
                this.connection = null;
            }
        } catch (Exception e) {
            Logger.logExceptionTagged("DestroyEngineer error", e.getMessage());
        }

        // clear credentials
        this.session = null;
    }

    public final void flush() {
        if (this.engine != null) {
            // Does nothing before start; otherwise it asks the session manager for a quick
            // keep-alive.
            this.engine.getSessionManager().quickKeepAlive();
        }
    }

    /**
     * whether the service is connected
     */
    public final boolean isConnected() {
        // Unlike most methods here, it is null-safe and reports false before start or after
        // destroy.
        return (this.engine != null) && (this.engine.getSessionManager() != null)
            && this.engine.getSessionManager().isQuickLoggedIn();
    }

    final long getKeepAliveRemainingMillis() {
        // Returns -1 when there is no session manager.
        return (this.engine.getSessionManager() != null) ? this.engine.getSessionManager().getKeepAliveRemainingMillis() : -1;
    }

    public final boolean isNetworkAvailable() {
        return this.networkAvailable;
    }

    public final boolean isKeepAliveEnabled() {
        return this.keepAliveEnabled;
    }

    final void cancelShutdown() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.shutdownTask);
        }
    }

    /**
     * Sets status 1 on the singleton; verifySmsCode and reset set it back to 0.
     */
    public final void markActive() {
        // The SMS search and the engine's SMS timeout start before status becomes 1, and engine
        // must already exist.
        SmsReceiver.startSearch();
        this.engine.startSmsTimeout();

        // getInstance() is this object, so this is the same as setting this.status.
        getInstance().status = 1;
    }

    public final void markInactive() {
        // Unlike markActive, it tolerates a missing engine and leaves status unchanged.
        if (this.engine != null) {
            this.engine.clearSmsTimeout();
        }
        SmsReceiver.stopSearch();
    }

    public final byte[] getKeyBytes() {
        return this.engine.getKey();
    }

    public final byte[] getAuthBytes() {
        return this.engine.getToken();
    }

    public final byte getFlag() {
        return this.engine.getTokenLastByte();
    }

    public final Context getContext() {
        // Returns null and logs when the engine is absent, for example before start or after
        // destroy.
        Context result = null;
        if (this.engine != null) {
            result = this.engine.getContext();
        } else {
            Logger.logInfo("PrmEngineer.getContext(), _coreDispatchManager == null");
        }
        return result;
    }

    public final ClientType getPlatform() {
        return this.engine.getPlatform();
    }
}
