/*
 * Stores chat history in SQLite, with one message table per username plus a shared VoiceData table
 * that holds voice payloads keyed by msgId. Each add method first ensures the user's table exists,
 * then inserts one row whose columns depend on whether the item is received or sent, text or
 * voice; voice payloads go to VoiceData afterwards. loadHistory pages rows back newest-first and
 * rebuilds the matching item classes, while voice bytes are read separately through loadVoiceData.
 * Updates, deletes and drops find rows by the autoincrement id or by msgId, with table names
 * quoted by quoteIdentifier.
 */
package com.weldarix.osa.prm.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldarix.osa.prm.controller.message.MsgItemBase;
import com.weldarix.osa.prm.controller.message.ReceiveState;
import com.weldarix.osa.prm.controller.message.ReceivedTextMsgItem;
import com.weldarix.osa.prm.controller.message.SentTextMsgItem;
import com.weldarix.osa.prm.controller.message.SentVoiceItem;
import com.weldarix.osa.prm.controller.message.TextItemBase;
import com.weldarix.osa.prm.controller.message.VoiceItemBase;
import com.weldarix.osa.prm.controller.message.VoiceMsgItem;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.Content;
import com.weldarix.osa.prm.core.model.MessageStatus;
import com.weldarix.osa.prm.core.model.MessageType;
import com.weldarix.osa.prm.utils.StringUtils;

import java.util.ArrayList;

/**
 * 聊天记录的存储和读取
 * 
 */
public final class MsgHistoryManager {
	/**
	 * Columns of each per-user message table; srcId is reused to hold the unread count for
	 * received text and the message flags for received voice.
	 */
	private static final String senderNameColumn = "senderName";
	private static final String userIdColumn = "userId";
	private static final String msgColumn = "msg";
	private static final String msgTypeColumn = "msgType";
	private static final String statusColumn = "status";
	private static final String receivedColumn = "received";
	private static final String timeColumn = "time";
	private static final String srcIdColumn = "srcId";

	private static final String msgIdColumn = "msgId";
	private static final String voiceDurColumn = "voiceDur";
	/**
	 * One VoiceData table serves all users; its rows are tied to message rows only through msgId,
	 * which msgIdAlias names the same way as msgIdColumn.
	 */
	private static final String voiceDataTable = "VoiceData";
	private static final String msgIdAlias = "msgId";
	private static final String voiceIdColumn = "voiceId";
	private static final String seqColumn = "seq";
	private static final String urlColumn = "url";
	private static final String idColumn = "id";
	private static final String displayMsgColumn = "display_msg";
	private static final String tablePrefix = "Prm";
	/**
	 * Both come from the DatabaseManagerBase passed in: dbManager answers tableExists and dbHelper
	 * runs every statement.
	 */
	private DatabaseManagerBase dbManager;
	private ChatDbHelper dbHelper;

	public MsgHistoryManager(DatabaseManagerBase cacheManager) {
		this.dbHelper = cacheManager.dbHelper;
		this.dbManager = cacheManager;
	}

	/**
	 * Returns false for a null item or when creating a missing table fails; an existing table is
	 * used as is, with no check of its columns.
	 */
	private boolean ensureTable(MsgItemBase msg, String username) {
		if (msg == null) {
			Logger.logErrorTagged("MsgHistoryManager.checkInputArgs",
					"MsgItemBase item == NULL");
			return false;
		}
		// Example: username "alice" gives the table PrmaliceB.
		String tableName = tableName(username);
		boolean checkFlag = true;
		if (!dbManager.tableExists(tableName.trim())) {
			StringBuffer sql = new StringBuffer(256);
			sql.append("create table ");
			sql.append(quoteIdentifier(tableName));
			sql.append(" (");
			sql.append(idColumn);
			sql.append(" INTEGER PRIMARY KEY autoincrement, ");
			sql.append(senderNameColumn);
			sql.append(" varchar(64), ");
			sql.append(userIdColumn);
			sql.append(" varchar(32) not null, ");
			sql.append(msgTypeColumn);
			sql.append(" int not null, ");
			sql.append(msgColumn);
			sql.append(" text not null, ");
			sql.append(displayMsgColumn);
			sql.append(" text, ");
			sql.append(statusColumn);
			sql.append(" int not null, ");
			sql.append(receivedColumn);
			sql.append(" int not null, ");
			sql.append(timeColumn);
			sql.append(" varchar(128) not null,");
			sql.append(srcIdColumn);
			sql.append(" int, ");
			sql.append(msgIdColumn);
			sql.append(" int, ");
			sql.append(voiceDurColumn);
			sql.append(" real)");
			// A failed create is only logged here, and checkFlag then makes the caller skip its
			// insert and return -1.
			if (!dbHelper.execSql(sql.toString())) {
				checkFlag = false;
				StringBuffer errMsg = new StringBuffer(128);
				errMsg.append("创建数据库表失败，");
				errMsg.append("表名为:").append(tableName);
				Logger.logInfoTagged(
						"MsgHistoryManager.CreateTableByUserId", errMsg.toString());
			}
		}
		if (!checkFlag) {
			Logger.logErrorTagged("MsgHistoryManager.checkInputArgs",
					"CheckTableExistsAndCreateTable failed1");
			return false;
		}
		return true;
	}

