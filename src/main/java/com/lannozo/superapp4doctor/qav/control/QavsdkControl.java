package com.lannozo.superapp4doctor.qav.control;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tencent.av.sdk.AVAudioCtrl;
import com.tencent.av.sdk.AVCallback;
import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVError;
import com.tencent.av.sdk.AVInvitation;

/**
 * The app's control of video / audio calls over the AV SDK: one per application (TheApplication
 * builds it at start; the constructor loads nothing). It keeps the call's state (own and peer
 * identifier, video or audio only, camera, hands-free, rotation), drives the SDK and reports what
 * the SDK reports back by global broadcasts ("com.tencent.supperapp.ACTION_..." with the int extra
 * av_error_result, 0 = success), which VideoControlManager and VideoChatActivity register for.
 *
 * Requests that return an int follow one rule: non-zero means the request failed at once and no
 * broadcast follows; 0 means it was taken and, where the action has one, its completion broadcast
 * follows once the SDK reports.
 *
 * A call is entered only when the invited peer accepts; until then the invitation stays pending
 * and the caller may withdraw it (refuse / exitRoom). The camera belongs to a call that was entered.
 */
public class QavsdkControl {
    private static final String TAG = QavsdkControl.class.getSimpleName();

    public static final String ACTION_START_CONTEXT_COMPLETE = "com.tencent.supperapp.ACTION_START_CONTEXT_COMPLETE";
    public static final String ACTION_CLOSE_CONTEXT_COMPLETE = "com.tencent.supperapp.ACTION_CLOSE_CONTEXT_COMPLETE";
    public static final String ACTION_INVITE_COMPLETE = "com.tencent.supperapp.ACTION_INVITE_COMPLETE";
    public static final String ACTION_ACCEPT_COMPLETE = "com.tencent.supperapp.ACTION_ACCEPT_COMPLETE";
    public static final String ACTION_REFUSE_COMPLETE = "com.tencent.supperapp.ACTION_REFUSE_COMPLETE";
    public static final String ACTION_CLOSE_ROOM_COMPLETE = "com.tencent.supperapp.ACTION_CLOSE_ROOM_COMPLETE";
    public static final String ACTION_OUTPUT_MODE_CHANGE = "com.tencent.supperapp.ACTION_OUTPUT_MODE_CHANGE";

    /** Int extra of the completion broadcasts: 0 on success, otherwise an AVError code. */
    public static final String EXTRA_AV_ERROR_RESULT = "av_error_result";

    public static final int AV_OK = AVError.AV_OK;

    private final Context mContext;
    private AVContext mAVContext;

    private String mSelfIdentifier = "";
    private String mPeerIdentifier = "";
    private boolean mIsVideo = false;
    private boolean mInCall = false;
    private int mNetType;
    private int mRotation;

    private boolean mIsEnableCamera = false;
    private boolean mIsFrontCamera = true;
    private boolean mIsInOnOffCamera = false;
    private boolean mIsInSwitchCamera = false;

