/*
 * Describes one chat message to send. The contact id, message id and number are packed into a
 * MessageHeader at construction, and the getters for those three read them back through the
 * header's getKind, getLength and getValue. Type, content, voice id, chunk sequence and session
 * key are held directly. If no voice id was set, the first read creates a random 16-byte one.
 */
package com.weldarix.osa.prm.core.message;

import com.weldarix.osa.prm.core.CoreUtil;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.MessageHeader;
import com.weldarix.osa.prm.core.model.MessageType;

/**
 * 即时消息信息
 */
public final class MessageArgs extends BaseArgs {

    // 消息头
    private MessageHeader header;
    // 消息类型：文本、语音
    private MessageType type;
    // 分块序号
    private int sequence;
    private byte[] voiceId;
    // 所属会话的数据库id
    private int sessionDbKeyId;
    // 消息内容
    private Object content;

    // ------------------------------------------------------------------------------------------------

    /**
     * 即时消息信息
     * 
     * @param cuid 联系人id
     * @param mobileNo 联系人手机号
     * @param msgId 消息id
     * @param type 消息类型
     * @param content 消息内容
     */
    public MessageArgs(short cuid, String mobileNo, int msgId, MessageType type, Object content) {
        // The header is built only here and nothing in this class replaces it, so cuid, msgId and
        // mobileNo stay fixed for the object's lifetime.
        this.header = new MessageHeader(cuid, msgId, mobileNo);
        this.type = type;
        this.content = content;
    }

    /**
     * 设置消息内容
     * 
     * @param content
     */
    public final void setContent(Object content) {
        this.content = content;
    }

    /**
     * 设置语音id
     * 
     * @param voiceId 语音id
     */
    public final void setVoiceId(byte[] voiceId) {
        this.voiceId = voiceId;
    }

    public final byte[] getVoiceId() {
        // A missing voice id is logged and replaced by 16 random bytes, which are cached so later
        // calls return the same array.
        if (voiceId == null) {
            Logger.logError("CoreMesssageArgs.getVoiceId, _voiceId == null");
            voiceId = CoreUtil.randomBytes(16);
        }
        return voiceId;
    }

    /**
     * 设置所属会话的数据库id
     * 
     * @param sessionDbKeyId 会话的数据库id
     */
    public final void setSessionId(int sessionDbKeyId) {
        this.sessionDbKeyId = sessionDbKeyId;
    }

    /**
     * 取所属会话的数据库id
     * 
     * @return 会话的数据库id
     */
    public final int getSessionDbKeyId() {
        return this.sessionDbKeyId;
    }

    /**
     * 设置语音块顺序
     * 
     * @param sequence 语音块的顺序
     */
    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * 取语音块的顺序
     * 
     * @return 语音块的顺序
     */
    public final int getSequence() {
        return this.sequence;
    }

    /**
     * 取联系人id
     * 
     * @return 返回联系人id
     */
    public final short getCuid() {
        return this.header.getKind();
    }

    /**
     * 取消息id
     * 
     * @return
     */
    public final int getMsgId() {
        return this.header.getLength();
    }

    /**
     * 取联系人手机号
     * 
     * @return
     */
    public final String getMobileNo() {
        return this.header.getValue();
    }

    /**
     * 取消息类型
     * 
     * @return
     */
    public final MessageType getType() {
        return this.type;
    }

    /**
     * 判断是否语音消息
     * 
     * @return
     */
    public final boolean isVoice() {
        // isVoice and isText compare by identity, so a null type makes both return false.
        return type == MessageType.Voice;
    }

    /**
     * 判断是否文本消息
     * 
     * @return
     */
    public final boolean isText() {
        return type == MessageType.Text;
    }

    /**
     * 取消息内容
     * 
     * @return
     */
    public final Object getContent() {
        return this.content;
    }

    /**
     * 返回当前对象内容的文本格式
     * 
     * @return 返回当前对象内容的文本格式
     */
    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(header.toString());
        sb.append("发送消息内容：");
        // Only Text messages print their content; any other type, voice included, prints a fixed
        // placeholder instead.
        if (type == MessageType.Text) {
            sb.append(content);
        } else {
            sb.append("发送语音消息内容");
        }
        // The message id comes from header.getLength, the same source getMsgId uses.
        sb.append("; MsgId=" + header.getLength());
        return sb.toString();
    }
}
