package com.weldarix.osa.prm.controller.message;

import android.view.View;

/**
 * Any click is passed to the adapter as a message click; the clicked view is not used.
 */
final class ReceivedTextClickListener implements View.OnClickListener {
	@Override
	public final void onClick(View view) {
		chatAdapter.onMessageClick();
	}

	/**
	 * Set once by the constructor; every click goes to this adapter.
	 */
	private ChatMsgAdapter chatAdapter;

	ReceivedTextClickListener(ChatMsgAdapter adapter) {
		chatAdapter = adapter;
	}
}
