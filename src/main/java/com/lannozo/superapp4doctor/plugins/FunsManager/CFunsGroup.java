/*
 * Holds one fan group's ID, display name and member count, plus static checks that classify a
 * group ID against fixed limits. Identity is the group ID alone, because equals and hashCode
 * compare only mGroupId. Two instances with different names or counts are therefore equal if their
 * IDs match, and compareTo orders groups by descending ID.
 */
package com.lannozo.superapp4doctor.plugins.FunsManager;

/**
 * 文件功能:粉丝按组存储实例类
 */

public class CFunsGroup implements Comparable<CFunsGroup> {
    public final static int NOT_VALID_GROUP_ID = -1;    //非有效分组ID
    public final static int UN_DISPATCH_GROUP = 0; //未分组
    public final static int SYSTEM_GROUP_ID_MAX = 100; //系统预定义分组最大值

    public final static int FUNS_GROUP_NAME_MAX_LEN = 16;

    private int mGroupId;   //分组ID
    private String mGroupName;  //分组名称
    private long mFunsCount; //分组内粉丝人数

    /**
     * IDs below 100 count as system groups, with no lower bound, so 0 (ungrouped) and -1 also
     * qualify.
     */
    public static boolean isSystemGroup(int groupid) {
        return groupid < SYSTEM_GROUP_ID_MAX;
    }

    /**
     * Any ID from 0 upward passes, and only -1 or lower fails.
     */
    public static boolean isValidGroup(int groupid) {
        return groupid > NOT_VALID_GROUP_ID;
    }

    public int getmGroupId() {
        return mGroupId;
    }

    public void setmGroupId(int mGroupId) {
        this.mGroupId = mGroupId;
    }

    public String getmGroupName() {
        return mGroupName;
    }

    public void setmGroupName(String mGroupName) {
        this.mGroupName = mGroupName;
    }

    public long getmFunsCount() {
        return mFunsCount;
    }

    public void setmFunsCount(long mFunsCount) {
        this.mFunsCount = mFunsCount;
    }

    @Override
    public int hashCode() {
        return this.mGroupId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (null == obj || this.getClass() != obj.getClass()) {
            return false;
        }

        if (obj instanceof CFunsGroup) {
            return ((CFunsGroup) obj).mGroupId == this.mGroupId;
        }

        return false;
    }

    @Override
    public int compareTo(CFunsGroup group) {
        int result = 1;

        if (null != group) {
            if (this.mGroupId > group.mGroupId) {
                result = -1;
            } else if (this.mGroupId < group.mGroupId) {
                result = 1;
            } else {
                result = 0;
            }
        }

        return result;
    }
}
