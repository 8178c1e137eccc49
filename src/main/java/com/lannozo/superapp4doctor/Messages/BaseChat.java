/*
 * Base class for chat handlers that keeps a last-sequence record per ID and fills chat entries
 * with display data from the local user and group caches. When a user is not cached, it posts a
 * fetch request instead of waiting, so the name or icon stays unset until a later pass finds the
 * user cached. isNeedUploadFile uses the payload type to decide whether an entry's media still
 * lacks a remote URL. Every access to the last-sequence map locks the map itself.
 */
package com.lannozo.superapp4doctor.Messages;

import android.content.Context;
import android.util.Log;

import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.NotifyObject;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.network.DownIcon;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;

import java.util.Map;
import java.util.TreeMap;

public class BaseChat{
    final int LARGE_NUMBER_MESSAGE = 200;

    protected UserManager mUserManager;
    protected long mUin;
    protected Context mContext;

    /**
     * Stores the owner uin, context and user manager for subclasses; always returns true.
     */
    public boolean init(long lUin, Context context, UserManager userManager) {
        mUin = lUin;
        mContext = context;
        mUserManager = userManager;
        return true;
    }


    /**
     * TreeMap is not synchronized by itself, so each accessor below locks on it; putting an
     * existing ID replaces its record.
     */
    private Map<Long, LocalIDSeqID> mMapLastSeqID= new TreeMap<Long, LocalIDSeqID>();

    protected void putLastSeqID(long lID, LocalIDSeqID ls){
        synchronized (mMapLastSeqID) {

            mMapLastSeqID.put(lID, ls);
        }
    }
    protected LocalIDSeqID getLastSeqID(long lID){
        synchronized (mMapLastSeqID) {

            return mMapLastSeqID.get(lID);
        }
    }
    protected void clearLastSeqID(){
        synchronized (mMapLastSeqID) {

            mMapLastSeqID.clear();
        }
    }

    /**
     * Only CHANGE_NOTIFY entries are touched, and the notify kinds are tested in this order with
     * the first match winning. After adding the name (and the icon for add-friend), each branch
     * writes the notify object back into the entry. A null entry, other payload types and unknown
     * kinds leave the entry unchanged; unknown kinds are only logged.
     */
    protected void tryUpdateNotifyObject(ChatEntry entry){
        if(null == entry){
            return;
        }
        if(entry.getPayloadType() == ChatEntry.PayloadType.CHANGE_NOTIFY) {
            // Used without a null check, so a change-notify entry must carry a notify object.
            NotifyObject notify = entry.getNotifyObject();
            if (notify.isGroupNotifyExit()) {
                NotifyObject.GroupNotify exitNotify = notify.getGroupNotifyExit();
                addNotifyObjectGroupName(notify, exitNotify.getUserUin(), exitNotify.getGroupID());
                entry.setNotifyObject(notify);
            } else if (notify.isGroupNotifyJoin()) {
                NotifyObject.GroupNotify joinNotify = notify.getGroupNotifyJoin();
                addNotifyObjectGroupName(notify, joinNotify.getUserUin(), joinNotify.getGroupID());
                entry.setNotifyObject(notify);
            } else if (notify.isJoinGroupNotify()) {
                NotifyObject.JoinGroupNotify joinGroupNotify = notify.getJoinGroupNotify();
                addNotifyObjectName(notify,joinGroupNotify.getUserUin());
                entry.setNotifyObject(notify);
            } else if (notify.isJoinGroupVerifyNotify()) {
                NotifyObject.JoinGroupVerifyNotify joinGroupVerifyNotify = notify.getJoinGroupVerifyNotify();
                addNotifyObjectName(notify,joinGroupVerifyNotify.getUserUin());
                entry.setNotifyObject(notify);
            } else if (notify.isJoinGroupStatusNotify()) {
                NotifyObject.JoinGroupStatusNotify joinGroupStatusNotify = notify.getJoinGroupStatusNotify();
                addNotifyObjectName(notify,joinGroupStatusNotify.getUserUin());
                entry.setNotifyObject(notify);
            } else if (notify.isExitGroupNotify()) {
                NotifyObject.ExitGroupNotify exitGroupNotify = notify.getExitGroupNotify();
                addNotifyObjectName(notify,exitGroupNotify.getUserUin());
                entry.setNotifyObject(notify);
            } else if (notify.isAddFriendNotify()) {
                NotifyObject.AddFriendNotify addFriendNotify = notify.getAddFriendNotify();
                addNotifyObjectName(notify,addFriendNotify.getDstUin());
                addNotifyObjectIcon(notify,addFriendNotify.getDstUin());
                entry.setNotifyObject(notify);
            } else {
                Log.e("BaseChat:","UnKnown Notify:"+notify.getData());
            }
        }

    }


