/*
 * Stores the filtered conversation list in a per-account SQLite database with a single table keyed
 * by conversation id. The constructor opens the database writable and keeps the handle; the public
 * read, write and delete methods check that handle and do nothing while it is null, which close
 * sets. Rows are written as an upsert, read all at once into CFilterConversation objects, and
 * deleted by id. A schema version change in either direction drops and recreates the table, so
 * stored filters are lost.
 */
package com.lannozo.superapp4doctor.plugins.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lannozo.superapp4doctor.data.UserDataBase;

import java.util.ArrayList;
import java.util.List;

public class FilterConversationStroge extends UserDataBase {
    private SQLiteDatabase db;

    private static final String DB_NAME = "bybdoctor_filter_db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_CONVERSATION_FILTER_LIST = "conversation_filter_list";

    private static final String COL_ID = "id"; //群id 或者 cid
    private static final String COL_CONVERSTAION_TYPE = "type";  //对话类型
    private static final String COL_FILTER_REASON = "filter_reason";  //过滤原因：1 删除会话，2：头像列表中没有聊天记录
    private static final String COL_AUTO_ID = "auto_id";

    /**
     * INTEGER PRIMARY KEY makes id the row key, so the table holds at most one row per
     * conversation id.
     */
    private static final String CREATE_TABLE_CONVERSATION_FILTER_LIST = "CREATE TABLE "
            + TABLE_CONVERSATION_FILTER_LIST + "(" + COL_ID + " INTEGER PRIMARY KEY," + COL_CONVERSTAION_TYPE + " INTEGER,"+
            COL_FILTER_REASON + " INTEGER,"+
            COL_AUTO_ID + " INTEGER)";

    public FilterConversationStroge(Context context, long lUin) {
        super(context, lUin, DB_NAME, DB_VERSION);
        // Opening here runs onCreate on first use, or onUpgrade or onDowngrade when DB_VERSION
        // differs from the stored version.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CONVERSATION_FILTER_LIST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSATION_FILTER_LIST);
        db.execSQL(CREATE_TABLE_CONVERSATION_FILTER_LIST);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSATION_FILTER_LIST);
        db.execSQL(CREATE_TABLE_CONVERSATION_FILTER_LIST);
    }

    //==========================================================================================
    private void saveFilterData(CFilterConversation filterData) {
        if (db != null && filterData != null) {
            ContentValues values = new ContentValues();
            values.put(COL_ID, filterData.getId());
            values.put(COL_CONVERSTAION_TYPE, filterData.getType());
            values.put(COL_FILTER_REASON, filterData.getFilterReason());
            values.put(COL_AUTO_ID, filterData.getAutoId());

            // Ids are longs, so concatenating them gives a plain numeric condition such as id=42.
            String whereClause = COL_ID + "=" + filterData.getId();

            String selectQuery = "SELECT * FROM " + TABLE_CONVERSATION_FILTER_LIST + " WHERE " + whereClause;
            Cursor cursor = db.rawQuery(selectQuery, null);

            // Upsert: if a row for id 42 exists it is updated in place; otherwise a new row is
            // inserted.
            if (cursor != null && cursor.getCount() > 0){
                db.update(TABLE_CONVERSATION_FILTER_LIST, values, whereClause, null);
            }else{
                db.insert(TABLE_CONVERSATION_FILTER_LIST, null, values);

            }
            cursor.close();
        } else {
            Log.e("feel", "saveFilterData db == null");
        }
    }


    /**
     * 加载表中所有数据
     *
     * @return
     */
    public List<CFilterConversation> loadFilterData() {
        // Returns null when the database is closed; otherwise a list, which is empty for an empty
        // table.
        List<CFilterConversation> filterLists = null;
        if (db != null) {
            String selectQuery = "SELECT  * FROM " + TABLE_CONVERSATION_FILTER_LIST;

            Cursor cursor = db.rawQuery(selectQuery, null);
            filterLists = new ArrayList();
            // moveToFirst returns false for an empty result, so the do-while body runs only when
            // at least one row exists.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CFilterConversation itemData = readFilterData(cursor);
                    if (itemData != null) {
                        filterLists.add(itemData);
                    }
                } while (cursor.moveToNext());
            }

            if (null != cursor) {
                cursor.close();
            }
        }

        return filterLists;
    }

    public void insertFilterData(CFilterConversation filterData) {
        if (filterData != null && db != null) {
            saveFilterData(filterData);
        }
    }

    public void delFilterData(long lId){
        if (db != null){
            // Deleting an id that has no row removes nothing and raises no error.
            db.delete(TABLE_CONVERSATION_FILTER_LIST,COL_ID + "=" + lId,null);
        }
    }


    /**
     * 读取一项数据,解析成CFilterConversation
     *
     * @param cursor
     * @return
     */
    private CFilterConversation readFilterData(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // Columns are looked up by name, so the result does not depend on the column order of
        // SELECT *.
        long id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        int nType = cursor.getInt(cursor.getColumnIndex(COL_CONVERSTAION_TYPE));
        int nReason = cursor.getInt(cursor.getColumnIndex(COL_FILTER_REASON));
        long lAutoId = cursor.getLong(cursor.getColumnIndex(COL_AUTO_ID));
        CFilterConversation data = new CFilterConversation(id, nType, nReason);
        data.setAutoId(lAutoId);
        return data;

    }

    @Override
    public synchronized void close(){
        super.close();
        db = null;
    }

}
