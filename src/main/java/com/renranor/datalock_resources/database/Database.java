package com.renranor.datalock_resources.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app database the drive list screen opens. The app keeps its data in preferences, so it has no tables yet.
 */
public class Database extends SQLiteOpenHelper {

    public Database(Context context) {
        super(context, "datalock.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
