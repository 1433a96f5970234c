/*
 * Stand-in for the device's media library: the legacy MediaStore provider (authority "media"),
 * which Robolectric does not have (its own fake refuses _data). One SQLite table of files, rows
 * added by MediaScanner; the image, audio and video URIs each see their own media type.
 */
package com.elberio.photoslide.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreProvider extends ContentProvider {

    static final String TABLE = "files";
    private static final int FILES = 0, IMAGES = 1, AUDIO = 2, VIDEO = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] kinds = {"file", "images/media", "audio/media", "video/media"};
        for (int i = 0; i < kinds.length; i++) {
            // The first path segment matches any volume, so internal and external URIs share one
            // table, where Android's provider keeps internal and external media apart.
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + kinds[i], i);
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + kinds[i] + "/#", i + 10);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT UNIQUE, _display_name TEXT, title TEXT, artist TEXT, album TEXT,"
                        + " bucket_id TEXT, bucket_display_name TEXT, _size INTEGER, mime_type TEXT,"
                        + " media_type INTEGER, date_added INTEGER, date_modified INTEGER,"
                        + " is_music INTEGER DEFAULT 0, duration INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The media type that a URI is limited to, or -1 for all files. */
    private static int mediaType(int match) {
        switch (match % 10) {
            case IMAGES:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case AUDIO:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            case VIDEO:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default:
                return -1;
        }
    }

    private SQLiteQueryBuilder builder(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        int type = mediaType(match);
        builder.appendWhere("1");
        if (type >= 0) {
            builder.appendWhere(" AND media_type=" + type);
        }
        if (match >= 10) {
            builder.appendWhere(" AND _id=" + ContentUris.parseId(uri));
        }
        return builder;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = builder(uri).query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int type = mediaType(MATCHER.match(uri));
        if (type >= 0) {
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
        }
        long id = helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = "_id IN (" + builder(uri).buildQuery(new String[]{"_id"}, selection, null, null, null, null) + ")";
        int count = db.delete(TABLE, where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = "_id IN (" + builder(uri).buildQuery(new String[]{"_id"}, selection, null, null, null, null) + ")";
        int count = db.update(TABLE, values, where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub; Android's media provider returns a MIME type such as
        // vnd.android.cursor.dir/image for a list URI.
        return null;
    }
}
