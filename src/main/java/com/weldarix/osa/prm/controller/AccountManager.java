/*
 * Keeps one account record in memory as an AccountInfo, stores it in a database through
 * AccountCacheManager, and applies user-sync messages from the engine to it. A sync notification
 * updates the account name, epid and user/trait bytes. A sync reply stores the server user
 * version. After each, the post type is reset to 0 and the record is written back. Results are
 * passed on as android Message objects to an optional UI handler. uploadAccount sends the schema
 * version, plus the user/trait bytes when post-type bit 2 is set, to the engine's syncUser.
 */
package com.weldarix.osa.prm.controller;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.controller.account.AccountCacheManager;
import com.weldarix.osa.prm.controller.account.AccountInfo;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.BaseMessage;
import com.weldarix.osa.prm.core.message.IndexedDataArgs;
import com.weldarix.osa.prm.core.model.notify.PortraitInfo;
import com.weldarix.osa.prm.core.notify.SyncUserNotify;
import com.weldarix.osa.prm.core.request.SyncUserRequest;
import com.weldarix.osa.prm.utils.ByteUtils;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.Utility;

public final class AccountManager extends CallbackManager
{
	/**
	 * The one live record. clearAccount replaces it with a new instance, so a reference returned
	 * earlier by getAccountCache keeps the old data after a clear.
	 */
	private AccountInfo accountCache;
	private AccountCacheManager dbHelper;
	
	public AccountManager()
	{
		// Stays null until setUiHandler is called. Every send in onMessage checks it first, so
		// results are silently dropped while no handler is set.
		_uiHandler = null;
		accountCache = new AccountInfo();
		dbHelper = new AccountCacheManager(PrmService.getInstance());
	}

	private Handler _uiHandler;

	public final void setUiHandler(Handler handler)
	{
		_uiHandler = handler;
	}

	/**
	 * Null and non-BaseMessage input is ignored. Active messages are cast to SyncUserNotify and
	 * all others to SyncUserRequest, so the message kind decides the branch.
	 */
	public final void onMessage(Object obj)
	{
		if (obj == null)
			return;
		if (!(obj instanceof BaseMessage))
			return;
		BaseMessage args = (BaseMessage) obj;
		if (args.isActive())
		{
			SyncUserNotify notify = (SyncUserNotify) args;
			PortraitInfo portraitInfo = notify.getPortrait();
			if (portraitInfo == null)
				return;
			// A blank name keeps the cached account name. The epid on the next line is overwritten
			// whenever a portrait is present.
			if (StringUtils.isNotBlank(portraitInfo.getAccountName()))
				accountCache.setAccountName(portraitInfo.getAccountName());
			accountCache.setEpid(portraitInfo.getEpid());
			// The UI gets what=1, arg1=0 only when non-empty user/trait bytes arrived.
			if (ByteUtils.isNotEmpty(portraitInfo.getUserOrTrait()))
			{
				accountCache.setUserOrTrait(portraitInfo.getUserOrTrait());
				if (_uiHandler != null)
				{
					Message message = new Message();
					message.what = 1;
					message.arg1 = 0;
					_uiHandler.sendMessage(message);
				}
			}
			accountCache.setPostType(0);
			saveAccount();
		}
		else
		{
			SyncUserRequest uas = (SyncUserRequest) args;
			// srcId starts as the raw error code, so a negative code reaches the UI unchanged as
			// message.what. Any code of zero or more is sent as 1.
			int srcId = uas.getErrorCode();
			int isToast = 0;
			if (uas.getErrorCode() >= 0)
			{
				accountCache.setUserServer(uas.getUserVersion());
				// This reads the post type before the next line resets it. Example: post type 2
				// with error code 0 sends what=1, arg1=1. Post type 0 sends what=1, arg1=0.
				isToast = accountCache.getPostType() != 2 ? 0 : 1;
				accountCache.setPostType(0);
				saveAccount();
				srcId = 1;
			}
			else
			{
				Logger.logError("同步联系人失败");
			}
			Logger.logInfo("received AccountManager uas srcId:" + srcId + " isTost:" + isToast + " _uiHandler:"
					+ (_uiHandler != null));
			if (_uiHandler != null)
			{
				Message message = new Message();
				message.what = srcId;
				message.arg1 = isToast;
				Logger.logInfo("received AccountManager uas sendmessage");
				_uiHandler.sendMessage(message);
			}
		}
	}

	public final AccountInfo getAccountCache()
	{
		return accountCache;
	}

	/**
	 * Only the first row of PRMAccount is read. An empty table returns false and leaves the cache
	 * untouched. The cursor and the database are closed before returning.
	 */
	public final boolean loadAccountCache()
	{
		Logger.logInfo("AccountCacheManager.LoadAccountCacheDB()");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from PRMAccount", null);
		int imsiIndex = cursor.getColumnIndex("IMSI");
		int privateKeyIndex = cursor.getColumnIndex("privatekey");
		int epidIndex = cursor.getColumnIndex("epid");
		int contactVersionIndex = cursor.getColumnIndex("contactversion");
		int telnumIndex = cursor.getColumnIndex("telnum");
		int uuidIndex = cursor.getColumnIndex("uuid");
		int timeIndex = cursor.getColumnIndex("time");
		boolean loaded;
		if (cursor.moveToNext())
		{
			accountCache.setIdentity(cursor.getString(imsiIndex), cursor.getBlob(privateKeyIndex),
					cursor.getString(telnumIndex), cursor.getBlob(uuidIndex), cursor.getBlob(epidIndex),
					cursor.getInt(contactVersionIndex));
			// a missing "time" column leaves an empty value
			accountCache.setTime(timeIndex == -1 ? "" : cursor.getString(timeIndex));
			accountCache.setUserServer(cursor.getInt(cursor.getColumnIndex("USERVER")));
			accountCache.setUserOrTrait(cursor.getBlob(cursor.getColumnIndex("USERORTRAIT")));
			accountCache.setPostType(cursor.getInt(cursor.getColumnIndex("POSTTYPE")));
			loaded = true;
		}
		else
		{
			loaded = false;
		}
		cursor.close();
		db.close();
		return loaded;
	}

	public final boolean isImsiChanged()
	{
		String imsi = Utility.getSubscriberId(PrmService.getInstance());
		// An unreadable IMSI is reported as unchanged. Otherwise the result is true when the IMSI
		// differs from the cached one.
		if (imsi == null)
			return false;
		else
			return !imsi.equals(accountCache.getImsi());
	}

	/**
	 * A failed write is only logged, and the in-memory record is kept as it is.
	 */
	public final void saveAccount()
	{
		if (!dbHelper.writeAccountCache(accountCache))
			Logger.logInfoTagged("AccountManager.ClearAccount()", "delete acouunt db error!");
	}

	public final void clearAccount()
	{
		// The in-memory record is reset before the database clear, so it is empty even if the
		// clear fails.
		accountCache = new AccountInfo();
		if (!dbHelper.clearAccountCache(PrmService.getInstance()))
			Logger.logInfoTagged("AccountManager.ClearAccount()", "delete acouunt db error!");
	}

	public final void uploadAccount()
	{
		byte userOrTrait[] = null;
		// Bit 2 of the post type decides whether the user/trait bytes are sent. Example: post type
		// 2 or 3 sends them, while 0 or 1 sends null.
		if ((accountCache.getPostType() & 2) == 2)
			userOrTrait = accountCache.getUserOrTrait();
		IndexedDataArgs args = new IndexedDataArgs(accountCache.getSchemaVersion(), userOrTrait);
		PrmEngine.getInstance().syncUser(args);
	}
}
