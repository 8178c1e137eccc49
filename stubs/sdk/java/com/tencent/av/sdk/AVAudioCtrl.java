// Stand-in for AVAudioCtrl of the Tencent AV (video call) SDK (com.tencent.av.sdk), a native device
// SDK that cannot be had: the audio side of a started AVContext (microphone, speaker or headset
// output, the TRAE audio service). Only the members the app uses. No implementation exists here;
// one would come from an AVContext, and the stand-in AVContext never creates one.
package com.tencent.av.sdk;

public abstract class AVAudioCtrl {

    /** Output mode: sound goes to the headset / earpiece. */
    public static final int OUTPUT_MODE_HEADSET = 0;
    /** Output mode: sound goes to the loudspeaker (hands-free). */
    public static final int OUTPUT_MODE_SPEAKER = 1;

    /** Turns the microphone on or off; true if the SDK took the request. */
    public abstract boolean enableMic(boolean isEnable);

    /** Sets OUTPUT_MODE_HEADSET or OUTPUT_MODE_SPEAKER; true if the SDK took the request. */
    public abstract boolean setAudioOutputMode(int outputMode);

    /** The current output mode, OUTPUT_MODE_HEADSET or OUTPUT_MODE_SPEAKER. */
    public abstract int getAudioOutputMode();

    /** Starts the SDK's audio service (TRAE) that plays and records a call. */
    public abstract void startTRAEService();

    /** Stops the audio service started by startTRAEService. */
    public abstract void stopTRAEService();
}
