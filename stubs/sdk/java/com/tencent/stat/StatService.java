// Stand-in for MTA, Tencent's app analytics (com.tencent.stat), which no registry serves: a no-op.
package com.tencent.stat;

import android.content.Context;

public class StatService {

    private StatService() {
    }

    /** Starts reporting for appKey: nothing to start here; always succeeds. */
    public static boolean startStatService(Context context, String appKey, String sdkVersion)
            throws MtaSDkException {
        return true;
    }
}
