/*
 * Plain holder of one patient's display fields: object ID, open ID, logo Uri, name, sex, age and a
 * count. Every setter stores its value as given and every getter returns it unchanged. Numbers
 * default to 0 and references to null until set.
 */
package com.lannozo.superapp4doctor.data;

import android.net.Uri;

public class SugarPatientItem {
	private long  mObjectID;
	private String mOpenID;
	private Uri   mLogoUri;
	private String mName;
	private int   mSex;
	private int   mAge;
	private long  mCount;
	
	public SugarPatientItem() {
		
	}
	
	public void setOpenID(String openID) {
	    mOpenID = openID;
	}
	
	public String getOpenID() {
	    return mOpenID;
	}
	
	public void setObjectID(long objectID) {
		mObjectID = objectID;
	}
	
	public long getObjectID() {
		return mObjectID;
	}

	public void setLogoUri(Uri logoUri) {
		mLogoUri = logoUri;
	}
	
	public Uri getLogoUri() {
		return mLogoUri;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setSex(int sex) {
		mSex = sex;
	}
	
	public int getSex() {
		return mSex;
	}
	
	public void setAge(int age) {
		mAge = age;
	}
	
	public int getAge() {
		return mAge;
	}
	
	public void setCount(long count) {
		mCount = count;
	}
	
	public long getCount() {
		return mCount;
	}
}
