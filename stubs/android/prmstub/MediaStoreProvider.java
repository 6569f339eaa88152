package prmstub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric lacks. The system
 * asks it to scan the file of an image-capture intent's EXTRA_OUTPUT before the camera starts
 * (Intent.migrateExtraStreamToClipData, for apps that target an SDK below 30) and puts the content
 * URI it answers in the intent; the camera writes the picture there, which is the file. It holds no
 * media otherwise.
 */
public final class MediaStoreProvider extends ContentProvider {

    private long scanned;

    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if (MediaStore.SCAN_FILE_CALL.equals(method)) {
            out.putParcelable(Intent.EXTRA_STREAM,
                    ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ++scanned));
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // This is always null, where the real media store returns the URI of the new item.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
