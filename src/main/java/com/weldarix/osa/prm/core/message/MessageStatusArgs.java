/*
 * Carries a status report for one sent message: contact id, number, message id, a numeric status
 * code and a MessageStatus object, all fixed at construction. toString identifies the contact by
 * id when Utility.isValidCuid accepts it, and by number otherwise.
 */
package com.weldarix.osa.prm.core.message;

import com.weldarix.osa.prm.core.model.MessageStatus;
import com.weldarix.osa.prm.utils.Utility;

/**
 * 即时消息状态通知参数
 */
public final class MessageStatusArgs extends BaseArgs {

    // 联系人id
    private short cuid;

    // 联系人手机号
    private String mobileNo;

    // 消息id
    private int msgId;
    // 状态码
    private int statusCode;
    // 状态
    private MessageStatus messageStatus;

    // ------------------------------------------------------------------------------------------------

    /**
     * 即时消息状态通知参数
     * 
     * @param cuid 联系人id
     * @param mobileNo 联系人手机号
     * @param msgId 消息id
     * @param statusCode 状态码
     * @param messageStatus 状态
     */
    public MessageStatusArgs(short cuid, String mobileNo, int msgId, int statusCode,
            MessageStatus messageStatus) {
        // Values are stored without checks; statusCode and messageStatus are separate fields, and
        // nothing here keeps them consistent with each other.
        this.cuid = cuid;
        this.msgId = msgId;
        this.statusCode = statusCode;
        this.messageStatus = messageStatus;

        this.mobileNo = mobileNo;
    }

    public final String getMobileNo() {
        return this.mobileNo;
    }

    /**
     * 取联系人id
     * 
     * @return
     */
    public final short getCuid() {
        return this.cuid;
    }

    /**
     * 取消息id
     * 
     * @return
     */
    public final int getMsgId() {
        return this.msgId;
    }

    /**
     * 返回状态码
     * 
     * @return 返回状态码
     */
    public final int getStatusCode() {
        return statusCode;
    }

    /**
     * 取服务的消息应答对象
     * 
     * @return
     */
    public final MessageStatus getMessageStatus() {
        return this.messageStatus;
    }

    /**
     * 返回当前对象内容的文本格式
     * 
     * @return 返回当前对象内容的文本格式
     */
    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer(256);
        // Only one identifier is printed: the id when it is valid, otherwise the number, which
        // shows as "null" if mobileNo is null.
        if (Utility.isValidCuid(cuid)) {
            sb.append("cuid=");
            sb.append(cuid);
        } else {
            sb.append("mobileNo=");
            sb.append(mobileNo);
        }
        sb.append("; msgId=").append(msgId);
        // messageStatus must be non-null here, because getCode is called on it; the separate
        // statusCode field is not printed.
        sb.append("; status=").append(messageStatus.getCode());
        return sb.toString();
    }
}
