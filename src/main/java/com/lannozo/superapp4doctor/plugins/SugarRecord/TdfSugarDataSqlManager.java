/*
 * Keeps glucose readings and per-archive visit times for one account in a local SQLite database,
 * and answers time-window queries over the readings. One writable handle is opened in the
 * constructor and shared by every method; close() clears it, and the methods that check db then
 * return early. Readings are written one row per (tdf_time_search, open_id), so saving a reading
 * with the same key replaces it. Reads either rebuild RecordData rows by column position or run
 * grouped counts per open_id. Those counts give ranked user lists and a CSummaryInfo of low,
 * normal, high and untested user totals.
 */
package com.lannozo.superapp4doctor.plugins.SugarRecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.lannozo.superapp4doctor.data.UserDataBase;

import java.util.ArrayList;
import java.util.List;

public class TdfSugarDataSqlManager extends UserDataBase {

    private static final String DB_NAME = "bybdoctor_sugar_db";
    /**
     * Changing this version runs onUpgrade or onDowngrade, which drop the reading table and so
     * discard every stored reading.
     */
    private static final int DB_VERSION = 7;

    private static final String TABLE_SUGAR_DATA_LIST = "sugar_list";
    private static final String TABLE_DOCTOR_VISIT_TIME_LIST = "doctor_visit_time_list";

    private static final String COL_TDF_DATE = "tdf_date";
    private static final String COL_TDF_TIME = "tdf_time";
    private static final String COL_TDF_TIME_RANGE = "tdf_time_range";
    private static final String COL_TDF_RESULT = "tdf_result";
    private static final String COL_TDF_LEVEL = "tdf_level";
    private static final String COL_TDF_FLAG = "tdf_flag";
    private static final String COL_TDF_UPDATE_TIME = "tdf_update_time";
    private static final String COL_TDF_TIME_SEARCH = "tdf_time_search";

    private static final String COL_OPEN_ID = "open_id";

    private static final String COL_VISIT_OBJECT_ID = "object_id";
    private static final String COL_LAST_VISIT_TIME = "last_visit_time";
    private static final String COL_LAST_SERVER_TIME = "last_server_time";

    private SQLiteDatabase db = null;
    /**
     * Unlike the visit table, this statement has no IF NOT EXISTS, so every path that runs it must
     * drop the reading table first. The composite key is what makes CONFLICT_REPLACE inserts act
     * as upserts per user and time.
     */
    private static final String CREATE_TABLE_SUGAR_DATA = "CREATE TABLE "
            + TABLE_SUGAR_DATA_LIST + "(" + COL_TDF_DATE + " TEXT,"
            + COL_TDF_TIME + " TEXT," + COL_TDF_TIME_RANGE + " INTEGER,"
            + COL_TDF_RESULT + " INTEGER," + COL_TDF_LEVEL + " INTEGER,"
            + COL_TDF_FLAG + " INTEGER," + COL_TDF_UPDATE_TIME + " TEXT,"
            + COL_TDF_TIME_SEARCH + " INTEGER," + COL_OPEN_ID + " TEXT,"
            + "primary key (" + COL_TDF_TIME_SEARCH + "," + COL_OPEN_ID + "))";

    private static final String CREATE_TABLE_DOCTOR_VISIT_TIME_LIST = "CREATE TABLE IF NOT EXISTS "
            + TABLE_DOCTOR_VISIT_TIME_LIST + "(" + COL_VISIT_OBJECT_ID + " INTEGER,"
            + COL_OPEN_ID + " TEXT," + COL_LAST_VISIT_TIME + " INTEGER," +
            COL_LAST_SERVER_TIME + " INTEGER," + "primary key (" +
            COL_VISIT_OBJECT_ID + "," + COL_OPEN_ID + "))";

    /**
     * These are instance fields built once per object, so they must be declared before any query
     * that uses them runs. Each becomes text of the form "tdf_level BETWEEN a AND b", with both
     * bounds inclusive.
     */
    final String LOW_LEVEL_CONDITION = getLevelCondition(RecordData.BLOOD_SUGAR_LEVEL_LOW, RecordData.BLOOD_SUGAR_LEVEL_VERY_LOW);

