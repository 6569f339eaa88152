package com.weldarix.osa.prm.core.model;

/**
 * 用户的鉴权信息
 */
public final class Credentials {

    /**
     * 服务器地址
     */
    private String serverUrl;
    /**
     * 用户ID
     */
    private String accountId;
    /**
     * 设备ID
     */
    private String deviceId;
    /**
     * 会话密钥
     */
    private String sessionKey;
    /**
     * 登陆返回参数封装
     */
    private ConnectParams config;

    /**
     * @return the serverUrl
     */
    public final String getServerUrl() {
        return this.serverUrl;
    }

    /**
     * @param serverUrl the serverUrl to set
     */
    public final void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * @return the accountId
     */
    public final String getAccountId() {
        return this.accountId;
    }

    /**
     * @param accountId the accountId to set
     */
    public final void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * @return the deviceId
     */
    public final String getDeviceId() {
        return this.deviceId;
    }

    /**
     * @param deviceId the deviceId to set
     */
    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @return the sessionKey
     */
    public final String getSessionKey() {
        return this.sessionKey;
    }

    /**
     * @param sessionKey the sessionKey to set
     */
    public final void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * @param config the config to set
     */
    public final void setConfig(ConnectParams config) {
        this.config = config;
    }

    /**
     * @return the config
     */
    public final ConnectParams getConfig() {
        return this.config;
    }
}
