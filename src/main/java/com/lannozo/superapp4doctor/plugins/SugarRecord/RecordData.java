/*
 * Holds one blood sugar measurement together with unit conversion helpers and the constants that
 * classify readings. The integer helpers treat int values as mg/dL and convert with a factor of
 * 18. setmTdfTime derives the seconds timestamp that CCountManager's cells test against their
 * windows. mTdfLevel drives the three level checks.
 */
package com.lannozo.superapp4doctor.plugins.SugarRecord;

import android.annotation.SuppressLint;

import com.lannozo.superapp4doctor.utils.DateTimeUtil;

public class RecordData implements Cloneable {

    // 测试结果
    public static final int BLOOD_SUGAR_VALUE_MIN = 20;
    public static final int BLOOD_SUGAR_VALUE_MAX = 601;
    // mmol/L
    @SuppressWarnings("unused")
    public final static float BLOOD_SUGAR_VALUE_MIN_MMOLL = 1.1f;
    @SuppressWarnings("unused")
    public final static float BLOOD_SUGAR_VALUE_MAX_MMOLL = 33.4f;
    public static final int BLOOD_SUGAR_VALLUE_INVALID_MIN = 20;
    public static final int BLOOD_SUGAR_VALLUE_INVALID_MAX = 601;

    // 血糖单位换算系数
    private static final int BLOOD_MODE = 18;

    // 血糖单位转换
    public static float mgdL2mmolL(int value) {
        // Divides by 1.8, rounds to a whole number and scales by 0.1, which gives mmol/L to one
        // decimal. For example, 100 becomes round(55.56) = 56, then about 5.6, subject to float
        // rounding.
        return 0.1f * Math.round(value / 1.8);
    }

    public static int mmolL2mgdL(float value) {
        // Adds 0.5 before truncating, which rounds non-negative results to the nearest integer.
        // For example, 5.6 gives 100.8 + 0.5 = 101.3, which becomes 101, so the round trip from
        // 100 does not return exactly.
        return (int) (BLOOD_MODE * value + 0.5f);
    }

    public static String getMmolLString(int mg) {
        return getMmolLString(mgdL2mmolL(mg));
    }

    /**
     * Uses the default locale, so the decimal separator may be a comma on some devices.
     */
    @SuppressLint("DefaultLocale")
    public static String getMmolLString(float mmol) {
        return String.format("%.1f", mmol);
    }

    public static boolean isValid(int value) {
        // Both bounds are exclusive, so values 21 through 600 pass and 20 or 601 fail.
        return (value > BLOOD_SUGAR_VALLUE_INVALID_MIN) && (value < BLOOD_SUGAR_VALLUE_INVALID_MAX);
    }

    public enum SugarLevelType {
        LOW_LEVEL, NORMAL_LEVEL, HIGH_LEVEL, UNTEST
    }

    /**
     * Each flag is 1 shifted left by the matching index constant below. For example,
     * FLAG_BEFORE_LUNCH = 1 << BEFORE_LUNCH = 4, so several flags can share one int.
     */
    public static final int FLAG_BEFORE_BREAKFAST = 1; // 空腹
    public static final int FLAG_AFTER_BREAKFAST = 2; // 餐后（早）
    public static final int FLAG_BEFORE_LUNCH = 4; // 午餐前
    public static final int FLAG_AFTER_LUNCH = 8; // 餐后（中）
    public static final int FLAG_BEFORE_DINNER = 16; // 晚餐前
    public static final int FLAG_AFTER_DINNER = 32; // 餐后（晚）
    public static final int FLAG_BEDTIME = 64; // 睡前
    public static final int BEFORE_BREAKFAST = 0;
    public static final int AFTER_BREAKFAST = 1;
    public static final int BEFORE_LUNCH = 2;
    public static final int AFTER_LUNCH = 3;
    public static final int BEFORE_DINNER = 4;
    public static final int AFTER_DINNER = 5;
    public static final int BEDTIME = 6;
    /**
     * Levels come in pairs: 0 and 1 count as normal, 2 and 3 as low, and 4 and 5 as high.
     */
    public static final int BLOOD_SUGAR_LEVEL_SAFE = 0;
    public static final int BLOOD_SUGAR_LEVEL_NORMAL = 1;
    public static final int BLOOD_SUGAR_LEVEL_LOW = 2;
    public static final int BLOOD_SUGAR_LEVEL_VERY_LOW = 3;
    public static final int BLOOD_SUGAR_LEVEL_HIGH = 4;
    public static final int BLOOD_SUGAR_LEVEL_VERY_HIGH = 5;
    public static final int TIMERANGE_COUNT = 7;
    // 血糖记录的日期
    private String mDate;
    // 血糖记录的时间
    private String mTdfTime;
    // 血糖记录的时间区间
    private int mTdfTimeRange;
    // 血糖记录的测试值
    private int mTdfResult;
    // 血糖记录的级别
    private int mTdfLevel;
    // 血糖记录的标记
    private int mTdfFlag;
    // 血糖记录的更新时间
    private String mTdfUpdateTime;
    //  血糖记录的查找血糖时间，时间戳
    private long mTdfTimeSearch;
    // 用户OpenId 索引
    private String mOpenId;