	/**
	 * Inserts a voice message row into the user's table and returns the new row id, or -1 when the
	 * table can't be ensured or the insert fails. Received voice (VoiceMsgItem) stores its receive
	 * state, while other voice items store the sender in display_msg and their send state. The
	 * receiver argument fills userId; only username picks the table.
	 */
	public final int addMsg(VoiceItemBase msg, String username, String receiver) {
		if (!ensureTable(msg, username)) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put(senderNameColumn, msg.getExtraInfo());
		values.put(userIdColumn, receiver);
		values.put(msgTypeColumn, msg.getMsgType().getCode());
		VoiceMsgItem vItem = null;
		if (msg instanceof VoiceMsgItem) {
			vItem = (VoiceMsgItem) msg;
			// A received voice item without a file path is stored with empty text, because msg is
			// declared not null.
			if (StringUtils.isNotEmpty(vItem.getFilePath())) {
				values.put(msgColumn, msg.getMsgContent());
			} else {
				values.put(msgColumn, "");
			}
			values.put(statusColumn, vItem.getReceiveState().getCode());
		} else {
			values.put(msgColumn, msg.getMsgContent());
			values.put(displayMsgColumn, msg.getSender());
			values.put(statusColumn, msg.getSendState().getCode());
		}
		// received is 1 exactly when isRead() is true; loadHistory compares this column with 1 to
		// choose a received class over a sent one.
		if (msg.isRead())
			values.put(receivedColumn, 1);
		else
			values.put(receivedColumn, 0);
		values.put(timeColumn, msg.getTimeString());
		// The cast requires that any item reporting isRead() be a VoiceMsgItem; its flags go into
		// srcId.
		if (msg.isRead()) {
			values.put(srcIdColumn, ((VoiceMsgItem) msg).getMsgFlags());
		}
		// msgId links this row to its VoiceData payload and is the key used by updateMsgStatus
		// with byMsgId and by updateVoiceMsg.
		values.put(msgIdColumn, msg.getMsgId());
		values.put(voiceDurColumn, msg.getDuration());
		long newId = dbHelper.getReadableDatabase().insert(
				quoteIdentifier(tableName(username)), null, values);
		// Voice bytes are written only after the message row is stored: always attempted for
		// received voice, and for sent voice only while it is NotSend and still holds data;
		// insertVoiceData itself skips msgId 0 or null data.
		if (newId == -1) {
			Logger.logErrorTagged("MsgHistoryManager.AddMsgInfo",
					"增加一条消息失败！");
		} else if (vItem != null) {
			insertVoiceData(vItem.getMsgId(), vItem.getVoiceData());
		} else if (msg instanceof SentVoiceItem) {
			SentVoiceItem vm = (SentVoiceItem) msg;
			if (vm.getSendState() == MessageStatus.NotSend
					&& vm.getVoiceData() != null) {
				insertVoiceData(vm.getMsgId(), vm.getVoiceData());
			}
		}
		// The long row id is narrowed to int, with -1 meaning failure.
		return (int) newId;
	}

