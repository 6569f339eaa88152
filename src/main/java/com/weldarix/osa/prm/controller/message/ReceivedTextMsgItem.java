/*
 * Represents one received text message and tracks its receive state. A new item starts marked read
 * with state Received. copyFromCoreMessage then fills content, id, unread count, category and
 * extra info from a parsed MessageNotify and stamps the local current time. The state moves
 * forward through markReading and markRead, or is restored from a stored integer code by
 * setStatusByCode.
 */
package com.weldarix.osa.prm.controller.message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.notify.MessageNotify;
import com.weldarix.osa.prm.utils.TimeUtils;

/**
 * 表示一条收到的短信消息项.
 * 
 *
 */
public final class ReceivedTextMsgItem extends TextItemBase {
    // 未读提醒数
    private int unreadCount;

    private ReceiveState status;

    public ReceivedTextMsgItem() {
        type = MessageType.receivedText;
        // 接收的消息，认定为已读取
        read = true;
        status = ReceiveState.Received;

    }

    public final int getUnreadCount() {
        return this.unreadCount;
    }

    public final void setUnreadCount(int count) {
        this.unreadCount = count;
    }

    public final void setStatus(ReceiveState status) {
        this.status = status;
    }

    /**
     * 通过已解析过的消息对象对整个消息对象进行初始化.
     * 
     * @param msgData
     *            已解析过的消息对象
     */
    public final void copyFromCoreMessage(MessageNotify msgData, String extraInfo) {
        if (msgData == null) {
            Logger.logErrorTagged("ReceivedTextMsgItem.CopyByCoreMessageNotify", "arg == null");
            return;
        }
        this.content = msgData.getContent().toString();

        this.msgId = msgData.getMsgId();
        if (msgId == 0) {
            // 为0表示被刷
            status = ReceiveState.ReadAndSent;
        }
        // The time is the moment of copying, not a time carried by msgData.
        this.time = TimeUtils.now();

        // The unread count is taken from the message's flags value.
        this.unreadCount = msgData.getMsgFlags();
        this.msgCategory = msgData.getContentType();
        this.extraInfo = extraInfo;
    }

    /**
     * 是否已被刷.
     * 
     * @return true:已被刷;false:未被刷
     */
    public final boolean isFullyRead() {
        // This is true only when both values are zero; for example, msgId 0 with unreadCount 2
        // gives false.
        return (this.msgId == 0) && (this.unreadCount == 0);
    }

    /**
     * Each known code maps to its enum constant; an unknown code only logs and leaves the current
     * state unchanged.
     */
    public final void setStatusByCode(int status) {
        if (status == ReceiveState.UnReceived.getCode()) {
            this.status = ReceiveState.UnReceived;
        } else if (status == ReceiveState.Received.getCode()) {
            this.status = ReceiveState.Received;
        } else if (status == ReceiveState.ReceivedAndSent.getCode()) {
            this.status = ReceiveState.ReceivedAndSent;
        } else if (status == ReceiveState.ReadAndSending.getCode()) {
        	this.status = ReceiveState.ReadAndSending;
        } else if (status == ReceiveState.ReadAndSent.getCode()) {
        	this.status = ReceiveState.ReadAndSent;
        } else if(status == ReceiveState.ReceivedFailed.getCode()){
        	this.status = ReceiveState.ReceivedFailed;
        } else {        	
            Logger.logError("ReceivedTextMsgItem.setReceivedMsgStatus() is error!, status=" + status);
        }
    }

    public final void markReading() {
        // markReading never moves an item back from ReadAndSent; any other state, for example
        // Received, becomes ReadAndSending.
        if (status != ReceiveState.ReadAndSent) {
            status = ReceiveState.ReadAndSending;
        }
    }

    public final void markRead() {
        status = ReceiveState.ReadAndSent;
    }

    public final boolean isReadOrReading() {
        // Both the in-progress and the finished read states count here; isReadAndSent below
        // accepts only the finished one.
        return status == ReceiveState.ReadAndSent || status == ReceiveState.ReadAndSending;
    }

    public final boolean isReadAndSent() {
        return status == ReceiveState.ReadAndSent;
    }

    public final ReceiveState getStatus() {
        return status;
    }
}
