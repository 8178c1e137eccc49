/*
 * Caches groups and their fans in memory, in one shared instance: a group-id-to-fill-data map, an
 * openid-to-user map and the set of all fan openids. A reload starts at ansyUpdateFunsGroupList.
 * The group-list response replaces the group map. The fan openids are then fetched page by page
 * through a cursor, and user info is requested in batches of at most 50. Each returned user is
 * filed into the all-users map and into its group. Moves and renames go to the server first and
 * touch the cache only when the server reports success. Results reach registered IFunsTaskListener
 * objects, and shared collections are guarded by locking on the collection itself.
 */
package com.lannozo.superapp4doctor.plugins.FunsManager;

import android.text.TextUtils;

import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 维护以下数据：
 * 1、所有的分组数据以及每个组下的粉丝数据
 * 2、所有的粉丝数据
 */
public class FunsGroupDataManager {

    /**
     * Batch size for user-info requests; updateFunsUserInfo splits the openid set into chunks of
     * this size, so 120 ids become requests of 50, 50 and 20.
     */
    private static final int MAX_OPEN_ID_LIST = 50;//一次最多只取50个粉丝资料

    /**
     * Created eagerly; the constructor is public, so other instances can still be made, each with
     * its own separate caches and listeners.
     */
    private static FunsGroupDataManager INSTANCE = new FunsGroupDataManager();

    public static FunsGroupDataManager getInstance() {
        return INSTANCE;
    }

    private boolean mIsInit = false;
    /**
     * Rebuilt from scratch when a group-list response arrives, and also given placeholder entries
     * by addFunsUser for group ids the server list did not include.
     */
    private HashMap<Integer, CFunsGroupFillData> mGroupId2FillDataMap = new HashMap<Integer, CFunsGroupFillData>();
    //监听器，数据有更新时回调通知
    public interface IFunsTaskListener {
        //分组更新完成
        void onTaskUpdateGroupListComplete(int nRet);

        //粉丝更新完成
        void onTaskUpdateFunsInfoComplete(int nRet);

        //粉丝转移完成
        void onMoveFunsUserResult(int nRet);

        //数据发生变化
        void onDataChange(int nRet);
    }


    /**
     * Listeners are compared by identity; all iteration and changes happen while holding this
     * list's lock.
     */
    protected List<IFunsTaskListener> mListeners = new ArrayList<FunsGroupDataManager.IFunsTaskListener>();
    HashMap<String, CFunsUser> mAllFunsUsers = new HashMap<String, CFunsUser>();//所有的粉丝信息
    /**
     * Filled by paging; its size is compared with the server total to stop paging and with the
     * answered set to detect completion.
     */
    Set<String> mOpenIds = new HashSet<String>();//所有的粉丝的openid
    /**
     * Ids whose user-info request has answered during the current reload.
     */
    Set<String> mComplateOpenIds = new HashSet<String>();//完成了资料获取的openid

    public FunsGroupDataManager() {
    }

    public void init() {

    }

