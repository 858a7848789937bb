// Stand-in for Android's MediaStore provider (part of Android that Robolectric lacks): images under
// MediaStore.Images.Media.EXTERNAL_CONTENT_URI (authority "media") in an in-memory SQLite table.
// Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package com.mellalio.android.sticker.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * Image rows live in an in-memory SQLite table that is created empty on each onCreate, so nothing
 * survives a new provider instance, unlike Android's media provider, whose rows persist on the
 * device.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "images";
    private static final String[] COLUMNS = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_TAKEN
    };

    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // content://media/external/images/media and content://media/external/images/media/<id>
        Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String path = base.getPath().substring(1);
        MATCHER.addURI(base.getAuthority(), path, IMAGES);
        MATCHER.addURI(base.getAuthority(), path + "/#", IMAGE_ID);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + MediaStore.Images.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaStore.Images.Media.DATA + " TEXT, "
                + MediaStore.Images.Media.MIME_TYPE + " TEXT, "
                + MediaStore.Images.Media.DATE_TAKEN + " INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != IMAGES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insertOrThrow(TABLE, null, known(values));
        Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        notifyChange(row);
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor c = db.query(TABLE, projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        if (getContext() != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(TABLE, known(values), where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    // As Android's media provider does, deleting a row also deletes the file at its _data path.
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        Cursor c = db.query(TABLE, new String[]{MediaStore.Images.Media.DATA}, where,
                selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                String path = c.getString(0);
                if (path != null) {
                    new File(path).delete();
                }
            }
        } finally {
            c.close();
        }
        int count = db.delete(TABLE, where, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    // Closes the in-memory table (ContentProvider's hook for tests).
    @Override
    public void shutdown() {
        db.close();
    }

    // The row's mime type for an image URI, else null.
    @Override
    public String getType(Uri uri) {
        if (MATCHER.match(uri) != IMAGE_ID) {
            return null;
        }
        Cursor c = db.query(TABLE, new String[]{MediaStore.Images.Media.MIME_TYPE},
                where(uri, null), null, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String type = c.getString(0);
            return type != null ? type : "image/jpeg";
        } finally {
            c.close();
        }
    }

    // The selection, narrowed to the row when the URI names one.
    private static String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case IMAGES:
                return selection;
            case IMAGE_ID:
                String byId = MediaStore.Images.Media._ID + " = " + ContentUris.parseId(uri);
                return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    // Only the columns this table has; the others are dropped.
    private static ContentValues known(ContentValues values) {
        // Only the four columns of this table are stored, and a caller's _ID is ignored. No other
        // column is filled in, whereas Android's provider sets values such as the date added by
        // itself.
        ContentValues out = new ContentValues();
        if (values != null) {
            for (String column : COLUMNS) {
                if (!values.containsKey(column) || column.equals(MediaStore.Images.Media._ID)) {
                    continue;
                }
                if (column.equals(MediaStore.Images.Media.DATE_TAKEN)) {
                    out.put(column, values.getAsLong(column));
                } else {
                    out.put(column, values.getAsString(column));
                }
            }
        }
        return out;
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
