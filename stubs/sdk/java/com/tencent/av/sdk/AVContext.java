// Stand-in for AVContext of the Tencent AV (video call) SDK (com.tencent.av.sdk), a native device
// SDK that cannot be had: the SDK's session for one signed-in user, from which its audio control is
// reached. Only the members the app uses. This build has no AV engine, so createContext always
// returns null: no video or audio call can be set up.
package com.tencent.av.sdk;

import android.content.Context;

public abstract class AVContext {

    /**
     * Creates the SDK session for the user with the given identifier and signature. The real SDK
     * loads its native engine here; the stand-in has none and returns null.
     */
    public static AVContext createContext(Context context, String identifier, String userSig) {
        return null;
    }

    /** The audio control of this session. */
    public abstract AVAudioCtrl getAudioCtrl();

    /** Ends the session and frees the engine; the object is not used afterwards. */
    public abstract void destroy();
}
