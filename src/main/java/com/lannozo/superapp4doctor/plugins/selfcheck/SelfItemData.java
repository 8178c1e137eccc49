/*
 * Holds one patient's self-check summary (an id, a doctor id, a nickname, the latest bad, normal
 * and good counts, a last time and a new flag) with plain accessors. It also orders such records
 * by bad count, then by the new flag, then by last time.
 */
package com.lannozo.superapp4doctor.plugins.selfcheck;

import com.tencent.qhcommlib.utils.CompareUtils;

public final class SelfItemData implements Comparable<SelfItemData> {
    public long mId;
    public long mDocId;
    public String mNickName;
    public int mLatestBadCount;
    public int mLatestNormalCount;
    public int mLatestGoodCount;
    public long mLastTime;
    /**
     * Any value above zero counts as new, both in compareTo and in the helper's new-patient count.
     */
    public int mIsNew;

    public long getmId() {
        return mId;
    }

    /**
     * Returns the same mId as getmId; the helper keys its patient cache by this value.
     */
    public long getUin()
    {
        return mId;
    }

    public void setmId(long mId) {
        this.mId = mId;
    }

    public String getmNickName() {
        return mNickName;
    }

    public void setmNickName(String mNickName) {
        this.mNickName = mNickName;
    }

    public long getmDocId() {
        return mDocId;
    }

    public void setmDocId(long mDocId) {
        this.mDocId = mDocId;
    }

    public int getmLatestBadCount() {
        return mLatestBadCount;
    }

    public void setmLatestBadCount(int mLatestBadCount) {
        this.mLatestBadCount = mLatestBadCount;
    }

    public int getmLatestNormalCount() {
        return mLatestNormalCount;
    }

    public void setmLatestNormalCount(int mLatestNormalCount) {
        this.mLatestNormalCount = mLatestNormalCount;
    }

    public int getmLatestGoodCount() {
        return mLatestGoodCount;
    }

    public void setmLatestGoodCount(int mLatestGoodCount) {
        this.mLatestGoodCount = mLatestGoodCount;
    }

    public long getmLastTime() {
        return mLastTime;
    }

    public void setmLastTime(long mLastTime) {
        this.mLastTime = mLastTime;
    }

    public int getmIsNew() {
        return mIsNew;
    }

    public void setmIsNew(int mIsNew) {
        this.mIsNew = mIsNew;
    }

    @Override
    public int compareTo(SelfItemData another) {
        // Starts at 1 and drops to -1 or 0 only on the paths below, reading compareLong's result
        // as a sign. This gives a descending order: more bad counts first, then a new item before
        // an old one, then a later mLastTime first. With equal bad counts and flags, times 200 and
        // 100 give -1 for the 200 item and 1 for the other. A non-new item compared with a new one
        // falls through and keeps 1.
        int ret = 1;
        if(CompareUtils.compareLong(this.mLatestBadCount,another.mLatestBadCount)>=0)
        {
            if(CompareUtils.compareLong(this.mLatestBadCount,another.mLatestBadCount)>0)
            {
                ret = -1;
            }
            else
            {
                if(this.mIsNew >0 && another.mIsNew<=0)
                {
                    ret = -1;
                }
                else if((this.mIsNew > 0 || another.mIsNew <= 0) && CompareUtils.compareLong(this.mLastTime,another.mLastTime)>=0)
                {
                    if(CompareUtils.compareLong(this.mLastTime,another.mLastTime)>0)
                    {
                        ret = -1;
                    }
                    else
                    {
                        ret = 0;
                    }
                }


            }
        }


        return ret;
    }
}
