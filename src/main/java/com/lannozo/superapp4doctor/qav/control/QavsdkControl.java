package com.lannozo.superapp4doctor.qav.control;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tencent.av.sdk.AVAudioCtrl;
import com.tencent.av.sdk.AVContext;

/**
 * The app's control of video / audio calls over the AV SDK: one per application (TheApplication
 * builds it at start; the constructor loads nothing). It keeps the call's state (own and peer
 * identifier, video or audio only, camera flags) and reports the outcome of asynchronous requests
 * by global broadcasts ("com.tencent.supperapp.ACTION_..." with the int extra av_error_result, 0 =
 * success), which VideoControlManager and VideoChatActivity register for.
 *
 * Requests that return an int follow one rule: non-zero means the request failed at once and no
 * broadcast follows; 0 means it was taken and, where the action has one, its completion broadcast
 * follows.
 *
 * This build has no AV engine: the SDK is a stand-in whose AVContext.createContext returns null.
 * So startContext fails with AV_ERR_FAILED, hasAVContext() stays false and getAVContext() null,
 * and invite / accept / camera requests fail; refuse and exitRoom, having no call to end, succeed
 * at once so that the call screen closes.
 */
public class QavsdkControl {
    private static final String TAG = QavsdkControl.class.getSimpleName();

    public static final String ACTION_START_CONTEXT_COMPLETE = "com.tencent.supperapp.ACTION_START_CONTEXT_COMPLETE";
    public static final String ACTION_CLOSE_CONTEXT_COMPLETE = "com.tencent.supperapp.ACTION_CLOSE_CONTEXT_COMPLETE";
    public static final String ACTION_INVITE_COMPLETE = "com.tencent.supperapp.ACTION_INVITE_COMPLETE";
    public static final String ACTION_ACCEPT_COMPLETE = "com.tencent.supperapp.ACTION_ACCEPT_COMPLETE";
    public static final String ACTION_REFUSE_COMPLETE = "com.tencent.supperapp.ACTION_REFUSE_COMPLETE";
    public static final String ACTION_CLOSE_ROOM_COMPLETE = "com.tencent.supperapp.ACTION_CLOSE_ROOM_COMPLETE";

    /** Int extra of the completion broadcasts: 0 on success, otherwise an AV_ERR_ code. */
    public static final String EXTRA_AV_ERROR_RESULT = "av_error_result";

    public static final int AV_OK = 0;
    /** The request cannot be carried out: no AV context, or no engine for it in this build. */
    public static final int AV_ERR_FAILED = 1;
    /** A required argument (identifier, signature) is empty. */
    public static final int AV_ERR_INVALID_ARGUMENT = 2;

    private final Context mContext;
    private AVContext mAVContext;

    private String mSelfIdentifier = "";
    private String mPeerIdentifier = "";
    private boolean mIsVideo = false;

    private boolean mIsEnableCamera = false;
    private boolean mIsFrontCamera = true;
    private boolean mIsInOnOffCamera = false;
    private boolean mIsInSwitchCamera = false;

    public QavsdkControl(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // ---- context ----

    public boolean hasAVContext() {
        return mAVContext != null;
    }

    /** The started SDK context, or null when none is started (always, in this build). */
    public AVContext getAVContext() {
        return mAVContext;
    }

    /**
     * Starts the SDK context for the user. Non-zero on failure (no broadcast then); on 0,
     * ACTION_START_CONTEXT_COMPLETE follows. With the stand-in SDK no context can be created, so
     * this returns AV_ERR_FAILED.
     */
    public int startContext(String identifier, String userSig) {
        if (TextUtils.isEmpty(identifier) || TextUtils.isEmpty(userSig)) {
            Log.w(TAG, "startContext: empty identifier or signature");
            return AV_ERR_INVALID_ARGUMENT;
        }
        if (mAVContext != null) {
            Log.w(TAG, "startContext: a context is already started");
            return AV_ERR_FAILED;
        }
        AVContext avContext = AVContext.createContext(mContext, identifier, userSig);
        if (avContext == null) {
            Log.w(TAG, "startContext: the AV SDK could not create a context (no AV engine in this build)");
            return AV_ERR_FAILED;
        }
        mAVContext = avContext;
        mSelfIdentifier = identifier;
        sendResult(ACTION_START_CONTEXT_COMPLETE, AV_OK);
        return AV_OK;
    }

    /** Ends the started context, if any, and broadcasts ACTION_CLOSE_CONTEXT_COMPLETE. */
    public void stopContext() {
        if (mAVContext == null) {
            return;
        }
        mAVContext.destroy();
        mAVContext = null;
        resetCallState();
        sendResult(ACTION_CLOSE_CONTEXT_COMPLETE, AV_OK);
    }

    /**
     * The network kind (a QavsdkUtil.NETTYPE_ constant) the call runs over; the engine would adapt
     * its bit rate to it. Only logged in this build.
     */
    public void setNetType(int netType) {
        Log.d(TAG, "net type=" + netType);
    }

    // ---- invitation and room ----

    /**
     * Invites the peer to a video (isVideo) or audio-only call. The outcome comes by
     * ACTION_INVITE_COMPLETE; the room engine is missing from this build, so it carries
     * AV_ERR_FAILED.
     */
    public void invite(String peerIdentifier, boolean isVideo) {
        mPeerIdentifier = peerIdentifier != null ? peerIdentifier : "";
        mIsVideo = isVideo;
        Log.w(TAG, "invite " + mPeerIdentifier + ": no AV room engine (context=" + hasAVContext() + ")");
        sendResult(ACTION_INVITE_COMPLETE, AV_ERR_FAILED);
    }

    /** Accepts an incoming call; ACTION_ACCEPT_COMPLETE follows, with AV_ERR_FAILED in this build. */
    public void accept() {
        Log.w(TAG, "accept: no AV room engine (context=" + hasAVContext() + ")");
        sendResult(ACTION_ACCEPT_COMPLETE, AV_ERR_FAILED);
    }

    /** Refuses the call. There is never a call to refuse in this build, so it is done at once. */
    public void refuse() {
        resetCallState();
        sendResult(ACTION_REFUSE_COMPLETE, AV_OK);
    }

    /**
     * Leaves the call's room. No room is ever entered in this build, so there is nothing to leave:
     * returns AV_OK and broadcasts ACTION_CLOSE_ROOM_COMPLETE at once.
     */
    public int exitRoom() {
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

    /** Turns the camera on or off. The camera engine is missing from this build: AV_ERR_FAILED. */
    public int toggleEnableCamera() {
        Log.w(TAG, "toggleEnableCamera: no AV camera engine (context=" + hasAVContext() + ")");
        return AV_ERR_FAILED;
    }

    /** Switches between front and back camera. The camera engine is missing: AV_ERR_FAILED. */
    public int toggleSwitchCamera() {
        Log.w(TAG, "toggleSwitchCamera: no AV camera engine (context=" + hasAVContext() + ")");
        return AV_ERR_FAILED;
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
    // The video layer that would draw the streams over the call screen is part of the AV engine,
    // which this build lacks; these calls only log what the call screen asks for.

    /** Would lay the video views over the call screen's root view. */
    public void onCreate(Application app, View rootView) {
        Log.d(TAG, "onCreate: no video views in this build");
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

    /** The device rotation in degrees (0, 90, 180 or 270), which would turn the own video. */
    public void setRotation(int rotation) {
        Log.d(TAG, "rotation=" + rotation);
    }

    // ---- helpers ----

    private void resetCallState() {
        mPeerIdentifier = "";
        mIsVideo = false;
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
