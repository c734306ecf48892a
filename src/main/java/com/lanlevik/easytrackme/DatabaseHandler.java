/*
 * Keeps one icon string per member id in a single SQLite table. UpdateIcon inserts or overwrites a
 * member's row, and GetIcon reads it back. Each call opens the database for itself.
 */
package com.lanlevik.easytrackme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "easytrackmeDB";

    private static final String TABLE_ICON = "Icon_Table";

    private static final String KEY_ID = "member_id";
    private static final String KEY_ICON = "icon";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_ICON_TABLE = "CREATE TABLE " + TABLE_ICON + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_ICON + " TEXT"  + ")";
        db.execSQL(CREATE_ICON_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, so all stored icons are lost and onCreate rebuilds the table
        // empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ICON);
        onCreate(db);
    }

    /**
     * The database is closed after each write, so callers have no handle to release.
     */
    public void UpdateIcon(int member_id,String icon) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, member_id);
        values.put(KEY_ICON, icon);

        // replace inserts a new row, or overwrites the row whose member_id primary key already
        // exists.
        db.replace(TABLE_ICON, null, values);
        db.close();
    }

    public String GetIcon(int member_id) {
        String icon = null;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_ICON, new String[] {KEY_ICON}, KEY_ID + "=?",
                new String[] {String.valueOf(member_id)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            // isFirst is true only when moveToFirst found a row, so a member with no stored icon
            // yields null.
            if(cursor.isFirst()) {
                icon = cursor.getString(0);
            }
            cursor.close();
        }

        return icon;
    }
}
