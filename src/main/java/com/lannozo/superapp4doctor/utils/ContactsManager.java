/*
 * Singleton that holds the signed-in user's friend uins in a lock-guarded set mirrored to
 * TableContacts, plus a static list of friend-request notifications. initialize registers the push
 * handler and stores the Context, and load then runs. load reads cached contacts from the
 * database, then on a background thread queries the server for friend changes. It applies those
 * changes and persists them, broadcasts INTENT_ACTION_CONTACT_LOADED on the main thread, and calls
 * IContactListeners on the thread pool. Push notifications update the notification list and
 * trigger contact reloads.
 */
package com.lannozo.superapp4doctor.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.utils.FileLog;
import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.TheApplication;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.FriendInfo;
import com.lannozo.superapp4doctor.data.LocalDBStorage;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.LocalStorageUser;
import com.lannozo.superapp4doctor.data.NotifyObject;
import com.lannozo.superapp4doctor.data.TableContacts;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.network.ClientHttpRequest;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerNotifyHandler;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactsManager {
    final static private String TAG = ContactsManager.class.getSimpleName();

    private static ContactsManager _instance = null;

    /**
     * Result codes passed to OnOptContactsListener.OnOptContacts by addContacts, agreeContacts and
     * delContacts.
     */
    public static int RESULT_FAILED = -1;
    public static int RESULT_SUCCESS = 0;


    /**
     * Values returned by getRelationship.
     */
    public static int RELATION_UNKNOWN = 0;
    public static int RELATION_ME = 1;
    public static int RELATION_STRANGER = 2;
    public static int RELATION_FRIEND = 3;
    public static int RELATION_ASSIST = 4;


    /**
     * Guards every read and write of mContactsList, including its replacement in loadContacts.
     */
    private Object mContactLock;

    private Context mContext;
    private TableContacts mTable;
    /**
     * Parsed from the stored "uin" core data by loadContacts and loadContactsNotify. It stays 0
     * until one of them runs.
     */
    private long mUin;
    private long mUinAssist;

    private Set<Long> mContactsList;

    /**
     * Static, so it outlives instances. It makes loadContactsNotify run once until uninitialized
     * resets it.
     */
    private static boolean bContactsNotifyLoaded = false;
    /**
     * Holds at most one entry per source uin, with newly seen senders inserted at the front.
     */
    public static List<FriendNotifyData> friendNotifyDataList = new ArrayList<FriendNotifyData>();

    NetManagerWrapper mWrapper = NetManagerWrapper.instance();

    /**
     * Counts only type 0 entries whose id is above the stored "last_friend_notify_id". For
     * example, with stored id 100 and type 0 ids 98, 101 and 105, the count is 2.
     */
    public long getNewFriendAddCount() {
        long c = 0;

        long idLast = LocalStorageUser.getLongValue("last_friend_notify_id", 0);
        for (FriendNotifyData notifyData : friendNotifyDataList) {
            if (notifyData.type != 0)
                continue;

            if (notifyData.id > idLast)
                c++;
        }

        return c;
    }

    /**
     * Advances the stored id to the highest id of any type in the list, and saves only when that
     * id rose. After this call, getNewFriendAddCount returns 0 until a newer notification arrives.
     */
    public boolean updateLastFriendNotify() {
        boolean bUpdate = false;
        long idLast = LocalStorageUser.getLongValue("last_friend_notify_id", 0);
        Log.i(TAG, "LastFriendNotifyId = " + idLast);
        for (FriendNotifyData notifyData : friendNotifyDataList) {
            if (notifyData.id > idLast) {
                idLast = notifyData.id;
                bUpdate = true;
            }
        }

        if (bUpdate) {
            LocalStorageUser.insertValue("last_friend_notify_id", String.valueOf(idLast));
            LocalStorageUser.save(mContext);
        }

        return bUpdate;
    }


    /**
     * Inner, not static, so each instance is tied to a ContactsManager. strToken and wording are
     * filled only for type 0.
     */
    public class FriendNotifyData {
        public int type; //0：好友加好友,  1:好友请求确认.
        public long id;

        public long srcUin;
        public long destUin;

        //FriendNotify
        public String strToken;
        public String wording;
    }

    /**
     * Keyed by hashCode, so adding the same listener twice keeps one entry. Listeners with equal
     * hash codes replace each other.
     */
    private Map<Integer, OnFriendNotifyListener> mFriendNotifyListenerMap = new HashMap<Integer, OnFriendNotifyListener>();

    public void addFriendNotifyListener(OnFriendNotifyListener listener) {
        mFriendNotifyListenerMap.put(listener.hashCode(), listener);
    }

    public void removeFriendNotifyListener(OnFriendNotifyListener listener) {
        mFriendNotifyListenerMap.remove(listener.hashCode());
    }

    /**
     * Returns the live shared list, not a copy.
     */
    public static List<FriendNotifyData> getLastFriendNotifyList() {
        return friendNotifyDataList;
    }


    /**
     * Registered by initialize. An add-friend request is recorded and then announced to listeners.
     * An accepted request is recorded and contacts are reloaded. A deletion only reloads contacts.
     */
    private NetManagerNotifyHandler mNotifyHandler = new NetManagerNotifyHandler() {
        @Override
        public void onChangeNotify(NotifyObject notify_) {
            super.onChangeNotify(notify_);

            Log.i(TAG, "onChangeNotify");
            if (notify_ != null) {
                Log.i(TAG, "onChangeNotify, id = " + notify_.getID());
                if (notify_.isAddFriendNotify()) {
                    NotifyObject.AddFriendNotify rn = notify_.getAddFriendNotify();

                    FriendNotifyData data = new FriendNotifyData();
                    data.type = 0;
                    data.id = notify_.getID();
                    data.strToken = rn.getFriendToken();
                    data.srcUin = rn.getSrcUin();
                    data.destUin = rn.getDstUin();
                    data.wording = rn.getText();

                    updateFriendNotifyDataList(data);

                    // Listeners run on whichever thread delivers the notification.
                    for (Map.Entry<Integer, OnFriendNotifyListener> item : mFriendNotifyListenerMap.entrySet()) {
                        item.getValue().onAddFriend();
                    }
                } else if (notify_.isAddFriendOKNotify()) {
                    NotifyObject.AddFriendOKNotify rn = notify_.getAddFriendOKNotify();

                    FriendNotifyData data = new FriendNotifyData();
                    data.type = 1;
                    data.id = notify_.getID();
                    data.srcUin = rn.getSrcUin();
                    data.destUin = rn.getDstUin();
                    updateFriendNotifyDataList(data);

                    loadContacts();
                } else if (notify_.isDeleteFriendNotify()) {
                    loadContacts();
                }
            }
        }

    };

    /**
     * Lazily created without synchronization.
     */
    public static ContactsManager getInstance() {
        if (_instance == null)
            _instance = new ContactsManager();

        return _instance;
    }

    public ContactsManager() {
        mContactLock = new Object();
        mContactsList = new HashSet<Long>();
        mUinAssist = Constant.SUPERAPP_ASSIST_UIN;
    }

    /**
     * Must run before load, because saving through LocalStorageUser uses mContext.
     */
    public void initialize(Context context) {
        mContext = context;
        mWrapper.addNetManagerNotifyHandler(mNotifyHandler);
    }

    /**
     * Resets the static notification state so the next load reads the stored notifications again.
     * The contact set is left untouched.
     */
    public void uninitialized() {
        bContactsNotifyLoaded = false;
        friendNotifyDataList.clear();

        mWrapper.removeNetManagerNotifyHandler(mNotifyHandler);
    }


    public void load() {
        loadContacts();
        loadContactsNotify();
    }


    private List<IContactListener> mContactListeners = new ArrayList<IContactListener>();

    /**
     * Ignores null and listeners already present by identity, so each listener is called once per
     * load.
     */
    public void addContactListener(IContactListener contactListener)
    {
        if (contactListener == null)
            return;

        synchronized (mContactListeners) {
            Iterator<IContactListener> iterator = mContactListeners.iterator();
            while (iterator.hasNext()) {
                IContactListener listener = iterator.next();
                if (contactListener == listener)  //参数中传null， 不会为true。
                    return;
            }

            mContactListeners.add(contactListener);
        }
    }

    public void removeContactListener(IContactListener contactListener)
    {
        if (contactListener == null)
            return;

        synchronized (mContactListeners) {
            Iterator<IContactListener> iterator = mContactListeners.iterator();
            while (iterator.hasNext()) {
                IContactListener listener = iterator.next();
                if (contactListener == listener) { //参数中传null， 不会为true。
                    // The method returns straight after removing, so the iterator is never
                    // advanced over the changed list.
                    mContactListeners.remove(listener);
                    return;
                }
            }
        }
    }

    /**
     * Runs on the thread pool and holds the listener list's lock while calling each listener. A
     * concurrent add or remove waits until every listener has run.
     */
    public void notifyContactListener()
    {
        AppCore.getThreadPool().execute(new Runnable()
        {
            @Override
            public void run() {
                synchronized (mContactListeners) {
                    for (IContactListener listener : mContactListeners) {
                        listener.onLoadComplete();
                    }
                }
            }
        });
    }

    public void load(IContactListener contactListener) {
        addContactListener(contactListener);
        loadContacts();
        loadContactsNotify();
    }

    /**
     * Asks the server for friend changes for mUin. A reply with ret 0 is sorted by timestamp and
     * applied. The broadcast and the listener callbacks happen whether or not ret is 0.
     */
    private void loadContactsUpdate() {

        mWrapper.queryFriend(mUin,1,new NetManagerResponseHandler(){
            @Override
            public void onQueryFriend(long id,int ret,List<FriendInfo> aUin){
                super.onQueryFriend(id,ret,aUin);
                if(ret == 0){
                    List<FriendInfo> tt = getSortedTimeStamp(aUin);
                    onContactsUpdate(tt);
                }
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(TheApplication.instance().getApplicationContext()).sendBroadcast(new Intent("INTENT_ACTION_CONTACT_LOADED"));
                        FileLog.logError("contact-send loaded contact broadcast");
                    }
                });
                notifyContactListener();
            }
        });
    }

    /**
     * Long.valueOf throws NumberFormatException if the stored uin is missing or not numeric. The
     * cached set is replaced under the lock before the server query is posted to a background
     * thread.
     */
    private void loadContacts() {
        mTable = LocalDBStorage.getInstance().getTables().getTableContacts();
        String uin = LocalStorage.getCoreData("uin");
        mUin = Long.valueOf(uin);
        synchronized (mContactLock) {
            mContactsList = mTable.queryAllContacts();
        }
        FileLog.logError("contact:sizeL:"+mContactsList.size());
        AppCore.postToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                loadContactsUpdate();
            }
        });
    }

    /**
     * Reads the last peer-to-peer chat entries of payload type CHANGE_NOTIFY for this user. It
     * turns them into FriendNotifyData the same way the push handler does.
     */
    private void loadContactsNotify() {

        if (bContactsNotifyLoaded)
            return;

        bContactsNotifyLoaded = true;

        String uin = LocalStorage.getCoreData("uin");
        mUin = Long.valueOf(uin);

        ChatStorage chatStorage = ChatStorageWrapper.instance();
        List<ChatEntry> listNotify = chatStorage.getLastP2pChatEntry(mUin, ChatEntry.PayloadType.CHANGE_NOTIFY.ordinal());

        for (ChatEntry chat : listNotify) {
            NotifyObject notify = chat.getNotifyObject();
            // The flag is set before any work, so a later failure still prevents another attempt
            // until uninitialized runs.
            if (notify.isAddFriendNotify()) //是否好友请求通知。
            {
                NotifyObject.AddFriendNotify rn = notify.getAddFriendNotify();

                FriendNotifyData data = new FriendNotifyData();
                data.type = 0;
                data.id = notify.getID();
                data.strToken = rn.getFriendToken();
                data.srcUin = rn.getSrcUin();
                data.destUin = rn.getDstUin();
                data.wording = rn.getText();

                updateFriendNotifyDataList(data);
            } else if (notify.isAddFriendOKNotify()) //是否好友请求同意通知。
            {
                NotifyObject.AddFriendOKNotify rn = notify.getAddFriendOKNotify();

                FriendNotifyData data = new FriendNotifyData();
                data.type = 1;
                data.id = notify.getID();
                data.srcUin = rn.getSrcUin();
                data.destUin = rn.getDstUin();
                updateFriendNotifyDataList(data);
            }
        }
    }

    /**
     * Keeps one entry per sender. A newer id replaces the entry in place, while an equal or older
     * id is dropped. For example, if sender 7 has id 10, id 12 replaces it and id 9 is ignored. A
     * sender not yet listed goes to the front.
     */
    private void updateFriendNotifyDataList(FriendNotifyData data) {
        //skip notifications that come from myself
        if(data.srcUin != mUin)
        {
            boolean bUpdate = false;

            for (FriendNotifyData notifyItem : friendNotifyDataList) {
                if (notifyItem.srcUin == data.srcUin) {
                    if (notifyItem.id < data.id) {
                        // The list is changed inside the for-each loop, and the break that follows
                        // ends iteration before the iterator could fail.
                        int index = friendNotifyDataList.indexOf(notifyItem);
                        friendNotifyDataList.remove(index);
                        friendNotifyDataList.add(index, data);
                    }

                    bUpdate = true;
                    break;
                }
            }

            if (!bUpdate)
                friendNotifyDataList.add(0, data);
        }
    }

    /**
     * Sorts in place by ascending timestamp with a bubble sort and returns the same list. The last
     * element then has the newest timestamp, which onContactsUpdate stores.
     */
    private List<FriendInfo> getSortedTimeStamp(List<FriendInfo> temp){
        if (temp.size() != 0) {
            for (int k = 0; k < temp.size() - 1; k ++) {
                for (int i = 0; i < temp.size() - 1 - k; i++) {
                    if (temp.get(i).getTimeStamp() > temp.get(i + 1).getTimeStamp()) {
                        FriendInfo temp1 = temp.get(i);
                        temp.set(i, temp.get(i + 1));
                        temp.set(i + 1, temp1);
                    }
                }
            }
        }
        return temp;
    }

    /**
     * Skips an empty list. Otherwise it fetches user info for the given uins on the thread pool.
     */
    private void ansyUpdateUserInfo(final List<Long> users){
        if(users.size() > 0){
            AppCore.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    UpdateUserInfo(users);
                }
            });
        }
    }

    private void UpdateUserInfo(List<Long> users){
        UserInfoManager.getInstance().postGetUserListInfoTask(users,null);
    }

    /**
     * Clears the set first and rebuilds it only from this reply. Flag 0 adds a uin and queues it
     * for an info refresh, flag 1 removes it, and other flags are ignored. The result is written
     * to the table while the lock is still held.
     */
    private void onContactsUpdate(List<FriendInfo> listFriends) {
        synchronized (mContactLock) {
            List<Long> users = new ArrayList<Long>();
            mContactsList.clear();
            for (FriendInfo item : listFriends) {
                if(item.getFlag() == 0){
                    mContactsList.add(item.getUin());
                    users.add(item.getUin());
                }else if(item.getFlag() == 1){
                    mContactsList.remove(item.getUin());
                }
            }
            ansyUpdateUserInfo(users);
            mTable.updateContacts(mContactsList);
        }
        if(listFriends.size() != 0){
            // Saves the newest timestamp, taken from the last element of the sorted list, as
            // "friend_query_time".
            LocalStorageUser.insertValue("friend_query_time",String.valueOf(listFriends.get(listFriends.size()-1).getTimeStamp()));
            LocalStorageUser.save(mContext);
        }
        FileLog.logError("contact-update contacts to file");
    }


    /**
     * Builds a copy under the lock so callers can iterate without holding it. The user's own uin
     * is always added.
     */
    public Set<Long> getContacts() {
        //返回一个副本.
        Set<Long> result = new HashSet<Long>();
        long uinFriend;
        synchronized (mContactLock) {
            for (Long l : mContactsList) {
                uinFriend = l;
                result.add(uinFriend);
            }
        }
        result.add(mUin);
        FileLog.logError("getContacts:sizeL:"+result.size());
        return result;
    }

    /**
     * Checks the user's own uin first, then the assist uin, and only then friend membership. A uin
     * that matches none of these is a stranger.
     */
    public int getRelationship(long uin) {
        if (uin == mUin)
            return RELATION_ME;
        else if (uin == mUinAssist)
            return RELATION_ASSIST;
        else {
            synchronized (mContactLock) {
                if (mContactsList.contains(uin))
                    return RELATION_FRIEND;
                return RELATION_STRANGER;
            }
        }
    }

    public interface OnOptContactsListener {
        void OnOptContacts(int result);
    }

    /**
     * The listener must be non-null. If addFriend reports a failure code immediately,
     * RESULT_FAILED is sent at once. Otherwise the server reply decides the result.
     */
    public void addContacts(long uinFriend, String strText, final OnOptContactsListener listener) {

        long lRet = mWrapper.addFriend(uinFriend, strText, new NetManagerResponseHandler() {
            @Override
            public void onAddFriend(long lID, int nRet) {
                super.onAddFriend(lID, nRet);
                if (nRet == 0) {
                    listener.OnOptContacts(RESULT_SUCCESS);
                } else {
                    listener.OnOptContacts(RESULT_FAILED);
                }
            }

        });

        if (ErrorCode.isReturnFailed(lRet)) {
            listener.OnOptContacts(RESULT_FAILED);
        }
    }


    /**
     * Runs on scheduler queue 3 at high priority. On success only the in-memory set gains the uin;
     * the table is updated on a later reload. A null listener is allowed.
     */
    public void agreeContacts(final long uinFriend, final String strToken, final OnOptContactsListener listener) {
        TaskSchedulerManager.getInstance().push(3, new SchedulerTask(SchedulerTask.Priority.HIGH) {
            @Override
            public void run() {
                long lRet = mWrapper.agreeFriend(uinFriend, strToken, new NetManagerResponseHandler() {
                    @Override
                    public void onAgreeFriend(long lID, int nRet) {
                        super.onAgreeFriend(lID, nRet);
                        if (nRet == 0) {
                            synchronized (mContactLock) {
                                mContactsList.add(uinFriend);
                            }

                            Log.e("contct", "add friend:" + uinFriend);

                            if (listener != null) {
                                listener.OnOptContacts(RESULT_SUCCESS);
                            }
                        } else if (listener != null) {
                            listener.OnOptContacts(RESULT_FAILED);
                        }
                    }
                });

                if (ErrorCode.isReturnFailed(lRet)) {
                    if (listener != null)
                        listener.OnOptContacts(RESULT_FAILED);
                }
            }
        });
    }

    /**
     * Goes over HTTP, not NetManagerWrapper. Success needs all three codes to be 0, and then the
     * uin is removed from both the table and the set. The listener must be non-null.
     */
    public void delContacts(final long uinFriend, final OnOptContactsListener listener) {
        String uin = LocalStorage.getCoreData("uin");
        ClientHttpRequest.getInstance().delFriend(Long.valueOf(uin), uinFriend, new ClientHttpRequest.OnDelFriendListener() {
            @Override
            public void OnDelFriend(int result, Integer retCode, Integer addRetCode) {
                if (result == 0 && retCode == 0 && addRetCode == 0) {
                    mTable.delContacts(uinFriend);

                    synchronized (mContactLock) {
                        mContactsList.remove(uinFriend);
                    }

                    listener.OnOptContacts(RESULT_SUCCESS);
                } else {
                    listener.OnOptContacts(RESULT_FAILED);
                }
            }
        });
    }

    /**
     * Called by notifyContactListener on the thread pool after each server contact refresh.
     */
    public interface IContactListener {
        void onLoadComplete();
    }

    /**
     * Called when a friend request notification arrives through the push handler.
     */
    public interface OnFriendNotifyListener {
        void onAddFriend();
    }

}
