/*
 * Mutable holder of a uin, a search type and a user type. Values are stored unchecked, and each
 * defaults to 0 until it is set.
 */
package com.lannozo.superapp4doctor.data;

public class SearchInfo {
	private long mUin;
	private int  mSearchType;
	private int  mUserType;
	
	public SearchInfo() {
		
	}

	public void setUin(long lUin) {
		mUin = lUin;
	}

	public long getUin() {
		return mUin;
	}

	public void setSearchType(int nSearchType) {
		mSearchType = nSearchType;
	}

	public int getSearchType() {
		return mSearchType;
	}

	public void setUserType(int nUserType) {
		mUserType = nUserType;
	}

	public int getUserType() {
		return mUserType;
	}
	
}
