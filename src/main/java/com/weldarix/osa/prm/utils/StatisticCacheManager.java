package com.weldarix.osa.prm.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldarix.osa.prm.cache.ChatDbHelper;
import com.weldarix.osa.prm.cache.DatabaseManagerBase;
import com.weldarix.osa.prm.core.log.Logger;

import java.util.ArrayList;

/**
 * Store of FlowMonitor's counters in table StatisticCache of PrmStatistic.db: one row per
 * StatisticItem, keyed by the item's sequence, with its month (yyyymm), type and value. The table
 * is created on the first write.
 */
public final class StatisticCacheManager extends DatabaseManagerBase {
	private FlowMonitor owner;

	private final String tableName = "StatisticCache";

	private final String sequenceColumn = "sequence";

	private final String dateColumn = "date"; // 所属期 yyyymm

	private final String typeColumn = "type";

	private final String valueColumn = "value";

	public StatisticCacheManager(FlowMonitor owner, Context context) {
		this.owner = owner;
		this.context = context;
		dbName = "PrmStatistic.db";
		dbVersion = 1;
		dbHelper = new ChatDbHelper(this.context, dbName, dbVersion);
	}

	/**
	 * Adds the stored items of the given month (yyyymm) and the all-time items (no date) to items;
	 * a missing table adds nothing.
	 */
	public final void loadCache(ArrayList items, String period) {
		// Without the table nothing has been stored yet, so items is left as it is and the query
		// below is never run against a missing table.
		if (!tableExists(tableName)) {
			return;
		}
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor c = null;
		try {
			// Rows with a null date are the all-time items, so they come back for every period;
			// the period is bound as an argument.
			c = database.rawQuery("select * from " + tableName + " where " + dateColumn + "=? or "
					+ dateColumn + " is null", new String[] { period });
			// Column positions are looked up once, before the rows are read.
			int sequenceIndex = c.getColumnIndex(sequenceColumn);
			int dateIndex = c.getColumnIndex(dateColumn);
			int typeIndex = c.getColumnIndex(typeColumn);
			int valueIndex = c.getColumnIndex(valueColumn);
			while (c.moveToNext()) {
				StatisticItem item = new StatisticItem(owner);
				item.setSequence(c.getInt(sequenceIndex));
				item.setDate(c.getString(dateIndex));
				item.setType(c.getInt(typeIndex));
				item.setValue(c.getInt(valueIndex));
				items.add(item);
			}
		} catch (Exception e) {
			// Any failure is only logged, and items keeps the rows added before it.
			Logger.logExceptionTagged("StatisticCacheManager.loadCache", e.getMessage());
		} finally {
			// The cursor is closed on every path, the failed one included.
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Inserts an item that has no row yet (sequence 0) and keeps the new row id as its sequence;
	 * otherwise updates its row.
	 */
	public final void updateItem(StatisticItem item) {
		if (!tableExists(tableName)) {
			// AUTOINCREMENT keeps SQLite from reusing the id of a deleted row. The date column may
			// be null for all-time items.
			dbHelper.execSql("create table " + tableName + " ("
					+ sequenceColumn + " INTEGER PRIMARY KEY autoincrement, "
					+ dateColumn + " varchar(8), "
					+ typeColumn + " int not null, "
					+ valueColumn + " int not null)");
		}
		ContentValues values = new ContentValues();
		values.put(dateColumn, item.getDate());
		values.put(typeColumn, item.getType());
		values.put(valueColumn, item.getValue());
		try {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			// A positive sequence means the item already has a row.
			if (item.getSequence() > 0) {
				database.update(tableName, values, sequenceColumn + "=?",
						new String[] { String.valueOf(item.getSequence()) });
			} else {
				long rowId = database.insert(tableName, null, values);
				// insert returns -1 on failure; the sequence then stays 0, so the next call
				// inserts again.
				if (rowId > 0) {
					item.setSequence((int) rowId);
				}
			}
		} catch (Exception e) {
			Logger.logExceptionTagged("StatisticCacheManager.updateItem", e.getMessage());
		}
	}

	public final boolean deleteDatabase() {
		return deleteDatabase(dbName);
	}
}
