/*
 * Stores a rating level, a text detail and a time. RegistrationInfo owns one and fills all three
 * at once through its setComment method. Setters accept any value without checks.
 */
package com.lannozo.superapp4doctor.data;

/**
 * 预约评价信息
 *
 */
public class RegistrationComment {

    public void setLevel(int nLevel) {
        mLevel = nLevel;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setDetail(String strDetial) {
        mDetail = strDetial;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setTime(long lTime) {
        mTime = lTime;
    }

    public long getTime() {
        return mTime;
    }

    private int mLevel;
    private String mDetail;
    private long mTime;
}
