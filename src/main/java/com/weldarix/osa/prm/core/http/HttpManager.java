/*
 * Queues enroll and config requests and runs them one at a time, starting from the front of the
 * list. The add methods queue a request only when the network is available; otherwise they notify
 * it with -4 at once. startNext removes the head and executes it on the caller's thread.
 * checkTimeout and cancelCurrent end the running request with -2 and -1. The queue is guarded by
 * one lock, while currentRequest is read and written outside it.
 */
package com.weldarix.osa.prm.core.http;

import android.os.Handler;

import com.weldarix.osa.prm.core.AccountManager;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.log.NetworkStatus;
import com.weldarix.osa.prm.core.message.ClientVersionArgs;
import com.weldarix.osa.prm.core.message.DeviceArgs;

import java.util.ArrayList;
import java.util.Iterator;

public final class HttpManager {
    /**
     * Static, so a single lock guards the queues of all HttpManager instances.
     */
    private static Object lock = new Object();
    private Handler managerHandler = null;
    private HttpPostRequestBase currentRequest = null;
    private ArrayList<HttpPostRequestBase> requests = new ArrayList<>();

    public final void cancelCurrent() {
        if (this.currentRequest != null) {
            this.currentRequest.notifyStatus(-1);
            this.currentRequest = null;
        }
    }

    public final void setHandler(Handler handler) {
        this.managerHandler = handler;
    }

    public final void addEnrollRequest(AccountManager accountManager, String url, int requestId, Handler handler, DeviceArgs enrollParams) {
        EnrollRequest enrollRequest = new EnrollRequest(accountManager, url, requestId, handler, enrollParams);
        // Only enroll requests receive the manager handler; config requests are created without
        // it.
        enrollRequest.managerHandler = this.managerHandler;
        if (NetworkStatus.isNetworkAvailable(PrmEngine.getInstance().getContext())) {
            synchronized (lock) {
                this.requests.add(enrollRequest);
            }
            return;
        }
        enrollRequest.notifyStatus(-4);
    }

    public final void addConfigRequest(String url, int requestId, Handler handler, ClientVersionArgs params) {
        ConfigRequest configRequest = new ConfigRequest(url, requestId, handler, params);
        if (NetworkStatus.isNetworkAvailable(PrmEngine.getInstance().getContext())) {
            synchronized (lock) {
                this.requests.add(configRequest);
            }
            return;
        }
        configRequest.notifyStatus(-4);
    }

    /**
     * Does nothing on an empty queue. execute runs synchronously, and currentRequest stays set
     * after it returns until checkTimeout, cancelCurrent or clearRequests clears it.
     */
    public final void startNext() {
        HttpPostRequestBase next;
        synchronized (lock) {
            if (this.requests.size() <= 0) {
                return;
            }
            next = this.requests.remove(0);
            this.currentRequest = next;
        }
        if (next != null) {
            Logger.logInfo("HttpManager.StartRequest()");
            next.execute();
        }
    }

    public final ArrayList getPendingRequests() {
        // Returns a copy taken under the lock, so changes made by the caller do not touch the
        // queue. The initial capacity is read before the lock is taken.
        ArrayList pending = new ArrayList(this.requests.size());
        synchronized (lock) {
            Iterator it = this.requests.iterator();
            while (it.hasNext()) {
                pending.add((HttpPostRequestBase) it.next());
            }
        }
        return pending;
    }

    public final void checkTimeout() {
        if (this.currentRequest != null && this.currentRequest.isExpired()) {
            Logger.logInfo("httpManager.checkHttpReqTimeout req is timeout");
            this.currentRequest.notifyStatus(-2);
            this.currentRequest = null;
        }
    }

    /**
     * Queued requests are dropped without being notified, and the running one is only forgotten;
     * the method always returns true.
     */
    public final boolean clearRequests() {
        synchronized (lock) {
            this.requests.clear();
        }
        this.currentRequest = null;
        return true;
    }
}
