/*
 * Holds an outgoing text message and tracks its send progress as a MessageStatus. The status can
 * be set from a raw int code or from an enum value, and only the enum setter refuses to move
 * backwards. isOutgoing is true only while the status is NotSend, which makes UnSendMessageManager
 * queue the item.
 */
package com.weldarix.osa.prm.controller.message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.MessageStatus;

public final class SentTextMsgItem
  extends TextItemBase
{
  private String tag = "SentTextMsgItem";
  private MessageStatus msgStatus = MessageStatus.NotSend;
  
  public SentTextMsgItem()
  {
    this.type = MessageType.sentText;
    this.read = false;
  }
  
  /**
   * Maps a raw code onto one of five statuses. An unknown code is logged and leaves the status
   * unchanged. Unlike setMsgStatus, this setter does not check ordering.
   */
  public final void setMsgStatusByCode(int status)
  {
    if (status == MessageStatus.NotSend.getCode()) {
      this.msgStatus = MessageStatus.NotSend;
    } else if (status == MessageStatus.SendCompleted.getCode()) {
      this.msgStatus = MessageStatus.SendCompleted;
    } else if (status == MessageStatus.Received.getCode()) {
      this.msgStatus = MessageStatus.Received;
    } else if (status == MessageStatus.Read.getCode()) {
      this.msgStatus = MessageStatus.Read;
    } else if (status == MessageStatus.SendSms.getCode()) {
      this.msgStatus = MessageStatus.SendSms;
    } else {
      Logger.logError("SentTextMsgItem.setMsgStatus: 设置的Int类型没有匹配到具体的消息状态");
    }
  }
  
  public final void setMsgStatus(MessageStatus status)
  {
    // A status with a lower code than the current one is logged and ignored. An equal or higher
    // code replaces it.
    if (this.msgStatus.getCode() > status.getCode()) {
      Logger.logErrorTagged(this.tag + ".SetMsgItemState", 
        "设置的状态比原来的状态小");
    } else {
      this.msgStatus = status;
    }
  }
  
  @Override
  public final boolean isOutgoing()
  {
    return this.msgStatus == MessageStatus.NotSend;
  }
  
  @Override
  public final MessageStatus getSendState()
  {
    return this.msgStatus;
  }
}