    /**
     * Puts the logo URI under "u_i" only for a cached user; on a miss it requests the icon with no
     * callback, so the key stays absent this time.
     */
    private void addNotifyObjectIcon(NotifyObject notify, long lUin){
        User u = ChatStorageWrapper.instance().getUserInCache(lUin);
        if(null != u){
            notify.put("u_i",User.getLogoUri(lUin).toString());
        } else if(null == u){
            NetManagerWrapper.instance().getUserIcon(lUin, null);
        }
     }




    /**
     * Sets "u_n" only when the cached user has a non-empty nickname. A cached user with an empty
     * nickname gets neither a name nor a fetch; only a cache miss posts a user-info request.
     */
    private void addNotifyObjectName(NotifyObject notify, long lUin)
    {
        User u = ChatStorageWrapper.instance().getUserInCache(lUin);
        if(null != u && null != u.getNickname() && !u.getNickname().equals("")){
            notify.put("u_n",u.getNickname());
        } else if(null == u) {
            UserInfoManager.getInstance().postGetUserInfoTask(lUin, null);
        }
    }

    /**
     * Prefers the member's nickname inside the group; bRet records whether it was found, and if
     * not the plain user nickname path is used instead.
     */
    private void addNotifyObjectGroupName(NotifyObject notify, long lUin, long lGroupID){
        boolean bRet = false;
        Group group = ChatStorage.instance().getGroupInCache(lGroupID);
        if(null != group){
            GroupMember member = group.getSpecificMember(lUin);
            if(null != member && null != member.getNickName() && !member.getNickName().equals("")){
                notify.put("u_n", member.getNickName());
                bRet = true;
            }
        }

        if(!bRet){
            addNotifyObjectName(notify,lUin);
        }
    }

    /**
     * On a cache hit, copies the nickname (possibly null) into the entry and returns the user. On
     * a miss, it queues an icon download tied to the entry's group and a user-info fetch, then
     * returns null. It also returns null when the wrapper instance is null or the entry is null.
     */
    protected User tryUpdateUserInfo(ChatEntry entry) {
        if(null == entry){
            return null;
        }

        long lUin = entry.getUin();

        User user = null;
        if(ChatStorageWrapper.instance() != null) {
            user = ChatStorageWrapper.instance().getUserInCache(lUin);
            if (user != null) {
                entry.setName(user.getNickname());
            } else {
                DownIcon.getInstance().addUserUin(entry.getGroupId(),lUin,0);
                UserInfoManager.getInstance().postGetUserInfoTask(lUin,null);
            }
        }
        return user;
    }


    /**
     * IMAGE and AUDIO need upload when the original URL is null or empty. SHARE needs upload only
     * when it has a non-empty thumbnail MD5 and no file URL. Every other type returns false. For
     * example, an image whose original URL is "" gives true, and a share with an empty thumbnail
     * MD5 gives false whatever its URL.
     */
    protected boolean isNeedUploadFile(ChatEntry chatEntry) {
        boolean bRet = false;
        if (chatEntry.getPayloadType().equals(ChatEntry.PayloadType.IMAGE)) {
            if (chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL) == null || chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL).equals("")) {
                bRet = true;
            }
        } else if (chatEntry.getPayloadType().equals(ChatEntry.PayloadType.AUDIO)) {
            if (chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL) == null || chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL).equals("")) {
                bRet = true;
            }
        } else if (chatEntry.getPayloadType().equals(ChatEntry.PayloadType.SHARE)) {
            // The share object is used without a null check, so SHARE entries must carry one.
            String strTmp = chatEntry.getShareObject().getThumbMd5();
            if (strTmp != null && !strTmp.equals("") ) {
                if(chatEntry.getShareObject().getFileUrl() == null || chatEntry.getShareObject().getFileUrl().equals("") ){
                    bRet = true;
                }
            }
        }
        return bRet;
    }
}
