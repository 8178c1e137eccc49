/*
 * Runs the app's messaging core as an Android service that is both started and bound, and fans out
 * network and storage events to UI listeners. The first onStartCommand call starts a looper
 * thread. That thread creates the NetManagerWrapper, registers its response and notify handlers,
 * and sets up the group chat, P2P chat and group notice modules. When the network reports ready,
 * the stored key pair decides the next step: ask the server to create the account again, or go
 * straight to prepareLocalData, which opens per-account storage and starts a message update.
 * Account fields such as mUin and mKey are written from network callbacks and read by the public
 * methods. Token refresh and toasts are posted to the main-thread mHandler, so initialize must run
 * before any of them.
 */
package com.lannozo.superapp4doctor.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.lannozo.superapp4doctor.Messages.GroupChat;
import com.lannozo.superapp4doctor.Messages.GroupNotice;
import com.lannozo.superapp4doctor.Messages.LocalIDSeqID;
import com.lannozo.superapp4doctor.Messages.P2pChat;
import com.lannozo.superapp4doctor.Messages.UserManager;
import com.lannozo.superapp4doctor.controller.MessengerController;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.JoinGroupApplication;
import com.lannozo.superapp4doctor.data.JoinGroupInfo;
import com.lannozo.superapp4doctor.data.LastSequenceInfo;
import com.lannozo.superapp4doctor.data.LocalDBStorage;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.LocalStorageUser;
import com.lannozo.superapp4doctor.data.NoticeItem;
import com.lannozo.superapp4doctor.data.NotifyObject;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserInfo;
import com.lannozo.superapp4doctor.data.UserInfoUpdate;
import com.lannozo.superapp4doctor.model.Profile.AccountManager;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.network.ClientHttpRequest;
import com.lannozo.superapp4doctor.network.DownIcon;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManager;
import com.lannozo.superapp4doctor.network.NetManagerNotifyHandler;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.network.WeixinAPIAgent;
import com.lannozo.superapp4doctor.ui.chatting.GroupChatActivity;
import com.lannozo.superapp4doctor.utils.ContactsManager;
import com.lannozo.superapp4doctor.utils.LoginManager;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;

public class MessengerService extends Service {
    private static final String TAG = MessengerService.class.getSimpleName();
    /**
     * Returned from onBind, so clients in the same process can call getService and use this
     * instance directly rather than through IPC.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Keyed by each listener's hashCode, so two listeners with the same hash replace each other.
     * Every loop over this map runs inside synchronized on the map. A listener callback must not
     * add or remove listeners on the same thread, because the lock is reentrant and the loop would
     * then see the map change mid-iteration.
     */
    private final Map<Integer, MessengerEventListener> mMessengerEventListeners = new TreeMap<Integer, MessengerEventListener>();
    /**
     * Like mMessengerEventListeners, this map is guarded by its own lock.
     */
    private final Map<Integer, UserInfoListener> mUserInfoListenerMap = new TreeMap<Integer, UserInfoListener>();
    /**
     * Created in initialize on the thread that delivers onStartCommand, the main thread, so posted
     * toasts and token timers run there. Until then it is null, and showToastMessage and
     * setUpdateTokenTimer silently do nothing.
     */
    private Handler mHandler;
    /**
     * Guards initialize, so repeated startService calls and sticky restarts of the same instance
     * set things up only once.
     */
    private boolean mInitialized = false;
    /**
     * Remembers the request ID of the last own-nickname lookup, so onGetUserName can tell that
     * reply apart from other name lookups.
     */
    private NikeNamePull mNikeNamePull = new NikeNamePull();
    private ImageHeadPull mImageHeadPull = new ImageHeadPull();
    /**
     * These first instances are replaced by initGroupChat and initP2pChat on the network thread
     * before the account is known.
     */
    private P2pChat mP2pChat = new P2pChat();
    private GroupChat mGroupChat = new GroupChat();
    private GroupNotice mGroupNotice = new GroupNotice();
    /**
     * Assigned inside the network thread's run, so it stays null briefly after initialize returns;
     * code reached from the public methods must not assume it is set before the thread has
     * started.
     */
    private NetManagerWrapper mNetManager;
    /**
     * One UserManager instance is handed to both the group and the P2P chat modules, so they share
     * it.
     */
    private UserManager mUserManager = new UserManager();
    private WeixinAPIAgent mWeiXinAPIAgent;

    /**
     * Zero means no account. It is filled by readKeyPair from core data or by a successful
     * onCreateAccount, and reset to 0 in onDestroy.
     */
    private long mUin;
    private String mAccount;
    private String mKey;
    private int mAesType;
    private int mAccountType;
    private String mMonToken;
    /**
     * Holds the ID returned by createAccount; onCreateAccount compares the incoming reply ID
     * against it.
     */
    private long mReqeustID = 0;
    /**
     * Set just before createAccount is called, so that onCreateAccount processes the reply even
     * when its ID differs from mReqeustID.
     */
    private boolean mReCreateAccount = false;
    /**
     * True from fireOnStartMsgUpdateComplete until fireActualOnMsgUpdateComplete.
     * getIsLoadingMessage exposes it to callers.
     */
    private boolean mIsLoadingMsg = false;
    private Thread mNetManagerThread;
    /**
     * Created on the network thread just before Looper.loop, so its looper belongs to that thread.
     * onDestroy quits that looper to end the thread.
     */
    private Handler mThreadHandler;

    /**
     * Stays null until initStorageData runs with a nonzero mUin. Several network callbacks use it,
     * so they depend on the account having been prepared first.
     */
    private ChatStorage mChatStorage;

    /**
     * Makes the network-failure toast in onStateReady appear at most once per service instance,
     * while fireOnError still fires on every failure.
     */
    private boolean mLoginShowed;

    /**
     * Returns the key to pass to removeUserInfoListener later. Adding the same listener twice only
     * overwrites its own entry.
     */
    public Integer addUserInfoListener(UserInfoListener l){
        Integer hashCode = l.hashCode();
        if (mUserInfoListenerMap != null) {
            synchronized (mUserInfoListenerMap) {
                mUserInfoListenerMap.put(hashCode, l);
            }
        }
        return hashCode;
    }
    /**
     * Removing a key that is not present leaves the map unchanged.
     */
    public void removeUserInfoListener(Integer hashCode){
        if (mUserInfoListenerMap != null) {
            synchronized (mUserInfoListenerMap) {
                mUserInfoListenerMap.remove(hashCode);
            }
        }
    }

