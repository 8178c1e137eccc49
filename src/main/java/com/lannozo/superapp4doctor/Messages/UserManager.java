/*
 * Asks UserInfoManager to refresh user info, either for the users listed in stored update
 * timestamps or for given users, and notifies registered listeners after a timestamp-based refresh
 * completes. It also keeps flags that tell whether both the p2p and group message loads have
 * finished since startLoading.
 */
package com.lannozo.superapp4doctor.Messages;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.UpdateTimeStamp;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.model.UserInfoManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UserManager {

    public interface OnLoadedListener {
        void OnLoadedUser();
    }

    /**
     * Guarded by synchronizing on the list itself; holds each listener once, compared by identity.
     */
    protected List<OnLoadedListener> mListeners = new ArrayList<OnLoadedListener>();

    private boolean isStartLoading = false;

    private boolean isP2pLoaded = false;
    private boolean isGroupLoaded = false;

    public void checkUserInfoUpdate() {
        FileLog.logError("checkUserInfoUpdate, thread:" + Thread.currentThread());
        final List<UpdateTimeStamp> listTimeStamp = ChatStorageWrapper.instance().getUserTimeStamp();
        getUserInfoUpdateImp(listTimeStamp);
    }

    public void checkUserInfoUpdate(List<User> users) {
        List<Long> userIds = new LinkedList<>();
        for (User user : users) {
            userIds.add(user.getId());
        }
        // This path posts the task with a null listener, so registered listeners are not notified.
        getUserInfoUpdate(userIds);
    }

    //根据时间戳列表中的用户去后台获取用户数据
    private void getUserInfoUpdateImp(List<UpdateTimeStamp> list) {
        List<Long> userIds = new LinkedList<>();
        for (UpdateTimeStamp user : list) {
            userIds.add(user.getUin());
        }

        // Only the list callback acts; the per-user callback does nothing.
        UserInfoManager.getInstance().postGetUserListInfoTask(userIds, new UserInfoManager.IUserManagerTaskListener() {
            @Override
            public void onTaskComplete(int nTaskId, long userId) {

            }

            @Override
            public void onListTaskComplete(int nTaskId, List<Long> userIdList) {
                //通知监听者
                AppCore.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        notifyOnLoadedDataListeners();
                    }
                });
            }
        });
    }

    public void getUserInfoUpdate(final List<Long> users) {
        UserInfoManager.getInstance().postGetUserListInfoTask(users, null);
    }


    //监听回调方法
    public void addOnLoadedListener(OnLoadedListener listener) {
        synchronized (mListeners) {
            for (OnLoadedListener mListener : mListeners) {
                if (mListener == listener) {
                    return;
                }
            }
            mListeners.add(listener);
        }
    }

    public void removeOnLoadedListener(OnLoadedListener listener) {
        synchronized (mListeners) {
            for (OnLoadedListener mListener : mListeners) {
                if (mListener == listener) {
                    mListeners.remove(listener);
                    // Stopping right after the removal avoids continuing a for-each over a list it
                    // just changed, which would throw ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    protected void notifyOnLoadedDataListeners() {
        synchronized (mListeners) {
            // Listeners are called while the lock is held, so add and remove calls from other
            // threads wait until all have run.
            for (OnLoadedListener mListener : mListeners) {
                if (mListener != null) {
                    mListener.OnLoadedUser();
                }
            }
        }
    }

    //判断是否加载完毕的标志位
    public void startLoading() {
        isStartLoading = true;
        isP2pLoaded = false;
        isGroupLoaded = false;
    }

    public void setP2pLoaded() {
        isP2pLoaded = true;
    }

    public void setGroupLoaded() {
        isGroupLoaded = true;
    }

    /**
     * True when no load is pending or both loads are done, and then clears the pending state:
     * after startLoading and only setP2pLoaded it returns false; once setGroupLoaded also runs it
     * returns true, and later calls return true until startLoading runs again.
     */
    public boolean checkMsgLoadedComplete() {
        if (!isStartLoading || (isP2pLoaded && isGroupLoaded)) {
            isStartLoading = false;
            return true;
        }
        return false;
    }



}
