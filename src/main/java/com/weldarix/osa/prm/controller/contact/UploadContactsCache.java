package com.weldarix.osa.prm.controller.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.weldarix.osa.prm.cache.ChatDbHelper;
import com.weldarix.osa.prm.core.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * the upload contacts cache.
 * 
 */
public final class UploadContactsCache extends ChatDbHelper {

	/**
	 * Changing this name leaves the old database file behind and starts an empty cache.
	 */
	private static final String DATABASE_NAME = "PrmUploadContacts.db";

	/**
	 * constructor
	 * 
	 * @param context
	 */
	public UploadContactsCache(Context context) {
		super(context, DATABASE_NAME, 1);
	}

	/**
	 * clear the upload contacts db.
	 */
	public final boolean clear(Context context) {
		Logger.logInfo("PrmUploadContactsCacheManager.clearContactsDB()");

		// Deletes the whole database file, not just the table rows.
		return dropDatabase(DATABASE_NAME, context);
	}

	/**
	 * write new contacts to cache.
	 * 
	 * @param p_nums
	 *            new contacts.
	 */
	public final boolean writeCache(ArrayList p_nums) {
		Logger.logInfo("PrmUploadContactsCacheManager.WritePrmUploadContactsCache()");

		// The table may be missing if the database was dropped, so it is created before inserting.
		if (!tableExists("PRMUploadContacts")) {
			final String M_DbTableContacts = "create table "
					+ "PRMUploadContacts"
					+ " (id Integer PRIMARY KEY autoincrement, "
					+ "telnum varchar(15)" + " not null )";

			createTable(M_DbTableContacts);
			// Closed so that the next get call opens the database again and sees the new table.
			close();
		}

		SQLiteDatabase database = getReadableDatabase();

		// All inserts go in one transaction; a single failed insert is only logged and does not
		// undo the others.
		database.beginTransaction();

		try {
			for (Iterator i = p_nums.iterator(); i.hasNext();) {
				String s = (String) i.next();

				ContentValues contentvalue = new ContentValues();
				contentvalue.put("telnum", s);

				if (database.insert("PRMUploadContacts", null, contentvalue) == -1L) {
					Logger.logException("WritePrmUploadContactsCache()"
							+ " insert " + s + " error");
				}
			}

			// Not reached if an exception is thrown, so endTransaction then rolls back every
			// insert in this batch.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.logException("WritePrmUploadContactsCache() insert error");
		}

		database.endTransaction();
		database.close();

		return true;
	}

	/**
	 * load contacts from cache.
	 * 
	 * @param set
	 *            store the contacts.
	 */
	public final boolean loadCache(HashSet set) {
		Logger.logInfo("PrmUploadContactsCacheManager.LoadPrmUploadContactsCache()");

		SQLiteDatabase database = getWritableDatabase();
		Cursor cursor = null;

		try {
			String strSQL = (new StringBuilder()).append(
					"select * from ").append("PRMUploadContacts").toString();
			// Duplicate numbers in the table are merged by the HashSet.
			cursor = database.rawQuery(strSQL, null);

			int contactColumnIndex = cursor.getColumnIndex("telnum");

			while (cursor.moveToNext()) {
				set.add(cursor.getString(contactColumnIndex));
			}
		} finally {
			// If the query throws before assigning the cursor, the close call here fails on null.
			cursor.close();
			database.close();
		}

		return true;
	}

	/**
	 * Initial the database table be uploaded contacts.
	 */
	public final void onCreate(SQLiteDatabase p_db) {
		super.onCreate(p_db);

		try {
			String M_DbTableContacts = "create table " + "PRMUploadContacts"
					+ " (id Integer PRIMARY KEY autoincrement, "
					+ "telnum varchar(15)" + " not null )";

			p_db.execSQL(M_DbTableContacts);
		} catch (SQLException e) {
			Logger.logError("create uploadcontact db error");
		}
	}
}
