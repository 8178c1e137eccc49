/*
 * Stores self-check data for one account in an SQLite database opened through UserDataBase. One
 * table holds per-day feeling records and the other holds per-patient summaries keyed by uin. The
 * constructor opens a writable handle that is kept in db until close clears it, and the readers
 * and saveFeelingData return early once db is null. Saves are upserts: a select on the key decides
 * between update and insert. Any version change drops and recreates both tables, so stored data
 * does not survive it.
 */
package com.lannozo.superapp4doctor.plugins.selfcheck;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lannozo.superapp4doctor.data.FeelingInfo;
import com.lannozo.superapp4doctor.data.UserDataBase;
import com.lannozo.superapp4doctor.utils.CommonMethod;

import java.util.ArrayList;
import java.util.List;

public class SelfTestDataStroge extends UserDataBase {
    private SQLiteDatabase db = null;
    /**
     * Changing this makes the next open run onUpgrade or onDowngrade, which discard both tables.
     */
    private static final int DB_VERSION = 8;
    private static final String DB_NAME = "bybdoctor_selfcheck_db";

    private static final String TABLE_SELF_TEST_DATA = "self_test_datas";
    private static final String TABLE_PATIENT_LISTS = "patient_list";

    /* self_test_datas columns */
    private static final String COL_ID = "id";
    private static final String COL_TIME = "update_time";
    private static final String COL_UIN = "uin";
    private static final String COL_FEELING = "feeling";
    private static final String COL_DOC_UIN = "doctor_id";

    /* patient_list columns */
    private static final String COL_NAME = "name";
    /**
     * Same column name as COL_TIME; the patient table is created with COL_TIME and read back
     * through this constant.
     */
    private static final String COL_UPDATE_TIME = "update_time";
    private static final String COL_NEW = "new";
    private static final String COL_BAD_FEELING_COUNT = "bad_count";
    private static final String COL_NORMAL_FEELING_COUNT = "normal_count";
    private static final String COL_GOOD_FEELING_COUNT = "good_count";


    // Table Create Statements
    // 创建表SQL语句
    private static final String CREATE_TABLE_SELF_TEST_DATA = "CREATE TABLE " + TABLE_SELF_TEST_DATA + "("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COL_TIME + " INTEGER,"
            + COL_UIN + " INTEGER,"
            + COL_FEELING + " INTEGER,"
            + COL_DOC_UIN + " INTEGER" + ")";

    /**
     * uin is the primary key, so each patient has one summary row whatever its doctor_id.
     */
    private static final String CREATE_TABLE_PATIENT_LISTS= "CREATE TABLE " + TABLE_PATIENT_LISTS + "("
            + COL_UIN + " INTEGER PRIMARY KEY,"
            + COL_DOC_UIN + " INTEGER,"
            + COL_NAME + " TEXT,"
            + COL_TIME + " INTEGER,"
            + COL_NEW + " INTEGER,"
            + COL_BAD_FEELING_COUNT + " INTEGER,"
            + COL_NORMAL_FEELING_COUNT + " INTEGER,"
            + COL_GOOD_FEELING_COUNT + " INTEGER" + ")";

