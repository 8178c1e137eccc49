// Stand-in for Beacon, Tencent's event reporting (com.tencent.beacon), which no registry serves:
// no-ops that report nothing. Safe from any thread; params may be null.
package com.tencent.beacon.event;

import android.content.Context;

import java.util.Map;

public class UserAction {

    private UserAction() {
    }

    public static boolean initUserAction(Context context) {
        return true;
    }

    public static void setUserID(String userId) {
    }

    public static boolean onUserAction(String eventName, boolean isSucceed, long elapse, long size,
                                       Map<String, String> params, boolean isRealTime) {
        return true;
    }
}
