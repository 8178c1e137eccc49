/*
 * Describes one user by openId, object id, uin, total test count and last visit time. Instances
 * are built through createSugarUser and compared by uin and openId.
 */
package com.lannozo.superapp4doctor.plugins.SugarRecord;

public class CSugarUser {
    private String mOpenId;
    private long mObjectId;
    private long mUin;
    private int mTotalTestCounts;
    private long mLastVisitTime;

    /**
     * Sets every field except mUin, which stays 0 until setmUin is called.
     */
    public static CSugarUser createSugarUser(String _OpenId,int _nTotalTestCounts,long _mObjectId,long _mLastVisitTime){
        CSugarUser tmp = new CSugarUser();
        tmp.setmObjectId(_mObjectId);
        tmp.setmOpenId(_OpenId);
        tmp.setmTotalTestCounts(_nTotalTestCounts);
        tmp.setmLastVisitTime(_mLastVisitTime);
        return tmp;
    }

    public String getmOpenId() {
        return mOpenId;
    }

    public void setmOpenId(String mOpenId) {
        this.mOpenId = mOpenId;
    }

    public long getmObjectId() {
        return mObjectId;
    }

    public void setmObjectId(long mObjectId) {
        this.mObjectId = mObjectId;
    }

    public long getmUin() {
        return mUin;
    }

    public void setmUin(long mUin) {
        this.mUin = mUin;
    }


    public int getmTotalTestCounts() {
        return mTotalTestCounts;
    }

    public void setmTotalTestCounts(int mTotalTestCounts) {
        this.mTotalTestCounts = mTotalTestCounts;
    }

    public long getmLastVisitTime() {
        return mLastVisitTime;
    }

    public void setmLastVisitTime(long mLastVisitTime) {
        this.mLastVisitTime = mLastVisitTime;
    }

    /**
     * Equality and hash use only mUin and mOpenId. Users built by the factory alone all have uin
     * 0, so they match whenever their openIds match, whatever their counts or visit times. The
     * sets in CSummaryInfo therefore hold one entry per such user.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CSugarUser that = (CSugarUser) o;

        if (mUin != that.mUin) return false;
        return mOpenId != null ? mOpenId.equals(that.mOpenId) : that.mOpenId == null;

    }

    @Override
    public int hashCode() {
        int result = mOpenId != null ? mOpenId.hashCode() : 0;
        result = 31 * result + (int) (mUin ^ (mUin >>> 32));
        return result;
    }
}
