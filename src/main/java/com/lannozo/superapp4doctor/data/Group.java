package com.lannozo.superapp4doctor.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 群会话. Members are keyed by uin.
 */
public class Group extends Conversation {

    /**
     * GroupLogoMaker lays out at most nine member logos.
     */
    private static final int MAX_LOGO_MEMBER_COUNT = 9;

    private ConcurrentMap<Long, GroupMember> mMembers = new ConcurrentHashMap<Long, GroupMember>();

    private long            mTeamId;
    private int             mStatus;
    private int             mGroupType;
    private long            mExitTime;
    private long            mCreateTime;
    private long            mCreator;

    /**
     * Set through setLatestMessageSequence, read through getLastMessageSequence.
     */
    private long            mLastMessageSequence;
    private long            mLastUnreadSendSequence;
    private long            mUnreadSendCount;

    private String          mIconUrl;
    private long            mBaseTimeStamp;
    private long            mExtendTimeStamp;

    /**
     * Nothing sets it yet, so it stays false.
     */
    private boolean         mHasMention;

    /**
     * Always 0 for every Group instance.
     */
    @Override
    public int getType() {
        return 0;
    }

    public void setMembers(ConcurrentMap<Long, GroupMember> members) {
        mMembers = members;
    }

    public ConcurrentMap<Long, GroupMember> getMembers() {
        return mMembers;
    }

    /**
     * Adds the member, or replaces the one with the same uin.
     */
    public void insertMember(GroupMember member) {
        mMembers.put(member.getUin(), member);
    }

    /**
     * Null when the uin is not a member.
     */
    public GroupMember getSpecificMember(long uin) {
        return mMembers.get(uin);
    }

    /**
     * The uins whose logos make up the group logo: the members still in the group (exit time not
     * after join time), earliest joined first (ties by uin), at most nine. Derived from the
     * members on every call, so it follows member changes.
     */
    public List<Long> getGroupLogoUinList() {
        List<GroupMember> activeMembers = new ArrayList<GroupMember>();
        for (GroupMember member : mMembers.values()) {
            if (member.getExitTime() <= member.getJoinTime()) {
                activeMembers.add(member);
            }
        }

        Collections.sort(activeMembers, new Comparator<GroupMember>() {
            @Override
            public int compare(GroupMember lhs, GroupMember rhs) {
                if (lhs.getJoinTime() != rhs.getJoinTime()) {
                    return lhs.getJoinTime() < rhs.getJoinTime() ? -1 : 1;
                }
                if (lhs.getUin() != rhs.getUin()) {
                    return lhs.getUin() < rhs.getUin() ? -1 : 1;
                }
                return 0;
            }
        });

        List<Long> uins = new ArrayList<Long>();
        for (GroupMember member : activeMembers) {
            if (uins.size() >= MAX_LOGO_MEMBER_COUNT) {
                break;
            }
            uins.add(member.getUin());
        }
        return uins;
    }

    public void setTeamId(long teamId) {
        mTeamId = teamId;
    }

    public long getTeamId() {
        return mTeamId;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setGroupType(int groupType) {
        mGroupType = groupType;
    }

    public int getGroupType() {
        return mGroupType;
    }

    public void setExitTime(long exitTime) {
        mExitTime = exitTime;
    }

    public long getExitTime() {
        return mExitTime;
    }

    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }

    public void setCreator(long creator) {
        mCreator = creator;
    }

    public void setLatestMessageSequence(long sequence) {
        mLastMessageSequence = sequence;
    }

    public long getLastMessageSequence() {
        return mLastMessageSequence;
    }

    public void setLastUnreadSendSequence(long sequence) {
        mLastUnreadSendSequence = sequence;
    }

    public void setUnreadSendCount(long count) {
        mUnreadSendCount = count;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setBaseTimeStamp(long timeStamp) {
        mBaseTimeStamp = timeStamp;
    }

    public void setExtendTimeStamp(long timeStamp) {
        mExtendTimeStamp = timeStamp;
    }

    public boolean isHasMention() {
        return mHasMention;
    }
}
