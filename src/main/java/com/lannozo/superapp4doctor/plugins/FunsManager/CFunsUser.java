/*
 * Data holder for one fan: two identifiers, an avatar URL, a nickname, a remark, a group ID and an
 * opaque data string. The group ID decides which CFunsGroupFillData will accept the user. Identity
 * is the pair of openId and unionId only, so changing the group, nickname or remark leaves a user
 * equal to its old copy.
 */
package com.lannozo.superapp4doctor.plugins.FunsManager;

import com.lannozo.superapp4doctor.utils.image.ImageHelper;

/**
 * 文件功能:粉丝实例类
 */

public class CFunsUser {

    private String mOpenId; //openId
    private String mUnionId; //unionid
    private String mHeadUrl;	//头像URL
    private String mNickName;	//昵称
    private String mRemark;	    //备注名称
    /**
     * This value must equal the group's ID for CFunsGroupFillData to accept the user.
     */
    private int mGroupId;   //所在分组
    private String mWxJsonData; //好友在微信里的数据

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (null == obj || this.getClass() != obj.getClass()) {
            return false;
        }

        CFunsUser that = (CFunsUser) obj;

        // Null-safe comparison in which two null openIds match but a null and a non-null don't;
        // the unionId check below follows the same rule.
        if (this.mOpenId != null ? !this.mOpenId.equals(that.mOpenId) : that.mOpenId != null) {
            return false;
        }

        return this.mUnionId != null ? this.mUnionId.equals(that.mUnionId) : that.mUnionId == null;

    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals in the usual 31-multiplier form, so equal users
        // hash alike. A user with both fields null hashes to 0.
        int result = this.mOpenId != null ? this.mOpenId.hashCode() : 0;
        result = 31 * result + (this.mUnionId != null ? this.mUnionId.hashCode() : 0);
        return result;
    }

    public String getmOpenId() {
        return mOpenId;
    }

    public void setmOpenId(String mOpenId) {
        this.mOpenId = mOpenId;
    }

    public String getmUnionId() {
        return mUnionId;
    }

    public void setmUnionId(String mUnionId) {
        this.mUnionId = mUnionId;
    }

    public String getmHeadUrl() {
        return mHeadUrl;
    }

    public void setmHeadUrl(String mHeadUrl) {
        this.mHeadUrl = mHeadUrl;
    }

    /**
     * Gets the displayed avatar by passing the stored head URL, with the SIZE_132 type, to
     * ImageHelper.translateWxUrl. mHeadUrl itself stays unchanged.
     */
    public String getShowUrl() {
        return ImageHelper.translateWxUrl(mHeadUrl, ImageHelper.WxUrlType.SIZE_132);
    }

    public String getmNickName() {
        return mNickName;
    }

    public void setmNickName(String mNickName) {
        this.mNickName = mNickName;
    }

    public String getmRemark() {
        return mRemark;
    }

    public void setmRemark(String mRemark) {
        this.mRemark = mRemark;
    }

    public int getmGroupId() {
        return mGroupId;
    }

    public void setmGroupId(int mGroupId) {
        this.mGroupId = mGroupId;
    }

    public String getmWxJsonData() {
        return mWxJsonData;
    }

    public void setmWxJsonData(String mWxJsonData) {
        this.mWxJsonData = mWxJsonData;
    }
}