    public QavsdkControl(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // ---- context ----

    /** True from a taken startContext until the context has stopped. */
    public boolean hasAVContext() {
        return mAVContext != null;
    }

    /** The SDK context, or null when none is started. */
    public AVContext getAVContext() {
        return mAVContext;
    }

    /**
     * Starts the SDK context for the user. Non-zero on failure (no broadcast then); on 0,
     * ACTION_START_CONTEXT_COMPLETE follows when the SDK reports.
     */
    public int startContext(String identifier, String userSig) {
        if (TextUtils.isEmpty(identifier) || TextUtils.isEmpty(userSig)) {
            Log.w(TAG, "startContext: empty identifier or signature");
            return AVError.AV_ERR_INVALID_ARGUMENT;
        }
        if (mAVContext != null) {
            Log.w(TAG, "startContext: a context is already started");
            return AVError.AV_ERR_WRONG_STATE;
        }
        final AVContext avContext = AVContext.createContext(mContext, identifier, userSig);
        if (avContext == null) {
            return AVError.AV_ERR_INVALID_ARGUMENT;
        }
        int result = avContext.start(new AVCallback() {
            @Override
            public void onComplete(int result) {
                if (result == AV_OK) {
                    avContext.getAudioCtrl().setDelegate(new AVAudioCtrl.Delegate() {
                        @Override
                        public void onOutputModeChange(int outputMode) {
                            sendResult(ACTION_OUTPUT_MODE_CHANGE, AV_OK);
                        }
                    });
                } else if (mAVContext == avContext) {
                    avContext.destroy();
                    mAVContext = null;
                }
                sendResult(ACTION_START_CONTEXT_COMPLETE, result);
            }
        });
        if (result != AV_OK) {
            avContext.destroy();
            return result;
        }
        mAVContext = avContext;
        mSelfIdentifier = identifier;
        return AV_OK;
    }

    /**
     * Stops the context, if any (a pending invitation goes with it). hasAVContext() turns false and
     * ACTION_CLOSE_CONTEXT_COMPLETE is broadcast when the SDK reports the stop.
     */
    public void stopContext() {
        final AVContext avContext = mAVContext;
        if (avContext == null) {
            return;
        }
        int result = avContext.stop(new AVCallback() {
            @Override
            public void onComplete(int result) {
                closed(avContext, result);
            }
        });
        if (result != AV_OK) {
            // not started yet: nothing runs that needs stopping
            closed(avContext, AV_OK);
        }
    }

    private void closed(AVContext avContext, int result) {
        avContext.destroy();
        if (mAVContext == avContext) {
            mAVContext = null;
            mSelfIdentifier = "";
            resetCallState();
        }
        sendResult(ACTION_CLOSE_CONTEXT_COMPLETE, result);
    }

    /** The network kind (a QavsdkUtil.NETTYPE_ constant) the call runs over. */
    public void setNetType(int netType) {
        mNetType = netType;
    }

    public int getNetType() {
        return mNetType;
    }

    // ---- invitation and call ----

    /**
     * Invites the peer to a video (isVideo) or audio-only call. ACTION_INVITE_COMPLETE follows with
     * the SDK's result (an error at once without a started context). The invitation then waits for
     * the peer's answer.
     */
    public void invite(String peerIdentifier, boolean isVideo) {
        mPeerIdentifier = peerIdentifier != null ? peerIdentifier : "";
        mIsVideo = isVideo;
        if (mAVContext == null) {
            sendResult(ACTION_INVITE_COMPLETE, AVError.AV_ERR_WRONG_STATE);
            return;
        }
        int type = isVideo ? AVInvitation.TYPE_VIDEO : AVInvitation.TYPE_AUDIO;
        int result = mAVContext.getInvitation().invite(mPeerIdentifier, type, new AVCallback() {
            @Override
            public void onComplete(int result) {
                sendResult(ACTION_INVITE_COMPLETE, result);
            }
        });
        if (result != AV_OK) {
            sendResult(ACTION_INVITE_COMPLETE, result);
        }
    }

    /** Accepts an incoming invitation. None has come (ACTION_ACCEPT_COMPLETE carries the error). */
    public void accept() {
        Log.w(TAG, "accept: no incoming invitation");
        sendResult(ACTION_ACCEPT_COMPLETE, AVError.AV_ERR_WRONG_STATE);
    }

    /**
     * Ends the call before it is entered: an own pending invitation is withdrawn (an incoming one
     * would be refused); ACTION_REFUSE_COMPLETE follows.
     */
    public void refuse() {
        if (mAVContext != null && mAVContext.getInvitation().isPending()) {
            mAVContext.getInvitation().cancel(new AVCallback() {
                @Override
                public void onComplete(int result) {
                    resetCallState();
                    sendResult(ACTION_REFUSE_COMPLETE, result);
                }
            });
            return;
        }
        resetCallState();
        sendResult(ACTION_REFUSE_COMPLETE, AV_OK);
    }

    /**
     * Leaves the call: a pending invitation is withdrawn, the call state cleared, and
     * ACTION_CLOSE_ROOM_COMPLETE broadcast. Returns AV_OK.
     */
    public int exitRoom() {
        if (mAVContext != null && mAVContext.getInvitation().isPending()) {
            mAVContext.getInvitation().cancel(null);
        }
        resetCallState();
        sendResult(ACTION_CLOSE_ROOM_COMPLETE, AV_OK);
        return AV_OK;
    }

    public String getSelfIdentifier() {
        return mSelfIdentifier;
    }

    public String getPeerIdentifier() {
        return mPeerIdentifier;
    }

    /** Whether the current call was set up as a video call (false: audio only). */
    public boolean isVideo() {
        return mIsVideo;
    }

    // ---- camera ----

    public boolean getIsEnableCamera() {
        return mIsEnableCamera;
    }

    public boolean getIsFrontCamera() {
        return mIsFrontCamera;
    }

    public boolean getIsInOnOffCamera() {
        return mIsInOnOffCamera;
    }

    public void setIsInOnOffCamera(boolean isInOnOffCamera) {
        mIsInOnOffCamera = isInOnOffCamera;
    }

    public boolean getIsInSwitchCamera() {
        return mIsInSwitchCamera;
    }

    public void setIsInSwitchCamera(boolean isInSwitchCamera) {
        mIsInSwitchCamera = isInSwitchCamera;
    }

    /** Turns the camera on or off. Only inside an entered call; otherwise AV_ERR_WRONG_STATE. */
    public int toggleEnableCamera() {
        if (!mInCall) {
            return AVError.AV_ERR_WRONG_STATE;
        }
        mIsEnableCamera = !mIsEnableCamera;
        return AV_OK;
    }

    /** Switches between front and back camera. Only with the camera on; otherwise AV_ERR_WRONG_STATE. */
    public int toggleSwitchCamera() {
        if (!mInCall || !mIsEnableCamera) {
            return AVError.AV_ERR_WRONG_STATE;
        }
        mIsFrontCamera = !mIsFrontCamera;
        return AV_OK;
    }

    // ---- audio ----

    /**
     * True while sound goes to the headset, i.e. while the hands-free button offers switching to
     * the speaker. False without an audio control.
     */
    public boolean getHandfreeChecked() {
        AVAudioCtrl audioCtrl = mAVContext != null ? mAVContext.getAudioCtrl() : null;
        return audioCtrl != null && audioCtrl.getAudioOutputMode() == AVAudioCtrl.OUTPUT_MODE_HEADSET;
    }

    // ---- video views ----
    // The SDK draws no video here (it has no media engine); these calls keep what the call screen
    // asks for.

    public void onCreate(Application app, View rootView) {
        Log.d(TAG, "onCreate");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    public void setSelfId(String selfId) {
        Log.d(TAG, "self id=" + selfId);
    }

    public void setLocalHasVideo(boolean hasVideo, String identifier) {
        Log.d(TAG, "local video " + identifier + "=" + hasVideo);
    }

    public void setRemoteHasVideo(boolean hasVideo, String identifier) {
        Log.d(TAG, "remote video " + identifier + "=" + hasVideo);
    }

    public void setGLVideoView(String identifier, boolean isFrontCameraView) {
        Log.d(TAG, "video view " + identifier + " front=" + isFrontCameraView);
    }

    /** The device rotation in degrees (0, 90, 180 or 270), which turns the own video. */
    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public int getRotation() {
        return mRotation;
    }

    // ---- helpers ----

    private void resetCallState() {
        mPeerIdentifier = "";
        mIsVideo = false;
        mInCall = false;
        mIsEnableCamera = false;
        mIsFrontCamera = true;
        mIsInOnOffCamera = false;
        mIsInSwitchCamera = false;
    }

    private void sendResult(String action, int errorCode) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_AV_ERROR_RESULT, errorCode);
        mContext.sendBroadcast(intent);
    }
}