    /**
     * Takes a snapshot under the lock, so the listeners are called outside it and may add or
     * remove listeners without disturbing the iteration.
     */
    private List<UserInfoListener> copyUserInfoListeners() {
        synchronized (mUserInfoListenerMap) {
            return new ArrayList<UserInfoListener>(mUserInfoListenerMap.values());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Quitting the network thread's looper makes Looper.loop return, so that thread then
     * uninitialises the net manager and both chat modules itself. The group notice module is torn
     * down here, on the caller's thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mThreadHandler != null) {
            mThreadHandler.getLooper().quit();
        }

        if (mGroupNotice != null) {
            mGroupNotice.uninit();
            mGroupNotice = null;
        }
        // Clears the static link, so the controller and the group chat screen stop reaching this
        // destroyed instance.
        MessengerController.setMessengerService(null);
        GroupChatActivity.clearChatController();
        this.mUin = 0;
        Log.d(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initialize();
        return START_STICKY;
    }

    /**
     * Clones the entry so the chat module works on its own copy and later changes by the caller do
     * not reach it. Returns -1 when there is no P2P module, otherwise whatever sendMessage
     * returns.
     */
    public long sendP2pMessage(long lPeerUin, ChatEntry chatEntry) {
        if (mP2pChat == null) {
            return -1;
        }
        ChatEntry newChatEntry = null;
        try {
            newChatEntry = (ChatEntry) chatEntry.clone();
        } catch (CloneNotSupportedException E) {
            Log.e(TAG, "Clone Exception!!");
        }
        return this.mP2pChat.sendMessage(lPeerUin, newChatEntry);
    }

    /**
     * Passes the peer and auto ID to the P2P module. Returns -1 if the module is absent.
     */
    public long setP2pMessageUpdate(long lPeerUin, long lAutoID) {
        if (mP2pChat == null) {
            return -1;
        }
        return mP2pChat.setUserMessageUpdate(lPeerUin, lAutoID);
    }

    public long setGroupMessageUpdate(long lGroupID, long lAutoID) {
        if (mGroupChat == null) {
            return -1;
        }
        return mGroupChat.setUserMessageUpdate(lGroupID, lAutoID);
    }

    /**
     * The group counterpart of sendP2pMessage, with the same cloning and the same -1 result when
     * the module is absent.
     */
    public long sendMessage(long lGroupID, ChatEntry chatEntry) {
        if (mGroupChat == null) {
            return -1;
        }
        ChatEntry newChatEntry = null;
        try {
            newChatEntry = (ChatEntry) chatEntry.clone();
        } catch (CloneNotSupportedException E) {
        }
        return this.mGroupChat.sendMessage(lGroupID, newChatEntry);
    }

    /**
     * Does nothing after onDestroy has set mGroupNotice to null.
     */
    public void deleteNotice(long lGroupID, long lObjectID) {
        if (mGroupNotice != null) {
            mGroupNotice.deleteNotice(lGroupID, lObjectID);
        }
    }

    /**
     * Hands the entry to the group module's file check. Any downloaded file is reported to
     * listeners through onGetFile.
     */
    public void getFile(ChatEntry chatEntry) {
        if (mGroupChat != null) {
            mGroupChat.checkDownFile(chatEntry);
        }
    }

    /**
     * The P2P counterpart of getFile. Completion comes back through onP2pGetFile.
     */
    public void getP2pFile(long lPeerUin, ChatEntry chatEntry) {
        if (mP2pChat != null) {
            mP2pChat.checkDownFile(lPeerUin, chatEntry);
        }
    }

    /**
     * Requests up to nCount group messages between the two auto IDs. Returns -1 when the module is
     * missing, otherwise the module's return value.
     */
    public long getMessages(long groupID, long lAutoIDBegin, long lAutoIDEnd, int nCount) {
        if (mGroupChat == null) {
            return -1;
        }
        return mGroupChat.getMessages(groupID, lAutoIDBegin, lAutoIDEnd, nCount);
    }

    public long getP2pMessages(long lPeerUin, long lAutoIDBegin, long lAutoIDEnd, int nCount) {
        if (mP2pChat == null) {
            return -1;
        }
        return mP2pChat.getMessages(lPeerUin, lAutoIDBegin, lAutoIDEnd, nCount);
    }

    /**
     * A null listener is not stored and gets 0 back. Otherwise the hashCode is returned as the key
     * for removeMessengerEventListener.
     */
    public int addMessengerEventListener(MessengerEventListener messengerEventListener) {
        if (messengerEventListener == null) {
            return 0;
        }
        int hashCode = messengerEventListener.hashCode();
        synchronized (mMessengerEventListeners) {
            mMessengerEventListeners.put(hashCode, messengerEventListener);
        }
        return hashCode;
    }

    public void removeMessengerEventListener(int index) {
        synchronized (mMessengerEventListeners) {
            mMessengerEventListeners.remove(index);
        }
    }

    /**
     * Order matters here. The controller gets this service first, then contacts are set up, and
     * mHandler is created before the network thread starts. Callbacks on that thread, such as
     * showToastMessage and setUpdateTokenTimer, rely on mHandler already existing.
     */
    private void initialize() {
        if (!mInitialized) {
            MessengerController.setMessengerService(this);
            ContactsManager.getInstance().initialize(getApplicationContext());
            mHandler = new Handler();
            initNetManager();
            mInitialized = true;
        }
    }

    /**
     * Called with uin 0 before any account is known. The real uin arrives later through
     * setAccountReady in prepareLocalData. Each received notice is forwarded to all event
     * listeners under the map lock.
     */
    private void initGroupNotice(final long lUin) {
        if (mGroupNotice != null) {
            mGroupNotice.init(lUin, getApplicationContext(), new GroupNotice.GroupNoticeListener() {
                @Override
                public void onReceiveNotice(long lGroupID, NoticeItem notice) {
                    synchronized (mMessengerEventListeners) {
                        for (MessengerEventListener item : mMessengerEventListeners.values()) {
                            item.onReceiveNotice(lGroupID, notice);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs its body once, when storage is still unset and an account uin exists. It reads key and
     * ase_type back from core data, so saveKeyPair or an earlier session must have stored a
     * numeric ase_type; Integer.valueOf throws on a null or non-numeric string.
     */
    private void initStorageData() {
        if (mChatStorage == null && this.mUin != 0) {
            mChatStorage = ChatStorageWrapper.instance();
            String strAseType = LocalStorage.getCoreData("ase_type");
            String strKey = LocalStorage.getCoreData("key");

            ClientHttpRequest.getInstance().Init(this.mUin, strKey, Integer.valueOf(strAseType));

            ContactsManager.getInstance().load();
        }

    }

    /**
     * Brings a known account online, on the network thread, after either a valid stored key pair
     * or a successful createAccount. Per-uin IDs and databases are set first, because
     * initStorageData and the chat modules' setAccountReady depend on them. Listeners then get
     * onAccountReady, and the message update starts with an onMsgUpdateComplete(false).
     */
    private void prepareLocalData() {
        SupperAppDoctorUtils.setAccountID(this.mUin);
        AccountManager.getInstance().setAccountId(this.mUin);
        ChatStorage.instance().openDatabase(this.mUin);
        LocalStorageUser.initialize(getApplicationContext(), this.mUin);

        LocalDBStorage.getInstance().initialize(getApplicationContext(), this.mUin);

        // Passes an empty token string along with uin, key and AES type.
        mNetManager.setKeyPair(this.mUin, this.mKey, this.mAesType, "");

        initStorageData();

        mGroupChat.setAccountReady(this.mUin);
        mP2pChat.setAccountReady(this.mUin);
        mGroupNotice.setAccountReady(this.mUin);

        // Fetches the account's own user info. The service-ready flag is set only when that task
        // completes; the list callback is left empty.
        UserInfoManager.getInstance().excuteGetUserInfoTask(mUin, new UserInfoManager.IUserManagerTaskListener() {
            @Override
            public void onTaskComplete(int nTaskId, long lUin) {
                SupperAppDoctorUtils.setServiceReady(true);
            }
            @Override
            public void onListTaskComplete(int nTaskId, List<Long> uinList) {

            }
        });

        fireOnAccountReady(this.mUin, true);

        // Marks loading before the request is sent, so a failed request can clear the flag again
        // straight away.
        fireOnStartMsgUpdateComplete();
        long lRet = mNetManager.getUserMessageUpdate();
        // When the request fails at once no update reply will come, so completion is fired here to
        // take listeners out of the loading state.
        if (ErrorCode.isReturnFailed(lRet))
            fireActualOnMsgUpdateComplete();
    }

    /**
     * Everything registered below runs on a dedicated thread. Looper.prepare runs first, so any
     * Handler created on this thread, including mThreadHandler, binds to this thread's looper.
     */
    private void initNetManager() {
        mNetManagerThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                // This is the only place mNetManager is assigned, and it happens on the network
                // thread.
                MessengerService.this.mNetManager = NetManagerWrapper.instance();

                MessengerService.this.mNetManager.addNetManagerResponseHandler(new NetManagerResponseHandler() {
                    @Override
                    public void onStateReady(int nResult) {
                        Log.e(TAG, "onStateReady：" + nResult);
                        if (ErrorCode.isResultFailed(nResult)) {
                            if (!MessengerService.this.mLoginShowed) {
                                MessengerService.this.mLoginShowed = true;
                                MessengerService.this.showToastMessage("网络不可用，请检查网络设置");
                            }

                            fireOnError(nResult);
                            return;
                        }

                        readKeyPair();
                        readMonthToken();

                        if (!isLocalAccountValid()) {
                            Log.e(TAG, "Local account is invalid");
                            int nAccountType = getLoginAccountType();
                            // Set before the request goes out, so onCreateAccount accepts the
                            // reply whatever its ID.
                            mReCreateAccount = true;
                            mReqeustID = mNetManager.createAccount(LoginManager.getId(), LoginManager.getToken(),
                                    nAccountType, null);
                            // A failed return means no reply is coming, so the login failure is
                            // reported right away with code -5.
                            if (ErrorCode.isReturnFailed(mReqeustID)) {
                                Log.e(TAG, "createAccount failed");
                                showToastMessage("登录失败，请重试");
                                fireOnError(-5);    //login failed
                            }
                        } else {
                            Log.e(TAG, "Local account is valid");
                            prepareLocalData();
                        }
                    }

                    @Override
                    public void onCreateAccount(long lID, int nResult, String strAccount, int nAccountType,
                                                long lUin, String strKey, int nAesType, String strToken,
                                                int nTimestamp, String strMonToken) {
                        // A reply is ignored only when its ID differs from mReqeustID and no
                        // re-creation is pending. For example, with mReqeustID 7 and lID 9 it is
                        // skipped when mReCreateAccount is false, but processed when it is true.
                        if (mReqeustID != lID && !mReCreateAccount) {
                            Log.e(TAG, "onCreateAccount" + mReqeustID);
                            fireOnMsgUpdateComplete();
                            return;
                        }

                        if (ErrorCode.isResultSuccess(nResult)) {
                            // The HTTP client is given the new uin, key and AES type before
                            // anything else uses them.
                            ClientHttpRequest.getInstance().Init(lUin, strKey, nAesType);
                            mUin = lUin;
                            mKey = strKey;
                            mAesType = nAesType;
                            mAccount = strAccount;
                            mAccountType = nAccountType;
                            mMonToken = strMonToken;
                            // Persisting before prepareLocalData matters, because initStorageData
                            // reads key and ase_type back from core data rather than from these
                            // fields.
                            saveKeyPair(strAccount, nAccountType, mUin, mKey, mAesType);
                            saveMonthToken(strMonToken);
                            mNetManager.setKeyPair(mUin, mKey, mAesType, strToken);
                            // nTimestamp is a lifetime in seconds. setUpdateTokenTimer schedules
                            // the refresh 300 seconds before it runs out.
                            setUpdateTokenTimer(nTimestamp, mMonToken);

                            prepareLocalData();
                            return;
                        }

                        Log.e(TAG, "onCreateAccount error:" + nResult);
                        showToastMessage("登录失败，请重试");
                        fireOnError(-5);    //login failed
                    }

                    @Override
                    public void onUpdateToken(long lID, int nResult, String strHttpMonToken,
                                              String strHttpToken, int nTimestamp) {
                        // On failure it retries with the old month token. A value of 600 becomes a
                        // 300-second delay inside setUpdateTokenTimer.
                        if (ErrorCode.isResultFailed(nResult)) {
                            setUpdateTokenTimer(600, mMonToken);
                            return;
                        }

                        mMonToken = strHttpMonToken;
                        saveMonthToken(strHttpMonToken);

                        // The new HTTP token replaces the old one in the net manager, which keeps
                        // the same uin, key and AES type.
                        mNetManager.setKeyPair(mUin, mKey, mAesType, strHttpToken);

                        setUpdateTokenTimer(nTimestamp, mMonToken);
                    }

                    // Acts only on result 0. It first queues icon downloads for users whose
                    // picture changed, then stores all updates. Next it collects cached users
                    // whose address, company, base or info data changed, and refreshes their "u_n"
                    // name and "u_i" icon attachments. Finally all event listeners get the
                    // collected list.
                    @Override
                    public void onGetUserInfoUpdate(long lID, int nResult, List<UserInfoUpdate> listUpdates) {
                        if (nResult == 0) {
                            for (UserInfoUpdate item : listUpdates) {
                                if (item.isPicUpdated()) {
                                    DownIcon.getInstance().addUserUin(0, item.getUin(),
                                            item.getPicTimeStamp());
                                }
                            }

                            if (mChatStorage != null) {
                                mChatStorage.updateUser(listUpdates);
                            }

                            List<User> listUser = new ArrayList<>();
                            for (UserInfoUpdate item : listUpdates) {
                                if (item.isAddressUpdated() || item.isCompanyUpdated() ||
                                        item.isBaseUpdated() || item.isInfoUpdated()) {
                                    // Reads the user back from the cache after updateUser above,
                                    // so listeners get the updated record.
                                    listUser.add(mChatStorage.getUserInCache(item.getUin()));
                                }

                                if (item.isBaseUpdated()) {
                                    mChatStorage.updateAttachment(item.getUin(), "u_n", item.getName());
                                }

                                if (item.isInfoUpdated()) {
                                    // Builds a UserInfo from the raw info data only to extract the
                                    // icon URL for the attachment.
                                    UserInfo userInfo = new UserInfo(item.getInfoData());
                                    mChatStorage.updateAttachment(item.getUin(), "u_i", userInfo.getIconUrl());
                                }
                            }

                            synchronized (mMessengerEventListeners) {
                                for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                                    messengerEventListener.onUserInfoUpdate(nResult, listUser);
                                }
                            }
                        }
                    }

                    @Override
                    public void onGetUserName(long lID, int nResult, List<User> listUser) {
                        Log.d(TAG, "onGetUserName, nResult: " + nResult);

                        // Only the reply to NikeNamePull's own request feeds the nickname flow.
                        // Exactly one user gives that nickname. An empty list, several users or
                        // null pass null instead, which starts the WeixinAPIAgent fallback.
                        if (mNikeNamePull.mIID == lID && nResult == 0) {
                            if (listUser != null && listUser.size() == 1) {
                                User user = listUser.get(0);
                                mNikeNamePull.onUserName(user.getNickname());
                            }
                            else {
                                mNikeNamePull.onUserName(null);
                            }
                        }

                        // Every successful name reply is saved whoever asked for it. The first
                        // user also refreshes its P2P chat entry.
                        if (nResult == 0) {
                            mChatStorage.saveUser(listUser);
                            if (listUser != null && listUser.size() > 0) {
                                mChatStorage.updateP2pChat(listUser.get(0));
                            }

                            for (User user : listUser) {
                                // Users with a null or empty nickname are skipped, so an existing
                                // "u_n" attachment is not overwritten with nothing.
                                if (user == null || user.getNickname() == null ||
                                        user.getNickname().equals("")) {
                                    continue;
                                }
                                mChatStorage.updateAttachment(user.getId(), "u_n", user.getNickname());
                            }
                            synchronized (mMessengerEventListeners) {
                                for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                                    messengerEventListener.onGetUserName(listUser);
                                }
                            }
                        }
                    }

                    @Override
                    public void onGetUserIcon(long lID, int nResult, long lUserID, String filePath) {
                        Log.d("DownIcon", "onGetUserIcon service: " + lID + "="
                                + nResult + "--" + lUserID);
                        // A successful download of the account's own icon goes to ImageHeadPull.
                        // That class checks the logo file and falls back to fetching the URL when
                        // the file is missing or empty.
                        if (nResult == 0 && lUserID == mUin) {
                            mImageHeadPull.onImageHead(User.getLogoPath(lUserID));
                        }

                        if (nResult == 0) {
                            DownIcon.getInstance().onGetUserIcon(lUserID);
                            // The stored picture stamp is updated only when DownIcon has a
                            // positive stamp for this user, for example one queued by
                            // onGetUserInfoUpdate. Icons queued with stamp 0 by pullImageHead do
                            // not update it.
                            long lStamp = DownIcon.getInstance().getUinStamp(lUserID);
                            if (lStamp > 0 && mChatStorage != null) {
                                mChatStorage.updateUserPicStamp(lUserID, lStamp);
                            }

                            synchronized (mMessengerEventListeners) {
                                for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                                    messengerEventListener.onGetUserIcon(lUserID);
                                }
                            }
                        } else {
                            // On failure DownIcon is told with -1 rather than the user ID, and no
                            // listener is notified.
                            DownIcon.getInstance().onGetUserIcon(-1);
                        }
                    }

                    @Override
                    public void onGetUserMessageUpdate(long lID, int nRet, List<LastSequenceInfo> listGroups, List<LastSequenceInfo> listUsers) {
                        super.onGetUserMessageUpdate(lID, nRet, listGroups, listUsers);
                        Log.d(TAG, "onGetUserMessageUpdate, nRet=" + nRet);
                        // Ends the loading state that prepareLocalData began, whatever nRet is.
                        fireActualOnMsgUpdateComplete();
                    }
                });

                MessengerService.this.mNetManager.addNetManagerNotifyHandler(new NetManagerNotifyHandler() {
                    @Override
                    public void onChangeNotify(NotifyObject notifyObject) {
                        super.onChangeNotify(notifyObject);

                        // Group changes are checked in a fixed order: rename, member exit, member
                        // join, identity change. Only the first matching kind is handled.
                        if (notifyObject != null && notifyObject.isGroupNotifyChange()) {
                            NotifyObject.GroupNotify groupNotifyChange =
                                    notifyObject.getGroupNotifyChange();
                            if (groupNotifyChange != null) {
                                List<Long> listGroup = new ArrayList<>();
                                listGroup.add(groupNotifyChange.getGroupID());
                                // The rename notice does not carry the name, so it is fetched.
                                // Each returned group is stored and announced through a local
                                // broadcast.
                                mNetManager.getGroupsName(listGroup, new NetManagerResponseHandler() {
                                    @Override
                                    public void onGetGroupsName(long lID, int nResult, List<Group> listGroups) {
                                        super.onGetGroupsName(lID, nResult, listGroups);
                                        if (nResult == 0) {
                                            for (Group group : listGroups) {
                                                mChatStorage.updateGroupName(group.getId(), group.getName());
                                                fireOnGetGroupName(group.getId(), group.getName());
                                            }
                                        }
                                    }
                                });
                            }
                        } else if (notifyObject != null && notifyObject.isGroupNotifyExit()) {
                            NotifyObject.GroupNotify groupNotifyExit = notifyObject.getGroupNotifyExit();
                            LocalIDSeqID ls = mGroupChat.getLocalIDSeqIDInfo(groupNotifyExit.getGroupID());
                            // Only notices newer than the group's local sequence are applied. With
                            // a local mSeqID of 5, notice ID 8 is handled and ID 5 is skipped. A
                            // local sequence of 0 means nothing is held yet, so the whole member
                            // list is fetched instead.
                            if (ls.mSeqID < notifyObject.getID()) {
                                if (ls.mSeqID == 0) {
                                    mNetManager.getGroupMembers(groupNotifyExit.getGroupID(), 0, true, null);
                                } else {
                                    // When the account itself left the group, the user's group
                                    // list is refreshed as well.
                                    if (groupNotifyExit.getUserUin() == mUin) {
                                        mNetManager.getUserGroupsList(false, null);
                                    }

                                    // For an exit, the last two arguments are -1 and the notice's
                                    // update time. The join branch below passes the update time
                                    // and 0.
                                    mChatStorage.updateGroupMemberTime(groupNotifyExit.getGroupID(),
                                            groupNotifyExit.getUserUin(), -1, groupNotifyExit.getUpdateTime());
                                }
                            }
                        } else if (notifyObject != null && notifyObject.isGroupNotifyJoin()) {
                            NotifyObject.GroupNotify groupNotifyJoin = notifyObject.getGroupNotifyJoin();
                            LocalIDSeqID ls = mGroupChat.getLocalIDSeqIDInfo(groupNotifyJoin.getGroupID());
                            if (ls.mSeqID < notifyObject.getID()) {
                                if (ls.mSeqID == 0) {
                                    mNetManager.getGroupMembers(groupNotifyJoin.getGroupID(), 0, true, null);
                                } else {
                                    if (groupNotifyJoin.getUserUin() == mUin) {
                                        mNetManager.getUserGroupsList(false, null);
                                    }

                                    mChatStorage.updateGroupMemberTime(groupNotifyJoin.getGroupID(),
                                            groupNotifyJoin.getUserUin(), groupNotifyJoin.getUpdateTime(), 0);
                                }
                            }
                        } else if (notifyObject != null && notifyObject.isGroupNotifyIdentity()) {
                            NotifyObject.GroupNotify groupNotifyIdentity =
                                    notifyObject.getGroupNotifyIdentity();
                            // Identity changes always reload the full member list, with no
                            // sequence check.
                            mNetManager.getGroupMembers(groupNotifyIdentity.getGroupID(), 0, true, null);
                        }
                    }
                });

                // The handlers are registered above before init is called.
                mNetManager.init(getApplicationContext(), NetManager.TCP_MODE);

                // The modules start with uin 0 because the account is not known yet.
                // prepareLocalData later calls setAccountReady with the real uin.
                initGroupChat(0);

                initP2pChat(0);

                initGroupNotice(0);

                mThreadHandler = new Handler();

                // Blocks until onDestroy quits this looper. The teardown below then runs on this
                // same thread.
                Looper.loop();

                if (mNetManager != null) {
                    mNetManager.unInit();
                }
                if (mP2pChat != null) {
                    mP2pChat.uninit();
                }

                if (mGroupChat != null) {
                    mGroupChat.uninit();
                }
            }
        };
        mNetManagerThread.start();
    }

    /**
     * Fallback used when the server has no nickname. Each call creates a new agent, which replaces
     * mWeiXinAPIAgent, and reads access_token and open_id from core data. On success the nickname
     * is stored locally, pushed to the server and sent to UserInfoListeners. Failures are ignored.
     */
    private void getNickNameFromWeiXin() {
        mWeiXinAPIAgent = new WeixinAPIAgent(getApplicationContext());
        mWeiXinAPIAgent.addOnUserInfoReceivedListener(new WeixinAPIAgent.OnUserInfoReceivedListener() {
            @Override
            public void onReceive(int result, String nickname, String head_img_url, String unionid) {
                LocalStorage.insertCoreData("nickname", nickname);
                LocalStorage.saveCoreData(getApplicationContext());
                mNetManager.updateUserName(mUin, nickname, 0, 0, null);
                for (UserInfoListener listener : copyUserInfoListeners()) {
                    listener.onNickName(nickname);
                }
            }

            @Override
            public void onReceiveFailed(int result, String errMsg, String desMsg) {

            }
        });
        mWeiXinAPIAgent.getUserInformation(LocalStorage.getCoreData("access_token"),LocalStorage.getCoreData("open_id"));
    }

    /**
     * Fallback used when no usable local logo exists. It stores the head image URL, downloads it
     * to the account's logo path and gives listeners the URL. The downloaded file is then uploaded
     * by downloadLogo.
     */
    private void getUserIconFromWeiXin() {
        mWeiXinAPIAgent = new WeixinAPIAgent(getApplicationContext());
        mWeiXinAPIAgent.addOnUserInfoReceivedListener(new WeixinAPIAgent.OnUserInfoReceivedListener() {
            @Override
            public void onReceive(int result, String nickname, String head_img_url, String unionid) {
                LocalStorage.insertCoreData("head_img_url", head_img_url);
                LocalStorage.saveCoreData(getApplicationContext());
                downloadLogo(User.getLogoPath(mUin), head_img_url);
                for (UserInfoListener listener : copyUserInfoListeners()) {
                    listener.onHeadUrl(head_img_url);
                }
            }

            @Override
            public void onReceiveFailed(int result, String errMsg, String desMsg) {

            }
        });
        mWeiXinAPIAgent.getUserInformation(LocalStorage.getCoreData("access_token"),LocalStorage.getCoreData("open_id"));
    }

    /**
     * Two-step nickname lookup. pullNikeName sends the request and keeps its ID; onGetUserName
     * matches the reply by that ID and calls onUserName.
     */
    class NikeNamePull {
        public long mIID;

        public void pullNikeName(long uin) {
            mIID = mNetManager.getUserName(uin, null);
        }

        //onGetUserName
        private void onUserName(String user_name) {
            // A null or empty server nickname switches to the WeixinAPIAgent lookup instead of
            // notifying anyone.
            if (user_name == null || user_name.equals("")) {
                getNickNameFromWeiXin();
                return;
            } else {
                for (UserInfoListener listener : copyUserInfoListeners()) {
                    listener.onNickName(user_name);
                }

                // Listeners are told first; the nickname is then stored in core data and saved.
                LocalStorage.insertCoreData("nickname", user_name);
                LocalStorage.saveCoreData(getApplicationContext());
            }
        }
    }

    /**
     * Queues the uin with stamp 0 in DownIcon. The result comes back through onGetUserIcon, which
     * calls onImageHead for the account's own uin.
     */
    class ImageHeadPull {
        public void pullImageHead(long uin) {
            DownIcon.getInstance().addUserUin(0, uin, 0);
        }

        private void onImageHead(String local_path_file) {
            if (local_path_file != null) {
                File file = new File(local_path_file);
                // A missing or zero-length file counts as no logo, so the head image is fetched
                // again through the fallback.
                if (file.exists() && file.length() != 0) {
                    for (UserInfoListener listener : copyUserInfoListeners()) {
                        listener.onHeadPath(local_path_file);
                    }
                } else {
                    getUserIconFromWeiXin();
                }
            } else {
                getUserIconFromWeiXin();
            }
        }
    }

    /**
     * Maps the login type to the account type sent to the server: 1 stays 1, 2 becomes 3, 3
     * becomes 2, and any other value gives 1. For example, login type 2 creates an account of type
     * 3.
     */
    private int getLoginAccountType() {
        int nAccountType = 1;
        if (LoginManager.getLoginType() == 1) {
            nAccountType = 1;
        } else if (LoginManager.getLoginType() == 2) {
            nAccountType = 3;
        } else if (LoginManager.getLoginType() == 3) {
            nAccountType = 2;
        }
        return nAccountType;
    }

    /**
     * Loads the stored account into fields. A missing uin gives 0, which makes isLocalAccountValid
     * fail, and a missing account_type gives 0. A missing ase_type keeps the previous mAesType. A
     * non-numeric stored value throws NumberFormatException.
     */
    private void readKeyPair() {
        String strUin = LocalStorage.getCoreData("uin");
        if (strUin != null) {
            mUin = Long.parseLong(strUin);
        } else {
            mUin = 0L;
        }
        String strAseType = LocalStorage.getCoreData("ase_type");
        if (strAseType != null) {
            mAesType = Integer.valueOf(strAseType);
        }
        mKey = LocalStorage.getCoreData("key");

        mAccount = LocalStorage.getCoreData("account");

        String strAccountType = LocalStorage.getCoreData("account_type");
        if (strAccountType != null) {
            mAccountType = Integer.valueOf(strAccountType);
        } else {
            mAccountType = 0;
        }
    }

    /**
     * All five values are inserted before a single saveCoreData call writes them out.
     */
    private void saveKeyPair(String strAccount, int nAccountType,
                             long lUin, String strKey, int nAesType) {
        LocalStorage.insertCoreData("uin", Long.toString(lUin));
        LocalStorage.insertCoreData("ase_type", Integer.toString(nAesType));
        LocalStorage.insertCoreData("key", strKey);
        LocalStorage.insertCoreData("account", strAccount);
        LocalStorage.insertCoreData("account_type", Integer.toString(nAccountType));
        LocalStorage.saveCoreData(getApplicationContext());
        SupperAppDoctorUtils.setAccountID(lUin);
    }

    /**
     * Like saveKeyPair, this inserts the value and then calls saveCoreData.
     */
    private void saveMonthToken(String strMonToken) {
        LocalStorage.insertCoreData("month_token", strMonToken);
        LocalStorage.saveCoreData(getApplicationContext());
    }

    private void readMonthToken() {
        // Null when no month token has been stored.
        mMonToken = LocalStorage.getCoreData("month_token");
    }

    /**
     * The stored account is valid only when uin is nonzero, account and key are non-empty, and
     * both match the current login. The account must equal the login ID and the stored type must
     * equal the mapped login type. For example, stored type 3 with login type 2 maps to 3 and
     * passes; login type 3 maps to 2 and forces re-creation.
     */
    private boolean isLocalAccountValid() {
        if (this.mUin == 0 ||
                this.mAccount == null || this.mAccount.equals("") ||
                this.mKey == null || this.mKey.equals("")) {
            return false;
        }
        String strLoginAccount = LoginManager.getId();
        int nLoginType = getLoginAccountType();
        if (!this.mAccount.equals(strLoginAccount) || this.mAccountType != nLoginType) {
            return false;
        }
        return true;
    }

    /**
     * Handles only change-notify entries; other entries pass through untouched. A join-verify
     * notice is saved as a new application with status 3 and type 1, named from the cached group
     * when one exists. A join-status notice asks the server for that object's current state and
     * updates status and approval text for each result.
     */
    private void processChangeNotify(ChatEntry chatEntry) {
        if (chatEntry.getPayloadType() == ChatEntry.PayloadType.CHANGE_NOTIFY &&
                chatEntry.getNotifyObject() != null &&
                chatEntry.getNotifyObject().isJoinGroupVerifyNotify()) {
            NotifyObject.JoinGroupVerifyNotify joinGroupVerifyNotify =
                    chatEntry.getNotifyObject().getJoinGroupVerifyNotify();
            if (joinGroupVerifyNotify != null) {
                JoinGroupApplication joinGroupApplication = new JoinGroupApplication();
                joinGroupApplication.setTimestamp(chatEntry.getTimestamp());
                joinGroupApplication.setObjectId(joinGroupVerifyNotify.getObjectID());
                joinGroupApplication.setGroupId(joinGroupVerifyNotify.getGroupID());
                joinGroupApplication.setApplicantId(joinGroupVerifyNotify.getUserUin());
                joinGroupApplication.setApplicantName(joinGroupVerifyNotify.getUserName());
                joinGroupApplication.setStatus(3);
                joinGroupApplication.setType(1);
                joinGroupApplication.setSequenceId(chatEntry.getSequenceId());
                Group group = mChatStorage.getGroupInCache(joinGroupVerifyNotify.getGroupID());
                if (group != null) {
                    joinGroupApplication.setGroupName(group.getName());
                }
                mChatStorage.saveNewGroupApplication(joinGroupApplication);
            }
        } else if (chatEntry.getPayloadType() == ChatEntry.PayloadType.CHANGE_NOTIFY &&
                chatEntry.getNotifyObject() != null &&
                chatEntry.getNotifyObject().isJoinGroupStatusNotify()) {
            NotifyObject.JoinGroupStatusNotify joinGroupStatusNotify =
                    chatEntry.getNotifyObject().getJoinGroupStatusNotify();
            if (joinGroupStatusNotify != null) {
                List<Long> objectIdList = new ArrayList<>();
                objectIdList.add(joinGroupStatusNotify.getObjectID());

                NetManagerWrapper netManagerWrapper = NetManagerWrapper.instance();
                // The wrapper instance is fetched directly rather than using mNetManager, and the
                // reply arrives through the handler passed here.
                netManagerWrapper.queryJoinGroupRequest(objectIdList, new NetManagerResponseHandler() {
                    @Override
                    public void onQueryJoinGroupRequest(long lID, int nRet, List<JoinGroupInfo> listInfos) {
                        if (ErrorCode.isResultSuccess(nRet) && listInfos != null && !listInfos.isEmpty()) {
                            for (JoinGroupInfo joinGroupInfo : listInfos) {
                                JoinGroupApplication joinGroupApplication = new JoinGroupApplication();
                                joinGroupApplication.setObjectId(joinGroupInfo.getObjectID());
                                joinGroupApplication.setStatus(joinGroupInfo.getStatus());
                                joinGroupApplication.setApprovalText(joinGroupInfo.getDisposeText());
                                mChatStorage.updateApplicationStatus(joinGroupApplication);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces mP2pChat with a fresh module that uses uin 0 and the shared UserManager. Most
     * events are forwarded unchanged to every event listener under the map lock. Incoming messages
     * first go through processChangeNotify.
     */
    private void initP2pChat(long lUin) {
        mP2pChat = new P2pChat();
        mP2pChat.init(lUin, getApplicationContext(), new P2pChat.P2pChatEventListener() {
            @Override
            public void onP2pMessageUpdate(List<LastSequenceInfo> listGroup) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onP2pMessageUpdate(listGroup);
                    }
                }
            }

            @Override
            public void onP2pMsgUpdateLoaded() {
                // The P2P module's load-finished event is passed to fireOnMsgUpdateComplete, as
                // the group module's is.
                fireOnMsgUpdateComplete();
            }

            @Override
            public void onGetUnReadMessageCount(long lPeerUin, long lUnReadID, long lLastID,
                                                long lUnReadSeqID, long lLastSeqID) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onGetUnReadMessageCount(lPeerUin, lUnReadID, lLastID,
                                lUnReadSeqID, lLastSeqID);
                    }
                }
            }

            @Override
            public void onP2pUpdateChatEntry(long lPeerUin, ChatEntry chatEntry) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onP2pUpdateChatEntry(lPeerUin, chatEntry);
                    }
                }
            }

            @Override
            public void onP2pSessionIn(User groupUserIn) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onP2pSessionIn(groupUserIn);
                    }
                }
            }

            @Override
            public void onP2pHistoryMessageReceived(long lPeerUin, List<ChatEntry> chatEntry) {
                // Only the first entry's uin is compared with the peer; when it matches, every
                // entry in the batch is checked for change notices. Listeners get the list either
                // way.
                if (chatEntry != null && !chatEntry.isEmpty() &&
                        lPeerUin == chatEntry.get(0).getUin()) {
                    for (ChatEntry oneChatEntry : chatEntry) {
                        processChangeNotify(oneChatEntry);
                    }
                }

                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onP2pHistoryMessageReceived(lPeerUin, chatEntry);
                    }
                }
            }

