// Stand-in for the call invitations of the Tencent AV (video call) SDK (com.tencent.av.sdk), a
// native device SDK that cannot be had. An invitation is sent (reported on the main thread) and
// then stays pending: there is no peer device here, so none is ever accepted or refused. The
// caller withdraws it with cancel, or it goes with the stopped context.
package com.tencent.av.sdk;

public class AVInvitation {
    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_VIDEO = 1;

    private final AVContext mContext;
    private String mPeerIdentifier;
    private int mType;

    AVInvitation(AVContext context) {
        mContext = context;
    }

    /** Invites the peer to a call of the given type; the sending is reported through the callback. */
    public int invite(String peerIdentifier, int type, AVCallback callback) {
        if (peerIdentifier == null || peerIdentifier.length() == 0) {
            return AVError.AV_ERR_INVALID_ARGUMENT;
        }
        if (!mContext.isStarted() || mPeerIdentifier != null) {
            return AVError.AV_ERR_WRONG_STATE;
        }
        mPeerIdentifier = peerIdentifier;
        mType = type;
        AVContext.report(callback, AVError.AV_OK);
        return AVError.AV_OK;
    }

    /** Withdraws the pending invitation; reported through the callback. */
    public int cancel(AVCallback callback) {
        if (mPeerIdentifier == null) {
            return AVError.AV_ERR_WRONG_STATE;
        }
        drop();
        AVContext.report(callback, AVError.AV_OK);
        return AVError.AV_OK;
    }

    /** True while an invitation is sent and not withdrawn. */
    public boolean isPending() {
        return mPeerIdentifier != null;
    }

    /** The invited peer, or null when none is pending. */
    public String getPeerIdentifier() {
        return mPeerIdentifier;
    }

    public int getType() {
        return mType;
    }

    void drop() {
        mPeerIdentifier = null;
    }
}
