package com.lannozo.superapp4doctor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens one SQLite database file and hands every schema callback to a listener, so the listener
 * owns the table set-up. getWritableDatabase() and close() come from SQLiteOpenHelper.
 */
public class DatabaseImpl extends SQLiteOpenHelper
{
    private OnDatabaseImplListener mListener;

    /**
     * Receives the callbacks of the open helper with the open connection.
     */
    public interface OnDatabaseImplListener
    {
        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

        void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);

        void onOpen(SQLiteDatabase db);
    }

    public DatabaseImpl(Context context, String name, int version, OnDatabaseImplListener listener)
    {
        super(context, name, null, version);
        mListener = listener;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        if (mListener != null) {
            mListener.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (mListener != null) {
            mListener.onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Overridden so the base class does not throw on a lower version; the listener decides.
        if (mListener != null) {
            mListener.onDowngrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        if (mListener != null) {
            mListener.onOpen(db);
        }
    }
}
