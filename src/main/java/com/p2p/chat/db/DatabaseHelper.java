/*
 * Creates the SQLite schema for chat history: a single talk_history table with an autoincrement
 * key and columns for sender, topic, message id, content and time.
 */
package com.p2p.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE talk_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, client_id TEXT, topic TEXT,"
                + " message_id TEXT, content TEXT, time INTEGER)");
    }

    /**
     * Empty, so raising the version leaves an existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
