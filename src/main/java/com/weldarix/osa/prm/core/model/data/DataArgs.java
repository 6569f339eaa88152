package com.weldarix.osa.prm.core.model.data;

import com.weldarix.osa.prm.core.message.BaseArgs;

/**
 * 数据通知参数
 */
public class DataArgs extends BaseArgs {

    // 用户id, 作为字符串属性发送, 不能为null
    private String cuid = "";
    // 用户手机号, 为空时不发送
    private String mobileNo;
    // 数据内容
    private byte[] payload;

    /**
     * Only the payload is set here; cuid keeps its initial value and mobileNo stays null.
     */
    public DataArgs(byte[] value) {
        this.payload = value;
    }

    /**
     * 取用户id
     */
    public final String getCuid() {
        return this.cuid;
    }

    /**
     * 取用户手机号
     */
    public final String getMobileNo() {
        return this.mobileNo;
    }

    /**
     * 取数据内容
     */
    public final byte[] getPayload() {
        // Returns the array itself, not a copy, so changes to it show through.
        return this.payload;
    }
}
