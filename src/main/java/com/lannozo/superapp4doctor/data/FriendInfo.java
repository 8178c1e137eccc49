/*
 * Holds the uin, timestamp and add-or-remove flag of one friend change, with no checks on any
 * value.
 */
package com.lannozo.superapp4doctor.data;

/**
 * One friend change from the server.
 */
public class FriendInfo {
    private long            mUin;
    private long            mTimeStamp;

    /**
     * 0 add, 1 remove.
     */
    private int             mFlag;

    public void setUin(long uin) {
        mUin = uin;
    }

    public long getUin() {
        return mUin;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Stores any int as given; values other than 0 and 1 are kept unchanged.
     */
    public void setFlag(int flag) {
        mFlag = flag;
    }

    public int getFlag() {
        return mFlag;
    }
}
