/*
 * Bridges the messenger service to a screen. MainController registers for messenger events and
 * user-info events, then relays each callback to its channel, an Activity that also implements
 * MainControllerChannel, by posting it onto that Activity's UI thread. Work that touches storage,
 * such as saving a one-to-one chat or loading the stored nickname and avatar, runs as
 * high-priority tasks on the shared TaskScheduler. Registration follows the service: the
 * constructor starts the controller, onServiceInstanceSet starts it again once a service arrives,
 * the user-info listener is added when the account-ready task runs, and stopController removes
 * both listeners.
 */
package com.lannozo.superapp4doctor.controller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.services.MessengerService;
import com.lannozo.superapp4doctor.utils.scheduler.SchedulerTask;
import com.lannozo.superapp4doctor.utils.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

public class MainController extends MessengerController implements
        MessengerService.UserInfoListener {

    private static final String TAG = MainController.class.getSimpleName();
    /**
     * Keys under which sendWebsite stores its arguments in the task's content values.
     */
    private static String CONVERSATION_ID = "ci";
    private static String TITLE = "title";
    private static String IMAGE_PATH = "ip";
    private static String CONTENT = "content";
    private static String URL = "url";
    /**
     * Receives the outcome of fillUserInfo; isUpdated is true only when a fetch ran and left a
     * non-empty nickname in the cache.
     */
    public interface OnFillUserInfoListener {
        void onFillUserInfo(final boolean isUpdated);
    }

    /**
     * Persists a single user as a one-to-one chat when the scheduler runs it, and does nothing
     * while the service reports a self uin of 0.
     */
    private class SaveP2PChatTask extends SchedulerTask {

        private User mUser;

        public SaveP2PChatTask(Priority priority, User user) {
            super(priority);
            mUser = user;
        }

        @Override
        public void run() {
            if (mMessengerService.getSelfUin() == 0) { // 登录状态无效
                return;
            }

            ChatStorage chatStorage = ChatStorageWrapper.instance();
            // saveP2pChat takes a list, so the one user is wrapped in a single-element list.
            List<User> userList = new ArrayList<User>();
            userList.add(mUser);
            chatStorage.saveP2pChat(userList);
        }

    }

    /**
     * Task type scheduled by sendWebsite; its arguments travel in the content values filled in
     * before scheduling.
     */
    private class SendWebsiteTask extends SchedulerTask {
        public SendWebsiteTask(Priority priority) {
            super(priority);
        }

        @Override
        public void run() {
        }
    }

    /**
     * Screen that receives relayed callbacks. It is cast to Activity to reach runOnUiThread, which
     * the constructor's type bound guarantees.
     */
    private MainControllerChannel mMainControllerChannel;

    /**
     * Key returned by addUserInfoListener. A value of 0 means not yet registered, which
     * setUserInfo checks so that it registers only once.
     */
    private int mUserInfoListenerKey;
    private Context mContext;

    /**
     * The type bound forces the channel to be both an Activity and a MainControllerChannel, so the
     * later casts to Activity hold. The implicit super constructor adds this controller to the
     * shared instance list before startController registers it for events, if a service is already
     * set.
     */
    public <CHANNEL extends Activity & MainControllerChannel> MainController(
            Context context, CHANNEL channel) {
        mContext = context;
        mMainControllerChannel = channel;
        startController();
    }

    @Override
    public void stopController() {
        // Removes the user-info listener first; the superclass then drops the event listener and
        // removes this instance from the shared list.
        if (mMessengerService != null) {
            mMessengerService.removeUserInfoListener(mUserInfoListenerKey);
        }
        super.stopController();
    }

    /**
     * Returns 0 when no service has been set, the same value SaveP2PChatTask treats as not logged
     * in.
     */
    public long getUin() {
        return mMessengerService != null ? mMessengerService.getSelfUin() : 0;
    }

    /**
     * Looks only in the chat storage cache and returns an empty string when the uin isn't cached
     * there.
     */
    public String getUserName(long uin) {
        User u;
        String name;
        ChatStorage chatStorage = ChatStorageWrapper.instance();
        u = chatStorage.getUserInCache(uin);
        if (u != null) {
            name = u.getNickname();
        } else {
            name = "";
        }
        return name;
    }

    /**
     * Returns at once; the save happens later, when the scheduler runs the task at HIGH priority.
     */
    public void saveP2PChat(User user) {
        SaveP2PChatTask task = new SaveP2PChatTask(SchedulerTask.Priority.HIGH, user);
        TaskScheduler.getInstance().executeTask(task);
    }

    public void sendWebsite(long groupId, String title, String imagePath,
                            String content, String url) {
        // Packs each argument into the task's content values under the short keys above, for
        // example groupId under "ci" and the link under "url", then schedules the task.
        SendWebsiteTask task = new SendWebsiteTask(SchedulerTask.Priority.HIGH);
        task.getContentValues().put(CONVERSATION_ID, groupId);
        task.getContentValues().put(TITLE, title);
        task.getContentValues().put(IMAGE_PATH, imagePath);
        task.getContentValues().put(CONTENT, content);
        task.getContentValues().put(URL, url);
        TaskScheduler.getInstance().executeTask(task);
    }

    /**
     * Runs setUserInfo as a scheduled task; onAccountReady queues it.
     */
    private class SetUserInfoTask extends SchedulerTask {

        public SetUserInfoTask(Priority priority) {
            super(priority);
        }

        @Override
        public void run() {
            setUserInfo();
        }

    }

    /**
     * Registers for user-info events if that hasn't happened yet, then reports the stored nickname
     * and avatar to the channel, each posted to the UI thread.
     */
    private void setUserInfo() {

        if (mMessengerService != null && mUserInfoListenerKey == 0) {
            mUserInfoListenerKey = mMessengerService.addUserInfoListener(this);
        }

        String s = LocalStorage.getCoreData("nickname");
        if (s != null) { //上报nickname
            final String nick_name = s;
            ((Activity) mMainControllerChannel).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMainControllerChannel.onNickName(nick_name);
                }
            });
        }
        // The stored uin must be a decimal number, or Long.parseLong throws NumberFormatException.
        // The avatar is reported only when User.getLogoUri returns a non-null Uri.
        String logo_name = LocalStorage.getCoreData("uin");
        if (logo_name != null) { //上报userIcon
            final Uri  logo_astring = User.getLogoUri(Long.parseLong(logo_name));
            if (logo_astring != null) {
                ((Activity) mMainControllerChannel).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMainControllerChannel.onHeadImageReady(logo_astring);
                    }
                });
            }
        }
    }

    /**
     * Called when setMessengerService supplies a service. It runs startController again so that a
     * controller built before the service existed gets its event listener.
     */
    @Override
    protected void onServiceInstanceSet() {
        super.onServiceInstanceSet();
        Log.e(TAG, "onServiceInstanceSet");
        if (mMainControllerChannel != null) {
            startController();
        }
    }
    /**
     * This callback and the ones below forward the event to the channel inside runOnUiThread, so
     * the channel method runs on the Activity's UI thread.
     */
    @Override
    public void onGetUserIcon(final long lUin) {
        ((Activity) mMainControllerChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMainControllerChannel.onGetUserIcon(lUin);
            }
        });
    }

    @Override
    public void onUserInfoUpdate(int nResult, List<User> listUpdates) {
        ((Activity) mMainControllerChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMainControllerChannel.onUserInfoUpdate();
            }
        });
    }

    @Override
    public void onGroupUserInReceived(final List<Group> groups) {
        ((Activity) mMainControllerChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMainControllerChannel.onGroupUserInReceived(groups);
            }
        });
    }

    @Override
    public void onHeadPath(String path) {
        // Turns a local file path into a file-scheme Uri, then hands it to the same
        // onHeadImageReady that receives remote avatar URLs.
        final String mPath = path;
        ((Activity) mMainControllerChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMainControllerChannel.onHeadImageReady(new Uri.Builder().scheme("file").
                        path(mPath).build());
            }
        });
    }

    @Override
    public void onNickName(String nick_name) {
        final String mName = nick_name;
        ((Activity) mMainControllerChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMainControllerChannel.onNickName(mName);
            }
        });
    }

    @Override
    public void onHeadUrl(String head_url) {
        // Null or empty URLs are ignored, so this path never passes an empty Uri to the channel.
        if (head_url != null && !head_url.equals("")) {
            final String mHead = head_url;
            ((Activity) mMainControllerChannel).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMainControllerChannel.onHeadImageReady(Uri.parse(mHead));
                }
            });
        }
    }

    @Override
    public void onAccountReady(final long lUin) {
        Log.e(TAG, "onAccountReady: " + lUin);

        // Queues the load of the stored nickname and avatar, then tells the channel the account is
        // ready.
        SetUserInfoTask task = new SetUserInfoTask(SchedulerTask.Priority.HIGH);
        TaskScheduler.getInstance().executeTask(task);

        ((Activity) mMainControllerChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMainControllerChannel.onAccountReady(lUin);
            }
        });
    }

    @Override
    public void onError(final int nCode) {
        ((Activity) mMainControllerChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMainControllerChannel.onError(nCode);
            }
        });
    }

    @Override
    public void onMsgUpdateComplete(boolean completed) {
        Log.d(TAG, "onMsgUpdateComplete, trace bugid=52377447, completed=" + completed);
        // Unlike the other relays, this calls the channel directly on the current thread, and only
        // when a channel is set.
        if (mMainControllerChannel != null) {
            mMainControllerChannel.onMsgUpdateComplete(completed);
        }
    }

    /**
     * Reads the flag straight from the shared service, which must already be set.
     */
    public boolean getIsLoadingMessage(){return mMessengerService.getIsLoadingMessage();}

    /**
     * @param listener 异步操作，在回调中获取更新后的玩家信息。
     *                 参数 isUpdated 为 true表示在回调操作中更新了玩家信息，false表示未更新玩家信息
     */
    public void fillUserInfo(Long uin, OnFillUserInfoListener listener) {
        NetManagerWrapper.instance();
        ChatStorage chatStorage = ChatStorage.instance();

        // A cached user with a non-empty nickname answers false at once, on the caller's thread.
        // Otherwise UserInfoManager fetches the user and the callback re-reads the cache,
        // answering true only if a nickname is now present. For example, an uncached uin whose
        // fetch stores a non-empty nickname yields true, and a fetch that leaves the nickname
        // blank yields false.
        User cachedUser = chatStorage.getUserInCache(uin);
        if (cachedUser != null && !TextUtils.isEmpty(cachedUser.getNickname())) {
            listener.onFillUserInfo(false);
        } else {
            UserInfoManager.getInstance().excuteGetUserInfoTask(uin, new UserInfoManager.IUserManagerTaskListener() {
                @Override
                public void onTaskComplete(int nTaskId, long lUin) {
                    User user = ChatStorageWrapper.instance().getUserInCache(lUin);
                    if (user != null && !TextUtils.isEmpty(user.getNickname())) {
                        listener.onFillUserInfo(true);
                    } else {
                        listener.onFillUserInfo(false);
                    }
                }

                @Override
                public void onListTaskComplete(int nTaskId, List<Long> lUins) {
                }
            });
        }
    }
}
