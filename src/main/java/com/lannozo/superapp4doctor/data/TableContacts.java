/*
 * Stores a set of long IDs in t_contacts, whose single INTEGER PRIMARY KEY column holds each ID.
 */
package com.lannozo.superapp4doctor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public class TableContacts {
	private SQLiteOpenHelper mHelper;
	private String TABLE_NAME = "t_contacts";
	private String COL_ID = "id";
	private String CREATE_TABLE_CONTACTS = "CREATE TABLE " + TABLE_NAME +"("+ COL_ID + 
			" INTEGER PRIMARY KEY)";
	/**
	 * Once setClose is called, writes are skipped and queryAllContacts returns null; onCreateTable
	 * clears the flag again.
	 */
	private boolean bIsClose = false;
	
	public TableContacts(SQLiteOpenHelper helper) {
		mHelper = helper;
	}

	public void onCreateTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_CONTACTS);
		bIsClose = false;
	}
	
	/**
	 * Because the ID is an INTEGER PRIMARY KEY it is the rowid, so a successful insert returns the
	 * ID itself, as the closed branch also does. A duplicate ID makes db.insert return -1.
	 */
	public long insertContacts(long data) {
		if (false == bIsClose) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(COL_ID, data);
			return db.insert(TABLE_NAME, null, cv);
		} else {
			return data;
		}
	}
	
	public void delContacts(long data) {
		if (false == bIsClose) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			String[] args = {String.valueOf(data)};
			db.delete(TABLE_NAME, COL_ID +" = ?", args);
		}
	}
	
	/**
	 * Callers must handle null when closed; an empty table gives an empty set.
	 */
	public Set<Long> queryAllContacts() {
		if (bIsClose) {
			return null;
		}
		Set<Long> records = new HashSet<Long>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String sql = "select * from " + TABLE_NAME;  
        Cursor cursor = db.rawQuery(sql, null);
        int id_index = cursor.getColumnIndex(COL_ID);
        if (cursor.moveToFirst()){
        	 do{
        		 records.add(Long.valueOf(cursor.getString(id_index)));
        	 } while (cursor.moveToNext());
        }
        cursor.close();
        return records;

	}
	
	/**
	 * Replaces the whole table by deleting every row and then inserting each ID from the set.
	 */
	public void updateContacts(Set<Long> set) {
		if (false == bIsClose) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete(TABLE_NAME, null, null);
			for (Long contacts: set) {
				insertContacts(contacts.longValue());
			}
		}
	}
	
	public void setClose() {
		bIsClose = true;
	}
}
