/*
 * Holds one user's daily feeling records in a TreeMap keyed by day time in seconds, and keeps
 * counts of good, normal and bad feelings for the last 30 days. addFeelingData and
 * removeFeelingData adjust the counts as records inside that window come and go.
 * reCountFeelingData rebuilds the counts from the map, at most once per 30 seconds. Records for
 * another uin are refused. getMonthFeelingData and the first and last record accessors read the
 * same map in day order.
 */
package com.lannozo.superapp4doctor.data;

import com.tencent.qhcommlib.utils.CompareUtils;
import com.lannozo.superapp4doctor.utils.CommonMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class CPersonSelfTestData {
    // 30天间隔时间
    private static final long LATEST_SPACE_TIME = 30 * 24 * 3600;

    // 用户uin
    private long mUin;

    // 便利数据
    private TreeMap<Long, FeelingInfo> mFeelingDataMap = new TreeMap<Long, FeelingInfo>();


    private final int LATEST_FEELING_STATUS_COUNTS = 3;
    /**
     * Indexed by feeling value: 0 good, 1 normal, 2 bad, as the getters read them.
     */
    private long[] mLatestStatusCounts = new long[3];
    private final long ONE_WEEK_BEFORE_SPACE_TIME = 7 * 24 * 3600;

    private long mLastCountTime = 0;

    public CPersonSelfTestData(long uin) {
        mUin = uin;
    }

    /**
     * 获取数据所属人uin
     */
    public long getUin() {
        return mUin;
    }

    /**
     * 添加数据
     */
    public boolean addFeelingData(final FeelingInfo data) {
        if (data == null || CompareUtils.compareLong(data.getUin(), mUin) != 0) {
            return false;
        }

        Long key = data.getmNormalDayTime();
        // put replaces any record for the same day, and the old one is uncounted first, so a day
        // changed from 0 to 2 moves one count from good to bad.
        FeelingInfo old = mFeelingDataMap.put(key, data);
        if (isLatest(old)) {
            updateLatestData(old, false);
        }

        if (isLatest(data)) {
            updateLatestData(data, true);
        }
        return true;
    }

    /**
     * 移除一个数据
     */
    public void removeFeelingData(final FeelingInfo data) {
        if (data == null || CompareUtils.compareLong(data.getUin(), mUin) != 0) {
            return;
        }
        Long key = data.getmNormalDayTime();
        if (mFeelingDataMap.containsKey(key)) {
            // The record uncounted is the one taken from the map, which may differ from the
            // argument, since the argument only supplies the key.
            FeelingInfo f = mFeelingDataMap.remove(key);
            if (isLatest(f)) {
                updateLatestData(f, false);
            }
        }

    }

    public long getLatestBadCount() {
        return mLatestStatusCounts[2];
    }

    public long getLatestGoodCount() {
        return mLatestStatusCounts[0];
    }

    public long getLatestNormalCount() {
        return mLatestStatusCounts[1];
    }

    private void resetFeelingCount() {
        for (int i = 0; i < LATEST_FEELING_STATUS_COUNTS; ++i) {
            mLatestStatusCounts[i] = 0;
        }
    }

    public static long get30dayBeforeTime() {
        // 30天前的时间
        return CommonMethod.nomalyDayTime(System.currentTimeMillis() / 1000 - LATEST_SPACE_TIME, false);
    }

    public static long getCurTime() {
        return System.currentTimeMillis() / 1000;
    }

    private boolean isLatest(final FeelingInfo data) {

        // 30天前的时间
        long lLatestTime = get30dayBeforeTime();

        // The boundary day counts as recent; null is not recent.
        return (data != null && CompareUtils.compareLong(data.getmNormalDayTime(), lLatestTime) >= 0);
    }

    private void updateLatestData(final FeelingInfo data, boolean isAdd) {
        int feeldata = data.getFeeling();
        // Feeling values of 3 and above are not counted.
        if (feeldata < 3) {
            if (isAdd) {
                mLatestStatusCounts[feeldata]++;
            } else {
                mLatestStatusCounts[feeldata]--;
            }

        }
    }

    public FeelingInfo getLastData() {
        Map.Entry<Long, FeelingInfo> entry = mFeelingDataMap.lastEntry();
        return entry != null ? entry.getValue() : null;
    }

    public FeelingInfo getFirstData() {
        Map.Entry<Long, FeelingInfo> entry = mFeelingDataMap.firstEntry();
        return entry != null ? entry.getValue() : null;
    }

    /**
     * True when there is no record, or when the earliest record's day is no more than 604,800 s (7
     * days) before now.
     */
    public boolean isNew() {
        boolean isNew = true;
        FeelingInfo info = getFirstData();
        if (info != null) {
            long oneWeekBefore = getCurTime() - ONE_WEEK_BEFORE_SPACE_TIME;
            if (CompareUtils.compareLong(oneWeekBefore, info.getmNormalDayTime()) > 0) {
                isNew = false;
            }
        }
        return isNew;
    }

    /**
     * One entry per day from monthTime up to, not including, the next month's start, capped at 31,
     * with -1 for missing days. monthTime must be a normalized day key to match map keys.
     */
    public List<Integer> getMonthFeelingData(long monthTime) {

        Long start = monthTime;

        Long end = CommonMethod.nomalyNextMonthTime(monthTime, false);

        Long temp = start;

        List<Integer> feelingList = new ArrayList<Integer>();

        // Stops at end or after 31 entries, whichever comes first; a day is found only if temp
        // equals a map key exactly.
        while (temp.compareTo(end) < 0 && feelingList.size() < 31) {

            if (mFeelingDataMap.containsKey(temp)) {
                FeelingInfo info = mFeelingDataMap.get(temp);
                feelingList.add(info.getFeeling());
            } else {
                feelingList.add(-1);
            }
            temp = CommonMethod.nomalyNextDayTime(temp, false);
        }

        return feelingList;
    }

    /**
     * Uses the absolute difference, so a clock moved backwards also triggers a recount; since
     * mLastCountTime starts at 0, the first call recounts.
     */
    private boolean isRecount(long curTime) {

        long spaceTime;
        if (CompareUtils.compareLong(curTime, mLastCountTime) >= 0) {
            spaceTime = curTime - mLastCountTime;
        } else {
            spaceTime = mLastCountTime - curTime;
        }

        return CompareUtils.compareLong(spaceTime, 30) > 0;
    }

    public void reCountFeelingData() {

        long curTime = getCurTime();

        if (!isRecount(curTime)) {
            return;
        }

        resetFeelingCount();

        Long start = get30dayBeforeTime();
        // Inclusive tail from the 30-day boundary; this is also what drops records whose day has
        // left the window since they were counted.
        NavigableMap<Long, FeelingInfo> feelingCollects = mFeelingDataMap.tailMap(start, true);
        if (feelingCollects == null || feelingCollects.values() == null) {
            return;
        }
        for (FeelingInfo feeling : feelingCollects.values()) {
            updateLatestData(feeling, true);
        }
        // Set last, so the 30-second throttle measures from this completed recount.
        mLastCountTime = curTime;

    }

}
