package com.weldarix.osa.prm.controller.message;

import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Adds the sent text row's bubble and send state icon to the shared chat row holder.
 */
final class SentTextHolder extends BaseViewHolder  {
	LinearLayout textLayout;
	ImageView sendStateIcon;
	private ChatMsgAdapter owner;

	/**
	 * The same adapter goes to the base holder and to owner.
	 */
	SentTextHolder(ChatMsgAdapter chatMsgAdapter) {
		super(chatMsgAdapter);
		owner = chatMsgAdapter;
	}
}
