package com.lannozo.superapp4doctor.data;

/**
 * When the feelings of one uin were last read.
 */
public class FeelingReadInfo {
    private long            mUin;
    private long            mLastReadTime;

    public void setUin(long uin) {
        mUin = uin;
    }

    public long getUin() {
        return mUin;
    }

    public void setLastReadTime(long lastReadTime) {
        mLastReadTime = lastReadTime;
    }

    public long getLastReadTime() {
        return mLastReadTime;
    }
}
