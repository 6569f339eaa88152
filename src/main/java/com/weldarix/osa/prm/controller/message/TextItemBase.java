/*
 * Base for text message items: sets the category to Text and reports NotSend as the send state
 * unless a subclass overrides getSendState.
 */
package com.weldarix.osa.prm.controller.message;

import com.weldarix.osa.prm.core.model.MessageType;
import com.weldarix.osa.prm.core.model.MessageStatus;

public class TextItemBase
  extends MsgItemBase
{
  public TextItemBase()
  {
    this.msgCategory = MessageType.Text;
  }
  
  @Override
  public MessageStatus getSendState()
  {
    return MessageStatus.NotSend;
  }
  
  @Override
  public final String getExtraInfo()
  {
    return this.extraInfo;
  }
}
