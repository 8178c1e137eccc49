package com.lannozo.superapp4doctor.data;

/**
 * Change record for one group, the group-side twin of UserInfoUpdate. The server sends one
 * timestamp (setTimeStamp) for the whole record besides the picture's own, so the base and info
 * (extend) sections both read that one value.
 */
public class GroupInfoUpdate {
    private long            mGroupID;
    private long            mCompanyId;

    /**
     * Read back through getBaseTimeStamp and getInfoTimeStamp.
     */
    private long            mTimeStamp;

    private boolean         mPicUpdated;
    private String          mPicUrl;
    private long            mPicTimeStamp;

    private boolean         mBaseUpdated;
    private GroupBaseInfo   mBaseInfo;

    private boolean         mExtendUpdated;
    private GroupExtendInfo mExtendInfo;

    public void setGroupID(long groupID) {
        mGroupID = groupID;
    }

    public long getGroupID() {
        return mGroupID;
    }

    public void setCompanyId(long companyId) {
        mCompanyId = companyId;
    }

    public long getCompanyId() {
        return mCompanyId;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    public long getBaseTimeStamp() {
        return mTimeStamp;
    }

    public long getInfoTimeStamp() {
        return mTimeStamp;
    }

    public void setPicUpdated(boolean updated) {
        mPicUpdated = updated;
    }

    public boolean isPicUpdated() {
        return mPicUpdated;
    }

    public void setPicUrl(String picUrl) {
        mPicUrl = picUrl;
    }

    public void setPicTimeStamp(long picTimeStamp) {
        mPicTimeStamp = picTimeStamp;
    }

    public long getPicTimeStamp() {
        return mPicTimeStamp;
    }

    public void setBaseUpdated(boolean updated) {
        mBaseUpdated = updated;
    }

    public boolean isBaseUpdated() {
        return mBaseUpdated;
    }

    public void setBaseInfo(GroupBaseInfo baseInfo) {
        mBaseInfo = baseInfo;
    }

    public GroupBaseInfo getGroupBaseInfo() {
        return mBaseInfo;
    }

    public void setExtendUpdated(boolean updated) {
        mExtendUpdated = updated;
    }

    public boolean isExtendUpdated() {
        return mExtendUpdated;
    }

    public void setExtendInfo(GroupExtendInfo extendInfo) {
        mExtendInfo = extendInfo;
    }

    public GroupExtendInfo getExtendInfo() {
        return mExtendInfo;
    }
}
