/*
 * Groups the contacts and image tables over one SQLiteOpenHelper and forwards the helper's create
 * and upgrade callbacks to them.
 */
package com.lannozo.superapp4doctor.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TableCollection {
	private TableContacts mTableContacts;
	private TableImage mTableImage;
	
	public TableCollection(SQLiteOpenHelper helper) {
		mTableContacts = new TableContacts(helper);
		mTableImage = new TableImage(helper);
	}
	
	public void onCreate(SQLiteDatabase db){
		mTableContacts.onCreateTable(db);
		mTableImage.onCreateTable(db);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases from before version 2 lack the image table, so only it is created; the
		// contacts table is left as it is.
		if (oldVersion < 2) {
			mTableImage.onCreateTable(db);
		}
	}
	
	public TableContacts getTableContacts() {
		return mTableContacts;
	}
	
	public TableImage getTableImage() {
		return mTableImage;
	}
	
	/**
	 * Only the contacts table has a closed flag to set.
	 */
	public void setClose() {
		if (null != mTableContacts)
			mTableContacts.setClose();
	}
}
