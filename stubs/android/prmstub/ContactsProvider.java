package prmstub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's contacts provider (authority "com.android.contacts", ContactsContract),
 * which Robolectric lacks. It keeps an address book in memory that a test or a try fills with
 * {@link #add}, {@link #addPhone} and {@link #addEmail}, and answers the queries the app makes:
 * <ul>
 * <li>{@code Contacts.CONTENT_URI} (_id, display_name, lookup, photo_id, has_phone_number,
 * times_contacted) and a lookup URI {@code Contacts.getLookupUri(id, lookupKey)};</li>
 * <li>{@code Data.CONTENT_URI} (_id, contact_id, mimetype, data1, data2), phone and e-mail rows.</li>
 * </ul>
 * Selections are {@code column=value} terms joined by AND; a sort order is one column, optionally
 * "COLLATE LOCALIZED", ASC or DESC, and "limit N". Anything else is refused, so a new kind of query
 * shows up at once. Every change notifies observers of {@code Contacts.CONTENT_URI}.
 * <p>
 * Use: {@code ContactsProvider book = ContactsProvider.install();} then
 * {@code book.add("张三", "13800000001")}.
 */
public final class ContactsProvider extends ContentProvider {

    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*=\\s*('([^']*)'|[\\w.+-]+)\\s*");
    private static final Pattern SORT = Pattern.compile(
            "\\s*(\\w+)(?:\\s+COLLATE\\s+LOCALIZED)?(?:\\s+(ASC|DESC))?(?:\\s+limit\\s+(\\d+))?\\s*",
            Pattern.CASE_INSENSITIVE);

    private final List<Map<String, Object>> contacts = new ArrayList<>();
    private final List<Map<String, Object>> data = new ArrayList<>();
    private long nextId = 1;

    /** Registers a new, empty address book for the authority "com.android.contacts". */
    public static ContactsProvider install() {
        return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a person with mobile numbers; returns the contact id. */
    public long add(String name, String... mobiles) {
        long id;
        synchronized (this) {
            id = nextId++;
            Map<String, Object> c = new LinkedHashMap<>();
            c.put(Contacts._ID, id);
            c.put(Contacts.DISPLAY_NAME, name);
            c.put(Contacts.LOOKUP_KEY, "lookup-" + id);
            c.put(Contacts.PHOTO_ID, 0L);
            c.put(Contacts.HAS_PHONE_NUMBER, 0L);
            c.put(Contacts.TIMES_CONTACTED, 0L);
            contacts.add(c);
            for (String mobile : mobiles) {
                row(id, Phone.CONTENT_ITEM_TYPE, mobile, Phone.TYPE_MOBILE);
            }
        }
        changed();
        return id;
    }

    /** Adds a phone number of a type (Phone.TYPE_HOME, TYPE_MOBILE, ...) to a contact. */
    public void addPhone(long contactId, String number, int type) {
        synchronized (this) {
            row(contactId, Phone.CONTENT_ITEM_TYPE, number, type);
        }
        changed();
    }

    /** Adds an e-mail address of a type (Email.TYPE_HOME, TYPE_WORK, ...) to a contact. */
    public void addEmail(long contactId, String address, int type) {
        synchronized (this) {
            row(contactId, Email.CONTENT_ITEM_TYPE, address, type);
        }
        changed();
    }

    private void row(long contactId, String mimetype, String value, int type) {
        Map<String, Object> c = contact(contactId);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put(Data._ID, nextId++);
        r.put(Data.CONTACT_ID, contactId);
        r.put(Data.MIMETYPE, mimetype);
        r.put(Data.DATA1, value);
        r.put(Data.DATA2, (long) type);
        data.add(r);
        if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
            c.put(Contacts.HAS_PHONE_NUMBER, 1L);
        }
    }

    private Map<String, Object> contact(long id) {
        for (Map<String, Object> c : contacts) {
            if (c.get(Contacts._ID).equals(id)) {
                return c;
            }
        }
        throw new IllegalArgumentException("no contact " + id);
    }

    private void changed() {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<Map<String, Object>> rows = new ArrayList<>();
        if (path.size() == 1 && path.get(0).equals("contacts")) {
            rows.addAll(contacts);
        } else if (path.size() >= 3 && path.get(0).equals("contacts") && path.get(1).equals("lookup")) {
            // As the real provider: the lookup key finds the contact even if its id has changed.
            for (Map<String, Object> c : contacts) {
                if (c.get(Contacts.LOOKUP_KEY).equals(path.get(2))) {
                    rows.add(c);
                }
            }
            if (rows.isEmpty() && path.size() == 4) {
                for (Map<String, Object> c : contacts) {
                    if (String.valueOf(c.get(Contacts._ID)).equals(path.get(3))) {
                        rows.add(c);
                    }
                }
            }
        } else if (path.size() == 1 && path.get(0).equals("data")) {
            rows.addAll(data);
        } else {
            throw new IllegalArgumentException("unknown URI " + uri);
        }
        // The real provider binds each ? in the selection to these arguments, but here any
        // argument throws.
        if (selectionArgs != null && selectionArgs.length > 0) {
            throw new IllegalArgumentException("selection arguments are not supported: " + selection);
        }
        rows.removeIf(r -> !matches(r, selection));
        int limit = sort(rows, sortOrder);
        // When nothing matches, a null projection gives only _id here, where the real provider
        // gives all columns of the table.
        String[] columns = projection != null ? projection
                : (rows.isEmpty() ? new String[] {"_id"} : rows.get(0).keySet().toArray(new String[0]));
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> r : rows.subList(0, Math.min(limit, rows.size()))) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // A Data query naming a contact column such as display_name fails here once a row
                // matches, but the real Data view carries those columns.
                if (!r.containsKey(columns[i])) {
                    throw new IllegalArgumentException("unknown column " + columns[i] + " in " + uri);
                }
                values[i] = r.get(columns[i]);
            }
            cursor.addRow(values);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static boolean matches(Map<String, Object> row, String selection) {
        if (selection == null || selection.trim().isEmpty()) {
            return true;
        }
        for (String term : selection.split("(?i)\\s+AND\\s+")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported selection " + selection);
            }
            if (!row.containsKey(m.group(1))) {
                throw new IllegalArgumentException("unknown column " + m.group(1));
            }
            String want = m.group(3) != null ? m.group(3) : m.group(2);
            if (!String.valueOf(row.get(m.group(1))).equals(want)) {
                return false;
            }
        }
        return true;
    }

    /** Sorts the rows in place and returns the row limit. */
    private static int sort(List<Map<String, Object>> rows, String sortOrder) {
        if (sortOrder == null || sortOrder.trim().isEmpty()) {
            return Integer.MAX_VALUE;
        }
        Matcher m = SORT.matcher(sortOrder);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported sort order " + sortOrder);
        }
        String column = m.group(1);
        Collator collator = Collator.getInstance();
        Comparator<Map<String, Object>> order = (a, b) -> {
            Object x = a.get(column), y = b.get(column);
            if (x instanceof Long && y instanceof Long) {
                return Long.compare((Long) x, (Long) y);
            }
            return collator.compare(String.valueOf(x), String.valueOf(y));
        };
        rows.sort("DESC".equalsIgnoreCase(m.group(2)) ? order.reversed() : order);
        return m.group(3) != null ? Integer.parseInt(m.group(3)) : Integer.MAX_VALUE;
    }

    @Override
    public String getType(Uri uri) {
        // This is always null here, where the real provider answers the MIME type of the URI, such
        // as Contacts.CONTENT_TYPE.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("fill the book with add(), addPhone(), addEmail()");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("use remove()");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app does not write to the address book");
    }
}
