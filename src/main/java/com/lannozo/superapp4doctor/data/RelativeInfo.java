/*
 * Plain mutable holder for a relative's uin, an update time and an option flag. The fields are
 * package-private, so code in this package can bypass the setters.
 */
package com.lannozo.superapp4doctor.data;

public class RelativeInfo {
	long mRelativeUin;
	long mUpdateTime;
	int mOptFlag;
	
	public RelativeInfo() {
		
	}

	public void setRelativeUin(long relativeUin) {
		mRelativeUin = relativeUin;
	}

	public long getRelativeUin() {
		return mRelativeUin;
	}

	public void setUpdateTime(long lUpdateTime) {
		mUpdateTime = lUpdateTime;
	}

	public long getUpdateTime() {
		return mUpdateTime;
	}

	public void setOptFlag(int nOptFlag) {
		mOptFlag = nOptFlag;
	}

	public int getOptFlag() {
		return mOptFlag;
	}
	
	
}
