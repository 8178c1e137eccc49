/*
 * Per-account SQLite helper that opens a database under a fixed name at schema version 2 and hands
 * table creation, upgrades and close notification to the one TableCollection it owns.
 */
package com.lannozo.superapp4doctor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class LocalDB extends UserDataBase {
    private static final String DB_NAME = "bybdoctor_db";
    private static final int DB_VERSION = 2;

    private TableCollection mTables = new TableCollection(this);

    public LocalDB(Context context, long lUin) {
        super(context, lUin, DB_NAME, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        mTables.onCreate(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        mTables.onUpgrade(sqLiteDatabase,oldVersion,newVersion);
    }

    /**
     * Tables are marked closed before the helper closes its connection, so the collection is told
     * first.
     */
    @Override
    public synchronized void close() {
        mTables.setClose();
        super.close();
    }

    public TableCollection getTables() {
        return mTables;
    }

}
