/*
 * Sets up a video chat session through QavsdkControl. startNewSession checks the IDs, registers
 * for the session broadcasts, stops any open AV context and builds the local identifier. It then
 * fetches a signature on a pool thread, and on success startContext waits for the old context to
 * close and starts a new one on the main thread. The outcome reaches the listener on a pool
 * thread, either from a nonzero startContext return or from the start-complete broadcast.
 * stopSession closes the context and unregisters the receiver.
 */
package com.lannozo.superapp4doctor.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.lannozo.superapp4doctor.TheApplication;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.qav.QavUser;
import com.lannozo.superapp4doctor.qav.control.QavsdkControl;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

public class VideoControlManager {
    private QavsdkControl mQavsdkControl;
    private QavUser mSelf;
    private String mSelfIdentifier;
    /**
     * Holds the listener for the session being started; stopQavsdkContext clears it only when a
     * context was open.
     */
    private OnNewSessionListener mSessionListener;

    public QavsdkControl getmQavsdkControl() {
        return mQavsdkControl;
    }

    public interface OnNewSessionListener {
        void onNewSessionCreate(boolean isOk);
    }

    public VideoControlManager() {
        this.mQavsdkControl = ((TheApplication)TheApplication.instance()).getQavsdkControl();
        mSelfIdentifier = "";
    }

    private void init() {
        registerVideoChatBroadcast();
    }

    private void unInit() {
        unregisterVideoChatBroadcast();
    }

    /**
     * 开启一个新会话
     *
     * @param groupId 普通聊天的组ID或
     * @param desUin  会话者身份
     * @param listener 玩成listener
     * @return 执行结果
     */
    public boolean startNewSession(long groupId, long desUin, OnNewSessionListener listener) {
        boolean result = false;
        // If either ID is 0, the method returns false at once, registering no receiver and never
        // calling the listener.
        if (groupId != 0 && desUin != 0) {
            result = true;
            init();
            // Closes any session still open so the new one can start; startContext later waits for
            // this close to finish.
            checkCloseContext();

            mSessionListener = listener;
            initIdentifier(groupId, desUin);

            // The signature request runs off the calling thread. A true return means only that the
            // request was launched, and the outcome arrives through the listener.
            AppCore.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    getVideoChatSig();
                }
            });
        }
        return result;
    }

    /**
     * 检查是否有回话，有则强制关闭
     */
    private void checkCloseContext() {
        if (mQavsdkControl != null && mQavsdkControl.hasAVContext()) {
            mQavsdkControl.stopContext();
        }
    }

    /**
     * 开启会话
     */
    private void startContext() {
        if (mQavsdkControl != null) {
            // Polls every 20 ms until the previous context is gone, blocking this thread with no
            // time limit.
            while (mQavsdkControl != null && mQavsdkControl.hasAVContext()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // A nonzero return reports failure at once; on 0 the outcome waits for the
                    // start-complete broadcast.
                    int result = mQavsdkControl.startContext(mSelf.getIdentifier(), mSelf.getUsersig());
                    if (result != 0) {
                        notifySessitionListener(false);
                    }
                }
            });
        }
    }

    /**
     * 关闭会话
     */
    public void stopSession() {
        stopQavsdkContext();
        unInit();
    }

    private void notifySessitionListener(final boolean isOk) {
        // Copies the field first, so a later stopSession that clears it does not affect this
        // callback, which is already queued.
        final OnNewSessionListener listener = mSessionListener;
        if (listener != null) {
            AppCore.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    listener.onNewSessionCreate(isOk);
                }
            });
        }
    }

    // 会话结果监听
    private BroadcastReceiver mVideochatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "com.tencent.supperapp.ACTION_START_CONTEXT_COMPLETE":
                        // A missing extra defaults to 0, which is treated as success.
                        int errorCode = intent.getIntExtra("av_error_result", 0);
                        notifySessitionListener(errorCode == 0 ? true : false);
                        break;
                    // The close-complete broadcast is received but triggers no action.
                    case "com.tencent.supperapp.ACTION_CLOSE_CONTEXT_COMPLETE":
                        break;
                }
            }
        }
    };

    private void registerVideoChatBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tencent.supperapp.ACTION_START_CONTEXT_COMPLETE");
        intentFilter.addAction("com.tencent.supperapp.ACTION_CLOSE_CONTEXT_COMPLETE");
        SupperAppDoctorUtils.APPLICATION_CONTEXT.registerReceiver(mVideochatReceiver, intentFilter);
    }

    private void unregisterVideoChatBroadcast() {
        // Unregistering a receiver that isn't registered throws IllegalArgumentException, and
        // catching it lets stopSession run even without a prior start.
        try {
            SupperAppDoctorUtils.APPLICATION_CONTEXT.unregisterReceiver(mVideochatReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered; nothing to remove.
        }
    }

    private void stopQavsdkContext() {
        if (mQavsdkControl != null && mQavsdkControl.hasAVContext()) {
            mQavsdkControl.stopContext();
            mSessionListener = null;
        }
    }

    /**
     * 获取视频会话的签名
     */
    private void getVideoChatSig() {
        NetManagerWrapper netMgr = NetManagerWrapper.instance();
        netMgr.getTlsSig("3600000", "YOUR_SDK_APP_ID", "YOUR_ACCOUNT_TYPE", "YOUR_SDK_APP_ID", mSelfIdentifier, new NetManagerResponseHandler() {
            @Override
            public void onGetTlsSig(long lID, int nRet, String sig) {
                super.onGetTlsSig(lID, nRet, sig);
                // A return code of 0 means the signature arrived, and the QavUser pairs it with
                // the identifier for startContext to use.
                if (nRet == 0) {
                    mSelf = new QavUser(mSelfIdentifier, sig);
                    startContext();
                } else {
                    notifySessitionListener(false);
                }
            }
        });
    }

    /**
     * 初始化标识
     *
     * @param groupId
     * @param desUin
     */
    private void initIdentifier(long groupId, long desUin) {
        // Joins the group ID and the account ID with a dash, so group 42 and account 1001 give
        // "42-1001".
        StringBuffer identifier = new StringBuffer();
        identifier.append(groupId).append("-").append(SupperAppDoctorUtils.getAccountId());
        mSelfIdentifier = identifier.toString();
    }
}
