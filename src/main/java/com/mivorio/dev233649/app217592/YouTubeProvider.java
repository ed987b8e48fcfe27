/*
 * Content provider over a single SQLite table. Every operation ignores the URI it is given and
 * works on the videos table with the caller's selection. Each write notifies Videos.CONTENT_URI
 * and each query cursor watches that URI, so open loaders requery after any insert, update or
 * delete.
 */
package com.mivorio.dev233649.app217592;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mivorio.dev233649.app217592.YouTubeContract.Videos;

/**
 * Stores the videos of the YouTube feeds (database youtube.db, table videos).
 */
public class YouTubeProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "youtube.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE constraint with ON CONFLICT REPLACE handles an insert of an existing
                // channel_id and video_id pair. The old row is deleted and a new one is added with
                // a new _id.
                db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER NOT NULL,"
                        + " video_id TEXT NOT NULL, title TEXT, thumbnail_url TEXT, published_at TEXT, last_update INTEGER,"
                        + " UNIQUE (channel_id, video_id) ON CONFLICT REPLACE)");
            }

            // The database version is fixed at 1, so this is never called for an existing
            // database.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(Videos.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // Set on every cursor, so notifyChange from any write reaches it.
        cursor.setNotificationUri(getContext().getContentResolver(), Videos.CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + YouTubeContract.AUTHORITY + "." + Videos.TABLE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(Videos.TABLE, null, values);
        notifyChange();
        // A new row with _id 7 gives the content URI ending in /7.
        return ContentUris.withAppendedId(Videos.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(Videos.TABLE, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(Videos.TABLE, values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    private void notifyChange() {
        Context context = getContext();
        context.getContentResolver().notifyChange(Videos.CONTENT_URI, null);
    }
}
