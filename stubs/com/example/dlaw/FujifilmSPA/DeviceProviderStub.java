/*
 * Stand-in for the device's contacts and media providers: one in-memory SQLite table with the
 * columns the activity reads (_id, _data for media, data1 for a postal address). query() runs
 * the projection, selection and arguments as given, or picks the row that an item URI names.
 * Register it with register("media") or register("com.android.contacts"). Call shutdown() when
 * done.
 */
package com.example.dlaw.FujifilmSPA;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class DeviceProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    public static DeviceProviderStub register(String authority) {
        return Robolectric.setupContentProvider(DeviceProviderStub.class, authority);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE rows (_id INTEGER PRIMARY KEY, _data TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = uri.getLastPathSegment();
        if (id != null && id.matches("\\d+")) {
            selection = "_id = ?";
            selectionArgs = new String[]{id};
        }
        return db.query("rows", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("rows", null, values));
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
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
