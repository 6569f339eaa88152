/*
 * Process-wide holder of the chat cache database: getInstance hands out one shared object, and
 * init sets the file name, version and ChatDbHelper. init has to run before getMsgHistory, because
 * MsgHistoryManager copies dbHelper once in its constructor. Both getters create their managers
 * lazily on first call.
 */
package com.weldarix.osa.prm.cache;

import android.content.Context;

public final class ChatCache extends DatabaseManagerBase {
	private static ChatCache instance = null;
	private MsgHistoryManager msgHistory;
	private SessionListCacheManager storage;

	private ChatCache() {
	}

	public static ChatCache getInstance() {
		if (instance == null) {
			instance = new ChatCache();
		}
		return instance;
	}

	public final void init(Context context) {
		this.context = context;
		dbName = "PrmChatCache.db";
		dbVersion = 1;
		dbHelper = new ChatDbHelper(this.context, dbName, dbVersion);
	}

	public final MsgHistoryManager getMsgHistory() {
		if (msgHistory == null)
			msgHistory = new MsgHistoryManager(this);
		return msgHistory;
	}

	public final SessionListCacheManager getStorage() {
		if (storage == null)
			storage = new SessionListCacheManager(this);
		return storage;
	}

	/**
	 * Deletes the database file and returns whether the delete worked.
	 */
	public final boolean deleteDatabaseFile() {
		return deleteDatabase(dbName);
	}
}
