// Stand-in for the Tencent AV (video call) SDK (com.tencent.av.sdk), a native device SDK that
// cannot be had: the callback through which the SDK reports the outcome of a request later, on
// the main thread. 0 is success, otherwise one of the AVError codes.
package com.tencent.av.sdk;

public interface AVCallback {
    void onComplete(int result);
}
