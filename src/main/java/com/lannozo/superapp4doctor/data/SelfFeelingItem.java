/*
 * One entry in a feeling list, ordered by compareTo using the unread bad count, the new flag and
 * the last feeling time. Items start with mIsNew false, because the constructor overrides the
 * field initializer.
 */
package com.lannozo.superapp4doctor.data;

import com.tencent.qhcommlib.utils.CompareUtils;

public class SelfFeelingItem implements Comparable<SelfFeelingItem> {
	private User mUser;
	private long mUin;
	private boolean mIsNew = true;
	private long mLastFeelingdataTime;
	private long mLatestBadCount = 0; //最新的未读糟糕数，代表了 最近时间点里面未读的糟糕次数
	
	public SelfFeelingItem(User user) {
		mUser = user;
		mIsNew = false;
	}
	public long getUin() {
		return mUin;
	}
	public void setUin(long mUin) {
		this.mUin = mUin;
	}
	
	public boolean isIsNew() {
		return mIsNew;
	}
	public void setIsNew(boolean mIsNew) {
		this.mIsNew = mIsNew;
	}
	public long getLastFeelingdataTime() {
		return mLastFeelingdataTime;
	}
	public void setLastFeelingdataTime(long mLastFeelingdataTime) {
		this.mLastFeelingdataTime = mLastFeelingdataTime;
	}
	
	public void setLatestBadCount(long count) {
		mLatestBadCount = count;
	}
	
	/**
	 * Sorts descending by mLatestBadCount, then new before not new, then later
	 * mLastFeelingdataTime first. For example, counts 2 against 1 give -1, and equal counts with
	 * new true against false give -1 whatever the times.
	 */
	@Override
	public int compareTo(SelfFeelingItem right) {
		//根据未读糟糕数，然后看状态，然后看时间
		if(CompareUtils.compareLong(this.mLatestBadCount, right.mLatestBadCount)>=0)
		{//如果未读糟糕数自己的大
			//为了避免未读的糟糕数一样，但是状态不一样
			if(CompareUtils.compareLong(this.mLatestBadCount, right.mLatestBadCount)>0)
				return -1;
			else if(this.mIsNew && !right.mIsNew)
				return -1;
			else if((this.mIsNew || !right.mIsNew) && CompareUtils.compareLong(this.mLastFeelingdataTime, right.mLastFeelingdataTime)>=0)
			{
				if(CompareUtils.compareLong(this.mLastFeelingdataTime, right.mLastFeelingdataTime)>0)
					return -1;
				else //应该是相等
					return 0;
			}else 
				return 1;
		}
		return 1;
	}

}
