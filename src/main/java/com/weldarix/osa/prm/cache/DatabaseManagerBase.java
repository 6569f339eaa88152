/*
 * Keeps the shared SQLite helper and the context, name, path and version fields for subclasses to
 * fill, and offers three helpers built on them. They check whether a table exists, delete a
 * database file, and close the helper. After close() the helper field is null.
 */
package com.weldarix.osa.prm.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.weldarix.osa.prm.core.log.Logger;

public class DatabaseManagerBase
{
	private static String TAG = "DBManagerBase";
	
	protected Context context;
	
	protected String dbPath;
	
	protected String dbName;
	
	protected int dbVersion;
	
	protected ChatDbHelper dbHelper;
	
	/**
	 * Counts sqlite_master rows of type table with the given name, passing the name as a bound
	 * argument. Returns true only when the count is above zero. A SQLException or
	 * IllegalStateException is logged and gives false, and the cursor is closed in every case.
	 */
	protected final boolean tableExists(String tableName)
	{
		boolean temp = false;
		String sql = "select count(*) from sqlite_master where type='table' and name=? ";
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor sqliteCursor = null;
		try
		{
			sqliteCursor = database.rawQuery(sql, new String[] { tableName });
			if (sqliteCursor.moveToNext() && sqliteCursor.getInt(0) > 0)
			{
				temp = true;
			}
		}
		catch (SQLException e)
		{
			Logger.logExceptionTagged(TAG + ".CheckTableExists", e.getMessage());
			temp = false;
		}
		catch (IllegalStateException e)
		{
			Logger.logExceptionTagged(TAG + ".CheckTableExists", e.getMessage() + "tablename:"
					+ tableName);
			temp = false;
		}
		finally
		{
			if (sqliteCursor != null)
			{
				sqliteCursor.close();
			}
		}
		return temp;
	}
	
	protected final boolean deleteDatabase(String dbName)
	{
		if (dbHelper != null)
		{
			// Closes the open helper first, so its connection is released before the context
			// removes the file.
			dbHelper.close();
		}
		return context.deleteDatabase(dbName);
	}
	
	/**
	 * 关闭数据库.
	 */
	public final void close()
	{
		if (dbHelper != null)
		{
			dbHelper.close();
			// Setting the field to null makes a second close() do nothing.
			dbHelper = null;
		}
	}
}
