// Stand-in for AVAudioCtrl of the Tencent AV (video call) SDK (com.tencent.av.sdk), a native device
// SDK that cannot be had: the audio side of a started AVContext (microphone, speaker or headset
// output, the TRAE audio service). Only the members the app uses. It accepts each request and
// keeps the resulting state; a change of output mode is reported to the delegate on the main
// thread, as the SDK reports it.
package com.tencent.av.sdk;

import android.os.Handler;
import android.os.Looper;

public class AVAudioCtrl {

    /** Output mode: sound goes to the headset / earpiece. */
    public static final int OUTPUT_MODE_HEADSET = 0;
    /** Output mode: sound goes to the loudspeaker (hands-free). */
    public static final int OUTPUT_MODE_SPEAKER = 1;

    /** Hears of changes of the output mode. */
    public interface Delegate {
        void onOutputModeChange(int outputMode);
    }

    private boolean mMicEnabled;
    private int mOutputMode = OUTPUT_MODE_SPEAKER;
    private boolean mTRAEServiceStarted;
    private Delegate mDelegate;

    AVAudioCtrl() {
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /** Turns the microphone on or off; true if the SDK took the request. */
    public boolean enableMic(boolean isEnable) {
        mMicEnabled = isEnable;
        return true;
    }

    public boolean isMicEnabled() {
        return mMicEnabled;
    }

    /** Sets OUTPUT_MODE_HEADSET or OUTPUT_MODE_SPEAKER; true if the SDK took the request. */
    public boolean setAudioOutputMode(final int outputMode) {
        if (outputMode != OUTPUT_MODE_HEADSET && outputMode != OUTPUT_MODE_SPEAKER) {
            return false;
        }
        mOutputMode = outputMode;
        final Delegate delegate = mDelegate;
        if (delegate != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    delegate.onOutputModeChange(outputMode);
                }
            });
        }
        return true;
    }

    /** The current output mode, OUTPUT_MODE_HEADSET or OUTPUT_MODE_SPEAKER. */
    public int getAudioOutputMode() {
        return mOutputMode;
    }

    /** Starts the SDK's audio service (TRAE) that plays and records a call. */
    public void startTRAEService() {
        mTRAEServiceStarted = true;
    }

    /** Stops the audio service started by startTRAEService. */
    public void stopTRAEService() {
        mTRAEServiceStarted = false;
    }

    public boolean isTRAEServiceStarted() {
        return mTRAEServiceStarted;
    }
}
