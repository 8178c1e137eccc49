/*
 * Keeps the members of one fan group in a map keyed by openId, together with the CFunsGroup they
 * belong to. A user is accepted only when its group ID matches the stored group's ID, so
 * setmGroupInfo must be called before adding anyone. Reads and writes of the map synchronize on
 * the map itself, so listing and sizing can run while other threads add or remove members.
 */
package com.lannozo.superapp4doctor.plugins.FunsManager;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 文件功能:粉丝组丰富数据，即存储每个分组内的粉丝
 */

public class CFunsGroupFillData {
    private CFunsGroup mGroupInfo;  //粉丝分组信息
    /**
     * Because the map is keyed by openId, adding a user whose openId is already present replaces
     * the earlier entry.
     */
    private HashMap<String, CFunsUser> mFunsUserMap = new HashMap<>();  //组内粉丝列表

    public CFunsGroup getmGroupInfo() {
        // Writes the live member count into the group before returning it, so callers see the
        // current size rather than any count set earlier.
        this.mGroupInfo.setmFunsCount(this.mFunsUserMap.size());
        return mGroupInfo;
    }

    public void setmGroupInfo(CFunsGroup mGroupInfo) {
        this.mGroupInfo = mGroupInfo;
    }

    /**
     * Returns false when the group or the user is null, so users are silently dropped while no
     * group is set.
     */
    private boolean isThisGroup(CFunsUser user) {
        return (null != this.mGroupInfo && null != user && this.mGroupInfo.getmGroupId() == user.getmGroupId());
    }

    //添加粉丝用户
    public void addFunsUser(CFunsUser user) {
        if (null != user && !TextUtils.isEmpty(user.getmOpenId())) {
            boolean bSame = isThisGroup(user);
            if (bSame) {
                synchronized (this.mFunsUserMap) {
                    this.mFunsUserMap.put(user.getmOpenId(), user);
                }
            }
        }
    }

    //移除粉丝用户--》根据openid
    public void removeFunsUser(CFunsUser funsUser) {
        // Removal by object happens only for a user of this group, while the string overload below
        // removes by openId without that check.
        boolean bSame = isThisGroup(funsUser);
        if (bSame) {
            removeFunsUser(funsUser.getmOpenId());
        }
    }

    //移除粉丝用户--》根据openid
    public void removeFunsUser(String openid) {
        if (!TextUtils.isEmpty(openid)) {
            synchronized (this.mFunsUserMap) { //移除同步
                this.mFunsUserMap.remove(openid);
            }
        }
    }

    //组内所有组员
    public List<CFunsUser> getFunsUserList() {
        // Returns a copied snapshot, so callers can iterate without the lock and later changes
        // don't show up in it.
        List<CFunsUser> retVal = new ArrayList<>();
        synchronized (this.mFunsUserMap) {
            retVal.addAll(this.mFunsUserMap.values());
        }

        return retVal;
    }

    //组内组员个数
    public int getFunsUserListSize() {
        synchronized (this.mFunsUserMap) {
            return this.mFunsUserMap.size();
        }
    }

    //群名称相同
    public boolean isEqueGroupName(String nickname) {
        return (!TextUtils.isEmpty(nickname) && null != this.mGroupInfo && nickname.equals(this.mGroupInfo.getmGroupName()));
    }

    //群名称
    public String getGroupName() {
        return (null != this.mGroupInfo) ? this.mGroupInfo.getmGroupName() : "";
    }

    //群ID
    public int getGroupId() {
        // Returns -1 to signal that no group has been set yet.
        return (null != this.mGroupInfo) ? this.mGroupInfo.getmGroupId() : CFunsGroup.NOT_VALID_GROUP_ID;
    }

}
