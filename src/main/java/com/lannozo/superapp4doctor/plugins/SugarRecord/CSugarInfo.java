/*
 * Pairs a user's openId with a record count, built through createSugarInfo.
 */
package com.lannozo.superapp4doctor.plugins.SugarRecord;

public class CSugarInfo {
    private String mOpenId;
    private int mRecordCount;

    public static CSugarInfo createSugarInfo(String _OpenId,int _nRecordCount){
        CSugarInfo tmp = new CSugarInfo();
        tmp.setmOpenId(_OpenId);
        tmp.setmRecordCount(_nRecordCount);
        return tmp;
    }

    public String getmOpenId() {
        return mOpenId;
    }

    public void setmOpenId(String mOpenId) {
        this.mOpenId = mOpenId;
    }

    public int getmRecordCount() {
        return mRecordCount;
    }

    public void setmRecordCount(int mRecordCount) {
        this.mRecordCount = mRecordCount;
    }

    /**
     * Equality and hash depend on mOpenId alone. A hash set therefore treats a second entry with
     * the same openId and a different count as a duplicate and does not add it. Two null openIds
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CSugarInfo that = (CSugarInfo) o;
        return mOpenId != null ? mOpenId.equals(that.mOpenId) : that.mOpenId == null;

    }

    @Override
    public int hashCode() {
        return mOpenId != null ? mOpenId.hashCode() : 0;
    }
}
