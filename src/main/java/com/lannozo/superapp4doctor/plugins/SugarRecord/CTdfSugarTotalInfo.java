/*
 * Carries display totals for one openId: begin and end time strings plus six counters, each set
 * through its own numbered setter. The getters sum the counters in pairs: indexes 0 and 1 are
 * normal, 2 and 3 are low, and 4 and 5 are high. This is the same grouping as RecordData's level
 * constants.
 */
package com.lannozo.superapp4doctor.plugins.SugarRecord;

/**
 * 用来显示统计数据
 */
public class CTdfSugarTotalInfo {
    private static final int TOTAL_NUMBER_COUNT = 6;
    /**
     * 根OpenId索引
     */
    private String mStrOpenId;
    /**
     * 起始时间
     */
    private String mDataTdfBeginTime;
    /**
     * 结束时间
     */
    private String mDataTdfEndTime;
    /**
     * 六类计数数组
     */
    private int[] mDataNumber = new int[TOTAL_NUMBER_COUNT];

    public String getmStrOpenId() {
        return mStrOpenId;
    }

    public void setmStrOpenId(String mStrOpenId) {
        this.mStrOpenId = mStrOpenId;
    }

    public String getmDataTdfBeginTime() {
        return mDataTdfBeginTime;
    }

    public void setmDataTdfBeginTime(String mDataTdfBeginTime) {
        this.mDataTdfBeginTime = mDataTdfBeginTime;
    }

    public String getmDataTdfEndTime() {
        return mDataTdfEndTime;
    }

    public void setmDataTdfEndTime(String mDataTdfEndTime) {
        this.mDataTdfEndTime = mDataTdfEndTime;
    }

    /**
     * Returns the array itself, so writes to it change these counts directly.
     */
    public int[] getmDataNumber() {
        return mDataNumber;
    }

    public void setmDataNumber0Data(int number) {
        mDataNumber[0] = number;
    }

    public void setmDataNumber1Data(int number) {
        mDataNumber[1] = number;
    }

    public void setmDataNumber2Data(int number) {
        mDataNumber[2] = number;
    }

    public void setmDataNumber3Data(int number) {
        mDataNumber[3] = number;
    }

    public void setmDataNumber4Data(int number) {
        mDataNumber[4] = number;
    }

    public void setmDataNumber5Data(int number) {
        mDataNumber[5] = number;
    }

    /**
     * For example, counters {3, 1, 2, 0, 4, 1} give low 2 + 0 = 2, high 4 + 1 = 5 and normal 3 + 1
     * = 4.
     */
    public int getLowLevelCounts() {
        return mDataNumber[2] + mDataNumber[3];
    }

    public int getHighLevelCounts() {
        return mDataNumber[4] + mDataNumber[5];
    }

    public int getNormalCounts() {
        return mDataNumber[0] + mDataNumber[1];
    }
}
