/*
 * Persists favourite keys in one SQLite table whose autoincrement _id fixes their order, and
 * allChannels reads them sorted by it, so the list comes back in insertion order. The table is
 * made on first open, and any version change drops it, losing the stored favourites.
 */
package com.cyritor.primeplustv.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The favourite keys (server name followed by channel id) of every server, in the order added. */
public class FavouriteDB extends SQLiteOpenHelper {
    private static final String TABLE = "favourites";

    public FavouriteDB(Context context) {
        super(context, "favourites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void addChannel(String key) {
        ContentValues values = new ContentValues();
        values.put("channel", key);
        // There is no duplicate check here: adding a key twice stores two rows.
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void removeChannel(String key) {
        // Deletes every row with this key, duplicates included; an absent key changes nothing.
        getWritableDatabase().delete(TABLE, "channel = ?", new String[]{key});
    }

    public List<String> allChannels() {
        List<String> keys = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"channel"}, null, null, null, null, "_id");
        try {
            // An empty table gives an empty list, and the cursor is closed even if reading fails.
            while (cursor.moveToNext()) {
                keys.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return keys;
    }
}
