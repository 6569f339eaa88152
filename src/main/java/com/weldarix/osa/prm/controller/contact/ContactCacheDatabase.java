/*
 * Persists ContactInfo records in the PRMContacts table of the PrmContacts.db SQLite file. The
 * writers either insert rows in bulk or update rows matched by phone number. The loader rebuilds
 * ContactInfo objects from the rows, and clearContacts drops the whole file. Each of the three
 * writers creates the table first when it is missing, then reopens the database, and all three
 * write the same ten columns per contact. Opening a file created at version 1 remaps its stored
 * show values.
 */
package com.weldarix.osa.prm.controller.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.weldarix.osa.prm.cache.ChatDbHelper;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.PhoneNumber;
import com.weldarix.osa.prm.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class ContactCacheDatabase extends ChatDbHelper {
    public ContactCacheDatabase(Context context) {
	// Version 2 here is what makes the helper call onUpgrade for files created at version 1.
	super(context, "PrmContacts.db", 2);
    }

    public final boolean clearContacts(Context context) {
	Logger.logInfo("PrmContactsCacheManager.clearContactsDB, DBName=PrmContacts.db");
	// Removes the whole database file through the helper, not just the rows of the table.
	return dropDatabase("PrmContacts.db", context);
    }

    public final boolean updateContact(ContactInfo info) {
	Logger.logInfo("PrmContactsCacheManager.updateOneContact()");
	if (info == null)
	    return false;
	// Creates the table on demand and closes the helper before a database is opened again below.
	if (!tableExists("PRMContacts")) {
	    createTable("create table PRMContacts (id Integer PRIMARY KEY autoincrement, displayname varchar(32) not null, lookupkey text not null, rowid long not null, severcontactid short not null, telnum varchar(15) not null, cuid short not null, show short not null,crc int not null,updatedPORTRAIT short not null,pinyin String not null)");
	    close();
	}

	SQLiteDatabase database = getReadableDatabase();
	try {
	    ContentValues values = new ContentValues();
	    // displayname stores getName(), so a contact without a name is saved under its phone
	    // number.
	    values.put("displayname", info.getName());
	    values.put("lookupkey", info.getLookupKey());
	    values.put("rowid", Long.valueOf(info.getRowId()));
	    values.put("cuid", Short.valueOf(info.getCuid()));
	    values.put("severcontactid", Short.valueOf(info.getServerContactId()));
	    values.put("telnum", info.getTelNum());
	    values.put("show", Integer.valueOf(info.getShow()));
	    values.put("crc", Integer.valueOf(info.getCrc()));
	    // The flag is read back in loadContacts as a short, where any nonzero value means true.
	    values.put("updatedPORTRAIT", Boolean.valueOf(info.isUpdatedPortrait()));
	    values.put("pinyin", info.getPinyin());
	    // Matches on telnum alone, so every row with that number receives these values, and a
	    // number with no row is not inserted; update returns the number of changed rows.
	    int iResult = database.update("PRMContacts", values, "telnum=?", new String[] { String.valueOf(info.getTelNum()) });
	    if (iResult == -1) {
		Logger.logErrorTagged("PrmContactsCacheManager.UpdateContactCacheDB()", ("updated " + info.getName()) + " error");
	    }
	} catch (Exception ex) {
	    Logger.logErrorTagged("PrmContactsCacheManager.updateOneContact()", "updated error");
	} finally {
	    database.close();
	}
	// Returns true whenever info is non-null, even when the update threw and was only logged.
	return true;
    }

    /**
     * Appends one ContactInfo per row to list and returns false only when the query or a read
     * throws, in which case list may already hold the rows read before the failure.
     */
    public final boolean loadContacts(ArrayList list) {
	Logger.logInfo("PrmContactsCacheManager.LoadContactCacheDB()");
	SQLiteDatabase db = getWritableDatabase();
	Cursor c = null;
	try {
	    c = db.rawQuery("select * from PRMContacts", null);
	    // getColumnIndex returns -1 for a missing column, and the optional columns below fall back
	    // to defaults in that case.
	    int displaynameindex = c.getColumnIndex("displayname");
	    int lookupkeyindex = c.getColumnIndex("lookupkey");
	    int rowidindex = c.getColumnIndex("rowid");
	    int cuidindex = c.getColumnIndex("cuid");
	    int severcontactindex = c.getColumnIndex("severcontactid");
	    int telindex = c.getColumnIndex("telnum");
	    int visibleindex = c.getColumnIndex("show");
	    int crcindex = c.getColumnIndex("crc");
	    int updateindex = c.getColumnIndex("updatedPORTRAIT");
	    int pinyinindex = c.getColumnIndex("pinyin");

	    while (c.moveToNext()) {
		// Arguments follow the ContactInfo constructor order: name, number, cuid, server id, row
		// id, lookup key, then show (2 when the column is absent), crc (0) and the portrait flag
		// (true).
		ContactInfo info = new ContactInfo(
		                                              c.getString(displaynameindex), c.getString(telindex),
		                                              c.getShort(cuidindex), c.getShort(severcontactindex),
		                                              c.getLong(rowidindex), c.getString(lookupkeyindex),
		                                              (visibleindex == -1) ? 2 : c.getInt(visibleindex),
		                                              (crcindex == -1) ? 0 : c.getInt(crcindex),
		                                              (updateindex == -1) ? true : (c.getShort(updateindex) != 0));
		// Without a pinyin column, the sort key is rebuilt by concatenating the pinyin field of
		// each element that PinyinUtils returns for the name.
		if (pinyinindex == -1) {
		    PinyinUtils.getInstance();
		    ArrayList pinyin = PinyinUtils.toPinyin(info.getName());
		    String s = "";
		    for (Iterator iterator = pinyin.iterator(); iterator.hasNext();) {
			PhoneNumber ph = (PhoneNumber) iterator.next();
			s = s + ph.pinyin;
		    }

		    info.setPinyin(s);
		} else
		    info.setPinyin(c.getString(pinyinindex));
		// Rows are appended in query order; no sorting happens here.
		list.add(info);
	    }
	} catch (Exception ex) {
	    Logger.logException("PrmContactsCacheManager.LoadContactCacheDB.exception, ex=" + ex.getMessage());
	    return false;
	} finally {
	    if (c != null)
		c.close();
	    if (db != null)
		db.close();
	}
	return true;
    }

    /**
     * Applies the same per-contact update as updateContact, but inside one transaction; an empty
     * list returns false without touching the database.
     */
    public final boolean updateContacts(ArrayList list) {
	Logger.logInfo("PrmContactsCacheManager.UpdateContactCacheDB()");
	if (list.isEmpty())
	    return false;
	if (!tableExists("PRMContacts")) {
	    createTable("create table PRMContacts (id Integer PRIMARY KEY autoincrement, displayname varchar(32) not null, lookupkey text not null, rowid long not null, severcontactid short not null, telnum varchar(15) not null, cuid short not null, show short not null,crc int not null,updatedPORTRAIT short not null,pinyin String not null)");
	    close();
	}
	SQLiteDatabase database = getReadableDatabase();
	database.beginTransaction();
	try {
	    for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
		ContactInfo info = (ContactInfo) iterator.next();
		ContentValues values = new ContentValues();
		values.put("displayname", info.getName());
		values.put("lookupkey", info.getLookupKey());
		values.put("rowid", Long.valueOf(info.getRowId()));
		values.put("cuid", Short.valueOf(info.getCuid()));
		values.put("severcontactid", Short.valueOf(info.getServerContactId()));
		values.put("telnum", info.getTelNum());
		values.put("show", Integer.valueOf(info.getShow()));
		values.put("crc", Integer.valueOf(info.getCrc()));
		values.put("updatedPORTRAIT", Boolean.valueOf(info.isUpdatedPortrait()));
		values.put("pinyin", info.getPinyin());
		int iResult = database.update("PRMContacts", values, "telnum=?", new String[] { String.valueOf(info.getTelNum()) });
		if (iResult == -1) {
		    Logger.logErrorTagged("PrmContactsCacheManager.UpdateContactCacheDB()", ("updated " + info.getName()) + " error");
		}
	    }
	    // Success is marked only after the loop; an exception skips it, so endTransaction rolls
	    // back every update in the batch.
	    database.setTransactionSuccessful();
	} catch (Exception ex) {
	    Logger.logErrorTagged("PrmContactsCacheManager.UpdateContactCacheDB()", "updated error");
	} finally {
	    database.endTransaction();
	}
	// Returns true for any non-empty list, including a batch that was rolled back.
	return true;
    }

    /**
     * Inserts one new row per ContactInfo without checking for an existing number, so writing the
     * same number twice leaves two rows, and updateContacts then changes both.
     */
    public final boolean writeContacts(ArrayList list) {
	Logger.logInfo("PrmContactsCacheManager.WriteContactCacheDB()");
	if (list.isEmpty())
	    return false;
	if (!tableExists("PRMContacts")) {
	    createTable("create table PRMContacts (id Integer PRIMARY KEY autoincrement, displayname varchar(32) not null, lookupkey text not null, rowid long not null, severcontactid short not null, telnum varchar(15) not null, cuid short not null, show short not null,crc int not null,updatedPORTRAIT short not null,pinyin String not null)");
	    close();
	}

	SQLiteDatabase database = getReadableDatabase();
	database.beginTransaction();
	try {
	    for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
		ContactInfo info = (ContactInfo) iterator.next();
		ContentValues values = new ContentValues();
		values.put("displayname", info.getName());
		values.put("lookupkey", info.getLookupKey());
		values.put("rowid", Long.valueOf(info.getRowId()));
		values.put("cuid", Short.valueOf(info.getCuid()));
		values.put("severcontactid", Short.valueOf(info.getServerContactId()));
		values.put("telnum", info.getTelNum());
		values.put("show", Integer.valueOf(info.getShow()));
		values.put("crc", Integer.valueOf(info.getCrc()));
		values.put("updatedPORTRAIT", Boolean.valueOf(info.isUpdatedPortrait()));
		values.put("pinyin", info.getPinyin());
		// insert returns -1 for a failed row; that row is logged and the loop goes on, so the
		// other rows still commit.
		long iResult = database.insert("PRMContacts", null, values);
		if (iResult == -1) {
		    Logger.logErrorTagged("PrmContactsCacheManager.WriteContactCacheDB()", ("insert " + info.getName()) + " error");
		}
	    }
	    // An exception thrown inside the loop skips this call, so the whole batch is rolled back
	    // when the transaction ends.
	    database.setTransactionSuccessful();
	} catch (Exception ex) {
	    Logger.logErrorTagged("PrmContactsCacheManager.WriteContactCacheDB()", "insert error");
	}
	database.endTransaction();
	return true;
    }

    /**
     * Runs when the file is first created and builds the same schema the writers use; a
     * SQLException is only logged.
     */
    @Override
    public final void onCreate(SQLiteDatabase database) {
	super.onCreate(database);
	try {
	    database.execSQL("create table PRMContacts (id Integer PRIMARY KEY autoincrement, displayname varchar(32) not null, lookupkey text not null, rowid long not null, severcontactid short not null, telnum varchar(15) not null, cuid short not null, show short not null,crc int not null,updatedPORTRAIT short not null,pinyin String not null)");
	} catch (SQLException ex) {
	    Logger.logError("PrmContactsCacheManager.onCreate. create contact db error");
	}
    }

    /**
     * Only the step from 1 to 2 is handled; any other version pair leaves the data unchanged.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	if ((oldVersion == 1) && (newVersion == 2)) {
	    ContentValues values = new ContentValues();
	    // Order matters: show 1 becomes 2 first, then 0 becomes 1, so a row with 0 ends at 1 and a
	    // row with 1 ends at 2. In the reverse order, a row starting at 0 would become 1 and then
	    // 2.
	    values.put("show", Integer.valueOf(2));
	    database.update("PRMContacts", values, "show=1", null);

	    values = new ContentValues();
	    values.put("show", Integer.valueOf(1));
	    database.update("PRMContacts", values, "show=0", null);
	}
    }
}
