package com.velvivio.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's open helper: the tables hold only what the feeds can download again, so an upgrade
 * drops and recreates them.
 */
public class MyOpenHelper extends DaoMaster.OpenHelper {

    public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DaoMaster.dropAllTables(db, true);
        onCreate(db);
    }
}