    final String NORMAL_LEVEL_CONDITION = getLevelCondition(RecordData.BLOOD_SUGAR_LEVEL_SAFE, RecordData.BLOOD_SUGAR_LEVEL_NORMAL);

    final String HIGH_LEVEL_CONDITION = getLevelCondition(RecordData.BLOOD_SUGAR_LEVEL_HIGH, RecordData.BLOOD_SUGAR_LEVEL_VERY_HIGH);

    /**
     * These positions follow the column order in CREATE_TABLE_SUGAR_DATA and are only valid for
     * SELECT * on the reading table. For example, open_id is the ninth column, so its index is 8.
     */
    private static final int COL_DATE_INDEX = 0;
    private static final int COL_TDF_TIME_INDEX = 1;
    private static final int COL_TDF_TIME_RANGE_INDEX = 2;
    private static final int COL_TDF_RESULT_INDEX = 3;
    private static final int COL_TDF_LEVEL_INDEX = 4;
    private static final int COL_TDF_FLAG_INDEX = 5;
    private static final int COL_TDF_UPDATE_TIME_INDEX = 6;
    private static final int COL_OPEN_ID_INDEX = 8;
    private static final int COL_OBJECT_ID_INDEX = 8;
    private static final int COL_TDF_TIME_SEARCH_INDEX = 9;

