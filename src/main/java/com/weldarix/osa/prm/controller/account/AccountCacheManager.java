/*
 * Keeps one account record in a SQLite table named PRMAccount inside the PRMAccount.db database,
 * at schema version 2. onCreate builds the table, and onUpgrade from version 1 to 2 creates it if
 * it is missing and adds the time column, filled with today's date, if that column is absent.
 * writeAccountCache inserts a row when the table is empty and otherwise overwrites every row, so
 * while only this method writes, the table holds at most one row. toContentValues maps the
 * AccountInfo getters onto the columns, and clearAccountCache drops the whole database file.
 */
package com.weldarix.osa.prm.controller.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.weldarix.osa.prm.cache.ChatDbHelper;
import com.weldarix.osa.prm.core.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Account SQL Helper
 */
public final class AccountCacheManager extends ChatDbHelper {

	public AccountCacheManager(Context context) {
		// Version 2 must match the oldVersion 1 to newVersion 2 step that onUpgrade handles.
		super(context, "PRMAccount.db", 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		/* Create the table. */
		try {
			// The same column list is repeated in onUpgrade and twice in writeAccountCache, so a
			// schema change must be made in all four places.
			db.execSQL("create table PRMAccount "
					+ "("
					+ "id Integer PRIMARY KEY autoincrement, "
					+ "IMSI varchar(20) not null, "
					+ "privatekey BLOB not null, "
					+ "epid BLOB(16) not null, "
					+ "contactversion int not null, "
					+ "telnum varchar(20) not null, "
					+ "uuid   BLOB(16) not null," + "USERVER Integer  NULL,"
					+ "USERORTRAIT BLOB(16) NULL,"
					+ "POSTTYPE Integer NULL," + "time varchar(20) not null"
					+ ")");
		} catch (SQLException e) {
			// The error is only logged and onCreate returns normally; writeAccountCache checks
			// tableExists before use and creates the table then.
			Logger.logError("create account db error");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);
		// Only the step from 1 to 2 is handled here; any other version pair does nothing beyond
		// the super call.
		if (oldVersion == 1 && newVersion == 2) {
			// Check for the table on the database being upgraded
			Cursor checkCursor = null;
			try {
				checkCursor = db.rawQuery("select count(*) from sqlite_master where type='table' and name='PRMAccount' ",
						null);
				// A count of 0 in sqlite_master means the table is missing; an empty cursor makes
				// moveToNext false and skips the create.
				if (checkCursor.moveToNext() && checkCursor.getInt(0) == 0) {
					db.execSQL("create table PRMAccount "
							+ "("
							+ "id Integer PRIMARY KEY autoincrement, "
							+ "IMSI varchar(20) not null, "
							+ "privatekey BLOB not null, "
							+ "epid BLOB(16) not null, "
							+ "contactversion int not null, "
							+ "telnum varchar(20) not null, "
							+ "uuid   BLOB(16) not null,"
							+ "USERVER Integer  NULL,"
							+ "USERORTRAIT BLOB(16) NULL,"
							+ "POSTTYPE Integer NULL,"
							+ "time varchar(20) not null" + ")");
				}
			} catch (SQLException e) {
				Logger.logErrorTagged("DBManagerBase.CheckTableExists", e.getMessage());
			} catch (IllegalStateException e) {
				Logger.logErrorTagged("DBManagerBase.CheckTableExists",
						e.getMessage() + "tablename:PRMAccount");
			} finally {
				if (checkCursor != null) {
					checkCursor.close();
				}
			}
			// A failure of this query is not caught here.
			Cursor cursor = db.rawQuery("select * from PRMAccount", null);
			// getColumnIndex returns -1 when the version-1 table has no time column; a table just
			// created above already has it, so the ALTER is skipped.
			int index = cursor.getColumnIndex("time");
			cursor.close();
			if (index == -1) {
				try {
					// SQLite cannot add a NOT NULL column without a default, so the column is
					// added as nullable and existing rows are filled by the update below.
					db.execSQL("ALTER TABLE PRMAccount ADD COLUMN time varchar(20)");
					// The yyyy/MM/dd pattern yields 10 characters, which fits varchar(20).
					SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
					Date date = new Date();
					String beginDate = format.format(date);
					ContentValues values = new ContentValues();
					values.put("time", beginDate);
					// A null where clause stamps every existing row with today's date.
					db.update("PRMAccount", values, null, null);
				} catch (SQLException e) {
					Logger.logError("updated account db error");
				}
			}
		}

	}

	/**
	 * Deletes the account database.
	 */
	public boolean clearAccountCache(Context ctx) {
		Logger.logInfo("AccountCacheManager.clearAccountCacheDB()");
		// The file name must match the one passed to the constructor.
		return this.dropDatabase("PRMAccount.db", ctx);
	}

	/**
	 * Write account to DB
	 * 
	 * @param accountInfo
	 *            Account
	 * @return Whether operation successful or not
	 */
	public boolean writeAccountCache(AccountInfo accountInfo) {
		// Stays false unless the insert succeeds or the update branch is reached.
		boolean nResult = false;

		Logger.logInfo("AccountCacheManager.WriteAccountCacheDB()");
		if (!tableExists("PRMAccount")) {
			createTable("create table PRMAccount (id Integer PRIMARY KEY autoincrement, "
					+ "IMSI varchar(20) not null, "
					+ "privatekey BLOB not null, "
					+ "epid BLOB(16) not null, "
					+ "contactversion int not null, "
					+ "telnum varchar(20) not null, "
					+ "uuid   BLOB(16) not null,"
					+ "USERVER Integer  NULL,"
					+ "USERORTRAIT BLOB(16) NULL,"
					+ "POSTTYPE Integer NULL,"
					+ "time varchar(20) not null)");
			close();
		}
		SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
		Cursor cursor = sqLiteDatabase.rawQuery("select * from PRMAccount",
				null);

		// An empty table takes an insert; any existing row is overwritten by the update below
		// instead.
		if (cursor.getCount() == 0) {
			long ret = sqLiteDatabase.insert("PRMAccount", null,
					toContentValues(accountInfo));
			// insert returns -1 on failure. For example, if setTime was never called, time is
			// null, the not-null time column rejects the row, and the method returns false.
			if (ret == -1) {
				Logger.logInfoTagged("AccountCacheManager.WriteContactCacheDB()", "insert isert account error");
				nResult = false;

			} else {
				nResult = true;
			}

		} else {
			if (!tableExists("PRMAccount")) {
				createTable("create table PRMAccount (id Integer PRIMARY KEY autoincrement, "
						+ "IMSI varchar(20) not null, "
						+ "privatekey BLOB not null, "
						+ "epid BLOB(16) not null, "
						+ "contactversion int not null, "
						+ "telnum varchar(20) not null, "
						+ "uuid   BLOB(16) not null,"
						+ "USERVER Integer  NULL,"
						+ "USERORTRAIT BLOB(16) NULL,"
						+ "POSTTYPE Integer NULL,"
						+ "time varchar(20) not null)");
				close();
			}
			SQLiteDatabase sqlDb = getReadableDatabase();

			// A null where clause rewrites every row; nResult is set true without looking at the
			// number of rows updated.
			sqlDb.update("PRMAccount", toContentValues(accountInfo), null, null);

			sqlDb.close();
			nResult = true;
		}
		cursor.close();
		sqLiteDatabase.close();

		return nResult;
	}

	/**
	 * Fills all ten data columns and leaves id to autoincrement; null strings or arrays from
	 * AccountInfo are stored as NULL, which the not-null columns reject.
	 */
	private static ContentValues toContentValues(AccountInfo accountInfo) {
		ContentValues values = new ContentValues();

		values.put("IMSI", accountInfo.getImsi());
		values.put("privatekey", accountInfo.getPrivateKey());
		values.put("epid", accountInfo.getEpid());
		values.put("contactversion", accountInfo.getContactVersion());
		values.put("telnum", accountInfo.getTelNum());
		values.put("uuid", accountInfo.getUuid());
		values.put("USERVER", accountInfo.getUserServer());
		values.put("USERORTRAIT", accountInfo.getUserOrTrait());
		values.put("POSTTYPE", accountInfo.getPostType());
		values.put("time", accountInfo.getTime());

		return values;
	}

}
