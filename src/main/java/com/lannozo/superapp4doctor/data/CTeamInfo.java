/*
 * Holds a team's relation id, group name and group id together with its cloud storage info, kept
 * both as a CloudData object and as a JSON string.
 */
package com.lannozo.superapp4doctor.data;

import com.tencent.qhcommlib.Config.CloudData;

public class CTeamInfo {
    private long mTeamId;//团队医生关系id
    private String mTeamName;//群名称
    private long mGroupId;//群id

    /**
     * Both cloud fields start null and are set independently; nothing here keeps the object and
     * the JSON string in step.
     */
    private CloudData cloudData = null;// 云存储信息
    private String cloudJsonData = null;// 云存储信息

    public long getmTeamId() {
        return mTeamId;
    }
    public void setmTeamId(long mTeamId) {
        this.mTeamId = mTeamId;
    }
    public String getmTeamName() {
        return mTeamName;
    }
    public void setmTeamName(String mTeamName) {
        this.mTeamName = mTeamName;
    }
    public long getmGroupId() {
        return mGroupId;
    }
    public void setmGroupId(long mGroupId) {
        this.mGroupId = mGroupId;
    }
    public CloudData getCloudData() {
        return cloudData;
    }

    public void setCloudData(CloudData cloudData) {
        this.cloudData = cloudData;
    }

    public String getCloudJsonData() {
        return cloudJsonData;
    }

    public void setCloudJsonData(String cloudJsonData) {
        this.cloudJsonData = cloudJsonData;
    }
}
