/*
 * Fetches user details from the network in batches, stores the updates and tells listeners when
 * the users they asked for are done. Post tasks put ids into a de-duplicated queue, register a
 * listener with CListenerTaskManager and wake a single worker thread. The worker takes up to 20
 * ids and sends their stored timestamps in one request. Each response stores the changes, settles
 * tasks and wakes the worker again for the next batch. excuteGetUserInfoTask instead sends one id
 * straight away on the app thread pool, outside the queue and task tracking.
 */
package com.lannozo.superapp4doctor.model;

import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.UpdateTimeStamp;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserInfo;
import com.lannozo.superapp4doctor.data.UserInfoUpdate;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.network.DownIcon;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UserInfoManager {

    /**
     * onTaskComplete serves single-id tasks and onListTaskComplete serves list tasks, both with
     * the task id.
     */
    public interface IUserManagerTaskListener {
        void onTaskComplete(int taskId, long userId);

        void onListTaskComplete(int taskId, List<Long> userList);
    }

    private static UserInfoManager INSTANCE = new UserInfoManager();
    private CListenerTaskManager mListenerTaskManager = new CListenerTaskManager();
    static final private int BACKGROUD_LOAD_THREAD_ID = TaskSchedulerManager.getInstance().allocIndex();
    /**
     * Largest batch per request: 45 queued ids go out as 20, 20 and 5, each batch sent after the
     * previous response wakes the worker, unless a new post wakes it first.
     */
    private static final int MAX_USER_LIST_SEGMENT_COUNT = 20;
    private Object mTheadLock = new Object();
    private Thread mWorkThread = null;
    private volatile boolean mIsInit = false;
    private volatile boolean isPause = false;
    /**
     * Set under mTheadLock with each notifyAll, so a wake-up that comes while the worker is busy
     * is not lost.
     */
    private boolean mWakeUp = false;
    private static final String TAG = "UserInfoManager";

    public static UserInfoManager getInstance() {
        return INSTANCE;
    }

    /**
     * Blocks until a wake-up has been posted on mTheadLock since the last one was taken; an
     * interrupt is only printed and the worker loop carries on.
     */
    private void waitTask() {
        synchronized (mTheadLock) {
            try {
                while (!mWakeUp) {
                    mTheadLock.wait();
                }
                // Taking the flag consumes every wake-up posted so far, so several posts before
                // the worker runs lead to one drain of the queue.
                mWakeUp = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void init() {
        synchronized (this) {
            if (!mIsInit) {
                // The mIsInit check under this lock makes repeated init calls start the worker
                // once.
                mListenerTaskManager.resetData();
                // init work thread
                if (mWorkThread == null) {
                    mWorkThread = new Thread() {
                        @Override
                        public void run() {
                            while (true) {
                                waitTask();
                                List<Long> userList = new LinkedList<Long>();
                                synchronized (mUserMapLock) {
                                    // Draining under mUserMapLock keeps the drain from
                                    // interleaving with the duplicate check in saveLoadUserInfo.
                                    while (userList.size() < MAX_USER_LIST_SEGMENT_COUNT && !mUserQueue.isEmpty()) {
                                        userList.add(mUserQueue.poll());
                                    }
                                }
                                // An empty batch, such as the wake-up after the last response,
                                // sends no request, and the loop goes back to waiting.
                                if (userList.size() > 0) {
                                    getUserListFromNetwork(userList);
                                }
                            }
                        }
                    };
                    mWorkThread.start();
                }
                mIsInit = true;
            }
        }
    }

    public void uiInit() {
        synchronized (this) {
            if (mIsInit) {
                mListenerTaskManager.resetData();
                mUserQueue.clear();
                // Only the reference is dropped, so the next init creates and starts a new worker
                // thread.
                mWorkThread = null;
                mIsInit = false;
            }
        }
    }

    public void setPause() {
        isPause = true;
    }

    public void reResume() {
        isPause = false;
    }

    public int postGetUserInfoTask(long userId, IUserManagerTaskListener callBack) {
        if (!mIsInit) {
            init();
        }
        saveLoadUserInfo(userId);
        // Returns the id CListenerTaskManager gives the task; the worker is woken after the id is
        // queued, so the next drain includes it.
        int taskId = mListenerTaskManager.pushNewTask(callBack, userId);
        synchronized (mTheadLock) {
            mWakeUp = true;
            mTheadLock.notifyAll();
        }
        return taskId;
    }

    public int postGetUserListInfoTask(List<Long> userList, IUserManagerTaskListener callBack) {
        // An empty or null list returns 0 without queuing anything or starting the worker.
        if (userList == null || userList.size() == 0) {
            return 0;
        }
        if (!mIsInit) {
            init();
        }
        saveLoadUserInfo(userList);
        int taskId = mListenerTaskManager.pushNewTask(callBack, userList);

        synchronized (mTheadLock) {
            mWakeUp = true;
            mTheadLock.notifyAll();
        }
        return taskId;
    }

    private Object mUserMapLock = new Object();
    private ConcurrentLinkedQueue<Long> mUserQueue = new ConcurrentLinkedQueue<Long>();

    private void saveLoadUserInfo(List<Long> userList) {
        if (userList != null) {
            for (Long userId : userList) {
                saveLoadUserInfo(userId);
            }
        }
    }

    /**
     * 任何拉取用户信息操作都应该往其中装数据
     */
    private void saveLoadUserInfo(long userId) {
        synchronized (mUserMapLock) {
            // An id already waiting is not queued twice, so two callers asking for the same user
            // share one request.
            if (!mUserQueue.contains(userId)) {
                mUserQueue.offer(userId);
            }
        }
    }

    public int excuteGetUserInfoTask(long userId, IUserManagerTaskListener callBack) {
        runGetUserInfoTask(userId, callBack);
        // Always returns 0, and the callback receives task id 0, since this path registers nothing
        // with CListenerTaskManager.
        return 0;
    }

    private void runGetUserInfoTask(final long userId, final IUserManagerTaskListener callBack) {
        AppCore.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                getuserInfoFromNetwork(userId, callBack);
            }
        });
    }

    private void getuserInfoFromNetwork(final long userId, final IUserManagerTaskListener callBack) {
        NetManagerWrapper.instance().getUserInfoUpdate(userId, new NetManagerResponseHandler() {
            @Override
            public void onGetUserInfoUpdate(long lID, int nRet, List<UserInfoUpdate> listUpdate) {
                super.onGetUserInfoUpdate(lID, nRet, listUpdate);
                // The listener is called whether or not the request succeeded; only a successful
                // result with updates is stored.
                if (ErrorCode.isResultSuccess(nRet) && listUpdate != null) {
                    ChatStorageWrapper.instance().updateUser(listUpdate);
                }
                if (callBack != null) {
                    callBack.onTaskComplete(0, userId);
                }
            }
        });
    }

    private void getUserListFromNetwork(List<Long> userList) {
        if (userList == null || userList.size() == 0) {
            return;
        }
        List<UpdateTimeStamp> updateList = new LinkedList<UpdateTimeStamp>();
        for (Long userId : userList) {
            // One timestamp per id, in the same order as userList.
            UpdateTimeStamp timeStamp = ChatStorageWrapper.instance().getUserTimeStampSingle(userId);
            updateList.add(timeStamp);
        }
        getUserListInfoFromNetwork(updateList, userList);
    }

    private void getUserListInfoFromNetwork(List<UpdateTimeStamp> updateList, final List<Long> userList) {
        NetManagerWrapper.instance().getUserInfoUpdate(updateList, new NetManagerResponseHandler() {

            @Override
            public void onGetUserInfoUpdate(long lID, int nRet, List<UserInfoUpdate> listUpdates) {
                super.onGetUserInfoUpdate(lID, nRet, listUpdates);

                if (ErrorCode.isResultSuccess(nRet) && listUpdates != null) {
                    Iterator<UserInfoUpdate> iterator = listUpdates.iterator();
                    while (iterator.hasNext()) {
                        UserInfoUpdate u = iterator.next();
                        // Users whose picture changed get an icon download queued with the new
                        // picture timestamp.
                        if (u.isPicUpdated()) {
                            DownIcon.getInstance().addUserUin(0L,
                                    u.getUin(), u.getPicTimeStamp());
                        }
                    }
                    ChatStorageWrapper.instance().updateUser(listUpdates);

                    // get user attachment
                    List<User> listUser = new ArrayList<User>();
                    iterator = listUpdates.iterator();
                    while (iterator.hasNext()) {
                        UserInfoUpdate u = iterator.next();
                        if (u.isAddressUpdated() || u.isCompanyUpdated() || u.isBaseUpdated() || u.isInfoUpdated()) {
                            listUser.add(ChatStorageWrapper.instance().getUserInCache(u.getUin()));
                        }
                        // Base changes also refresh the stored "u_n" attachment with the name, and
                        // info changes refresh "u_i" with the icon URL parsed from the info data.
                        if (u.isBaseUpdated()) {
                            ChatStorageWrapper.instance().updateAttachment(u.getUin(),
                                    "u_n", u.getName());
                        }
                        if (u.isInfoUpdated()) {
                            UserInfo userInfo = new UserInfo(u.getInfoData());
                            ChatStorageWrapper.instance().updateAttachment(u.getUin(),
                                    "u_i", userInfo.getIconUrl());
                        }
                    }
                }

                // Ids come from the returned updates, so on a failed request with a non-null list
                // the tasks still advance, and a null list reports no ids.
                List<Long> uins = new LinkedList<Long>();
                if (listUpdates != null) {
                    for (UserInfoUpdate u : listUpdates) {
                        uins.add(u.getUin());
                    }
                }
                boolean isComplete = mListenerTaskManager.updateTaskStatus(uins);
                // Finished tasks are pulled out of the manager only when updateTaskStatus reports
                // completion, and they are then notified off this callback.
                if (isComplete) {
                    Set<CListenerTaskManager.TaskInfo> set = mListenerTaskManager.pullCompleteTask();
                    // notify complete
                    notifyUserTaskComplete(set);
                }

                // Waking the worker here is what sends the next batch of still-queued ids.
                synchronized (mTheadLock) {
                    mWakeUp = true;
                    mTheadLock.notifyAll();
                }
            }
        });
    }

    private void notifyUserTaskComplete(final Set<CListenerTaskManager.TaskInfo> taskSet) {
        if (taskSet != null && taskSet.size() != 0) {
            AppCore.postToBackgroundThread(new Runnable() {

                @Override
                public void run() {
                    Iterator<CListenerTaskManager.TaskInfo> iterator = taskSet.iterator();
                    while (iterator.hasNext()) {
                        CListenerTaskManager.TaskInfo taskInfo = iterator.next();
                        if (taskInfo.mListener != null) {
                            // List tasks get a copy of their linked ids, so the listener can
                            // change it freely; single tasks get only the first linked id, and a
                            // task with none is skipped.
                            if (taskInfo.isList) {
                                List<Long> list = new LinkedList<>();
                                list.addAll(taskInfo.mLinkUsers);
                                taskInfo.mListener.onListTaskComplete(taskInfo.mTaskId, list);
                            } else {
                                if (taskInfo.mLinkUsers.size() > 0) {
                                    Iterator<Long> temp = taskInfo.mLinkUsers.iterator();
                                    if (temp.hasNext()) {
                                        long uin = temp.next();
                                        taskInfo.mListener.onTaskComplete(taskInfo.mTaskId, uin);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    private void resetUserMap() {
        mUserQueue.clear();
    }

}
