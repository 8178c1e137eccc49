/*
 * A plain holder that pairs a uin with six independent long timestamps, each with its own getter
 * and setter. Nothing here checks them or keeps them in step with one another.
 */
package com.lannozo.superapp4doctor.data;

public class UpdateTimeStamp {
    /**
     * Starts at 0 and changes only through setUin.
     */
    private long                mUin;
    
    /**
     * Every stamp starts at 0 and changes only when its setter is called; none is derived from
     * another.
     */
    private long                mTimeStamp;
    private long                mPicTimeStamp;
    private long                mInfoTimeStamp;
    private long                mBaseTimeStamp;
    private long                mAddressTimeStamp;
    private long                mCompanyTimeStamp;
    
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
    
    public void setPicTimeStamp(long picTimeStamp) {
        mPicTimeStamp = picTimeStamp;
    }
    
    public long getPicTimeStamp() {
        return mPicTimeStamp;
    }
    
    public void setInfoTimeStamp(long infoTimeStamp) {
        mInfoTimeStamp = infoTimeStamp;
    }
    
    public long getInfoTimeStamp() {
        return mInfoTimeStamp;
    }
    
    public void setBaseTimeStamp(long baseTimeStamp) {
        mBaseTimeStamp = baseTimeStamp;
    }
    
    public long getBaseTimeStamp() {
        return mBaseTimeStamp;
    }
    
    public void setAddressTimeStamp(long addressTimeStamp) {
        mAddressTimeStamp = addressTimeStamp;
    }
    
    public long getAddressTimeStamp() {
        return mAddressTimeStamp;
    }
    
    public void setCompanyTimeStamp(long companyTimeStamp) {
        mCompanyTimeStamp = companyTimeStamp;
    }
    
    public long getCompanyTimeStamp() {
        return mCompanyTimeStamp;
    }
}