    /**
     * The database is opened once here, and the handle is reused by every later call until
     * close().
     */
    public TdfSugarDataSqlManager(Context context, long accountUin) {
        super(context, accountUin, DB_NAME, DB_VERSION);
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase data) {
        data.execSQL(CREATE_TABLE_SUGAR_DATA);
        data.execSQL(CREATE_TABLE_DOCTOR_VISIT_TIME_LIST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase data, int oldVersion, int newVersion) {
        data.execSQL("DROP TABLE IF EXISTS " + TABLE_SUGAR_DATA_LIST);
        data.execSQL(CREATE_TABLE_SUGAR_DATA);
        data.execSQL(CREATE_TABLE_DOCTOR_VISIT_TIME_LIST);
    }

    @Override
    public void onDowngrade(SQLiteDatabase data, int oldVersion, int newVersion) {
        data.execSQL("DROP TABLE IF EXISTS " + TABLE_SUGAR_DATA_LIST);
        data.execSQL("DROP TABLE IF EXISTS " + TABLE_DOCTOR_VISIT_TIME_LIST);
        data.execSQL(CREATE_TABLE_SUGAR_DATA);
        data.execSQL(CREATE_TABLE_DOCTOR_VISIT_TIME_LIST);
    }

    /**
     * Each updateRecordData call opens its own transaction nested inside this one. Nothing is
     * committed until this outer endTransaction, so the whole list lands as one unit.
     */
    public void updateTdfDataList(List<CTdfSugarRecordData> list) {
        if (list == null) {
            return;
        }

        try {
            db.beginTransaction();

            for (CTdfSugarRecordData data : list) {
                updateRecordData(data);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateRecordData(CTdfSugarRecordData data) {
        if (data == null) {
            return;
        }
        try {
            db.beginTransaction();

            // Every reading in the group is stored under the group's open id, not under any id
            // held on the reading itself.
            for (RecordData recordData : data.getRecordList()) {
                saveRecordData(recordData, data.getmStrOpenId());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateRecordDataList(List<RecordData> dataList) {
        if (dataList == null) {
            return;
        }
        try {
            db.beginTransaction();

            // Unlike updateRecordData, each reading here is keyed by its own open id, so one list
            // may span several users.
            for (RecordData recordData : dataList) {
                saveRecordData(recordData, recordData.getmOpenId());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void saveRecordData(RecordData data, String id) {
        if (db == null) {
            Log.e("feel", "saveFeelingData db == null");
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put(COL_TDF_DATE, data.getmDate());
        cv.put(COL_TDF_TIME, data.getmTdfTime());
        cv.put(COL_TDF_TIME_RANGE, data.getmTdfTimeRange());
        cv.put(COL_TDF_RESULT, data.getmTdfResult());
        cv.put(COL_TDF_LEVEL, data.getmTdfLevel());
        cv.put(COL_TDF_FLAG, data.getmTdfFlag());
        cv.put(COL_TDF_UPDATE_TIME, data.getmTdfUpdateTime());
        cv.put(COL_OPEN_ID, id);
        // tdf_time_search and open_id form the primary key. A second save with the same pair
        // overwrites every column of the earlier row.
        cv.put(COL_TDF_TIME_SEARCH, data.getmTdfTimeSearch());

        // A failing insert is printed and skipped without throwing. An enclosing transaction
        // therefore still reaches setTransactionSuccessful and commits the other rows.
        try {
            db.insertWithOnConflict(TABLE_SUGAR_DATA_LIST, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cursor must come from SELECT * on the reading table, because fields are read by fixed
     * position. tdf_time_search (position 7) is not copied into the result.
     */
    private RecordData readRecordData(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        RecordData data = new RecordData();
        data.setmDate(cursor.getString(COL_DATE_INDEX));
        data.setmTdfTime(cursor.getString(COL_TDF_TIME_INDEX));
        data.setmTdfTimeRange(cursor.getInt(COL_TDF_TIME_RANGE_INDEX));
        data.setmTdfResult(cursor.getInt(COL_TDF_RESULT_INDEX));
        data.setmTdfLevel(cursor.getInt(COL_TDF_LEVEL_INDEX));
        data.setmTdfFlag(cursor.getInt(COL_TDF_FLAG_INDEX));
        data.setmTdfUpdateTime(cursor.getString(COL_TDF_UPDATE_TIME_INDEX));
        data.setmOpenId(cursor.getString(COL_OPEN_ID_INDEX));
        return data;
    }

    /**
     * Returns null when the handle is closed or the range is inverted. Otherwise it returns a
     * list, possibly empty, of every user's readings with tdf_time_search in [start, end], oldest
     * first.
     */
    public List<RecordData> readSugarDataByTime(long lTimeStart, long lTimeEnd) {
        if (db == null) {
            return null;
        }

        if (lTimeStart > lTimeEnd) {
            return null;
        }

        StringBuffer strCondition = new StringBuffer();
        strCondition.append(COL_TDF_TIME_SEARCH).append(">=").append(lTimeStart).append(" AND ")
                .append(COL_TDF_TIME_SEARCH).append("<=").append(lTimeEnd);

        String selectQuery = "SELECT  * FROM " + TABLE_SUGAR_DATA_LIST
                + " WHERE " + strCondition
                + " ORDER BY " + COL_TDF_TIME_SEARCH;

        List<RecordData> dataList = new ArrayList<RecordData>();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                RecordData data = readRecordData(cursor);
                if (data != null) {
                    dataList.add(data);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return dataList;
    }

    /**
     * For example, (100, 200) yields "tdf_time_search BETWEEN 100 AND 200", which includes both
     * ends.
     */
    String getTimeRangeCondition(long lTimeStart, long lTimeEnd) {
        StringBuffer java = new StringBuffer();
        java.append(COL_TDF_TIME_SEARCH).append(" BETWEEN ").append(lTimeStart)
                .append(" AND ").append(lTimeEnd);
        return java.toString();
    }

    /**
     * Only the start is used. For example, (100, 200) yields "tdf_time_search<100", and lTimeEnd
     * has no effect.
     */
    String getTimeRangeUnTestCondition(long lTimeStart, long lTimeEnd) {
        StringBuffer java = new StringBuffer();
        java.append(COL_TDF_TIME_SEARCH).append("<").append(lTimeStart);
        return java.toString();
    }

    String getLevelCondition(int nStart, int nEnd) {
        StringBuffer strCondition = new StringBuffer();
        strCondition.append(COL_TDF_LEVEL).append(" BETWEEN ").append(nStart)
                .append(" AND ").append(nEnd);
        return strCondition.toString();
    }

    /**
     * Counts each user's readings that fall in the window and satisfy the given level condition,
     * then keeps the nMaxCount users with the most. For example, A with 3 matches and B with 1
     * match, with nMaxCount 1, gives [(A, 3)].
     */
    private List<CSugarInfo> getTopListUserInfo(long timeStart, long timeEnd, String lowLevelCondition, int nMaxCount) {
        String strCondition = getTimeRangeCondition(timeStart, timeEnd)
                + " AND " + lowLevelCondition;

        String selectQuery = "SELECT " + COL_OPEN_ID + "," + "count(*) as 'v_count'"
                + " FROM " + TABLE_SUGAR_DATA_LIST + " WHERE " + strCondition
                + " group by " + COL_OPEN_ID + " ORDER BY v_count DESC" + " LIMIT " + nMaxCount;

        Cursor cursor = db.rawQuery(selectQuery, null);

        List<CSugarInfo> dataList = new ArrayList<CSugarInfo>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String openId = cursor.getString(0);
                int nCount = cursor.getInt(1);
                dataList.add(CSugarInfo.createSugarInfo(openId, nCount));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return dataList;
    }

    public List<CSugarInfo> getLowLevelTopListUserInfo(long timeStart, long timeEnd, int nMaxCount) {
        return getTopListUserInfo(timeStart, timeEnd, LOW_LEVEL_CONDITION, nMaxCount);
    }

    public List<CSugarInfo> getNormalLevelTopListUserInfo(long timeStart, long timeEnd, int nMaxCount) {
        // The subquery removes any user who has even one reading in the window with tdf_level from
        // 2 to 5. A user with 4 normal readings and 1 reading at level 3 is therefore left out
        // entirely.
        String strCondition = getTimeRangeCondition(timeStart, timeEnd)
                + " AND " + NORMAL_LEVEL_CONDITION
                + " AND (open_id NOT IN (SELECT distinct open_id FROM sugar_list WHERE " + getTimeRangeCondition(timeStart, timeEnd) + " AND tdf_level BETWEEN 2 AND 5))";

        String selectQuery = "SELECT " + COL_OPEN_ID + "," + "count(*) as 'v_count'"
                + " FROM " + TABLE_SUGAR_DATA_LIST + " WHERE " + strCondition
                + " group by " + COL_OPEN_ID + " ORDER BY v_count DESC" + " LIMIT " + nMaxCount;

        Cursor cursor = db.rawQuery(selectQuery, null);

        List<CSugarInfo> dataList = new ArrayList<CSugarInfo>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String openId = cursor.getString(0);
                int nCount = cursor.getInt(1);
                dataList.add(CSugarInfo.createSugarInfo(openId, nCount));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return dataList;
    }

    public List<CSugarInfo> getHighLevelTopListUserInfo(long timeStart, long timeEnd, int nMaxCount) {
        return getTopListUserInfo(timeStart, timeEnd, HIGH_LEVEL_CONDITION, nMaxCount);
    }

    /**
     * Returns how many distinct users have at least one reading in the window that matches the
     * condition. A user is counted once however many of their readings match.
     */
    private int readSugarSummaryTotalCount(long timeStart, long timeEnd, String condition) {
        StringBuffer strCondition = new StringBuffer(getTimeRangeCondition(timeStart, timeEnd))
                .append(" AND ").append(condition);

        String selectQuery = "SELECT count(distinct " + COL_OPEN_ID + ")"
                + " FROM " + TABLE_SUGAR_DATA_LIST + " WHERE " + strCondition
                + " ORDER BY " + COL_TDF_TIME_SEARCH;

        Cursor cursor = db.rawQuery(selectQuery, null);

        int nCount = 0;
        if (cursor != null && cursor.moveToFirst()) {
            nCount = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return nCount;
    }

    /**
     * Counts users with any reading in the window, whatever its level, and none at tdf_level 2 to
     * 5 in that window. Unlike the normal top list, NORMAL_LEVEL_CONDITION is not applied here.
     */
    private int readSugarSummaryNormalTotalCount(long timeStart, long timeEnd) {
        StringBuffer strCondition = new StringBuffer(getTimeRangeCondition(timeStart, timeEnd))
                .append(" AND (open_id NOT IN (SELECT distinct open_id FROM sugar_list WHERE " + getTimeRangeCondition(timeStart, timeEnd) + " AND tdf_level BETWEEN 2 AND 5))");

        String selectQuery = "SELECT count(distinct " + COL_OPEN_ID + ")"
                + " FROM " + TABLE_SUGAR_DATA_LIST + " WHERE " + strCondition;

        Cursor cursor = db.rawQuery(selectQuery, null);

        int nCount = 0;
        if (cursor != null && cursor.moveToFirst()) {
            nCount = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return nCount;
    }

    /**
     * Lists users who have readings in the table but none inside the window. For example, a user
     * whose readings all predate timeStart is included. Each entry carries a count of 0.
     */
    public List<CSugarInfo> getUnTestTopListUserOpenId(long timeStart, long timeEnd, int nMaxCount) {

        StringBuffer strCondition = new StringBuffer(getTimeRangeCondition(timeStart, timeEnd));

        String selectQuery = "SELECT distinct " + COL_OPEN_ID
                + " FROM " + TABLE_SUGAR_DATA_LIST
                + " WHERE " + COL_OPEN_ID + " NOT IN (" + " select distinct " + COL_OPEN_ID + " from sugar_list WHERE " + strCondition + ")"
                + " LIMIT " + nMaxCount;

        Cursor cursor = db.rawQuery(selectQuery, null);

        List<CSugarInfo> dataList = new ArrayList<CSugarInfo>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String openId = cursor.getString(0);
                dataList.add(CSugarInfo.createSugarInfo(openId, 0));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return dataList;
    }

    /**
     * Uses the same user set as getUnTestTopListUserOpenId, but without a limit. Only the first
     * column, the distinct user count, is read; the row count in the second column is ignored.
     */
    private int readSugarSummaryUnTestTotalCount(long timeStart, long timeEnd) {

        StringBuffer strCondition = new StringBuffer(getTimeRangeCondition(timeStart, timeEnd));

        String selectQuery = "SELECT count(distinct " + COL_OPEN_ID + "),count(*)"
                + " FROM " + TABLE_SUGAR_DATA_LIST
                + " WHERE " + COL_OPEN_ID + " NOT IN (" + " select distinct " + COL_OPEN_ID + " from sugar_list WHERE " + strCondition + ")";

        Cursor cursor = db.rawQuery(selectQuery, null);

        int nCount = 0;
        if (cursor != null && cursor.moveToFirst()) {
            nCount = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return nCount;
    }

    public CSummaryInfo readSummaryInfo(long timeStart, long timeEnd) {
        // Each of the four counts below is a separate query with no surrounding transaction, so a
        // write between them can make the totals disagree. The start time is used only to log the
        // elapsed milliseconds.
        long lStartTime = System.currentTimeMillis();

        CSummaryInfo info = new CSummaryInfo();
        // A user with both high and low readings in the window is counted in both totals.
        info.mLevelHighUserCounts = readSugarSummaryTotalCount(timeStart, timeEnd, HIGH_LEVEL_CONDITION);
        info.mLevelNormalUserCounts = readSugarSummaryNormalTotalCount(timeStart, timeEnd);
        info.mLevelLowUserCounts = readSugarSummaryTotalCount(timeStart, timeEnd, LOW_LEVEL_CONDITION);
        info.mUnTestUserCounts = readSugarSummaryUnTestTotalCount(timeStart, timeEnd);

        Log.e("perform", "read summary info:" + (System.currentTimeMillis() - lStartTime));
        Log.e("perform", "info:" + info.mLevelLowUserCounts + ","
                + info.mLevelNormalUserCounts + ","
                + info.mLevelHighUserCounts + "," + info.mUnTestUserCounts);
        return info;
    }

    public CTdfSugarRecordData readSugarDataByOpenId(String openId, long lTimeStart, long lTimeEnd) {
        if (db == null) {
            return null;
        }

        if (TextUtils.isEmpty(openId)) {
            return null;
        }

        if (lTimeStart > lTimeEnd) {
            return null;
        }

        StringBuffer strCondition = new StringBuffer();
        // The open id is bound through the ? placeholder, while the time bounds are written into
        // the SQL text as numbers.
        strCondition.append(COL_OPEN_ID).append("=?")
                .append(" AND ").append(getTimeRangeCondition(lTimeStart, lTimeEnd));

        String selectQuery = "SELECT  * FROM " + TABLE_SUGAR_DATA_LIST
                + " WHERE " + strCondition
                + " ORDER BY " + COL_TDF_TIME_SEARCH;

        Cursor cursor = db.rawQuery(selectQuery, new String[]{openId});
        boolean bQuery = false;
        CTdfSugarRecordData data = new CTdfSugarRecordData();
        data.setmStrOpenId(openId);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                RecordData recordData = readRecordData(cursor);
                if (recordData != null) {
                    data.addRecord(recordData);
                }
                bQuery = true;
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        // A user with no readings in the window yields null rather than an empty record. Callers
        // must therefore check for null, not for an empty record list.
        if (!bQuery) {
            data = null;
        }

        return data;
    }

    ////////////////doctor visit time/////////////////////
    @Override
    public synchronized void close() {
        super.close();
        db = null;
    }

    public void saveArchivesVisitTime(CArchivesInfo archivesInfo) {
        if (db == null) {
            return;
        }

        if (archivesInfo == null) {
            return;
        }

        // Visit rows are keyed by (object_id, open_id). Saving the same pair again replaces the
        // earlier time and server time.
        ContentValues cv = new ContentValues();
        cv.put(COL_VISIT_OBJECT_ID, archivesInfo.objectId);
        cv.put(COL_LAST_VISIT_TIME, archivesInfo.time);
        cv.put(COL_OPEN_ID, archivesInfo.openId);
        cv.put(COL_LAST_SERVER_TIME, archivesInfo.serverTime);
        try {
            db.insertWithOnConflict(TABLE_DOCTOR_VISIT_TIME_LIST, null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 both when the handle is closed and when the visit table is empty.
     */
    public int getArchivesCount() {
        if (db == null) {
            return 0;
        }
        int count = 0;
        String selectQuery = "SELECT COUNT(*) FROM " + TABLE_DOCTOR_VISIT_TIME_LIST;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Returns null when closed, otherwise every visit row with the most recent last_visit_time
     * first. Columns are found by name, so this read does not depend on column order.
     */
    public List<CArchivesInfo> getSortArchivesVisitTime() {
        if (db == null) {
            return null;
        }
        String selectQuery = "SELECT * FROM " + TABLE_DOCTOR_VISIT_TIME_LIST
                + " ORDER BY " + COL_LAST_VISIT_TIME + " DESC";
        List<CArchivesInfo> archivesInfoList = new ArrayList<CArchivesInfo>();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                CArchivesInfo archivesInfo = new CArchivesInfo();
                archivesInfo.objectId = cursor.getLong(cursor
                        .getColumnIndex(COL_VISIT_OBJECT_ID));
                archivesInfo.time = cursor.getLong(cursor
                        .getColumnIndex(COL_LAST_VISIT_TIME));
                archivesInfo.openId = cursor.getString(cursor
                        .getColumnIndex(COL_OPEN_ID));
                archivesInfo.serverTime = cursor.getLong(cursor
                        .getColumnIndex(COL_LAST_SERVER_TIME));
                archivesInfoList.add(archivesInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return archivesInfoList;
    }

}
