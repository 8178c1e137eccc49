/*
 * Stores a last sequence and a read sequence for one ID, where mType tells whether mID is a group
 * (TYPE_GROUP) or a user (TYPE_USER); the fields are package-visible and nothing checks the type
 * value.
 */
package com.lannozo.superapp4doctor.data;

public class LastSequenceInfo {
    public static final int TYPE_GROUP = 0;
    public static final int TYPE_USER = 1;

    int mType;
    long mID;
    long mLastSeq;
    long mReadSeq;

    public void setType(int nType) {
        mType = nType;
    }

    public int getType() {
        return mType;
    }

    public void setID(long lID) {
        mID = lID;
    }

    public long getID() {
        return mID;
    }

    public void setLastSequence(long lSeq) {
        mLastSeq = lSeq;
    }

    public long getLastSequence() {
        return mLastSeq;
    }

    public void setReadSequence(long lSeq) {
        mReadSeq = lSeq;
    }

    public long getReadSequence() {
        return mReadSeq;
    }

}