	/**
	 * 将一条文本消息保存进数据库
	 * 
	 * @param msg
	 * @param username
	 * 
	 * @return int rowId 数据库主键
	 */
	public final int addTextMsg(TextItemBase msg, String username, String receiver) {
		// Same table check and -1 result as addMsg; isRead() marks a received text, which must
		// then be a ReceivedTextMsgItem for the casts below.
		if (!ensureTable(msg, username)) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put(senderNameColumn, msg.getExtraInfo());
		values.put(userIdColumn, receiver);
		values.put(msgTypeColumn, msg.getMsgType().getCode());
		values.put(msgColumn, msg.getMsgContent());
		values.put(displayMsgColumn, msg.getSender());
		if (msg.isRead()) {
			ReceivedTextMsgItem rt = (ReceivedTextMsgItem) msg;
			values.put(statusColumn, rt.getStatus().getCode());
		} else {
			values.put(statusColumn, msg.getSendState().getCode());
		}
		// The isRead flag fills received, which loadHistory reads back and compares with 1.
		values.put(receivedColumn, msg.isRead());
		values.put(timeColumn, msg.getTimeString());
		// For received text, srcId holds the unread count, restored by loadHistory through
		// setUnreadCount.
		if (msg.isRead()) {
			values.put(srcIdColumn, ((ReceivedTextMsgItem) msg).getUnreadCount());
		}
		values.put(msgIdColumn, msg.getMsgId());
		long newId = dbHelper.getReadableDatabase().insert(
				quoteIdentifier(tableName(username)), null, values);
		if (newId == -1) {
			Logger.logErrorTagged("MsgHistoryManager.AddMsgInfo",
					"增加一条消息失败！");
		}
		return (int) newId;
	}

	/**
	 * Creates the VoiceData schema: voiceId holds the payload bytes, seq their length, url the
	 * name and voiceDur the flags, matching how insertVoiceData writes a Content and loadVoiceData
	 * reads it back.
	 */
	private boolean createVoiceTable(String tableName) {
		StringBuffer sql = new StringBuffer(256);
		sql.append("create table '");
		sql.append(tableName);
		sql.append("' (");
		sql.append(idColumn);
		sql.append(" INTEGER PRIMARY KEY autoincrement, ");
		sql.append(msgIdColumn);
		sql.append(" int, ");
		sql.append(voiceIdColumn);
		sql.append(" blob, ");
		sql.append(seqColumn);
		sql.append(" int, ");
		sql.append(urlColumn);
		sql.append(" varchar(64), ");
		sql.append(voiceDurColumn);
		sql.append(" int)");
		if (!dbHelper.execSql(sql.toString())) {
			Logger.logInfoTagged("MsgHistoryManager.CreateTableByUserId",
					"创建数据库表失败，表名为:" + tableName);
			return false;
		}
		return true;
	}

	/**
	 * True when the table already exists, otherwise the result of creating it.
	 */
	private boolean ensureVoiceTable(String tableName) {
		if (dbManager.tableExists(tableName)) {
			return true;
		}
		return createVoiceTable(tableName);
	}

	/**
	 * Stores one payload row for msgId and returns its row id or -1; msgId 0 and null content are
	 * rejected before any SQL runs.
	 */
	private int insertVoiceData(int msgId, Content wf) {
		if ((msgId == 0) || (wf == null)) {
			Logger
					.logInfo("MsgHistoryManager.insertReceivedVoiceData: 参数出错！");
			return -1;
		}
		if (!ensureVoiceTable(voiceDataTable)) {
			createVoiceTable(voiceDataTable);
		}
		ContentValues values = new ContentValues();
		values.put(msgIdAlias, msgId);
		values.put(voiceIdColumn, wf.getData());
		values.put(seqColumn, wf.getLength());
		values.put(urlColumn, wf.getName());
		values.put(voiceDurColumn, wf.getFlags());
		long rowId = dbHelper.getReadableDatabase().insert(voiceDataTable, null,
				values);
		if (rowId == -1) {
			Logger.logErrorTagged("MsgHistoryManager.insertReceivedVoiceData",
					"增加一条VoiceData数据失败！");
		}
		return (int) rowId;
	}

