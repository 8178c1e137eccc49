// Stand-in for AVContext of the Tencent AV (video call) SDK (com.tencent.av.sdk), a native device
// SDK that cannot be had: the SDK's session for one signed-in user, from which its audio control
// and its invitations are reached. Only the members the app uses. It starts and stops (reporting
// each on the main thread, as the SDK does) and keeps its state so that it can be inspected; it has
// no media engine and reaches no other device.
package com.tencent.av.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class AVContext {

    private final String mIdentifier;
    private final String mUserSig;
    private final AVAudioCtrl mAudioCtrl = new AVAudioCtrl();
    private final AVInvitation mInvitation = new AVInvitation(this);
    private boolean mStarted;
    private boolean mDestroyed;

    private AVContext(String identifier, String userSig) {
        mIdentifier = identifier;
        mUserSig = userSig;
    }

    /** Creates the SDK session for the user with the given identifier and signature; null if either is empty. */
    public static AVContext createContext(Context context, String identifier, String userSig) {
        if (TextUtils.isEmpty(identifier) || TextUtils.isEmpty(userSig)) {
            return null;
        }
        return new AVContext(identifier, userSig);
    }

    /** Starts the session; the outcome comes through the callback. Non-zero: refused at once. */
    public int start(AVCallback callback) {
        if (mStarted || mDestroyed) {
            return AVError.AV_ERR_WRONG_STATE;
        }
        mStarted = true;
        report(callback, AVError.AV_OK);
        return AVError.AV_OK;
    }

    /** Stops the session: a pending invitation is withdrawn, audio stops. Outcome through the callback. */
    public int stop(AVCallback callback) {
        if (!mStarted) {
            return AVError.AV_ERR_WRONG_STATE;
        }
        mInvitation.drop();
        mAudioCtrl.stopTRAEService();
        mAudioCtrl.enableMic(false);
        mStarted = false;
        report(callback, AVError.AV_OK);
        return AVError.AV_OK;
    }

    /** Frees the session; it is not used afterwards. */
    public void destroy() {
        mStarted = false;
        mDestroyed = true;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getUserSig() {
        return mUserSig;
    }

    /** The audio control of this session. */
    public AVAudioCtrl getAudioCtrl() {
        return mAudioCtrl;
    }

    /** Sends and withdraws call invitations of this session. */
    public AVInvitation getInvitation() {
        return mInvitation;
    }

    static void report(final AVCallback callback, final int result) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(result);
            }
        });
    }
}
