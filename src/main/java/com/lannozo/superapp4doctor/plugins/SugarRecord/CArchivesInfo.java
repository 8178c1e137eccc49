/*
 * Plain holder for one archive entry; createArchivesInfo sets objectId, openId and time and leaves
 * serverTime at 0.
 */
package com.lannozo.superapp4doctor.plugins.SugarRecord;

public class CArchivesInfo {
    public long objectId;
    public String openId;
    public long time;
    public long serverTime;

    public static CArchivesInfo createArchivesInfo(long _objectId, String _openId, long _time){
        CArchivesInfo tmp = new CArchivesInfo();
        tmp.objectId = _objectId;
        tmp.openId = _openId;
        tmp.time = _time;
        return tmp;
    }

    /**
     * Equality and hash use only objectId and openId, so entries that differ only in time or
     * serverTime are equal, and a hash set keeps just one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CArchivesInfo that = (CArchivesInfo) o;

        if (objectId != that.objectId) return false;
        return openId != null ? openId.equals(that.openId) : that.openId == null;
    }

    @Override
    public int hashCode() {
        int result = (int) (objectId ^ (objectId >>> 32));
        result = 31 * result + (openId != null ? openId.hashCode() : 0);
        return result;
    }
}