	/**
	 * Rewrites only the seq (length) column of the VoiceData rows for msgId; update returns the
	 * number of changed rows, so zero matches returns false.
	 */
	public final boolean updateVoiceData(int msgId, Content wf) {
		if ((msgId == 0) || (wf == null)) {
			Logger
					.logInfo("MsgHistoryManager.insertReceivedVoiceData: 参数出错！");
			return false;
		}
		if (!ensureVoiceTable(voiceDataTable)) {
			createVoiceTable(voiceDataTable);
		}
		ContentValues values = new ContentValues();
		values.put(seqColumn, wf.getLength());
		long rowId = dbHelper.getReadableDatabase().update(voiceDataTable,
				values, msgIdAlias + "=" + msgId, null);

		if (rowId <= 0) {
			Logger.logErrorTagged("MsgHistoryManager.updateVoiceData",
					"更新一条VoiceData数据失败！");
			return false;
		}
		return true;
	}

	/**
	 * Reads the payload stored under a message id, meaning the msgId passed to insertVoiceData
	 * rather than a row id; returns null when nothing matches or on any exception.
	 */
	public final Content loadVoiceData(int id) {
		StringBuffer query = new StringBuffer(64);
		query.append("select * from ").append(voiceDataTable);
		query.append(" where ").append(msgIdAlias);
		query.append(" = '").append(id);
		query.append("'");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = null;
		try {
			cur = db.rawQuery(query.toString(), null);
			if (cur.getCount() == 0) {
				return null;
			}
			int voiceNum = cur.getColumnIndex(voiceIdColumn);
			int seqNum = cur.getColumnIndex(seqColumn);
			int urlNum = cur.getColumnIndex(urlColumn);
			int voiceDurNum = cur.getColumnIndex(voiceDurColumn);
			Content wf = new Content();
			// If several rows share the msgId, each pass overwrites wf, so the last row read wins.
			while (cur.moveToNext()) {
				wf.setData(cur.getBlob(voiceNum));
				int t = cur.getInt(seqNum);
				wf.setLength(t);
				String url = cur.getString(urlNum);
				wf.setName(url);
				wf.setFlags(cur.getInt(voiceDurNum));
			}
			return wf;
		} catch (Exception e) {
			StringBuffer err = new StringBuffer(64);
			err.append("MsgHistoryManager.loadVoiceData: ex=");
			err.append(e.getMessage());
			Logger.logException(err.toString());
			return null;
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * 从消息历史表中取出一次消息
	 * 
	 * @param username
	 * @param requestNum
	 *            返回消息条数
	 * @param times
	 *            第times次取
	 */
	public final ArrayList loadHistory(String username, int requestNum,
			int times) {
		// Returns an empty list when the page has no rows and null on any exception, for example
		// when the user's table does not exist.
		String tableName = tableName(username);
		int size = requestNum;
		StringBuffer query = new StringBuffer(256);
		// Pages count back from the newest row: with requestNum 20 and times 1 the inner query
		// skips the 20 highest ids and takes the next 20, and the outer query puts that page back
		// in ascending id order.
		query.append("select * from ( ");
		query.append("select * from ").append(quoteIdentifier(tableName));
		query.append(" order by ").append(idColumn);
		query.append(" desc ");
		query.append(" limit ").append(size);
		query.append(" offset ").append(times * size);
		query.append(") a order by ").append(idColumn);
		query.append(" asc");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = null;
		ArrayList buffer = null;
		try {
			cur = db.rawQuery(query.toString(), null);
			int reserve = cur.getCount();
			buffer = new ArrayList(reserve);
			if (reserve == 0) {
				return buffer;
			}
			int idNum = cur.getColumnIndex(idColumn);
			int senderNameNum = cur.getColumnIndex(senderNameColumn);
			int userIDNum = cur.getColumnIndex(userIdColumn);
			int msgTypeNum = cur.getColumnIndex(msgTypeColumn);
			int msgNum = cur.getColumnIndex(msgColumn);
			int msgDispInfoNum = cur
					.getColumnIndex(displayMsgColumn);
			int statusNum = cur.getColumnIndex(statusColumn);
			int receivedNum = cur.getColumnIndex(receivedColumn);
			int timeNum = cur.getColumnIndex(timeColumn);
			int srcIdNum = cur.getColumnIndex(srcIdColumn);
			int msgIdNum = cur.getColumnIndex(msgIdColumn);
			int voiceDurNum = cur.getColumnIndex(voiceDurColumn);

			MsgItemBase obj;
			while (cur.moveToNext()) {
				int msgType = cur.getInt(msgTypeNum);
				int received = cur.getInt(receivedNum);
				int rowId = cur.getInt(idNum);
				String s = cur.getString(msgNum);
				String ts = cur.getString(timeNum);
				String extra = cur.getString(senderNameNum);
				short userId = cur.getShort(userIDNum);
				int msgId = cur.getInt(msgIdNum);
				double duration = cur.getDouble(voiceDurNum);
				// Any msgType other than the text code is rebuilt as a voice item; received == 1
				// picks the received class, and any other value picks the sent class.
				if (msgType == MessageType.Text.getCode()) {
					if (received == 1) {
						obj = new ReceivedTextMsgItem();
						obj.setSender(cur.getString(msgDispInfoNum));
						((ReceivedTextMsgItem) obj)
								.setUnreadCount(cur.getInt(srcIdNum));
						((ReceivedTextMsgItem) obj).setStatusByCode(cur
								.getInt(statusNum));
					} else {
						obj = new SentTextMsgItem();
						((SentTextMsgItem) obj).setMsgStatusByCode(cur
								.getInt(statusNum));
						obj.setSender(cur.getString(msgDispInfoNum));
					}
				} else {
					if (received == 1) {
						obj = new VoiceMsgItem();
						((VoiceMsgItem) obj).setMsgFlags(cur.getInt(srcIdNum));
						((VoiceMsgItem) obj)
								.setReceiveStateCode(cur.getInt(statusNum));
						((VoiceMsgItem) obj).setDuration(duration);
					} else {
						obj = new SentVoiceItem();
						((SentVoiceItem) obj).setStatusCode(cur.getInt(statusNum));
						((SentVoiceItem) obj).setDuration(duration);
					}
				}
				// Fields shared by all four classes; dbKeyId keeps the row id that
				// updateMsgStatusByItem later matches on. Voice bytes are not loaded here.
				obj.setDbKeyId(rowId);
				obj.setContent(s);
				obj.setTimeString(ts);
				obj.setExtraInfo(extra);
				obj.setMsgId(msgId);
				buffer.add(obj);
			}
			return buffer;
		} catch (Exception e) {
			Logger.logException("MsgHistoryManager.loadHistoryMsg: "
					+ e.getMessage());
			return null;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * 检查某个表是否为空
	 * 
	 * @param username
	 */
	public final boolean isTableEmpty(String username) {
		// A missing table counts as empty, while a query error returns false, meaning not empty.
		String tableName = tableName(username);
		if (!dbManager.tableExists(tableName)) {
			return true;
		}
		StringBuffer query = new StringBuffer(256);
		query.append("select count(*) as countNumber");
		query.append(" from ").append(quoteIdentifier(tableName));
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = null;
		try {
			int reserve;
			cur = db.rawQuery(query.toString(), null);
			reserve = cur.getCount();
			if (reserve == 0) {
				return true;
			}
			int countNumNum = cur.getColumnIndex("countNumber");
			int resultNum = 0;
			// count(*) returns one row even for an empty table, so the counted value decides the
			// result.
			if (cur.moveToNext()) {
				resultNum = cur.getInt(countNumNum);
			}
			if (resultNum > 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer(64);
			sb.append("MsgHistoryManager.checkTableIsNull:");
			sb.append(e.getMessage());
			Logger.logException(sb.toString());
			return false;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * 删除某个消息表
	 * 
	 * @param username
	 */
	public final boolean dropMsgTable(String username) {
		// A table that does not exist counts as already dropped, and the method returns true.
		String tableName = tableName(username);
		if (!dbManager.tableExists(tableName(username))) {
			StringBuffer errmsg = new StringBuffer(64);
			errmsg.append("MsgHistoryManager.deleteMsgTable(): 表不存在，TableName = ");
			errmsg.append(tableName);
			Logger.logInfo(errmsg.toString());
			return true;
		}
		StringBuffer sql = new StringBuffer(256);
		sql.append("drop table ");
		sql.append(quoteIdentifier(tableName(username)));
		if (!dbHelper.execSql(sql.toString())) {
			Logger.logInfo("MsgHistoryManager.deleteMsgTable, 删除消息表失败！");
			return false;
		}
		return true;
	}

	/**
	 * Sets status on the rows whose msgId (byMsgId true) or autoincrement id equals id; the quoted
	 * value lands in an int column, whose affinity stores it as a number. Returns execSql's
	 * success flag, which is true even when no row matches.
	 */
	public final boolean updateMsgStatus(String username, int id, int status,
			boolean byMsgId) {
		String tableName = tableName(username);
		StringBuffer sql = new StringBuffer(256);
		sql.append("Update ");
		sql.append(quoteIdentifier(tableName));
		sql.append(" set ");
		sql.append(statusColumn);
		sql.append("=");
		sql.append("'").append(status).append("'");
		sql.append(" where ");
		if (byMsgId) {
			sql.append(msgIdColumn);
		} else {
			sql.append(idColumn);
		}
		sql.append("=").append(id);
		return dbHelper.execSql(sql.toString());
	}

	/**
	 * Matches rows by msgId and stores the ReceiveState code.
	 */
	public final boolean updateMsgStatus(String username, int id, ReceiveState status) {
		return updateMsgStatus(username, id, status.getCode(), true);
	}

	/**
	 * Matches the row by the item's dbKeyId and stores its send-state code.
	 */
	public final boolean updateMsgStatusByItem(String username, MsgItemBase item) {
		return updateMsgStatus(username, item.getDbKeyId(), item.getSendState().getCode(), false);
	}

	/**
	 * Rewrites status, duration, display_msg and msg on every row with the item's msgId; text
	 * values pass through escapeSql so embedded single quotes stay inside their literals.
	 */
	public final boolean updateVoiceMsg(String username, VoiceMsgItem msg) {
		String tableName = tableName(username);
		StringBuffer sql = new StringBuffer(256);
		sql.append("Update ");
		sql.append(quoteIdentifier(tableName));
		sql.append(" set ");
		sql.append(statusColumn);
		sql.append("=");
		sql.append("'").append(msg.getReceiveState().getCode()).append("'");
		sql.append(", ");
		sql.append(voiceDurColumn);
		sql.append("=");
		sql.append("'").append(msg.getDuration()).append("'");
		sql.append(", ");
		sql.append(displayMsgColumn);
		sql.append("=");
		sql.append("'").append(escapeSql(msg.getSender())).append("'");
		sql.append(", ");
		sql.append(msgColumn);
		sql.append("=");
		sql.append("'").append(escapeSql(msg.getMsgContent())).append("'");
		sql.append(" where ");
		sql.append(msgIdColumn);
		sql.append("=").append(msg.getMsgId());
		return dbHelper.execSql(sql.toString());
	}

	/**
	 * 删除一条消息
	 * 
	 * @param username
	 * @param id
	 */
	public final boolean deleteMsg(String username, int id) {
		// Deletes by autoincrement row id, not by msgId, and leaves any VoiceData row for that
		// message in place.
		String tableName = tableName(username);
		StringBuffer sql = new StringBuffer(256);
		sql.append("delete from ").append(quoteIdentifier(tableName));
		sql.append(" where ").append(idColumn);
		sql.append("=").append(id);
		return dbHelper.execSql(sql.toString());
	}

	/**
	 * 清空某个消息表：deletes every message, the table itself stays.
	 * 
	 * @param username
	 */
	public final boolean clearHistory(String username) {
		StringBuffer sql = new StringBuffer(256);
		sql.append("delete from ").append(quoteIdentifier(tableName(username)));
		return dbHelper.execSql(sql.toString());
	}

	/**
	 * 检查表是否存在；
	 * 
	 * @param username
	 */
	public final boolean tableExists(String username) {
		String tableName = tableName(username);
		return dbManager.tableExists(tableName);
	}

	/**
	 * 存储消息时的统一tableName
	 * 
	 * @param username
	 */
	private static String tableName(String username) {
		// Example: "bob" gives PrmbobB; a null username gives PrmnullB, since StringBuffer appends
		// null as that text.
		StringBuffer name = new StringBuffer(20);
		name.append(tablePrefix).append(username).append("B");
		return name.toString();
	}

	/**
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubles single quotes so the value stays inside a '...' literal; null becomes empty, not
		// the text "null".
		return value == null ? "" : value.replace("'", "''");
	}

	/**
	 * 将表名作为SQL标识符加引号
	 */
	private static String quoteIdentifier(String name) {
		// Wraps the name in double quotes and doubles any inside it, so x"y becomes "x""y", and
		// names with spaces stay one identifier.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