    public String getmDate() {
        return mDate;
    }

    public void setmDate(String mDate) {
        this.mDate = mDate;
    }

    public String getmTdfTime() {
        return mTdfTime;
    }

    public void setmTdfTime(String mTdfTime) {
        this.mTdfTime = mTdfTime;
        // Apart from reSet, this is the only place that writes mTdfTimeSearch, so it stays in step
        // with mTdfTime.
        mTdfTimeSearch = DateTimeUtil.getEpochTimeBySugarString(this.mTdfTime)/1000;    // 毫秒转成秒
    }

    public int getmTdfTimeRange() {
        return mTdfTimeRange;
    }

    public void setmTdfTimeRange(int mTdfTimeRange) {
        this.mTdfTimeRange = mTdfTimeRange;
    }

    public int getmTdfResult() {
        return mTdfResult;
    }

    public void setmTdfResult(int mTdfResult) {
        this.mTdfResult = mTdfResult;
    }

    public int getmTdfLevel() {
        return mTdfLevel;
    }

    public void setmTdfLevel(int mTdfLevel) {
        this.mTdfLevel = mTdfLevel;
    }

    public int getmTdfFlag() {
        return mTdfFlag;
    }

    public void setmTdfFlag(int mTdfFlag) {
        this.mTdfFlag = mTdfFlag;
    }

    public String getmTdfUpdateTime() {
        return mTdfUpdateTime;
    }

    public void setmTdfUpdateTime(String mTdfUpdateTime) {
        this.mTdfUpdateTime = mTdfUpdateTime;
    }

    public long getmTdfTimeSearch() {
        return mTdfTimeSearch;
    }

    public String getmOpenId() {
        return mOpenId;
    }

    public void setmOpenId(String mOpenId) {
        this.mOpenId = mOpenId;
    }

    public boolean isLowLevel() {
        return (mTdfLevel >= BLOOD_SUGAR_LEVEL_LOW && mTdfLevel <= BLOOD_SUGAR_LEVEL_VERY_LOW);
    }

    public boolean isHighLevel() {
        return (mTdfLevel >= BLOOD_SUGAR_LEVEL_HIGH && mTdfLevel <= BLOOD_SUGAR_LEVEL_VERY_HIGH);
    }

    public boolean isNormalLevel() {
        return (mTdfLevel >= BLOOD_SUGAR_LEVEL_SAFE && mTdfLevel <= BLOOD_SUGAR_LEVEL_NORMAL);
    }

    @Override
    public boolean equals(Object o) {
        // mDate, mTdfTime and mTdfUpdateTime are left out of equality. mTdfTimeSearch, which is
        // derived from mTdfTime, is compared, so the same reading at the same second is equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecordData that = (RecordData) o;

        if (mTdfTimeRange != that.mTdfTimeRange) return false;
        if (mTdfResult != that.mTdfResult) return false;
        if (mTdfLevel != that.mTdfLevel) return false;
        if (mTdfFlag != that.mTdfFlag) return false;
        if (mTdfTimeSearch != that.mTdfTimeSearch) return false;
        return mOpenId != null ? mOpenId.equals(that.mOpenId) : that.mOpenId == null;

    }

    @Override
    public int hashCode() {
        int result = mTdfTimeRange;
        result = 31 * result + mTdfResult;
        result = 31 * result + mTdfLevel;
        result = 31 * result + mTdfFlag;
        result = 31 * result + (int) (mTdfTimeSearch ^ (mTdfTimeSearch >>> 32));
        result = 31 * result + (mOpenId != null ? mOpenId.hashCode() : 0);
        return result;
    }

    public void reSet() {
        mDate = "";
        mTdfTime = "";
        mTdfTimeRange = 0;
        mTdfResult = 0;
        mTdfLevel = 0;
        mTdfFlag = 0;
        mTdfUpdateTime = "";
        mTdfTimeSearch = 0;
        mOpenId = "";
    }

    @Override
    public Object clone() {
        // super.clone copies field by field, and every field is a primitive or an immutable
        // String. The class implements Cloneable, so the catch branch and its null result are not
        // reached.
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
