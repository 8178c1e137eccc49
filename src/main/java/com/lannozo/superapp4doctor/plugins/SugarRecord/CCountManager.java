/*
 * Counts blood sugar records by level inside three windows of 7, 15 and 30 days, each ending at
 * the moment its cell was built. The constructor creates one CCountCell per window. reSet zeroes
 * every cell's counts, inputCountData hands each record to every cell, and a cell adds the record
 * only when its seconds timestamp falls inside that cell's window. getCountResultList then returns
 * the result of the cell whose type matches. Every access to the cells is done while holding the
 * lock on the cell list.
 */
package com.lannozo.superapp4doctor.plugins.SugarRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理血糖的统计信息
 */
public class CCountManager {
    // 时间区间是秒
    private static final long SEVEN_SPACE_TIME = 7 * 24 * 3600L;
    private static final long FIFTEEN_SPACE_TIME = 15 * 24 * 3600L;
    private static final long THIRTY_SPACE_TIME = 30 * 24 * 3600L;
    /**
     * 区间结构数组
     */
    private List<CCountCell> mCountCellList = new ArrayList<>();

    /**
     * 构造函数
     */
    public CCountManager() {
        // Types 0, 1 and 2 are the keys getCountResultList looks up. The windows end at about the
        // same second and nest, so a record from 5 days ago counts in all three cells.
        synchronized (mCountCellList) {
            // 初始化3个血糖统计区间
            mCountCellList.add(new CCountCell(SEVEN_SPACE_TIME, 0));
            mCountCellList.add(new CCountCell(FIFTEEN_SPACE_TIME, 1));
            mCountCellList.add(new CCountCell(THIRTY_SPACE_TIME, 2));
        }
    }

    /**
     * 每次将原始数据存入CCounCountManager中之前必须调这个方法
     */
    public void reSet() {
        // Only the counts are cleared. Each cell keeps the start and end it fixed at construction,
        // so the windows do not move with the clock.
        synchronized (mCountCellList) {
            for (CCountCell countCell : mCountCellList) {
                countCell.resetResultData();
            }
        }
    }

    /**
     * 将血糖数据集合进入统计中
     *
     * @param recordDataList 血糖记录数据集合
     */
    public void inputCountData(List<RecordData> recordDataList) {
        if (null == recordDataList) return;
        // Each record takes the lock separately, so calls from other threads can interleave
        // between the records of one batch.
        for (RecordData recordData : recordDataList) {
            inputCountData(recordData);
        }
    }

    /**
     * 将血糖数据进入统计
     *
     * @param recordData 血糖记录数据
     */
    public void inputCountData(RecordData recordData) {
        synchronized (mCountCellList) {
            for (CCountCell countCell : mCountCellList) {
                countCell.doCount(recordData);
            }
        }
    }

    /**
     * 获取统计的结果集合
     *
     * @param mType 统计的区间类型(0:七天内，1:15天内，2:30天内)
     * @return 相应的统计结果
     */
    public CCountResult getCountResultList(int mType) {
        // Returns the cell's own result object, so later inputs or a reSet change what the caller
        // holds. A type other than 0, 1 or 2 gives null.
        CCountResult result_data = null;
        synchronized (mCountCellList) {
            for (CCountCell countCell : mCountCellList) {
                if (countCell.getmType() == mType) {
                    result_data = countCell.getResultData();
                    break;
                }
            }
        }
        return result_data;
    }
    /**
     * 统计中结构
     */
    public final class CCountCell {
        /**
         * 存储统计数据
         */
        private CCountResult mResultData = new CCountResult();
        /**
         * 区间设置
         */
        private long mTimeRange = SEVEN_SPACE_TIME;
        /**
         * 区间的结束时间，精确到秒
         */
        long endTime = System.currentTimeMillis() / 1000;
        /**
         * 区间的起始时间，精确到秒
         */
        long startTime;
        /**
         * 区间所代表的范围数
         * 【0代表七天内数据，1代表十五天内数据,2代表三十天内数据】
         */
        private int mType = 0;

        /**
         * 构造函数
         *
         * @param mTimeRange 时间区间范围
         */
        public CCountCell(long mTimeRange, int mType) {
            // Field initializers run before this body, so endTime already holds the current
            // second. startTime becomes endTime minus the range, for example 604800 seconds
            // earlier for the seven-day cell.
            this.mTimeRange = mTimeRange;
            this.mType = mType;
            // 各自区间的开闭
            startTime = endTime - this.mTimeRange;
        }

        /**
         * 判断是否在本区间内
         *
         * @param recordData 待判断的血糖数据
         * @return true:在区间内，false:不在区间内
         */
        private boolean isThisCell(RecordData recordData) {
            boolean this_is_Cell = false;
            long this_Time = recordData.getmTdfTimeSearch();
            // Both ends are inclusive and are compared in seconds, the unit of getmTdfTimeSearch.
            if ((this_Time >= startTime) && (this_Time <= endTime)) {
                this_is_Cell = true;
            }
            return this_is_Cell;
        }

        /**
         * 进行统计
         *
         * @param recordData 待统计的血糖数据
         */
        public void doCount(RecordData recordData) {
            if (recordData == null) return;
            if (isThisCell(recordData)) {
                // The three level ranges tested here do not overlap, so a record adds to at most
                // one counter. A level outside 0 to 5 adds to none.
                if (recordData.isHighLevel()) {
                    mResultData.mHighCounts++;
                }
                if (recordData.isLowLevel()) {
                    mResultData.mLowCounts++;
                }
                if (recordData.isNormalLevel()) {
                    mResultData.mNormalCounts++;
                }
            }
        }

        /**
         * 获取血糖区间所代表的类型
         *
         * @return 血糖区间的类型(0:七天内，1:15天内，2:30天内)
         */
        public int getmType() {
            return mType;
        }

        /**
         * 获取统计结果
         *
         * @return 统计结果
         */
        public CCountResult getResultData() {
            return mResultData;
        }

        /**
         * 重置统计结果
         */
        public void resetResultData() {
            mResultData.reSet();
        }
    }
}
