package com.weldarix.osa.prm.core.model;

/**
 * 用户的鉴权信息
 */
public final class Credentials {

    /**
     * 语言
     */
    private String language;
    /**
     * 平台
     */
    private String platform;
    /**
     * OEM标识
     */
    private String oemTag;
    /**
     * 客户端版本
     */
    private String version;
    /**
     * 登陆返回参数封装
     */
    private ConnectParams config;

    /**
     * @return the language
     */
    public final String getLanguage() {
        return this.language;
    }

    /**
     * @param language the language to set
     */
    public final void setLanguage(String language) {
        this.language = language;
    }

    /**
     * @return the platform
     */
    public final String getPlatform() {
        return this.platform;
    }

    /**
     * @param platform the platform to set
     */
    public final void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * @return the oemTag
     */
    public final String getOemTag() {
        return this.oemTag;
    }

    /**
     * @param oemTag the oemTag to set
     */
    public final void setOemTag(String oemTag) {
        this.oemTag = oemTag;
    }

    /**
     * @return the version
     */
    public final String getVersion() {
        return this.version;
    }

    /**
     * @param version the version to set
     */
    public final void setVersion(String version) {
        this.version = version;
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
