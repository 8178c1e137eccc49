/*
 * Maps an image URL to a local file path in t_image, together with an update_time that SQLite
 * fills with CURRENT_TIMESTAMP. CURRENT_TIMESTAMP is UTC text in the form yyyy-MM-dd HH:mm:ss, so
 * both readers parse it with a UTC formatter into RecordImage.date. insert writes rows,
 * queryAllRecord reads every row and query looks up one URL.
 */
package com.lannozo.superapp4doctor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class TableImage {
	private final static String TAG = TableImage.class.getSimpleName();
	private SQLiteOpenHelper mHelper;
	private static final String TABLE_NAME = "t_image";
	private static final String COL_URL = "url";
	private static final String COL_PATH = "path";
	private static final String COL_UPDATE_TIME = "update_time";
	/**
	 * Because url is the primary key, each URL has at most one row.
	 */
	private String CREATE_TABLE_CONTACTS = "CREATE TABLE " + TABLE_NAME + 
			"(" + COL_URL + " TEXT PRIMARY KEY," +
				  COL_PATH + " TEXT," +
				  COL_UPDATE_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP" + 
			")";
	
	public TableImage(SQLiteOpenHelper helper) {
		mHelper = helper;
	}

	public void onCreateTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_CONTACTS);
	}
	
	/**
	 * Only url and path are written, so update_time defaults to the insert moment. Inserting an
	 * existing URL makes db.insert return -1 and keeps the old row.
	 */
	public long insert(String url, String path) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(COL_URL, url);
			cv.put(COL_PATH, path);
			return db.insert(TABLE_NAME, null, cv);
	}

	public Set<RecordImage> queryAllRecord() {
		Set<RecordImage> records = new HashSet<RecordImage>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String sql = "select * from " + TABLE_NAME;  
        Cursor cursor = db.rawQuery(sql, null);
        int url_index = cursor.getColumnIndex(COL_URL);
        int path_index = cursor.getColumnIndex(COL_PATH);
        int date_index = cursor.getColumnIndex(COL_UPDATE_TIME);
        if (cursor.moveToFirst()){
        	 do{
        		 RecordImage item = new RecordImage();
        		 item.url =  cursor.getString(url_index);
        		 item.path =  cursor.getString(path_index);
    			 // A fresh formatter per row, pinned to UTC to match CURRENT_TIMESTAMP.
    			 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			 formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    			 try {
					 item.date = formatter.parse(cursor.getString(date_index));
				 } catch (ParseException e) {
				     Log.w(TAG, e.toString());
				 }
        		 records.add(item);
        	 } while (cursor.moveToNext());
        }
        cursor.close();
        return records;

	}
	
	/**
	 * Returns null when no row matches. String.valueOf turns a null key into the literal text
	 * "null".
	 */
	public RecordImage query(String key) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
	    String sql = "select * from " + TABLE_NAME + " WHERE " + COL_URL + "=?";  
	    Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(key)});
	    RecordImage item = null;
	    if (cursor.getCount() != 0 && cursor.moveToFirst()) {
	        int url_index = cursor.getColumnIndex(COL_URL);
	        int path_index = cursor.getColumnIndex(COL_PATH);
	        int date_index = cursor.getColumnIndex(COL_UPDATE_TIME);
	    	item = new RecordImage();
	    	item.url =  cursor.getString(url_index);
	    	item.path =  cursor.getString(path_index);
    			 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			 formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    			 try {
					 item.date = formatter.parse(cursor.getString(date_index));
				 } catch (ParseException e) {
				     Log.w(TAG, e.toString());
				 }
	    }
	    cursor.close();
	    return item;
	}
}
