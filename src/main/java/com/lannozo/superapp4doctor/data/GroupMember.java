package com.lannozo.superapp4doctor.data;

/**
 * One member of a group. A member has left when getExitTime() > getJoinTime().
 */
public class GroupMember {
    private long            mUin;
    private String          mNickName;
    private long            mJoinTime;
    private long            mExitTime;
    private long            mTimeStamp;

    /**
     * 0 member, 2 admin, 99 creator.
     */
    private int             mIdentity;

    public void setUin(long uin) {
        mUin = uin;
    }

    public long getUin() {
        return mUin;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setJoinTime(long joinTime) {
        mJoinTime = joinTime;
    }

    public long getJoinTime() {
        return mJoinTime;
    }

    public void setExitTime(long exitTime) {
        mExitTime = exitTime;
    }

    public long getExitTime() {
        return mExitTime;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setIdentity(int identity) {
        mIdentity = identity;
    }

    public int getIdentity() {
        return mIdentity;
    }
}
