/*
 * Holds per-device session material for the engine: application id, user id, key, IV, salt, server
 * certificate and device id, each set through its own setter. Two values are resolved lazily on
 * first read: the device id from the Android TelephonyManager and the platform byte from the
 * engine. clearKey and clearSecrets drop different subsets of the stored material, so releasing
 * the key, IV, salt and nonce needs both calls; token and cert are kept by both.
 */
package com.weldarix.osa.prm.core.message;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.model.ClientType;
import com.weldarix.osa.prm.utils.ToStringStyle;
import com.weldarix.osa.prm.utils.ExceptionUtils;
import com.weldarix.osa.prm.utils.StringUtils;

/**
 * 设备参数
 */
public final class DeviceArgs extends BaseArgs {

    // 应用标识
    private String appId;
    // 平台
    private byte platform;
    // 开放用户标识
    private String uid;
    // 登录令牌
    private byte[] token;
    // 密钥
    private byte[] key;
    // 向量
    private byte[] iv;
    // 加密慢算法盐
    private byte[] salt;
    private byte[] nonce;
    // 服务器公钥
    private byte[] cert;
    // 设备号
    private String deviceId;

    // ------------------------------------------------------------------------------------------------

    /**
     * 创建设备参数
     */
    public DeviceArgs() {
    }

    /**
     * 设置开放用户标识
     * 
     * @param value UID
     */
    public final void setUid(String value) {
        this.uid = value;
    }

    /**
     * 取服务器公钥
     * 
     * @return 返回服务器公钥
     */
    public final byte[] getCert() {
        return this.cert;
    }

    /**
     * 设置服务器公钥
     * 
     * @param cert 公钥
     */
    public final void setCert(byte[] cert) {
        this.cert = cert;
    }

    /**
     * 取设备号
     * 
     * @return 返回设备号
     */
    public final String getDeviceId() {
        // The device id is fetched once and then cached; while it is still null or empty, each
        // call asks TelephonyManager again. The engine's context must be non-null here.
        if (StringUtils.isEmpty(deviceId)) {
            PrmEngine engine = PrmEngine.getInstance();
            TelephonyManager tm = (TelephonyManager) engine.getContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        }
        return deviceId;
    }

    /**
     * 设置分配的应用标识
     * 
     * @param appId 应用标识
     */
    public final void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 设置慢速算法盐
     * 
     * @param value 盐
     */
    public final void setSalt(byte[] value) {
        this.salt = value;
    }

    /**
     * 取分配的应用标识
     * 
     * @return 返回分配的应用标识
     */
    public final String getAppId() {
        return this.appId;
    }

    /**
     * 设置iv
     * 
     * @param value iv
     */
    public final void setIv(byte[] value) {
        this.iv = value;
    }

    /**
     * 设置密钥
     * 
     * @param value 密钥
     */
    public final void setKey(byte[] value) {
        this.key = value;
    }

    /**
     * 取开放用户标识
     * 
     * @return 返回开放用户标识
     */
    public final String getUid() {
        return this.uid;
    }

    /**
     * 取令牌
     * 
     * @return 返回令牌
     */
    public final byte[] getToken() {
        return this.token;
    }

    public final byte[] getNonce() {
        return this.nonce;
    }

    /**
     * 取慢算法盐
     * 
     * @return 返回慢算法盐
     */
    public final byte[] getSalt() {
        return this.salt;
    }

    /**
     * 取iv
     * 
     * @return
     */
    public final byte[] getIv() {
        return this.iv;
    }

    /**
     * 获取密钥
     * 
     * @return 返回密钥
     */
    public final byte[] getKey() {
        return this.key;
    }

    /**
     * 取平台标识
     * 
     * @return 返回平台标识
     */
    public final byte getPlatform() {
        // 0 means the value is not yet resolved. The computed value is 1 for OAndroid or 0x80
        // otherwise, never 0, so the engine is asked only on the first call.
        if (this.platform == 0) {
            this.platform =
                    (PrmEngine.getInstance().getPlatform() == ClientType.OAndroid ? (byte) 1
                            : (byte) 0x80);
        }
        return this.platform;
    }

    /**
     * 清除密钥信息
     */
    public final void clearKey() {
        // Drops only the key; iv, salt, nonce, token and cert remain.
        this.key = null;
    }

    /**
     * Drops iv, salt and nonce but keeps key, token and cert.
     */
    public final void clearSecrets() {
        this.iv = null;
        this.salt = null;
        this.nonce = null;
    }

    /**
     * 返回当前对象内容的文本格式
     * 
     * @return 返回当前对象内容的文本格式
     */
    @Override
    public final String toString() {
        return ExceptionUtils.reflectionToString(this, ToStringStyle.DEFAULT_STYLE);
    }
}
