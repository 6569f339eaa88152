/*
 * Message delivery states, each mapped to a numeric code that fromCode and getCode convert to and
 * from.
 */
package com.weldarix.osa.prm.core.model;

/**
 * 消息发送状态
 */
public enum MessageStatus {
    /**
     * 消息未送（默认值）
     */
    NotSend(0x00),
    /**
     * 消息送达
     */
    SendCompleted(0x01),
    /**
     * 消息转短信
     */
    SendSms(0x05),
    /**
     * 消息到达
     */
    Received(0x0a),
    /**
     * 消息已读
     */
    Read(0x14),
    /**
     * 消息已读转短信失败
     */
    ReadNotSent(0x64);

    private int code;

    private MessageStatus(int code) {
        this.code = code;
    }


    /**
     * Does a linear search over the values. An unknown code such as 0x02 falls back to NotSend, so
     * it cannot be told apart from a real 0x00.
     */
    public static MessageStatus fromCode(int code) {
        for (MessageStatus item : MessageStatus.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }

        return MessageStatus.NotSend;
    }
    
    public final int getCode() {
        return code;
    }

}
