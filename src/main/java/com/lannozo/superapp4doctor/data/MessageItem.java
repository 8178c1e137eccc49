/*
 * Plain holder for one message's record ID, sequence ID, auto ID and time, with paired setters and
 * getters and no checks; every field is 0 until set.
 */
package com.lannozo.superapp4doctor.data;

public class MessageItem {
    private long mRecID;
    private long mSeqID;
    private long mAutoID;
    private long mTime;

    public void setRecID(long lRecID) {
        mRecID = lRecID;
    }

    public long getRecID() {
        return mRecID;
    }

    public void setSeqID(long lSeqID) {
        mSeqID = lSeqID;
    }

    public long getSeqID() {
        return mSeqID;
    }

    public void setAutoID(long lID) {
        mAutoID = lID;
    }

    public long getAutoID() {
        return mAutoID;
    }

    public void setTime(long lTime) {
        mTime = lTime;
    }

    public long getTime() {
        return mTime;
    }

}
