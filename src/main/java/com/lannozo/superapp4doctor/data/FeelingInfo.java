/*
 * Plain holder of one feeling record: the user, the feeling value, a doctor uin, the raw time and
 * two normalized times. No setter checks a value or derives one from another.
 */
package com.lannozo.superapp4doctor.data;

/**
 * One feeling record of a user. The normalized day and month times are filled in separately
 * from the raw time.
 */
public class FeelingInfo {
    private long            mUin;
    private int             mFeeling;
    private long            mDoctorUin;
    private long            mTime;
    /**
     * Nothing here computes this from mTime, and setTime leaves it as it was, so a caller that
     * changes the time must also update both normalized fields.
     */
    private long            mNormalDayTime;
    private long            mNormalMonthTime;

    public void setUin(long uin) {
        mUin = uin;
    }

    public long getUin() {
        return mUin;
    }

    public void setFeeling(int feeling) {
        mFeeling = feeling;
    }

    public int getFeeling() {
        return mFeeling;
    }

    public void setDoctorUin(long doctorUin) {
        mDoctorUin = doctorUin;
    }

    public long getDoctorUin() {
        return mDoctorUin;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public long getTime() {
        return mTime;
    }

    public void setmNormalDayTime(long normalDayTime) {
        mNormalDayTime = normalDayTime;
    }

    public long getmNormalDayTime() {
        return mNormalDayTime;
    }

    public void setmNormalMonthTime(long normalMonthTime) {
        mNormalMonthTime = normalMonthTime;
    }

    public long getmNormalMonthTime() {
        return mNormalMonthTime;
    }
}
