// Stand-in for PhoneStatusTools of the Tencent AV (video call) SDK (com.tencent.av.utils), a native
// device SDK that cannot be had: its device-status helpers. Only the member the app uses.
package com.tencent.av.utils;

import android.content.Context;
import android.content.res.Configuration;

public class PhoneStatusTools {

    /** True for a tablet, taken as a screen of at least the "large" size class. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
