package com.lannozo.superapp4doctor.data;

/**
 * The inform banner shown on top of a group chat.
 */
public class InformEntry {

    public enum InformType {
        ARTICLE,
        NEW_MAN_TASK
    }

    private InformType      mInformType;
    private long            mRecID;
    private long            mUin;
    private String          mUserName;
    private String          mTitle;
    private String          mTime;
    private String          mUrl;
    private String          mIntentTitle;

    public void setInformType(InformType informType) {
        mInformType = informType;
    }

    public InformType getInformType() {
        return mInformType;
    }

    public void setRecID(long recID) {
        mRecID = recID;
    }

    public long getRecID() {
        return mRecID;
    }

    public void setUin(long uin) {
        mUin = uin;
    }

    public long getUin() {
        return mUin;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Already formatted for display.
     */
    public void setTime(String time) {
        mTime = time;
    }

    public String getTime() {
        return mTime;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setIntentTitle(String intentTitle) {
        mIntentTitle = intentTitle;
    }
}
