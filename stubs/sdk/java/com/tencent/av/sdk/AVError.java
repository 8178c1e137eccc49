// Stand-in for the Tencent AV (video call) SDK (com.tencent.av.sdk), a native device SDK that
// cannot be had: the result codes its requests return or report.
package com.tencent.av.sdk;

public final class AVError {
    public static final int AV_OK = 0;
    /** The request does not fit the current state (e.g. invite before start, a second start). */
    public static final int AV_ERR_WRONG_STATE = 1001;
    /** A required argument is empty. */
    public static final int AV_ERR_INVALID_ARGUMENT = 1002;

    private AVError() {
    }
}
