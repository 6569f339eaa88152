package com.weldarix.osa.prm.core.http;

import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.request.BaseRequest;
import com.weldarix.osa.prm.core.request.ConfigRequest;
import com.weldarix.osa.prm.core.request.EnrollRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * POST request queued by HttpManager: sends the body built by the subclass and posts the parsed
 * reply, or a failure code, to the handler with message what messageWhat.
 */
public abstract class HttpPostRequestBase extends HttpRequest {
    /**
     * A request still unfinished this long after it started is reported as timed out; it is the
     * connect plus the read timeout of the connection.
     */
    private static final long TIMEOUT_MILLIS = 15000 + 60000;

    /**
     * Enroll makes failure messages carry an EnrollRequest; every other type gets a ConfigRequest.
     */
    protected Command requestType;
    protected int messageWhat;
    /**
     * Handed on as the extra of the failure message built by notifyStatus.
     */
    protected Object extra;
    /**
     * Stays 0 until execute starts, so isExpired never reports an unstarted request.
     */
    private long startTime = 0;
    /**
     * Set by the first post. compareAndSet means two callers racing to post cannot both get
     * through.
     */
    private AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * @param requestId the request sequence id, sent in the body as attribute 4
     */
    public HttpPostRequestBase(String url, int requestId, Handler handler) {
        super.url = url;
        super.requestId = requestId;
        super.handler = handler;
        super.method = "POST";
    }

    /**
     * A null body fails the request with -1 before it connects.
     */
    protected abstract byte[] getPostBody();

    /**
     * Gets the whole response body. Its return value, even null, is what the handler receives.
     */
    protected abstract Object parseResponse(byte[] body);

    /**
     * The caller hears of the request once only: the first result or failure wins, so a late
     * timeout or cancel after it posts nothing.
     */
    private void post(Object obj) {
        if (!this.finished.compareAndSet(false, true)) {
            return;
        }
        // With no handler the request still counts as finished, so nothing is posted later either.
        if (super.handler != null) {
            Message msg = new Message();
            msg.what = this.messageWhat;
            msg.obj = obj;
            super.handler.sendMessage(msg);
        }
    }

    /**
     * Posts a failure: -1 cancelled or failed, -2 timed out, -4 no network or no connection.
     */
    public void notifyStatus(int code) {
        Logger.logInfo("HttpPostRequestBase.notifyStatus code:" + code + " url:" + super.url);
        BaseRequest request;
        if (this.requestType == Command.Enroll) {
            // Built with null, only to carry the error code and the extra.
            request = new EnrollRequest(null);
        } else {
            request = new ConfigRequest(null);
        }
        request.setErrorCode(code);
        request.setExtra(this.extra);
        post(request);
    }

    public boolean isExpired() {
        // Example: a request started at 1000 ms is expired from 76001 ms on, unless a result or
        // failure was posted first.
        return this.startTime > 0 && !this.finished.get()
                && System.currentTimeMillis() - this.startTime > TIMEOUT_MILLIS;
    }

    @Override
    public void execute() {
        // Set before connecting, so the expiry clock also covers the connect.
        this.startTime = System.currentTimeMillis();
        try {
            super.execute();
        } catch (Exception e) {
            Logger.logExceptionTagged("HttpPostRequestBase.execute", e.toString());
        }
        // A null connection after super.execute, whether it threw or set none, reports -4.
        if (super.connection == null) {
            Logger.logInfo("httpUrlConn is null URL error url:" + super.url);
            notifyStatus(-4);
            return;
        }
        byte[] body = getPostBody();
        if (body == null) {
            Logger.logInfo("HttpPostRequestBase.execute post body is null url:" + super.url);
            notifyStatus(-1);
            // This path is outside the try, so the finally below does not run; the connection is
            // only dropped.
            super.connection = null;
            return;
        }
        try {
            try {
                super.connection.connect();
            } catch (IOException e) {
                Logger.logExceptionTagged("_httpUrlConn.connect error", e.toString());
                // Returning here still runs the finally, which disconnects.
                notifyStatus(-4);
                return;
            }
            OutputStream out = super.connection.getOutputStream();
            out.write(body);
            out.flush();
            // The body must be fully written before getResponseCode, which completes the request.
            out.close();
            int status = super.connection.getResponseCode();
            // Any status but 200, other 2xx codes included, counts as a failure.
            if (status != 200) {
                Logger.logInfo("HttpPostRequestBase.execute http status:" + status + " url:" + super.url);
                notifyStatus(-1);
                return;
            }
            InputStream in = super.connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk, 0, chunk.length)) != -1) {
                data.write(chunk, 0, read);
            }
            in.close();
            post(parseResponse(data.toByteArray()));
        } catch (Exception e) {
            Logger.logExceptionTagged("HttpPostRequestBase.execute", e.toString());
            // Also catches a throw from parseResponse. If a result already went out, post drops
            // this failure.
            notifyStatus(-1);
        } finally {
            if (super.connection != null) {
                // Runs on every path inside the try, on success and on failure.
                super.connection.disconnect();
                super.connection = null;
            }
        }
    }
}
