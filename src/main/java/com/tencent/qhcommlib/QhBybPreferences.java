package com.tencent.qhcommlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Process-wide access to the app's default SharedPreferences. The application sets the context
 * once at start-up, so helpers without a Context of their own can read and write settings.
 */
public final class QhBybPreferences {

    private static Context sContext;

    private QhBybPreferences() {
    }

    /**
     * Only the application context is kept, so passing an Activity does not leak it.
     */
    public static void setContext(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * The preferences named after the package (PreferenceManager's default file). setContext must
     * have run first, or this throws IllegalStateException.
     */
    public static SharedPreferences getDefaultPreferences() {
        if (sContext == null) {
            throw new IllegalStateException("QhBybPreferences.setContext has not been called");
        }
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }
}
