package com.weldarix.osa.prm.controller.message;

import android.view.View;

/**
 * The view tag must hold a VoiceMsgItem; the view is kept for later menu actions.
 */
final class VoiceContextMenuListener implements View.OnCreateContextMenuListener {
	@Override
	public final void onCreateContextMenu(android.view.ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo contextMenuInfo) {
		chatAdapter.createItemContextMenu(menu,
				(VoiceMsgItem) v.getTag());
		chatAdapter.rootView = v;
	}

	private ChatMsgAdapter chatAdapter;

	VoiceContextMenuListener(ChatMsgAdapter chatMsgAdapter) {
		chatAdapter = chatMsgAdapter;
	}
}
