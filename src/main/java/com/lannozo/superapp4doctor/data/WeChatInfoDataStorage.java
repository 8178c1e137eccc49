/*
 * Stores dated statistic numbers in a SQLite table and reads them back by date range and type. The
 * constructor passes the uin with a fixed name and version to the base class and keeps one
 * writable handle in db, which every query and write uses. Both upsert methods first select rows
 * with the same date and type, then update them or insert a new row. The list form runs all of its
 * items in one transaction.
 */
package com.lannozo.superapp4doctor.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class WeChatInfoDataStorage extends UserDataBase {


    private static final String DB_NAME = "bybdoctor_wechat_info_db";


    /**
     * Raising this number makes onUpgrade drop and recreate the table, discarding all saved rows.
     */
    private static final int DB_VERSION = 2;


    private static final String TABLE_STATISTIC = "statistic";
    private static final String COL_DATE = "date";
    private static final String COL_NUMBER = "number";
    private static final String COL_TYPE = "type";
    private static final String COL_ID = "id";



    /**
     * Only id is a key; nothing in the schema stops two rows from sharing a date and type, so
     * keeping one row per pair depends on the select-then-write in insertOrUpdateStatistic.
     */
    private static final String CREATE_TABLE_STATISTIC = "CREATE TABLE "
            + TABLE_STATISTIC + "(" + COL_ID + " INTEGER PRIMARY KEY,"
            + COL_DATE + " INTEGER," + COL_NUMBER + " INTEGER," + COL_TYPE + " INTEGER)";


    private SQLiteDatabase db;

    /**
     * getWritableDatabase runs onCreate or onUpgrade first when needed, so the table exists once
     * construction returns.
     */
    public WeChatInfoDataStorage(Context context, long uin) {
        super(context, uin, DB_NAME, DB_VERSION);
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_STATISTIC);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATISTIC);
        db.execSQL(CREATE_TABLE_STATISTIC);
    }

    /**
     * Returns null when db is null or from is after end. Otherwise it returns a list, possibly
     * empty, of rows with from <= date <= end and the given type, oldest date first; for example
     * from=100, end=200 includes rows dated 100 and 200.
     */
    public List<WeChatDetailStatistic> getWeChatStatisticData(long from, long end , WeChatDetailStatistic.StatisticType type)
    {
        List<WeChatDetailStatistic> statisticList = null ;
        if (db == null || from > end)
        {
            return statisticList;
        }

        String selection = COL_DATE + ">=" + from + " AND "
                + COL_DATE + "<=" + end + " AND " + COL_TYPE + "=" + type.getValue();
        String selectSql = "SELECT  * FROM " + TABLE_STATISTIC + " WHERE " + selection + " ORDER BY "
                + COL_DATE;

        Cursor c = db.rawQuery(selectSql, null);
        statisticList = new ArrayList<WeChatDetailStatistic>();
        // The finally block closes the cursor even when reading a row throws.
        try {

        if (c != null && c.moveToFirst()) {
            do {
                WeChatDetailStatistic statistic = readStatisticData(c);
                if (statistic != null) {
                    statisticList.add(statistic);
                }

            } while (c.moveToNext());
        }
        } finally {
        if (c != null) {
            c.close();
        }
        }

        return statisticList ;
    }

    /**
     * An existing match has its number overwritten in every matching row; otherwise a new row is
     * inserted and SQLite assigns its id. The select and the write are separate statements with no
     * transaction around them.
     */
    public void insertOrUpdateStatistic(WeChatDetailStatistic statistic)
    {
        ContentValues values = new ContentValues();

        values.put(COL_NUMBER, statistic.getNumber());
        values.put(COL_TYPE, statistic.getStatisticType().getValue());
        values.put(COL_DATE, statistic.getDate());

        String selection = COL_DATE + "=" + statistic.getDate() + " AND "
                + COL_TYPE + "=" + statistic.getStatisticType().getValue();
        String sql = "SELECT  * FROM " + TABLE_STATISTIC + " WHERE "
                + selection;
        Cursor cursor = db.rawQuery(sql, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {

            db.update(TABLE_STATISTIC, values, selection, null);
        } else {
            db.insert(TABLE_STATISTIC, null, values);
        }
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Uses the same per-item steps as the single form. setTransactionSuccessful is reached only
     * after every item, so an exception on any item makes endTransaction roll back the whole
     * batch.
     */
    public void insertOrUpdateStatistic(List<WeChatDetailStatistic> statisticList)
    {
        try {
            db.beginTransaction();
            for (int i = 0; i < statisticList.size(); i++) {
                WeChatDetailStatistic statistic = statisticList.get(i);
                ContentValues values = new ContentValues();

                values.put(COL_NUMBER, statistic.getNumber());
                values.put(COL_TYPE, statistic.getStatisticType().getValue());
                values.put(COL_DATE, statistic.getDate());

                String selection = COL_DATE + "=" + statistic.getDate() + " AND "
                        + COL_TYPE + "=" + statistic.getStatisticType().getValue();
                String sql = "SELECT  * FROM " + TABLE_STATISTIC + " WHERE "
                        + selection;
                Cursor cursor = db.rawQuery(sql, null);
                if ((cursor != null) && (cursor.getCount() > 0)) {

                    db.update(TABLE_STATISTIC, values, selection, null);
                } else {
                    db.insert(TABLE_STATISTIC, null, values);
                }
                if (cursor != null) {
                    cursor.close();
                }

            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Reads the cursor's current row, so the caller must already have moved it onto a row; returns
     * null only for a null cursor.
     */
    private WeChatDetailStatistic readStatisticData(Cursor cursor)
    {
        WeChatDetailStatistic statistic = null ;
        if (cursor != null ) {
            statistic = new WeChatDetailStatistic();
            statistic.setDate(cursor.getLong(cursor.getColumnIndex(COL_DATE)));
            statistic.setNumber(cursor.getInt(cursor.getColumnIndex(COL_NUMBER)));
            // The stored type value is matched against getValue() of each entry in values().
            // A value that matches no entry leaves the type unset.
            int storedType = cursor.getInt(cursor.getColumnIndex(COL_TYPE));
            for (WeChatDetailStatistic.StatisticType t : WeChatDetailStatistic.StatisticType.values()) {
                if (t.getValue() == storedType) {
                    statistic.setStatisticType(t);
                    break;
                }
            }
        }
        return  statistic ;
    }

}
