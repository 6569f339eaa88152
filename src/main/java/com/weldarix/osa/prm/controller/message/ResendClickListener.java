package com.weldarix.osa.prm.controller.message;

import android.view.View;

/**
 * Any click resends through the adapter; the clicked view is not used.
 */
final class ResendClickListener implements View.OnClickListener {
	@Override
	public final void onClick(View view) {
		ChatMsgAdapter.resendMessages(chatAdapter);
	}

	private ChatMsgAdapter chatAdapter;

	ResendClickListener(ChatMsgAdapter adapter) {
		chatAdapter = adapter;
	}
}
