/*
 * Holds per-level counters for one window. reSet zeroes all four, while CCountManager's cells
 * increment only the high, low and normal counters.
 */
package com.lannozo.superapp4doctor.plugins.SugarRecord;

public class CCountResult {
    /*高血糖次数*/
    public int mHighCounts;
    /*低血糖次数*/
    public int mLowCounts;
    /*正常血糖次数*/
    public int mNormalCounts;
    /*未测血糖次数*/
    public int mUnTestCounsts;

    public void reSet(){
        mHighCounts = 0;
        mLowCounts = 0;
        mNormalCounts = 0;
        mUnTestCounsts = 0;
    }
}
