/*
 * Computes the start and end, in epoch seconds, of a 7, 15 or 30 day window ending now.
 * getTimeInfo reads the clock once, so both bounds come from the same instant.
 */
package com.lannozo.superapp4doctor.plugins.SugarRecord;

public class CTimeRangeManager {
    // 时间区间是秒
    private static final long SEVEN_SPACE_TIME = 7 * 24 * 3600L;
    private static final long FIFTEEN_SPACE_TIME = 15 * 24 * 3600L;
    private static final long THIRTY_SPACE_TIME = 30 * 24 * 3600L;

    public static class CTimeInfo {
        public long start;
        public long end;
    }

    /**
     * 获取对应时间查询范围
     *
     * @param sugarDataType 获取时间区间范围（七天、十五天、三十天）类型，给出当前时间指定日期的时间区间
     * @return 对应日期区间的开始和结束时间
     */
    public static CTimeInfo getTimeInfo(SugarDataManager.SugarDataType sugarDataType) {
        CTimeInfo rtn = new CTimeInfo();
        long tmp_time_cur = System.currentTimeMillis() / 1000; // 转成秒
        long tmp_time = tmp_time_cur;
        // A type not listed here leaves start equal to end, and a null type throws
        // NullPointerException at the switch. For SEVEN_DAY with now at 1,000,000 seconds, start
        // is 1,000,000 - 604,800 = 395,200.
        switch (sugarDataType) {
            case SEVEN_DAY:
                tmp_time = tmp_time_cur - SEVEN_SPACE_TIME;
                break;
            case THIRTY_DAY:
                tmp_time = tmp_time_cur - THIRTY_SPACE_TIME;
                break;
            case FIFTEEN_DAY:
                tmp_time = tmp_time_cur - FIFTEEN_SPACE_TIME;
                break;
        }
        rtn.start = tmp_time;
        rtn.end = tmp_time_cur;
        return rtn;
    }
}
