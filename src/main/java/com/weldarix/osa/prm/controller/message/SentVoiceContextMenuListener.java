package com.weldarix.osa.prm.controller.message;

import android.view.View;

/**
 * Builds the context menu for the tagged item and remembers the view so later menu actions can
 * find it.
 */
final class SentVoiceContextMenuListener implements View.OnCreateContextMenuListener {
	@Override
	public final void onCreateContextMenu(android.view.ContextMenu contextmenu,
			View view, android.view.ContextMenu.ContextMenuInfo contextmenuinfo) {
		// The view tag must hold a SentVoiceItem, or the cast throws.
		msgAdapter.createItemContextMenu(contextmenu,
				(SentVoiceItem) view.getTag());
		// Overwritten each time a menu opens, so only the view of the latest menu is kept.
		msgAdapter.rootView = view;
	}

	private ChatMsgAdapter msgAdapter;

	SentVoiceContextMenuListener(ChatMsgAdapter adapter) {
		msgAdapter = adapter;
	}
}
