/*
 * Caches a chat session list in the SessionListCache table. Each row holds one session: the peer
 * id, the name, and a snapshot of the last message (type, text, time, direction, status and voice
 * length) plus the unread count. The manager passed in supplies the helper and the tableExists
 * check. insertSessionInfo creates the table on first use and returns the autoincrement id.
 * updateSessionInfo and deleteSession find rows by that id, and loadSessionList rebuilds
 * SingleSession objects from the rows.
 */
package com.weldarix.osa.prm.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldarix.osa.prm.controller.message.ReceivedTextMsgItem;
import com.weldarix.osa.prm.controller.message.SentTextMsgItem;
import com.weldarix.osa.prm.controller.message.SentVoiceItem;
import com.weldarix.osa.prm.controller.message.SessionBase;
import com.weldarix.osa.prm.controller.message.SingleSession;
import com.weldarix.osa.prm.controller.message.VoiceMsgItem;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.MessageType;

import java.util.ArrayList;

public final class SessionListCacheManager
{
	/**
	 * Copied once in the constructor; a later close() on the manager sets only the manager's own
	 * field to null, not this one.
	 */
	private ChatDbHelper dbHelper;
	
	private DatabaseManagerBase dbManager;
	
	private final String tableName = "SessionListCache";
	
	private final String idColumn = "id"; // session 的id
	
	private final String sessionTypeColumn = "sessionType";
	
	private final String cuidsColumn = "cuids"; // 该session 对方的userId
	
	private final String nameColumn = "name";
	
	private final String lastMsgTimeColumn = "lastMsgTime"; // session最新一条消息的时间
	
	private final String msgTypeColumn = "msgType";
	
	private final String msgColumn = "msg";
	
	private final String unReadCountColumn = "unReadCount";
	
	private final String isSendColumn = "isSend";
	
	private final String msgStatusColumn = "msgStatus";
	
	private final String voiceDurColumn = "voiceDur";
	
	/**
	 * 构造函数.
	 * 
	 * @param manager  DatabaseManagerBase
	 */
	public SessionListCacheManager(DatabaseManagerBase manager)
	{
		super();
		this.dbHelper = manager.dbHelper;
		this.dbManager = manager;
	}
	
