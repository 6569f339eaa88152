package com.weldarix.osa.prm.controller.message;

import android.view.View;

/**
 * Builds the context menu for the item stored in the view tag, which must be a MsgItemBase.
 */
final class MessageContextMenuListener implements View.OnCreateContextMenuListener {
	@Override
	public final void onCreateContextMenu(android.view.ContextMenu contextmenu,
			View view, android.view.ContextMenu.ContextMenuInfo contextmenuinfo) {
		msgAdapter.createItemContextMenu(contextmenu,
				(MsgItemBase) view.getTag());
	}

	private ChatMsgAdapter msgAdapter;

	MessageContextMenuListener(ChatMsgAdapter adapter) {
		msgAdapter = adapter;
	}
}
