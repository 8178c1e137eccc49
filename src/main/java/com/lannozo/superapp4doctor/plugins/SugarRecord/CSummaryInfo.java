package com.lannozo.superapp4doctor.plugins.SugarRecord;

import java.util.HashSet;
import java.util.Set;

/**
 * 统计数据中间结构，仅用来做统计的中间结果
 */
public class CSummaryInfo {
    /**
     * 血糖偏低用户集合
     */
    public Set<CSugarUser> mLowUserSet = new HashSet<>();
    /**
     * 血糖正常用户集合
     */
    public Set<CSugarUser> mNormalUserSet = new HashSet<>();
    /**
     * 血糖偏高用户集合
     */
    public Set<CSugarUser> mHighUserSet = new HashSet<>();
    /**
     * 未测糖用户集合
     */
    public Set<CSugarUser> mUnTestUserSet = new HashSet<>();

    /**
     * 血糖正常人数
     */
    public int mLevelNormalUserCounts;
    /**
     * 血糖偏低人数
     */
    public int mLevelLowUserCounts;
    /**
     * 血糖偏高人数
     */
    public int mLevelHighUserCounts;
    /**
     * 未测血糖人数
     */
    public int mUnTestUserCounts;
}
