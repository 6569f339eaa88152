/*
 * Thin SQLiteOpenHelper for the chat cache whose schema is built on demand by callers rather than
 * in onCreate. It runs raw SQL, logging errors and turning them into false, looks up a table in
 * sqlite_master, and can close itself and delete the database file.
 */
package com.weldarix.osa.prm.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weldarix.osa.prm.core.log.Logger;

public class ChatDbHelper extends SQLiteOpenHelper {

	public ChatDbHelper(Context context, String dbName, int dbVersion) {
		super(context, dbName, null, dbVersion);
	}

	/**
	 * Wraps execSql, adds only a log line carrying the failed statement, and returns the same
	 * result.
	 */
	protected final boolean createTable(String sql) {
		if (!execSql(sql)) {
			String errmsg = "error: " + sql;
			Logger.logInfoTagged("CreatCacheTable()", errmsg);
			return false;
		}
		return true;
	}

	public final boolean execSql(String sql) {
		try {
			SQLiteDatabase db = getReadableDatabase();
			db.execSQL(sql);
			return true;
		} catch (SQLException e) {
			StringBuffer errSql = new StringBuffer(128);
			errSql.append("DBHelper.ExecSql, sql = ").append(sql);
			Logger.logExceptionTagged(errSql.toString(), e.getMessage());
			return false;
		}
	}

	/**
	 * Closes the helper's open connection before the file is deleted, then returns
	 * Context.deleteDatabase's result.
	 */
	protected final boolean dropDatabase(String dbName, Context ctx) {
		close();
		return ctx.deleteDatabase(dbName);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	protected final boolean tableExists(String tableName) {
		SQLiteDatabase myDb;
		Cursor cur = null;
		String sql;

		// The table name is bound as a parameter, so it needs no quoting here; the cursor is
		// closed in finally and either caught exception yields false.
		sql = "select count(*) from sqlite_master where type='table' and name=?";
		myDb = getReadableDatabase();

		try {
			cur = myDb.rawQuery(sql, new String[] { String.valueOf(tableName) });
			if (cur.moveToNext() && cur.getInt(0) > 0) {
				return true;
			}
			return false;
		} catch (SQLException x) {
			Logger.logExceptionTagged("DBManagerBase.CheckTableExists",
					x.getMessage());
			return false;
		} catch (IllegalStateException x) {
			Logger.logExceptionTagged("DBManagerBase.CheckTableExists",
					x.getMessage() + "tablename:" + tableName);
			return false;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}
}
