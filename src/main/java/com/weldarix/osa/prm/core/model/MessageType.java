/*
 * Message content kinds with codes 0, 1, 2, 4 and 8, read through getCode.
 */
package com.weldarix.osa.prm.core.model;

/**
 * 消息类型
 */
public enum MessageType {
    // 普通文字(默认)
    Text(0x00),
    //  排版文字
    RichText(0x01),
    // 图片
    Image(0x02),
    // 位置信息
    Location(0x04),
    // 语音
    Voice(0x08);

    private int code;

    private MessageType(int code) {
        this.code = code;
    }


    public final int getCode() {
        return code;
    }
}