            @Override
            public void onP2pSendMessageResult(long lPeerUin, int nResult, long lMessageID,
                                               long lAutoID, long lLastAutoID,
                                               long lSeqID, long lLastSeqID,
                                               long lOldAutoID, long lOldSeqID) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onP2pSendMessageResult(lPeerUin, nResult,
                                lMessageID, lAutoID, lLastAutoID, lSeqID, lLastSeqID, lOldAutoID, lOldSeqID);
                    }
                }
            }

            @Override
            public void onP2pMessageReceived(long lPeerUin, ChatEntry chatEntry) {
                Log.e(TAG, "onP2pMessageReceived, lPeerUin: " + lPeerUin + ", chatEntry:" + chatEntry.getText());
                // Change notices are stored only when the entry's uin equals the peer, before
                // listeners see the message.
                if (lPeerUin == chatEntry.getUin()) {
                    processChangeNotify(chatEntry);
                }

                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onP2pMessageReceived(lPeerUin, chatEntry);
                    }
                }
            }


            @Override
            public void onP2pBeforeSendMessage(long lPeerUin, ChatEntry chatEntry) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onP2pBeforeSendMessage(lPeerUin, chatEntry);
                    }
                }
            }

            @Override
            public void onP2pGetFile(long lPeerUin, long lMessageID, long lAutoID, String strFile) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onP2pGetFile(lPeerUin, lMessageID, lAutoID, strFile);
                    }
                }
            }

            @Override
            public void onP2pSendMessageProgress(long lPeerUin, int nPercent, long lMessageID, long lAutoID) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onP2pSendMessageProgress(lPeerUin, nPercent,
                                lMessageID, lAutoID);
                    }
                }
            }
        }, mUserManager);
    }


    /**
     * Replaces mGroupChat with a fresh module using uin 0 and the shared UserManager. Most events
     * go straight to the event listeners. Incoming messages are first given a display name from
     * the cached group or user.
     */
    private void initGroupChat(long lUin) {
        mGroupChat = new GroupChat();
        mGroupChat.init(lUin,getApplicationContext(), new GroupChat.GroupChatEventListener() {
            @Override
            public void onGroupMessageUpdate(List<LastSequenceInfo> listGroup) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onGroupMessageUpdate(listGroup);
                    }
                }
                // Listeners see the group update before the completion hook is called.
                fireOnMsgUpdateComplete();
            }

            @Override
            public void onGroupMsgUpdateLoaded() {
                fireOnMsgUpdateComplete();
            }

            @Override
            public void onGetLastMessageAutoID(long lGroupID, long lLastAutoID, long lLastSeqID) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onGetLastMessageAutoID(lGroupID, lLastAutoID, lLastSeqID);
                    }
                }
            }

            @Override
            public void onGetUnReadMessageCount(long lGroupID, long lUnReadID, long lLastID,
                                                long lUnReadSeqID, long lLastSeqID) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onGetUnReadMessageCount(lGroupID, lUnReadID, lLastID,
                                lUnReadSeqID, lLastSeqID);
                    }
                }
            }

            @Override
            public void onUpdateChatEntry(ChatEntry chatEntry) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onUpdateChatEntry(chatEntry);
                    }
                }
            }

            @Override
            public void onBeforeSendMessage(ChatEntry chatEntry) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onBeforeSendMessage(chatEntry);
                    }
                }
            }

            @Override
            public void onGetGroupMembers(long lID, int nResult, long lGroupID, List<GroupMember> listMembers) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onGetGroupMembers(lID, nResult, lGroupID, listMembers);
                    }
                }
            }

            @Override
            public void onGroupInfoUpdate(Group group) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onGroupInfoUpdate(group);
                    }
                }
            }

            // Picks the sender's display name. A non-empty member nickname from the cached group
            // wins. Otherwise an empty entry name is filled from the cached user's nickname. A
            // name already set on the entry is kept when no member nickname exists.
            @Override
            public void onNewMessageReceived(ChatEntry chatEntry) {
                boolean nameSet = false;
                Group group = mChatStorage.getGroupInCache(chatEntry.getGroupId());
                if (group != null) {
                    GroupMember groupMember = group.getSpecificMember(chatEntry.getUin());
                    if (groupMember != null && groupMember.getNickName() != null &&
                            !groupMember.getNickName().equals("")) {
                        chatEntry.setName(groupMember.getNickName());
                        nameSet = true;
                    }
                }
                if (!nameSet && chatEntry.getName().equals("") && mChatStorage != null) {
                    User user = mChatStorage.getUserInCache(chatEntry.getUin());
                    if (user != null) {
                        chatEntry.setName(user.getNickname());
                    }
                }
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onNewMessageReceived(chatEntry);
                    }
                }
            }

            @Override
            public void onHistoryMessageReceived(List<ChatEntry> chatEntry) {
                if (chatEntry != null && !chatEntry.isEmpty()) {
                    // The group is looked up once from the first entry and used for the whole
                    // batch, so all entries are treated as belonging to that group.
                    Group group = mChatStorage.getGroupInCache(chatEntry.get(0).getGroupId());
                    for (ChatEntry entry : chatEntry) {
                        boolean nameSet = false;
                        if (group != null) {
                            GroupMember groupMember = group.getSpecificMember(entry.getUin());
                            if (groupMember != null && groupMember.getNickName() != null &&
                                    !groupMember.getNickName().equals("")) {
                                entry.setName(groupMember.getNickName());
                                nameSet = true;
                            }
                        }
                        // TextUtils.isEmpty treats a null name as empty, so null names are filled
                        // from the user cache as well.
                        if (!nameSet && TextUtils.isEmpty(entry.getName()) && mChatStorage != null) {
                            User user = mChatStorage.getUserInCache(entry.getUin());
                            if (user != null) {
                                entry.setName(user.getNickname());
                            }
                        }
                    }
                }

                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onHistoryMessageReceived(chatEntry);
                    }
                }
            }

            @Override
            public void onSendMessageResult(int nResult, long lGroupID, long lMessageID, long lAutoID,
                                            long lLastAutoID, long lSeqID, long lLastSeqID,
                                            long lOldAutoID, long lOldSeqID) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onSendMessageResult(nResult, lGroupID, lMessageID,
                                lAutoID, lLastAutoID, lSeqID, lLastSeqID, lOldAutoID, lOldSeqID);
                    }
                }
            }

            @Override
            public void onGroupUserInReceived(List<Group> listGroup) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onGroupUserInReceived(listGroup);
                    }
                }
            }

            @Override
            public void onGroupNeedVerifyReceived(List<Group> listGroup) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onGroupNeedVerifyReceived(listGroup);
                    }
                }
            }

            @Override
            public void onGetFile(long lGroupID, long lMessageID, String strFile) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onGetFile(lGroupID, lMessageID, strFile);
                    }
                }
            }

            @Override
            public void onSendMessageProgress(long lGroupID, int nPercent, long lMessageID, long lAutoID) {
                synchronized (mMessengerEventListeners) {
                    for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                        messengerEventListener.onSendMessageProgress(lGroupID,nPercent,lMessageID,lAutoID);
                    }
                }
            }
        }, mUserManager);
    }

    /**
     * Returns 0 before an account is ready and after onDestroy.
     */
    public long getSelfUin() {
        return mUin;
    }

    /**
     * Does nothing once onDestroy has cleared the group notice module.
     */
    public void getNotices(final long uin) {
        if (mGroupNotice != null) {
            mGroupNotice.getNotices(uin);
        }
    }

    /**
     * Only meaningful inside the same process, because getService hands back the live service
     * object.
     */
    public class LocalBinder extends Binder {
        public MessengerService getService() {
            return MessengerService.this;
        }
    }

    /**
     * 该接口被实现结构，以通知用户信息更改。
     */
    public interface UserInfoListener {
        /**
         * Gets the nickname either from the server reply or from the WeixinAPIAgent fallback.
         */
        void onNickName(String strNike);

        /**
         * Called only with a path to an existing logo file of non-zero length.
         */
        void onHeadPath(String strHead);

        /**
         * Gets the remote head image URL from the fallback, before its download finishes.
         */
        void onHeadUrl(String strHead);
    }

    /**
     * 该接口被实现结构，以通知来自底层网络库和存储库的事件
     * .
     */
    public interface MessengerEventListener {
        /**
         * Called only for successful name replies, with the same list that was saved to storage.
         */
        void onGetUserName(List<User> listUser);

        /**
         * Called only after a successful icon download, once any stamp has been stored.
         */
        void onGetUserIcon(long lUserID);

        /**
         * 已收到已发布的用户信息更新。
         */
        void onUserInfoUpdate(int nResult, List<User> listUser);

        /**
         * 已收到群消息更新。
         */
        void onGroupMessageUpdate(List<LastSequenceInfo> listGroup);

        void onGetLastMessageAutoID(long lGroupID, long lLastAutoID, long lLastSeqID);

        void onGetUnReadMessageCount(long lGroupID, long lUnReadID, long lLastID,
                                     long lUnReadSeqID, long lLastSeqID);

        void onUpdateChatEntry(ChatEntry chatEntry);

        void onBeforeSendMessage(ChatEntry chatEntry);

        void onGetGroupMembers(long lID, int nResult, long lGroupID, List<GroupMember> listMembers);

        void onGroupInfoUpdate(Group group);

        /**
         * The entry's name has already been filled from the group member or user cache when one
         * was found.
         */
        void onNewMessageReceived(ChatEntry chatEntry);

        void onHistoryMessageReceived(List<ChatEntry> chatEntry);

        /**
         * Forwarded from the GroupNotice module's listener.
         */
        void onReceiveNotice(long lGroupID, NoticeItem notice);

        void onSendMessageResult(int nResult, long lGroupID, long lMessageID, long lAutoID,
                                 long lLastAutoID, long lSeqID, long lLastSeqID,
                                 long lOldAutoID, long lOldSeqID);

        void onGroupUserInReceived(List<Group> listGroup);

        void onGroupNeedVerifyReceived(List<Group> listGroup);

        void onGetFile(long lGroupID, long lMessageID, String strFile);

        void onSendMessageProgress(long lGroupID, int nPercent, long lMessageID, long lAutoID);

        //点对点消息接口
        void onP2pMessageUpdate(List<LastSequenceInfo> listGroup);

        void onP2pUpdateChatEntry(long lPeerUin, ChatEntry chatEntry);

        void onP2pSessionIn(User groupUserIn);

        void onP2pHistoryMessageReceived(long lPeerUin, List<ChatEntry> chatEntry);

        void onP2pSendMessageResult(long lPeerUin, int nResult, long lMessageID, long lAutoID,
                                    long lLastAutoID, long lSeqID, long lLastSeqID,
                                    long lOldAutoID, long lOldSeqID);

        void onP2pMessageReceived(long lPeerUin, ChatEntry chatEntry);

        void onP2pBeforeSendMessage(long lPeerUin, ChatEntry chatEntry);

        void onP2pGetFile(long lPeerUin, long lMessageID, long lAutoID, String strFile);

        void onP2pSendMessageProgress(long lPeerUin, int nPercent, long lMessageID, long lAutoID);

        /**
         * Gets either the failed onStateReady result code or -5 when creating the account fails.
         */
        void onError(int nCode);

        /**
         * False when a message update starts, true when its reply arrives or the request fails at
         * once.
         */
        void onMsgUpdateComplete(boolean bFinish);

        /**
         * Called after the net manager is marked ready and the user-info-changed broadcast has
         * been sent.
         */
        void onAccountReady(long uin);
    }

    /**
     * Starts an asynchronous download into the given file and returns true at once, whatever the
     * outcome. On success the saved file's canonical path is uploaded as the account's icon; on
     * failure only the status code is logged.
     */
    public boolean downloadLogo(String strPathFile, String strUrl) {
        File file = new File(strPathFile);
        NetManagerWrapper.instance().httpGet(strUrl, null,
                new FileAsyncHttpResponseHandler(file) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, File response) {
                        Log.e(TAG, "downloadLogo.onFailure, status code is: " + statusCode);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File response) {
                        try {
                            Log.d(TAG, "downloadLogo.onSuccess, status code is: " +
                                    statusCode + "File path is: " + response.getCanonicalPath());
                            mNetManager.updateUserIconOld(mUin,
                                    response.getCanonicalPath(), null);
                        } catch (FileNotFoundException ex) {
                            Log.e(TAG, "FileAsyncHttpResponseHandler.onSuccess, failed to open logo: "
                                    + ex.getLocalizedMessage());
                        } catch (IOException ex) {
                            Log.e(TAG, "FileAsyncHttpResponseHandler.onSuccess, failed to open logo: "
                                    + ex.getLocalizedMessage());
                        }
                    }
                });
        return true;
    }

    /**
     * Uses LocalBroadcastManager, so only receivers inside this app process that registered for
     * the "group_name_changed" action get the group ID and name.
     */
    void fireOnGetGroupName(long lGroupID, String strName) {
        Log.d(TAG, "fireOnGetGroupName:" + strName);
        final Intent intent = new Intent("group_name_changed");
        intent.putExtra("group_name", strName);
        intent.putExtra("group_id", lGroupID);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Listeners are notified under the map lock; fireOnError has no other side effect.
     */
    void fireOnError(int nCode) {
        synchronized (mMessengerEventListeners) {
            for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                messengerEventListener.onError(nCode);
            }
        }
    }

    void fireOnMsgUpdateComplete() {
    }

    void fireActualOnMsgUpdateComplete() {
        // The flag is cleared before listeners are notified, so a listener that calls
        // getIsLoadingMessage already sees false.
        mIsLoadingMsg = false;
        synchronized (mMessengerEventListeners) {
            for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                messengerEventListener.onMsgUpdateComplete(true);
            }
        }
    }

    void fireOnStartMsgUpdateComplete() {
        // The flag is set before listeners get false, so they see the loading state as active.
        mIsLoadingMsg = true;
        synchronized (mMessengerEventListeners) {
            for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                messengerEventListener.onMsgUpdateComplete(false);
            }
        }
    }

    /**
     * The net manager is always told the ready state. Only a ready account triggers the
     * system-wide user-info-changed broadcast and onAccountReady on listeners.
     */
    void fireOnAccountReady(long lUin, boolean bReady) {
        mNetManager.setAccountReady(lUin, bReady);
        if (bReady) {
            final Intent intent = new Intent("INTENT_ACTION_USER_INFO_CHANGED");
            getApplicationContext().sendBroadcast(intent);

            synchronized (mMessengerEventListeners) {
                for (MessengerEventListener messengerEventListener : mMessengerEventListeners.values()) {
                    messengerEventListener.onAccountReady(lUin);
                }
            }
        }
    }

    /**
     * Posts to mHandler, which runs on the main thread, because most callers run on the network
     * thread. A null or empty text shows nothing.
     */
    void showToastMessage(final String strText) {
        if (mHandler != null && strText != null && !strText.equals("")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * nTime is a token lifetime in seconds, and 0 means schedule nothing. The refresh fires 300
     * seconds early but never sooner than 300 seconds: 7200 gives 6900, while 500, 600 and
     * negative values all give 300. The runnable refreshes with the month token captured at
     * scheduling time. Its reply goes to onUpdateToken, which schedules the next refresh.
     */
    void setUpdateTokenTimer(int nTime, final String strMonToken) {
        if (nTime == 0) {
            return;
        }

        int nSubUpdateTokenTime = 300;
        int nUpdateTokenTime = nTime - nSubUpdateTokenTime;
        if (nUpdateTokenTime <= nSubUpdateTokenTime) {
            nUpdateTokenTime = nSubUpdateTokenTime;
        }

        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long lRet = NetManagerWrapper.instance().updateToken(strMonToken, null);
                    // A failed return means no onUpdateToken reply will come, so no further
                    // refresh is scheduled and the user is told by toast.
                    if (ErrorCode.isReturnFailed(lRet)) {
                        showToastMessage("更新TOKEN失败，请重启程序");
                    }
                }
            }, (nUpdateTokenTime) * 1000);
        }
    }

    /**
     * Read without a lock. The value reflects the last start or complete notification.
     */
    public boolean getIsLoadingMessage() {
        return mIsLoadingMsg;
    }
}
