package com.weldarix.osa.prm.controller.message;

import android.view.View;

final class ViewClickListener
  implements View.OnClickListener
{
  private ChatMsgAdapter owner;
  
  /**
   * Clicks are passed to the owning adapter.
   */
  ViewClickListener(ChatMsgAdapter owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onClick(View v)
  {
    this.owner.onMessageClick();
  }
}
