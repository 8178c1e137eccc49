// Stand-in for Tencent's crash reporting (com.tencent.feedback), which no registry serves: a
// no-op; crashes go where the platform sends them.
package com.tencent.feedback.eup;

import android.content.Context;

public class CrashReport {

    private CrashReport() {
    }

    public static void initCrashReport(Context context) {
    }
}
