/*
 * Forwards any click on the view it is attached to to the owning adapter's onMessageClick.
 */
package com.weldarix.osa.prm.controller.message;

import android.view.View;

final class SentTextClickListener
  implements View.OnClickListener
{
  private ChatMsgAdapter owner;
  
  SentTextClickListener(ChatMsgAdapter owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onClick(View v)
  {
    this.owner.onMessageClick();
  }
}