    public SelfTestDataStroge(Context context, long uin){
        super(context,uin,DB_NAME,DB_VERSION);
        // Opening here runs onCreate on first use, and runs the version callbacks when DB_VERSION
        // differs from the stored version.
        db = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // create new tables
        sqLiteDatabase.execSQL(CREATE_TABLE_SELF_TEST_DATA);
        sqLiteDatabase.execSQL(CREATE_TABLE_PATIENT_LISTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PATIENT_LISTS);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_SELF_TEST_DATA);
        // create new tables
        sqLiteDatabase.execSQL(CREATE_TABLE_SELF_TEST_DATA);
        sqLiteDatabase.execSQL(CREATE_TABLE_PATIENT_LISTS);
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // on downgrade drop older tables
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PATIENT_LISTS);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_SELF_TEST_DATA);
        // create new tables
        sqLiteDatabase.execSQL(CREATE_TABLE_SELF_TEST_DATA);
        sqLiteDatabase.execSQL(CREATE_TABLE_PATIENT_LISTS);
    }

    public void updateFeelingList(List<FeelingInfo> feelingInfoList)
    {
        if(feelingInfoList!=null)
        {
            try {
                // The whole batch is one transaction: if any save throws, endTransaction runs
                // without setTransactionSuccessful and every row of the batch is rolled back.
                db.beginTransaction();
                for (FeelingInfo feelingInfo : feelingInfoList) {
                    saveFeelingData(feelingInfo);
                }
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
    }
    private void saveFeelingData(FeelingInfo feelingdata)
    {
        if(db == null){
            Log.e("feel","saveFeelingData db == null");
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COL_UIN,feelingdata.getUin());
        values.put(COL_DOC_UIN,feelingdata.getDoctorUin());
        values.put(COL_TIME,feelingdata.getmNormalDayTime());
        values.put(COL_FEELING,feelingdata.getFeeling());
        // The key is patient, doctor and day time: saving feeling 2 then 4 for the same patient,
        // doctor and day leaves one row holding 4.
        String condition = COL_UIN+"="+feelingdata.getUin()
                +" AND "+COL_DOC_UIN+"="+feelingdata.getDoctorUin()
                +" AND "+COL_TIME+"="+feelingdata.getmNormalDayTime();
        String selectQuery = "SELECT * FROM " + TABLE_SELF_TEST_DATA + " WHERE "+condition;
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Update when a row with that key exists, otherwise insert.
        if(cursor!=null&&cursor.getCount()>0)
        {
            db.update(TABLE_SELF_TEST_DATA,values,condition,null);
        }
        else
        {
            db.insert(TABLE_SELF_TEST_DATA,null,values);
        }
        cursor.close();
    }

    /**
     * Returns null for a null cursor; otherwise reads the current row by column name without
     * moving the cursor.
     */
    private FeelingInfo readFeelingData(Cursor cursor)
    {
        if(cursor == null){
            return null;
        }

        FeelingInfo feelingdata = new FeelingInfo();

        feelingdata.setUin(cursor.getLong(cursor.getColumnIndex(COL_UIN))) ;
        feelingdata.setDoctorUin(cursor.getLong(cursor.getColumnIndex(COL_DOC_UIN))) ;
        feelingdata.setFeeling(cursor.getInt(cursor.getColumnIndex(COL_FEELING)));
        long time = cursor.getLong(cursor.getColumnIndex(COL_TIME));
        feelingdata.setmNormalDayTime(time);
        // setTime receives the stored value times 1000, so 1600 becomes 1600000, while the day
        // time keeps the stored value.
        feelingdata.setTime(1000 * time);
        feelingdata.setmNormalMonthTime(CommonMethod.nomalyMonthTime(time,false));
        return feelingdata;
    }

    public List<FeelingInfo> readFeelingData(long patientUin, long doctorUin,long startTime,long endTime)
    {
        List<FeelingInfo> feelingInfoList = null;
        // A zero patient or an inverted range gives null; otherwise the result is a list, which is
        // empty when nothing matches.
        if(db == null||patientUin==0||startTime>endTime){
            return null;
        }
        String condition = COL_UIN+"="+patientUin+" AND "+COL_DOC_UIN+"="+doctorUin+" AND "+COL_TIME+">="+startTime+" AND "+COL_TIME+"<="+endTime;
        // Both bounds are inclusive, rows come oldest first, and only the first 45 are kept, so a
        // range with more rows drops its newest ones.
        String selectQuery = "SELECT  * FROM " + TABLE_SELF_TEST_DATA + " WHERE "+condition+" ORDER BY "+COL_TIME+" LIMIT 45";
        Cursor cursor = db.rawQuery(selectQuery, null);
        feelingInfoList = new ArrayList<FeelingInfo>();
        // moveToFirst fails on an empty result, leaving the list empty.
        if(cursor != null && cursor.moveToFirst())
        {
            do{
                FeelingInfo feelingInfo = readFeelingData(cursor);
                if(feelingInfo!=null)
                {
                    feelingInfoList.add(feelingInfo);
                }
            }while(cursor.moveToNext());
        }
        if(cursor!=null)
        {
            cursor.close();
        }
        return feelingInfoList;
    }
    public FeelingInfo readFirstFeelingData(long patientUin, long doctorUin){
        FeelingInfo feelingInfo = null;
        if(db == null || patientUin==0){
            return null;
        }
        String condition = COL_UIN+"="+patientUin+" AND "+COL_DOC_UIN+"="+doctorUin;
        // Ascending order with LIMIT 1 yields the oldest record for the patient and doctor pair,
        // or null when there is none.
        String selectQuery = "SELECT  * FROM " + TABLE_SELF_TEST_DATA + " WHERE "+condition+" ORDER BY "+COL_TIME+" LIMIT 1";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
        {
            feelingInfo = readFeelingData(cursor);
        }
        if(cursor!=null)
        {
            cursor.close();
        }
        return feelingInfo;
    }

    private SelfItemData readPatientData(Cursor cursor){
        if(cursor == null){
            return null;
        }
        SelfItemData patient = new SelfItemData();

        patient.setmId(cursor.getLong(cursor.getColumnIndex(COL_UIN)));
        patient.setmNickName(cursor.getString(cursor.getColumnIndex(COL_NAME)));
        patient.setmIsNew(cursor.getInt(cursor.getColumnIndex(COL_NEW)));
        patient.setmLatestBadCount(cursor.getInt(cursor.getColumnIndex(COL_BAD_FEELING_COUNT)));
        patient.setmLatestNormalCount(cursor.getInt(cursor.getColumnIndex(COL_NORMAL_FEELING_COUNT)));
        patient.setmLatestGoodCount(cursor.getInt(cursor.getColumnIndex(COL_GOOD_FEELING_COUNT)));
        patient.setmLastTime(cursor.getLong(cursor.getColumnIndex(COL_UPDATE_TIME)));
        return patient;
    }
    public List<SelfItemData> readPatientList()
    {
        List<SelfItemData> patientInfoList = null;
        if(db == null){
            return null;
        }
        // Reads every summary row with no doctor filter and no ordering; the result is null only
        // when db is null.
        String selectQuery = "SELECT  * FROM " + TABLE_PATIENT_LISTS;
        Cursor cursor = db.rawQuery(selectQuery, null);
        patientInfoList = new ArrayList<SelfItemData>();
        if(cursor != null && cursor.moveToFirst())
        {
            do
            {
                SelfItemData itemData = readPatientData(cursor);
                if(itemData!=null)
                {
                    patientInfoList.add(itemData);
                }
            }while(cursor.moveToNext());
        }
        if(cursor!=null)
        {
            cursor.close();
        }
        return patientInfoList;
    }
    public void updatePatient(SelfItemData patient)
    {
        ContentValues values = new ContentValues();
        values.put(COL_UIN,patient.getmId());
        values.put(COL_DOC_UIN,patient.getmDocId());
        values.put(COL_NAME,patient.getmNickName());
        values.put(COL_UPDATE_TIME,patient.getmLastTime());
        values.put(COL_NEW,patient.getmIsNew());
        values.put(COL_BAD_FEELING_COUNT,patient.getmLatestBadCount());
        values.put(COL_NORMAL_FEELING_COUNT,patient.getmLatestNormalCount());
        values.put(COL_GOOD_FEELING_COUNT,patient.getmLatestGoodCount());
        // Upsert by uin alone; an existing row is fully overwritten, including name and doctor_id.
        String selectQuery = "SELECT  * FROM " + TABLE_PATIENT_LISTS + " WHERE "+COL_UIN+"="+patient.getmId();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(cursor != null&& cursor.getCount()>0)
        {
            db.update(TABLE_PATIENT_LISTS,values,COL_UIN+"="+patient.getmId(),null);
        }
        else
        {
            db.insert(TABLE_PATIENT_LISTS,null,values);
        }
        if(cursor!=null)
        {
            cursor.close();
        }

    }
    public void updatePatientList(List<SelfItemData> patientList)
    {
        if(patientList!=null)
        {
            // Each patient is saved on its own, with no enclosing transaction.
            for(SelfItemData patient:patientList)
            {
                updatePatient(patient);
            }
        }
    }

    @Override
    public synchronized void close() {
        super.close();
        // Cleared so that the methods checking db == null return early instead of using a closed
        // handle.
        db = null;
    }
}
