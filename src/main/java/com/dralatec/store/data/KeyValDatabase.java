/*
 * Keeps string pairs in one SQLite table whose key column is the primary key, so each key holds at
 * most one value. The helper creates the table when the database file is first opened. Every
 * operation opens the writable database and runs under the instance lock. KeyValueStorage builds
 * its obscured and plain reads and writes on these methods, and the two static methods give the
 * keys for the economy and the storefront data.
 */
package com.dralatec.store.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * A key-value table in SQLite. Keys and values are stored as given; obscuring is done by
 * {@link KeyValueStorage}. All methods are synchronized since callers run on many threads.
 */
public class KeyValDatabase {
    private static final String TAG = "DRALATEC KeyValDatabase";

    private static final String DATABASE_NAME = "store.kv.db";
    private static final int DATABASE_VERSION = 1;

    private static final String KEYVAL_TABLE_NAME = "kav_store";
    private static final String KEYVAL_COLUMN_KEY = "key";
    private static final String KEYVAL_COLUMN_VAL = "val";

    private DatabaseHelper mDatabaseHelper;

    public KeyValDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
    }

    /**
     * Inserts the value, replacing the one already stored under key.
     */
    public synchronized void setKeyVal(String key, String val) {
        ContentValues values = new ContentValues();
        values.put(KEYVAL_COLUMN_KEY, key);
        values.put(KEYVAL_COLUMN_VAL, val);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // CONFLICT_REPLACE drops any row with the same primary key before inserting, so setting
        // "a" to "1" and then "2" leaves one row holding "2".
        db.insertWithOnConflict(KEYVAL_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return the value stored under key, or null when absent.
     */
    public synchronized String getKeyVal(String key) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // The key is bound as a ? argument, not concatenated into the SQL, so quotes in a key need
        // no escaping.
        Cursor cursor = db.query(KEYVAL_TABLE_NAME, new String[]{ KEYVAL_COLUMN_VAL },
                KEYVAL_COLUMN_KEY + " = ?", new String[]{ key }, null, null, null);

        String val = null;
        try {
            // moveToFirst() is false when no row matches, leaving val null; the primary key allows
            // at most one row.
            if (cursor != null && cursor.moveToFirst()) {
                val = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return val;
    }

    public synchronized void deleteKeyVal(String key) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // Deleting a key that isn't there removes zero rows and is no error.
        db.delete(KEYVAL_TABLE_NAME, KEYVAL_COLUMN_KEY + " = ?", new String[]{ key });
    }

    /**
     * @param likePattern an SQL LIKE pattern for the keys.
     * @return the matching rows, key to value.
     */
    public synchronized HashMap<String, String> getQueryVals(String likePattern) {
        HashMap<String, String> results = new HashMap<String, String>();

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // The pattern uses LIKE wildcards, % for any text and _ for one character, so "goods.%"
        // matches "goods.potion"; SQLite's LIKE ignores ASCII case by default.
        Cursor cursor = db.query(KEYVAL_TABLE_NAME, new String[]{ KEYVAL_COLUMN_KEY, KEYVAL_COLUMN_VAL },
                KEYVAL_COLUMN_KEY + " LIKE ?", new String[]{ likePattern }, null, null, null);

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Keys are unique, so no map entry is overwritten.
                    results.put(cursor.getString(0), cursor.getString(1));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    public static String keyMetaStoreInfo() {
        return "meta.storeinfo";
    }

    public static String keyMetaStorefrontInfo() {
        return "meta.storefrontinfo";
    }

    /**
     * Opens store.kv.db at version 1; SQLiteOpenHelper calls onCreate only when the file is new.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + KEYVAL_TABLE_NAME + " ("
                    + KEYVAL_COLUMN_KEY + " TEXT PRIMARY KEY, "
                    + KEYVAL_COLUMN_VAL + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // only one version so far.
        }
    }
}
