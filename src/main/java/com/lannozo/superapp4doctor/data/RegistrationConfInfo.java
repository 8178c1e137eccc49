/*
 * Describes one configured booking slot: a day string, an AM/PM period, slot counts and three time
 * bounds. Every field is private and is reached only through a plain getter and setter, so nothing
 * here keeps the counts or times consistent, for example keeping the booked number within the
 * maximum.
 */
package com.lannozo.superapp4doctor.data;

/**
 * 预约号详细信息
 *
 */
public class RegistrationConfInfo {
    /**
     * Meant for the period field; setTime stores any int without checking it against these two.
     */
    public static final int PERIOD_AM = 1;		// 上午
    public static final int PERIOD_PM = 2;		// 下午

    public String getDate() {
        return mDate;
    }
    public void setDate(String date) {
        this.mDate = date;
    }
    public int getTime() {
        return mTime;
    }
    public void setTime(int time) {
        this.mTime = time;
    }
    public int getNumber() {
        return mNumber;
    }
    public void setNumber(int number) {
        this.mNumber = number;
    }
    /**
     * Remaining capacity is not computed here; it would be this value minus getReqNumber.
     */
    public int getReqMax() {
        return mReqMax;
    }
    public void setReqMax(int reqMax) {
        this.mReqMax = reqMax;
    }
    public int getReqNumber() {
        return mReqNumber;
    }
    public void setReqNumber(int reqNumber) {
        this.mReqNumber = reqNumber;
    }
    public long getReqStartTime() {
        return mReqStartTime;
    }
    public void setReqStartTime(long reqStartTime) {
        this.mReqStartTime = reqStartTime;
    }
    public long getReqEndTime() {
        return mReqEndTime;
    }
    public void setReqEndTime(long reqEndTime) {
        this.mReqEndTime = reqEndTime;
    }
    public long getRespEndTime() {
        return mRespEndTime;
    }
    public void setRespEndTime(long respEndTime) {
        this.mRespEndTime = respEndTime;
    }
    private String mDate;		// 星期
    private int mTime;			// 时间上下午
    private int mNumber;		// 配置号条数
    private int mReqMax;		// 最大预约数目
    private int mReqNumber;		// 已预约人数
    private long mReqStartTime;	// 预约起始时间
    private long mReqEndTime;	// 预约结束时间
    private long mRespEndTime;	// 回复截止时间
}
