package com.weldarix.osa.prm.controller.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import com.weldarix.osa.prm.core.log.Logger;

import java.util.HashMap;

/**
 * Reads phone numbers and emails for one contact or a whole phonebook through the platform
 * contacts provider.
 */
public final class ContactLoader {

	private Context context;

	public ContactLoader(Context context) {
		this.context = context;
	}

	/**
	 * 获取手机号码的后11位号码
	 * 
	 * @param s
	 * @return 大于等于11位号码则返回后11位号码，小于11位则返回null
	 */
	private static String lastElevenDigits(String s) {
		// Cheap early exit: a string shorter than 11 characters cannot hold 11 digits.
		if (s.length() < 11) {
			return null;
		}

		// Keeps only digit characters, so separators, spaces and a leading plus are dropped before
		// counting.
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isDigit(c)) {
				buffer.append(c);
			}
		}

		// Checked again after filtering, because a long string may still hold fewer than 11
		// digits.
		if (buffer.length() < 11) {
			return null;
		}

		// Keeps the trailing 11 digits, so "+86 138-0013-8000" gives "13800138000"; this value is
		// the key that the load methods deduplicate on.
		return buffer.substring(buffer.length() - 11);
	}

	/**
	 * 根据id和Key获取联系人信息
	 * 
	 * @param rowId
	 * @param lookupKey
	 * @return 联系人信息
	 */
	public final Contact loadContact(long rowId, String lookupKey) {
		// A zero row id or a null lookup key returns null, not an empty Contact.
		if (rowId == 0 || lookupKey == null) {
			return null;
		}

		// The lookup URI lets the provider resolve the contact even if its row id has changed; the
		// query below then reads the current _ID.
		Uri contactUri = ContactsContract.Contacts.getLookupUri(rowId,
				lookupKey);

		Cursor cursor = null;
		int id = 0;

		try {
			cursor = context.getContentResolver().query(contactUri,
					new String[] { ContactsContract.Contacts._ID }, null, null,
					null);

			// If several rows come back, the last one's _ID wins; if none come back, id stays 0.
			for (int idColumnIndex = cursor
					.getColumnIndex(ContactsContract.Contacts._ID); cursor
					.moveToNext();) {
				id = cursor.getInt(idColumnIndex);
			}
		} catch (Exception e) {
			// A failed id lookup returns null; the phone and email queries below log and continue,
			// so the result may be partly filled.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Contact contact = new Contact();

		// For phone rows, data1 holds the number and data2 holds the type code that addPhone maps
		// to a label.
		String[] projection = { "data1", "data2" };
		String whereClauseData = Data.MIMETYPE + "='"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
				+ "'" + " AND " + Data.CONTACT_ID + "=" + id;

		// The cursor variable is reused, so each query closes its own cursor in its finally block.
		try {
			cursor = context.getContentResolver().query(Data.CONTENT_URI,
					projection, whereClauseData, null, null);

			int telnumColumnIndex = cursor.getColumnIndex("data1");
			int typeColumnIndex = cursor.getColumnIndex("data2");

			while (cursor.moveToNext()) {
				int type = cursor.getInt(typeColumnIndex);
				Logger.logInfo("type" + type + "tel:"
						+ cursor.getString(telnumColumnIndex));
				contact.addPhone(cursor.getString(telnumColumnIndex), type);
			}
		} catch (Exception e) {
			Logger.logException("GetOneContactInfoFromDB  view telnum is error");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// For email rows, data1 is the address and data2 the type code that addEmail reads.
		String[] emailProjection = { "data1", "data2" };
		String emailWhereClause = Data.MIMETYPE + "='"
				+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
				+ "'" + " AND " + Data.CONTACT_ID + "=" + id;

		try {
			cursor = context.getContentResolver().query(Data.CONTENT_URI,
					emailProjection, emailWhereClause, null, null);

			int telnumColumnIndex = cursor.getColumnIndex("data1");
			int typeColumnIndex = cursor.getColumnIndex("data2");

			while (cursor.moveToNext()) {
				int type = cursor.getInt(typeColumnIndex);
				Logger.logInfo("typec1" + type + "emal:"
						+ cursor.getString(telnumColumnIndex));
				contact.addEmail(cursor.getString(telnumColumnIndex), type);
			}
		} catch (Exception e) {
			Logger.logException("GetOneContactInfoFromDB  view email is error");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return contact;
	}

	/**
	 * 获取本地电话号码
	 * 
	 * @param hashMap
	 *            返回的数据存于hashMap中
	 */
	public final boolean loadHighFrequency(HashMap hashMap) {
		// Returns false only when a column is missing; the result map is filled in place.
		Uri allContacts = ContactsContract.Contacts.CONTENT_URI;

		String[] projection = { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.Contacts.PHOTO_ID };

		final String filter = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";

		// Sorts by contact count, most contacted first, and keeps at most 20 contacts through the
		// limit clause in the sort string.
		Cursor cursor = context.getContentResolver().query(allContacts,
				projection, filter, null,
				"times_contacted COLLATE LOCALIZED" + " DESC limit 20");

		Logger.logInfo("GetHighFrequencyContactsFromDB" + " " + "contacts = "
				+ cursor.getCount());

		final int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
		final int lookupIndex = cursor
				.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
		final int nameIndex = cursor
				.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		final int photoIndex = cursor
				.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);

		if (idIndex == -1 || lookupIndex == -1 || nameIndex == -1
				|| photoIndex == -1) {
			Logger.logErrorTagged("PhoneBookLoading.GetAllContactsInfoFromDB()",
					"not find column!");

			return false;
		}

		while (cursor.moveToNext()) {
			long id = cursor.getLong(idIndex);
			Uri dataUri = Data.CONTENT_URI;
			String[] dataProjection = new String[] { Data.DATA1 };

			String selection = ContactsContract.CommonDataKinds.Phone.MIMETYPE
					+ "='"
					+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
					+ "'" + " AND " + Data.CONTACT_ID + "=" + id;

			// Runs one data query per contact, so a full call makes up to 21 queries.
			Cursor dataCursor = context.getContentResolver().query(dataUri,
					dataProjection, selection, null, null);

			final int telnumIndex = dataCursor
					.getColumnIndex(Data.DATA1);

			while (dataCursor.moveToNext()) {
				String mobile = lastElevenDigits(dataCursor
						.getString(telnumIndex));

				if (mobile != null) {
					// The first contact stored for a number wins, so a number shared by two
					// contacts stays with the more contacted one.
					if (hashMap.containsKey(mobile)) {
						continue;
					}

					Contact t = new Contact();
					t.setRowId(id);
					t.setLookupKey(cursor.getString(lookupIndex));
					t.setDisplayName(cursor.getString(nameIndex));
					t.setPhotoId(cursor.getInt(photoIndex));
					t.setTelNum(mobile);

					hashMap.put(mobile, t);
				}
			}

			dataCursor.close();
		}

		cursor.close();

		return true;
	}

	/**
	 * 获取全部本地电话号码
	 * 
	 * @param hashMap
	 *            返回的数据存于hashMap中
	 */
	public final boolean loadAll(HashMap hashMap) {
		// Loads every contact that has a phone number into the map, keyed by its last 11 digits.
		Uri allContacts = ContactsContract.Contacts.CONTENT_URI;

		String[] projection = { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.Contacts.PHOTO_ID };

		final String filter = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";

		Cursor cursor = context.getContentResolver().query(allContacts,
				projection, filter, null,
				ContactsContract.Contacts._ID + " COLLATE LOCALIZED" + " ASC");

		Logger.logInfo("GetAllContactsInfoFromDB" + " " + "contacts = "
				+ cursor.getCount());

		Uri dataUri = Data.CONTENT_URI;
		String[] dataProjection = new String[] { Data._ID, Data.DATA1,
				Data.CONTACT_ID };

		String selection = ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ "='"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
				+ "'";

		// Fetches all phone rows in a single query sorted by contact id, so they can be matched
		// with the contact cursor in one pass.
		Cursor dataCursor = context.getContentResolver().query(dataUri,
				dataProjection, selection, null,
				Data.CONTACT_ID + " COLLATE LOCALIZED" + " ASC");

		Logger.logInfo("GetAllContactsInfoFromDB" + " " + "data_contacts = "
				+ dataCursor.getCount());

		final int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
		final int lookupIndex = cursor
				.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
		final int nameIndex = cursor
				.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		final int photoIndex = cursor
				.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);

		final int contactIdIndex = dataCursor.getColumnIndex(Data.CONTACT_ID);
		final int telnumIndex = dataCursor.getColumnIndex(Data.DATA1);

		if (idIndex == -1 || lookupIndex == -1 || nameIndex == -1
				|| photoIndex == -1 || contactIdIndex == -1 || telnumIndex == -1) {
			Logger.logErrorTagged("PhoneBookLoading.GetAllContactsInfoFromDB()",
					"not find column!");

			return false;
		}

		// both cursors are sorted by contact id and are walked side by side
		while (cursor.moveToNext()) {
			long id = cursor.getLong(idIndex);

			while (dataCursor.moveToNext()) {
				long dataContactId = dataCursor.getLong(contactIdIndex);

				if (dataContactId == id) {
					String mobile = lastElevenDigits(dataCursor
							.getString(telnumIndex));

					if (mobile != null) {
						// continue only moves to the next data row; the contact already stored for
						// that number is kept.
						if (hashMap.containsKey(mobile)) {
							continue;
						}

						Contact t = new Contact();
						t.setRowId(dataContactId);
						t.setLookupKey(cursor.getString(lookupIndex));
						t.setDisplayName(cursor.getString(nameIndex));
						t.setPhotoId(cursor.getInt(photoIndex));
						t.setTelNum(mobile);

						hashMap.put(mobile, t);
					}
				} else if (dataContactId < id) {
					// The loop's own moveToNext passes this row, which belongs to no loaded
					// contact.
					continue;
				} else if (dataContactId > id) {
					// Steps back so the row for the next, higher contact id is read again on the
					// next outer pass.
					dataCursor.moveToPrevious();

					break;
				}
			}
		}

		dataCursor.close();
		cursor.close();

		return true;
	}
}
