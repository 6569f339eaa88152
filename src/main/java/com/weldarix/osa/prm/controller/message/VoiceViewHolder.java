package com.weldarix.osa.prm.controller.message;

import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Adds the voice views to the shared chat row holder.
 */
final class VoiceViewHolder extends BaseViewHolder  {
	LinearLayout voiceLayout;
	ImageView voiceIcon;
	private ChatMsgAdapter owner;

	VoiceViewHolder(ChatMsgAdapter chatMsgAdapter) {
		super(chatMsgAdapter);
		owner = chatMsgAdapter;
	}
}
