/*
 * Mutable value holder for one group join request: the group, user and object IDs, a status code,
 * an operator, and a time and text for both the request and its handling. It only stores values
 * through paired setters and getters with no checks, so every field reads as 0 or null until a
 * caller sets it.
 */
package com.lannozo.superapp4doctor.data;

public class JoinGroupInfo {
    private long mGroupID;
    private long mUin;
    private long mObjectID;

    /**
     * Plain int with no constants defined here, so the meaning of each status value is decided by
     * whoever fills this object.
     */
    private int mStatus;
    private long mOperator;
    private long mRequestTime;
    private String mRequestText;
    private long mDisposeTime;
    private String mDisposeText;


    public void setGroupID(long qunId) {
        mGroupID = qunId;
    }

    public long getGroupID() {
        return mGroupID;
    }

    public void setUin(long uin) {
        mUin = uin;
    }

    public long getUin() {
        return mUin;
    }

    public void setObjectID(long objectID) {
        mObjectID = objectID;
    }

    public long getObjectID() {
        return mObjectID;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setOperator(long operator) {
        mOperator = operator;
    }

    public long getOperator() {
        return mOperator;
    }

    public void setRequestTime(long time) {
        mRequestTime = time;
    }

    public long getRequestTime() {
        return mRequestTime;
    }

    public void setRequestText(String text) {
        mRequestText = text;
    }

    public String getRequestText() {
        return mRequestText;
    }

    public void setDisposeTime(long time) {
        mDisposeTime = time;
    }

    public long getDisposeTime() {
        return mDisposeTime;
    }

    public void setDisposeText(String text) {
        mDisposeText = text;
    }

    public String getDisposeText() {
        return mDisposeText;
    }
}
