/*
 * Opens and configures an HttpURLConnection for subclasses. execute parses the url and opens it
 * either directly or through the carrier gateway when NetworkStatus reports a WAP network.
 * configureConnection then sets the timeouts, the method, the content type and the user agent.
 * Subclasses call super.execute() and then test connection. It stays null when the URL is
 * malformed or opening fails, and configureConnection nulls it when the method is rejected.
 */
package com.weldarix.osa.prm.core.http;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.log.NetworkStatus;
import com.weldarix.osa.prm.utils.StringUtils;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

public abstract class HttpRequest {
    protected HttpURLConnection connection;
    protected Handler handler;
    protected String method;
    protected int requestId;
    protected String url;
    /**
     * Default content type; DownloadRequest replaces it with application/octet-stream.
     */
    protected String contentType = "text/html; charset=utf-8";
    private URL parsedUrl;
    /**
     * Values in milliseconds: 60 s for reads and 15 s for connecting.
     */
    private int readTimeout = 60000;
    private int connectTimeout = 15000;

    private static String getUserAgent(Context context) {
        try {
            // Builds WebSettings through its hidden constructor to read the user agent without a
            // visible WebView; where that constructor is gone, the platform's default user agent
            // is read instead (a WebView cannot be built on the request threads, which have no
            // Looper).
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(new Class[]{Context.class, WebView.class});
            constructor.setAccessible(true);
            try {
                return constructor.newInstance(new Object[]{context, null}).getUserAgentString();
            } finally {
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            return WebSettings.getDefaultUserAgent(context);
        }
    }

    private boolean configureConnection() {
        this.connection.setDoOutput(true);
        this.connection.setDoInput(true);
        this.connection.setConnectTimeout(this.connectTimeout);
        String userAgent = getUserAgent(PrmEngine.getInstance().getContext());
        Logger.logInfo("_httpUrlConn.User-Agent:" + userAgent);
        try {
            // The user agent is URL-encoded, so a space becomes '+'. If encoding fails, the header
            // is left unset and only a log entry remains.
            this.connection.setRequestProperty("User-Agent", URLEncoder.encode(userAgent, "UTF-8"));
        } catch (Exception e) {
            Logger.logError("_httpUrlConn.setUser-Agent:" + userAgent);
        }
        this.connection.setReadTimeout(this.readTimeout);
        try {
            Logger.logInfo("_httpUrlConn.setRequestMethod:" + this.method);
            this.connection.setRequestMethod(this.method);
            this.connection.setRequestProperty("Content-Type", this.contentType);
            return true;
        } catch (ProtocolException e) {
            // execute ignores the false return value, so subclasses detect the rejected method
            // only through connection being null.
            this.connection = null;
            Logger.logError("_httpUrlConn.setRequestMethod:" + this.method + " error");
            return false;
        }
    }

    public void execute() {
        try {
            this.parsedUrl = new URL(this.url);
        } catch (MalformedURLException e) {
            Logger.logInfo("URL error url:" + this.url + " msg:" + e.getMessage());
        }
        if (this.parsedUrl != null) {
            try {
                String directUrl = this.url;
                String defaultHost = Proxy.getDefaultHost();
                if (NetworkStatus.isWapNetwork(PrmService.getInstance())) {
                    Logger.logInfo("http has proxy = " + defaultHost);
                    String proxiedUrl = this.url;
                    PrmService service = PrmService.getInstance();
                    boolean isCtwap = true;
                    if (service == null) {
                        isCtwap = false;
                    } else {
                        NetworkInfo activeNetworkInfo = NetworkStatus.getActiveNetworkInfo(service);
                        // The ctwap route applies only when the service exists and the active
                        // network's extra info contains "ctwap", compared in lower case.
                        if (activeNetworkInfo == null || !StringUtils.isNotBlank(activeNetworkInfo.getExtraInfo()) || !activeNetworkInfo.getExtraInfo().toLowerCase().contains("ctwap")) {
                            isCtwap = false;
                        }
                    }
                    if (!isCtwap) {
                        // Send the path to the gateway and pass the original host in X-Online-Host
                        int hostStart = proxiedUrl.startsWith("http://") ? 7 : 0;
                        int pathStart = proxiedUrl.indexOf('/', hostStart);
                        if (pathStart == -1) {
                            pathStart = proxiedUrl.length();
                        }
                        this.parsedUrl = new URL("http://" + defaultHost + ":80" + proxiedUrl.substring(pathStart));
                        this.connection = (HttpURLConnection) this.parsedUrl.openConnection();
                        this.connection.setRequestProperty("X-Online-Host", proxiedUrl.substring(hostStart, pathStart));
                    } else {
                        Logger.logInfo("openHttpWithProxy set ctwap proxy");
                        // On ctwap the full URL is kept and sent through an HTTP proxy at the
                        // default proxy host, port 80.
                        this.connection = (HttpURLConnection) new URL(proxiedUrl).openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(defaultHost, 80)));
                    }
                    this.connection.setRequestProperty("Accept", "*/*");
                } else {
                    Logger.logInfo("http has no proxy");
                    this.connection = (HttpURLConnection) new URL(directUrl).openConnection();
                }
            } catch (Exception e) {
                // Failures are only logged; connection stays unset and configuration is skipped
                // below.
                Logger.logInfo("getURLConnection error url:" + this.url + " msg:" + e.getMessage());
            }
        }
        if (this.connection != null) {
            configureConnection();
        }
    }
}
