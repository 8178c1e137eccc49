/*
 * Plain holder for a notice's record ID, publish time, and the begin and end times of its period,
 * with paired setters and getters; every field is 0 until set and nothing checks that begin comes
 * before end.
 */
package com.lannozo.superapp4doctor.data;

public class NoticeDigest {

    private long mRecID;
    private long mPublishTime;
    private long mBeginTime;
    private long mEndTime;

    public void setRecID(long lRecID) {
        mRecID = lRecID;
    }

    public long getRecID() {
        return mRecID;
    }

    public void setPublishTime(long lPubTime) {
        mPublishTime = lPubTime;
    }

    public long getPublishTime() {
        return mPublishTime;
    }

    public void setBeginTime(long lTime) {
        mBeginTime = lTime;
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public void setEndTime(long lTime) {
        mEndTime = lTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

}
