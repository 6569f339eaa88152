package com.weldarix.osa.prm.controller.message;

import android.widget.TextView;

class BaseViewHolder {
	TextView nameView;
	TextView timeView;
	private ChatMsgAdapter owner;

	BaseViewHolder(ChatMsgAdapter chatMsgAdapter) {
		owner = chatMsgAdapter;
	}
}