	/**
	 * Appends rebuilt sessions to the caller's list and returns that same list. If the table is
	 * missing or empty, the list comes back unchanged. If an exception occurs, it is logged and
	 * the sessions added so far stay in the list. Rows whose sessionType is not 1 are only logged,
	 * never added.
	 */
	public final ArrayList loadSessionList(ArrayList list)
	{
		if (!dbManager.tableExists(this.tableName))
		{
			return list;
		}
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor c = null;
		try
		{
			c = database.rawQuery("select * from " + tableName, null);
			if (c.getCount() == 0)
			{
				return list;
			}
			// Column positions are looked up once by name, so the code does not depend on the
			// column order of select *.
			int sessionIdIndex = c.getColumnIndex(idColumn);
			int sessionTypeIndex = c.getColumnIndex(sessionTypeColumn);
			int cuidsIndex = c.getColumnIndex(cuidsColumn);
			int nameIndex = c.getColumnIndex(nameColumn);
			int lastMsgTimeIndex = c.getColumnIndex(lastMsgTimeColumn);
			int msgTypeIndex = c.getColumnIndex(msgTypeColumn);
			int msgIndex = c.getColumnIndex(msgColumn);
			int pendingCountIndex = c.getColumnIndex(unReadCountColumn);
			int isSendIndex = c.getColumnIndex(isSendColumn);
			int msgStatusIndex = c.getColumnIndex(msgStatusColumn);
			int msgVoiceDurIndex = c.getColumnIndex(voiceDurColumn);
			while (c.moveToNext())
			{
				// 1 = one-to-one chat session
				if (c.getInt(sessionTypeIndex) == 1)
				{
					SingleSession session4Chat = new SingleSession();
					
					session4Chat.setSessionId(c.getInt(sessionIdIndex));
					session4Chat.setPendingCount(c.getInt(pendingCountIndex));
					session4Chat.setUserName(c.getString(nameIndex));
					
					int lastMsgSent = c.getInt(isSendIndex);
					int lastMsgType = c.getInt(msgTypeIndex);
					String friendId = c.getString(cuidsIndex);
					String storedTime = c.getString(lastMsgTimeIndex);
					session4Chat.setUserId(friendId);
					int lastVoiceDur = c.getInt(msgVoiceDurIndex);
					// Uses the 1/0 isSend value written by insert and update: 1 builds a sent
					// item, anything else a received one. If the message type is neither Text nor
					// Voice, no last item is set, but the session is still added.
					if (lastMsgSent == 1)
					{
						if (lastMsgType == MessageType.Text.getCode())
						{
							SentTextMsgItem item = new SentTextMsgItem();
							item.setContent(c.getString(msgIndex));
							// A null or empty stored time leaves the item's own default time in
							// place.
							if (storedTime != null && !"".equals(storedTime))
							{
								item.setTimeString(storedTime);
							}
							// The same msgStatus column feeds a different setter for each item
							// class: message status for sent text, status code for sent voice,
							// status for received text, and receive state for received voice.
							item.setMsgStatusByCode(c.getInt(msgStatusIndex));
							session4Chat.setLastMsgItem(item);
						}
						else if (lastMsgType == MessageType.Voice.getCode())
						{
							SentVoiceItem item = new SentVoiceItem();
							item.setContent(c.getString(msgIndex));
							if (storedTime != null && !"".equals(storedTime))
							{
								item.setTimeString(storedTime);
							}
							item.setStatusCode(c.getInt(msgStatusIndex));
							item.setDuration(lastVoiceDur);
							session4Chat.setLastMsgItem(item);
						}
					}
					else
					{
						if (lastMsgType == MessageType.Text.getCode())
						{
							ReceivedTextMsgItem receivedItem = new ReceivedTextMsgItem();
							receivedItem.setContent(c.getString(msgIndex));
							if (storedTime != null && !"".equals(storedTime))
							{
								receivedItem.setTimeString(storedTime);
							}
							receivedItem.setStatusByCode(c.getInt(msgStatusIndex));
							session4Chat.setLastMsgItem(receivedItem);
						}
						else if (lastMsgType == MessageType.Voice.getCode())
						{
							VoiceMsgItem item = new VoiceMsgItem();
							item.setContent(c.getString(msgIndex));
							if (storedTime != null && !"".equals(storedTime))
							{
								item.setTimeString(storedTime);
							}
							item.setReceiveStateCode(c.getInt(msgStatusIndex));
							item.setDuration(lastVoiceDur);
							session4Chat.setLastMsgItem(item);
						}
					}
					list.add(session4Chat);
				}
				else
				{
					Logger.logException("SessionListCacheManager.loadSessionList(): 进入多人聊天流程");
				}
			}
		}
		catch (Exception e)
		{
			Logger.logException("SessionListCacheManager.loadSessionList(): " + e.getMessage());
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		
		return list;
	}
	
	/**
	 * The int id is joined straight into the SQL text. The result is whatever execSql reports.
	 */
	public final boolean deleteSession(int sessionId)
	{
		StringBuffer sql = new StringBuffer(256);
		sql.append("delete from ").append(tableName);
		sql.append(" where ").append(idColumn).append("=").append(sessionId);
		return dbHelper.execSql(sql.toString());
	}
	
	/**
	 * Rewrites the cached snapshot of the row whose id equals the session's id. It returns true
	 * when at least one row changed, and false when no row has that id. sessionType is never
	 * changed here. The peer id is written only for closed sessions, and such a session must be a
	 * SingleSession or the cast throws.
	 */
	public final boolean updateSessionInfo(SessionBase oldSession)
	{
		ContentValues values = new ContentValues();
		if (oldSession.isClosed())
		{
			values.put(cuidsColumn, ((SingleSession) oldSession).getUserId());
			Logger.logInfo("SessionListCacheManager.updateSessionInfo().update Key_UserId");
		}
		values.put(unReadCountColumn, 0);
		values.put(nameColumn, oldSession.getDisplayName());
		// The time column takes getLastMsgTime(), which is what loadSessionList reads back as the
		// time string.
		values.put(lastMsgTimeColumn, oldSession.getLastMsgTime());
		values.put(msgTypeColumn, oldSession.getLastMsgType().getCode());
		values.put(msgColumn, oldSession.getLastMsgContent());
		values.put(unReadCountColumn, oldSession.getPendingCount());
		// Stored as 1 or 0, the same values loadSessionList compares against 1.
		if (oldSession.isLastMsgSendType())
		{
			values.put(isSendColumn, 1);
		}
		else
		{
			values.put(isSendColumn, 0);
		}
		values.put(msgStatusColumn, oldSession.getLastMsgIntStatus());
		// Rows that are not voice get duration 0, so an old voice duration does not stay on the
		// row after a text message.
		if (oldSession.getLastMsgType() == MessageType.Voice)
		{
			values.put(voiceDurColumn, oldSession.getLastVoiceDuration());
		}
		else
		{
			values.put(voiceDurColumn, 0);
		}
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		int count = database.update(tableName, values, idColumn + "="
				+ oldSession.getSessionId(), null);
		return count > 0;
	}
	
	/**
	 * Creates the table if it is missing, then inserts one row and returns its new id. It returns
	 * -1 when either the table creation or the insert fails.
	 */
	public final int insertSessionInfo(SessionBase newSession)
	{
		boolean tableExists = this.dbManager.tableExists(tableName);
		if (!tableExists)
		{
			StringBuffer sql = new StringBuffer(256);
			sql.append("create table ").append(tableName);
			// This autoincrement id becomes the session id used by deleteSession and
			// updateSessionInfo.
			sql.append(" (").append(idColumn).append(" INTEGER PRIMARY KEY autoincrement,");
			sql.append(sessionTypeColumn).append(" int not null, ");
			sql.append(cuidsColumn).append(" text , ");
			sql.append(nameColumn).append(" text , ");
			sql.append(lastMsgTimeColumn).append(" varchar(32) , ");
			sql.append(msgTypeColumn).append(" int not null, ");
			// Because msg is not null, a session whose last message content is null makes the
			// insert fail and return -1.
			sql.append(msgColumn).append(" varchar(640) not null, ");
			sql.append(unReadCountColumn).append(" int not null, ");
			sql.append(isSendColumn).append(" int not null, ");
			sql.append(msgStatusColumn).append(" int, ");
			sql.append(voiceDurColumn).append(" int )");
			
			if (!dbHelper.execSql(sql.toString()))
			{
				tableExists = false;
				Logger.logInfoTagged("SessionListCacheManager.createTable",
						"创建数据库表失败，表名为:" + tableName);
			}
			else
			{
				tableExists = true;
			}
		}
		if (!tableExists)
		{
			Logger.logErrorTagged("SessionListCacheManager.insertSessionInfo",
					"CheckTableExistsAndCreateTable");
			return -1;
		}
		ContentValues values = new ContentValues();
		
		// Every inserted row gets type 1, the only type loadSessionList rebuilds.
		values.put(sessionTypeColumn, 1);
		if (newSession instanceof SingleSession)
		{
			values.put(cuidsColumn, ((SingleSession) newSession).getUserId());
		}
		values.put(nameColumn, newSession.getDisplayName());
		values.put(lastMsgTimeColumn, newSession.getLastMsgTime());
		values.put(msgTypeColumn, newSession.getLastMsgType().getCode());
		values.put(msgColumn, newSession.getLastMsgContent());
		values.put(unReadCountColumn, newSession.getPendingCount());
		// The boolean is stored as 1 or 0, which is what loadSessionList compares.
		values.put(isSendColumn, newSession.isLastMsgSendType());
		// Status is stored only for sent messages, so received rows leave the column null on
		// insert. Likewise, rows that are not voice leave voiceDur null.
		if (newSession.isLastMsgSendType())
		{
			values.put(msgStatusColumn, newSession.getLastMsgIntStatus());
		}
		if (newSession.getLastMsgType() == MessageType.Voice)
		{
			values.put(voiceDurColumn, newSession.getLastVoiceDuration());
		}
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		long sessionId = database.insert(tableName, null, values);
		if (sessionId == -1)
		{
			Logger.logErrorTagged("SessionListCacheManager.insertSessionInfo",
					"增加一条session缓存消息失败！");
		}
		// The long row id is narrowed to int; a failure value of -1 stays -1, and an id of 42
		// comes back as 42.
		return (int) sessionId;
	}
	
}