    public void unInit() {
        synchronized (mGroupId2FillDataMap) {
            mGroupId2FillDataMap.clear();
        }

        synchronized (mAllFunsUsers) {
            mAllFunsUsers.clear();
        }

        synchronized (mOpenIds) {
            mOpenIds.clear();
        }

        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    /**
     * 根据分组id获取该组的分组数据
     *
     * @return 返回分组数据, 如果不存在该分组，则返回null
     */
    public CFunsGroupFillData getFunsGroupData(int groupID) {
        synchronized (mGroupId2FillDataMap) {
            // The lock is held only for the lookup; callers then use the returned object outside
            // the lock.
            return mGroupId2FillDataMap.containsKey(groupID) ? mGroupId2FillDataMap.get(groupID) : null;
        }
    }

    /**
     * 根据分组id获取该组的组名
     *
     * @return 返回分组的名字, 如果不存在该分组，则返回""
     */
    public String getFunsGroupName(int groupId) {
        // Starts as the empty string so that a missing group, or a group without info, yields ""
        // rather than null.
        String strGroupName = "";
        CFunsGroupFillData funsGroupFillData = getFunsGroupData(groupId);
        if (funsGroupFillData != null) {
            CFunsGroup funsGroup = funsGroupFillData.getmGroupInfo();
            if (funsGroup != null) {
                strGroupName = funsGroup.getmGroupName();
            }
        }
        return strGroupName;
    }

    /**
     * 根据分组id获取该分组下所有粉丝列表
     *
     * @return 返回分组下的成员信息
     */
    public List<CFunsUser> getGroupFunsUser(int groupID) {
        CFunsGroupFillData funsGroupFillData = getFunsGroupData(groupID);
        // A missing group gives a fresh empty list, never null.
        return funsGroupFillData != null ? funsGroupFillData.getFunsUserList() : new ArrayList<CFunsUser>();
    }

    /**
     * 根据分组id获取该分组下的粉丝数量
     *
     * @return 返回分组下的成员数量
     */
    public int getGroupFunsUserSize(int groupID) {
        CFunsGroupFillData funsGroupFillData = getFunsGroupData(groupID);
        return funsGroupFillData != null ? funsGroupFillData.getFunsUserListSize() : 0;
    }

    /**
     * 获取所有的粉丝信息
     *
     * @return 返回所有的粉丝信息列表
     */
    public List<CFunsUser> getGroupAllFunsUser() {
        // References are copied under the lock so callers can iterate without holding it; the user
        // objects themselves stay shared with the cache.
        List<CFunsUser> funsUsers = new ArrayList<CFunsUser>();
        synchronized (mAllFunsUsers) {
            funsUsers.addAll(mAllFunsUsers.values());
        }
        return funsUsers;
    }

    /**
     * 获取所有的分组信息，包括组下粉丝
     *
     * @return 返回所有的分组列表和所有的粉丝信息
     */
    public List<CFunsGroupFillData> getFunsGroupList() {
        List<CFunsGroupFillData> funsGroupList = new ArrayList<CFunsGroupFillData>();
        synchronized (mGroupId2FillDataMap) {
            funsGroupList.addAll(mGroupId2FillDataMap.values());
        }
        return funsGroupList;
    }

    /**
     * 获取所有的原始分组信息，没有组下粉丝
     *
     * @return 返回所有的分组列表,不包括粉丝信息
     */
    public List<CFunsGroup> getFunsGroupOrgList() {
        List<CFunsGroup> funsGroupList = new ArrayList<CFunsGroup>();
        synchronized (mGroupId2FillDataMap) {
            for (CFunsGroupFillData funsGroupFillData : mGroupId2FillDataMap.values()) {
                // Entries whose group info is unset are skipped, so this list can be shorter than
                // the one from getFunsGroupList.
                if (funsGroupFillData.getmGroupInfo() == null) {
                    continue;
                }

                funsGroupList.add(funsGroupFillData.getmGroupInfo());
            }
        }
        return funsGroupList;
    }

    /**
     * 判断是否已存在该名字的分组
     *
     * @return 返回查找的结果，是否有该分组
     */
    public boolean isExistFunsGroupName(String funsGroupName) {
        boolean bIsExistGroupName = false;
        synchronized (mGroupId2FillDataMap) {
            // Linear scan over all groups that stops at the first name match.
            for (CFunsGroupFillData iter : mGroupId2FillDataMap.values()) {
                if (iter.isEqueGroupName(funsGroupName)) {
                    bIsExistGroupName = true;
                    break;
                }
            }
        }

        return bIsExistGroupName;
    }

    /**
     * 添加分组，已存在的同id分组会被替换
     */
    public void addFunsGroup(CFunsGroup newFunsGroup) {
        if (newFunsGroup != null) {
            int newGroupID = newFunsGroup.getmGroupId();
            synchronized (mGroupId2FillDataMap) {
                // A new fill data is always built, so replacing an existing id drops that group's
                // cached member list until its fans are added again.
                CFunsGroupFillData funsGroupFillData = new CFunsGroupFillData();
                funsGroupFillData.setmGroupInfo(newFunsGroup);
                mGroupId2FillDataMap.put(newGroupID, funsGroupFillData);
            }
        }
    }

    /**
     * 根据分组名获取分组ID.
     *
     * @return 返回分组ID, 如果不存在该分组，则返回-1
     */
    public int getGroupIdByName(String funsGroupName) {
        synchronized (mGroupId2FillDataMap) {
            // If two groups share a name, which id is returned depends on HashMap iteration order;
            // -1 means no match.
            for (CFunsGroupFillData iter : mGroupId2FillDataMap.values()) {
                if (iter.isEqueGroupName(funsGroupName)) {
                    return iter.getGroupId();
                }
            }
        }

        return -1;
    }


    /**
     * Files a user into the group given by the user's own group id. If that group is not cached,
     * it first creates a placeholder group carrying only the id, so fans of groups absent from the
     * group list still have an entry.
     */
    private void addFunsUser(CFunsUser newFunsUser) {
        if (newFunsUser != null) {
            int oldGroupID = newFunsUser.getmGroupId();
            synchronized (mGroupId2FillDataMap) {
                CFunsGroupFillData funsGroupFillData = mGroupId2FillDataMap.get(oldGroupID);
                if (funsGroupFillData == null) {
                    funsGroupFillData = new CFunsGroupFillData();
                    CFunsGroup newFunsGroup = new CFunsGroup();
                    newFunsGroup.setmGroupId(oldGroupID);
                    funsGroupFillData.setmGroupInfo(newFunsGroup);
                    mGroupId2FillDataMap.put(oldGroupID, funsGroupFillData);
                }

                funsGroupFillData.addFunsUser(newFunsUser);
            }
        }
    }

    /*
    * strOpenID 要移动的粉丝的openID
    * nToGroupID 移动到的分组
     */
    private void moveFunsUserFromNewwork(final String strOpenID, final int nToGroupID) {
        // Server-first move: the cache changes only in the response callback and only on success,
        // while listeners receive the server code in either case. If the request cannot be issued,
        // -1 is reported straight away.
        long lRet = NetManagerWrapper.instance().moveWxFunsToGroup(SupperAppDoctorUtils.getAccountId(), SupperAppDoctorUtils.getTeamId(),
                nToGroupID, strOpenID, new NetManagerResponseHandler() {
            @Override
            public void onWxGroupMoveGroup(long lID, int res) {
                super.onWxGroupMoveGroup(lID, res);
                if (ErrorCode.isResultSuccess(res)) {
                    // getFunsUser returns null for an openid not in the cache, and
                    // moveFunsUserFromCache then does nothing for it.
                    moveFunsUserFromCache(getFunsUser(strOpenID), nToGroupID);
                }
                notifyMoveFunsUserResult(res);
            }
        });

        if (ErrorCode.isReturnFailed(lRet)) {
            notifyMoveFunsUserResult(-1);
        }
    }

    /*
    * strOpenIDs 要移动的粉丝的openID列表
    * nToGroupID 移动到的分组
     */
    private void moveFunsUserFromNewwork(final List<String> strOpenIDs, final int nToGroupID) {
        // One request covers the whole list; on success every listed id is moved in the cache,
        // then a single result notification follows.
        long lRet = NetManagerWrapper.instance().moveWxFunsToGroup(SupperAppDoctorUtils.getAccountId(), SupperAppDoctorUtils.getTeamId(),
                nToGroupID, strOpenIDs, new NetManagerResponseHandler() {
            @Override
            public void onWxGroupMoveGroup(long lID, int res) {
                super.onWxGroupMoveGroup(lID, res);
                if (ErrorCode.isResultSuccess(res)) {
                    for (String strOpenID : strOpenIDs) {
                        moveFunsUserFromCache(getFunsUser(strOpenID), nToGroupID);
                    }
                }
                notifyMoveFunsUserResult(res);
            }
        });

        if (ErrorCode.isReturnFailed(lRet)) {
            notifyMoveFunsUserResult(-1);
        }
    }

    /**
     * Example: a user in group 3 moved to 7 is removed from group 3's list, given group id 7, then
     * added to group 7's entry, which is created if absent. addFunsUser takes the same lock again,
     * which Java monitors allow, so removal and re-adding happen under one continuous hold.
     */
    private void moveFunsUserFromCache(CFunsUser user, int nToGroupID) {
        if (user != null) {
            int oldGroupID = user.getmGroupId();
            synchronized (mGroupId2FillDataMap) {
                if (mGroupId2FillDataMap.containsKey(oldGroupID)) {
                    CFunsGroupFillData funsGroupFillData = mGroupId2FillDataMap.get(oldGroupID);
                    funsGroupFillData.removeFunsUser(user.getmOpenId());
                }

                user.setmGroupId(nToGroupID);
                addFunsUser(user);
            }
        }
    }

    /**
     * 异步修改分组的名字
     */
    public void ansyChangeName(final int groupID, final String newName) {
        // The result is reported through onDataChange with the server code. The cached name
        // changes only on success, and only if the group is cached.
        long lRet = NetManagerWrapper.instance().updateWxFunsGroupName(SupperAppDoctorUtils.getAccountId(),
                SupperAppDoctorUtils.getTeamId(), groupID, newName, new NetManagerResponseHandler() {
                    @Override
                    public void onWxGroupChangeName(long lID, int res) {
                        super.onWxGroupChangeName(lID, res);
                        if (ErrorCode.isResultSuccess(res)) {
                            CFunsGroupFillData funsGroupFillData = getFunsGroupData(groupID);
                            CFunsGroup funsGroup = funsGroupFillData != null ? funsGroupFillData.getmGroupInfo() : null;
                            if (funsGroup != null) {
                                funsGroup.setmGroupName(newName);
                            }
                        }
                        notifyDataChange(res);
                    }
                });

        if (ErrorCode.isReturnFailed(lRet)) {
            notifyDataChange(-1);
        }
    }

    public CFunsUser getFunsUser(String openID) {
        CFunsUser resultFansUser = null;
        synchronized (mAllFunsUsers) {
            resultFansUser = mAllFunsUsers.containsKey(openID) ? mAllFunsUsers.get(openID) : null;
        }

        return resultFansUser;
    }

    /**
     * 异步移动粉丝
     *
     * @param openId:用户ID
     */
    public void ansyMoveFunsUser(String openId, int toGroupId) {
        // A null or empty id is dropped silently, without any listener notification.
        if (TextUtils.isEmpty(openId)) {
            return;
        }
        moveFunsUserFromNewwork(openId, toGroupId);
    }

    /**
     * 异步移动多个粉丝
     *
     * @param openIDs:粉丝ID列表
     */
    public void ansyMoveFunsUser(List<String> openIDs, int toGroupId) {
        // A null or empty list returns without a request or a notification.
        if (openIDs == null || openIDs.isEmpty()) {
            return;
        }
        moveFunsUserFromNewwork(openIDs, toGroupId);
    }

    /**
     * @param listener:注册回调监听
     */
    public void addListener(IFunsTaskListener listener) {
        synchronized (mListeners) {
            // The identity check keeps one listener from being registered twice.
            for (IFunsTaskListener iter : mListeners) {
                if (iter == listener) {
                    return;
                }
            }

            mListeners.add(listener);
        }
    }

    /**
     * @param listener:反注册回调监听
     */
    public void removeListener(IFunsTaskListener listener) {
        synchronized (mListeners) {
            for (IFunsTaskListener iter : mListeners) {
                if (iter == listener) {
                    // Breaking right after the removal stops the for-each iterator from advancing
                    // over a modified list, which would throw ConcurrentModificationException.
                    mListeners.remove(listener);
                    break;
                }
            }
        }
    }

    /**
     * 通知所有注册者组信息更新完成回调
     */
    protected void notifyGroupComplete(final int nRet) {
        // Listeners run on a background thread, after this method has returned, while that thread
        // holds the listener lock.
        AppCore.postToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (IFunsTaskListener iter : mListeners) {
                        if (iter != null) {
                            iter.onTaskUpdateGroupListComplete(nRet);
                        }
                    }
                }
            }
        });
    }

    /**
     * 通知所有注册者粉丝移动完成回调
     */
    protected void notifyMoveFunsUserResult(int nRet) {
        // Unlike the other notifiers, this one runs synchronously on the current thread: the
        // network callback thread, or the caller whose request failed to start.
        synchronized (mListeners) {
            for (IFunsTaskListener iter : mListeners) {
                if (iter != null) {
                    iter.onMoveFunsUserResult(nRet);
                }
            }
        }
    }

    /**
     * 通知所有注册者粉丝信息更新完成回调
     */
    protected void notifyFunsInfoComplete(final int nRet) {
        AppCore.postToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (IFunsTaskListener iter : mListeners) {
                        if (iter != null) {
                            iter.onTaskUpdateFunsInfoComplete(nRet);
                        }
                    }
                }
            }
        });
    }

    /**
     * 通知所有注册者数据发生变化
     */
    protected void notifyDataChange(final int nRet) {
        AppCore.postToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (IFunsTaskListener iter : mListeners) {
                        if (iter != null) {
                            iter.onDataChange(nRet);
                        }
                    }
                }
            }
        });
    }


    /**
     * 加载所有的分组信息列表，异步
     */
    public void ansyUpdateFunsGroupList() {
        // The group request is issued on a pool thread. Listeners hear
        // onTaskUpdateGroupListComplete once from the response callback with the server code, and
        // once here with 0 or -1 for whether the request was issued.
        AppCore.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                boolean isOk = updateFunsGroupList();
                notifyGroupComplete(isOk ? 0 : -1);
            }
        });
    }

    private void processFunsGroup(List<CFunsGroup> funsGroups) {
        synchronized (mGroupId2FillDataMap) {
            // Clearing drops every cached member list; fans return to their groups only when user
            // info is fetched later in the same reload. If the response repeats a group id, the
            // last entry wins.
            mGroupId2FillDataMap.clear();
            for (CFunsGroup funsGroup : funsGroups) {
                addFunsGroup(funsGroup);
            }
        }
    }

    /**
     * 加载所有的分组信息列表
     */
    private boolean updateFunsGroupList() {
        long lRet = NetManagerWrapper.instance().getWxGroupGetGroupInfoList(SupperAppDoctorUtils.getAccountId(),
                SupperAppDoctorUtils.getTeamId(), new NetManagerResponseHandler() {
                    @Override
                    public void onWxGroupGetGroupInfoList(long lID, int nRet, List<CFunsGroup> funsGroups) {
                        super.onWxGroupGetGroupInfoList(lID, nRet, funsGroups);
                        // An error or an empty list leaves the old groups in place, but the fan
                        // reload below still runs.
                        if (ErrorCode.isResultSuccess(nRet) && funsGroups != null && funsGroups.size() > 0) {
                            processFunsGroup(funsGroups);
                        }

                        // Sent before the fan reload starts, so listeners may see the new groups
                        // with empty member lists until user info arrives.
                        notifyGroupComplete(nRet);
                        //更新粉丝数据
                        updateAllFunsUsers();
                    }
                });
        // Reports whether the request was issued, not what the server answered.
        return ErrorCode.isReturnSuccess(lRet);
    }

    private void processFunsUserInfo(CFunsUser funsUser) {
        // Users with an empty openid are ignored entirely; a repeated openid replaces the earlier
        // all-users entry.
        String openID = funsUser.getmOpenId();
        if (!TextUtils.isEmpty(openID)) {
            synchronized (mAllFunsUsers) {
                mAllFunsUsers.put(openID, funsUser);
            }

            addFunsUser(funsUser);
        }
    }

    private void processFunsUserInfoList(List<CFunsUser> userList) {
        for (CFunsUser funsUser : userList) {
            processFunsUserInfo(funsUser);
        }
    }

    private void getFunsUser(final List<String> openIDs) {
        // Ids are counted as done when their request answers. The caller reuses its list, so the
        // batch is copied here; the completion check compares the done set's size with mOpenIds.
        final List<String> batchOpenIDs = new ArrayList<String>(openIDs);

        NetManagerWrapper.instance().getWxFunsUserInfo(SupperAppDoctorUtils.getAccountId(), SupperAppDoctorUtils.getTeamId(),
                openIDs, new NetManagerResponseHandler() {
                    @Override
                    public void onWxGetFunsUserInfo(long lID, int nRet, List<CFunsUser> userInfoList) {
                        super.onWxGetFunsUserInfo(lID, nRet, userInfoList);
                        if (ErrorCode.isResultSuccess(nRet) && userInfoList != null) {
                            processFunsUserInfoList(userInfoList);
                        }
                        // Reports completion once every collected id's request has answered.
                        // It always reports 0, whatever nRet this batch returned.
                        boolean bIsAllAnswered;
                        // Failed batches also count as answered, so their users stay absent from
                        // the cache without blocking completion. Example: 120 ids answered as 50,
                        // 50 and 20 give set sizes of 50, 100 and 120, and only the last response
                        // notifies.
                        synchronized (mComplateOpenIds) {
                            mComplateOpenIds.addAll(batchOpenIDs);
                            bIsAllAnswered = mComplateOpenIds.size() == mOpenIds.size();
                        }
                        if (bIsAllAnswered) {
                            notifyFunsInfoComplete(0);
                        }
                    }
                });
    }


    private void updateFunsUserInfo() {
        // Cleared before any batch is sent, so answers from this reload are not counted together
        // with those of an earlier one.
        synchronized (mComplateOpenIds) {
            mComplateOpenIds.clear();
        }

        List<String> tempOpens = new ArrayList<String>();
        // The whole batching loop holds mOpenIds, so the set cannot change while it is being
        // split.
        synchronized (mOpenIds) {
            for (String iter : mOpenIds) {
                tempOpens.add(iter);
                if (tempOpens.size() >= MAX_OPEN_ID_LIST) {
                    getFunsUser(tempOpens);
                    tempOpens.clear();
                }
            }

            if (tempOpens.size() > 0) {
                getFunsUser(tempOpens);
                tempOpens.clear();
            } else if (mOpenIds.isEmpty()) {
                notifyFunsInfoComplete(0);
            }
        }
    }

    private void updateAllFunsUsers() {
        // Reset before paging so that the set holds only this reload's ids.
        synchronized (mOpenIds) {
            mOpenIds.clear();
        }

        // An empty cursor asks for the first page.
        updateAllUsersOpenId("");
    }

    private void updateAllUsersOpenId(final String nextOpenID) {
        long lRet = NetManagerWrapper.instance().getWxGroupFunsList(SupperAppDoctorUtils.getAccountId(),
                SupperAppDoctorUtils.getTeamId(), nextOpenID, new NetManagerResponseHandler() {
                    @Override
                    public void onWxGroupGetFunsList(long lID, int nRet, List<String> openIDs, int nTotalSize, String nextOpenId) {
                        super.onWxGroupGetFunsList(lID, nRet, openIDs, nTotalSize, nextOpenId);
                        // Ids accumulate across pages in a set, so an id repeated on two pages
                        // counts once.
                        if (ErrorCode.isResultSuccess(nRet) && openIDs != null) {
                            synchronized (mOpenIds) {
                                mOpenIds.addAll(openIDs);
                            }
                        }

                        // 出错、没有下一页或已取全时停止翻页
                        boolean bIsFinished = !ErrorCode.isResultSuccess(nRet)
                                || TextUtils.isEmpty(nextOpenId) || (nTotalSize == mOpenIds.size());
                        // Example: with a total of 120, a first page of 100 ids and a next cursor
                        // leads to another request. A second page of 20 brings the set to 120 and
                        // stops paging even if a cursor came back.
                        if (bIsFinished) {
                            updateFunsUserInfo();
                        } else {
                            updateAllUsersOpenId(nextOpenId);
                        }
                    }
                });

        // If a page request cannot be issued, the batches go out with whatever ids were collected
        // so far.
        if (ErrorCode.isReturnFailed(lRet)) {
            updateFunsUserInfo();
        }
    }


}
