/*
 * Holds one entry of the weekly booking configuration: a date string, its half-day type, a
 * call-number source, request limits and three time bounds. Fields start at null or 0 and change
 * only through the setters, which store values without validation.
 */
package com.lannozo.superapp4doctor.data;

/**
 * 一周可预约时间配置
 *
 */
public class RegistrationConfig {

    public void setDate(String strDate) {
        mDate = strDate;
    }

    /**
     * No constants for the half-day type live in this class; any int is stored as given.
     */
    public void setDateType(int nType) {
        mDateType = nType;
    }

    public int getDateType() {
        return mDateType;
    }

    public String getDate() {
        return mDate;
    }

    public void setJHNum(int jhNum) {
        mJHNum = jhNum;
    }

    public int getJHNum() {
        return mJHNum;
    }

    /**
     * Not compared with the booked count set through setRequestNum; the two values are
     * independent.
     */
    public void setRequestMax(int requestMax) {
        mRequestMax = requestMax;
    }

    public int getRequestMax() {
        return mRequestMax;
    }
    public void setRequestNum(int requestNum) {
        mRequestNum = requestNum;
    }

    public int getRequestNum() {
        return mRequestNum;
    }

    public void setRequestBegin(long requestBegin) {
        mRequestBegin = requestBegin;
    }

    public long getRequestBegin() {
        return mRequestBegin;
    }

    public void setRequestEnd(long requestEnd) {
        mRequestEnd = requestEnd;
    }

    public long getRequestEnd() {
        return mRequestEnd;
    }

    public void setResponseEnd(long responseEnd) {
        mResponseEnd = responseEnd;
    }

    public long getResponseEnd() {
        return mResponseEnd;
    }

    private String mDate;			// 日期
    private int mDateType;			// 日期的上下午
    private int mJHNum;				// 叫号来源
    private int mRequestMax;		// 最大接收预约
    private int mRequestNum;		// 已预约数量

    private long mRequestBegin;		//	叫号开始
    private long mRequestEnd;		//	叫号结束
    private long mResponseEnd;		//	回复截止
}
