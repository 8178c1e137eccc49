package com.tencent.qhcommlib.os;

import android.content.Context;
import android.os.Build;

/**
 * CPU facts the app needs before it loads native code built for 32-bit ARM only.
 */
public final class CpuInfo {

    private CpuInfo() {
    }

    /**
     * True when the device's CPU runs a 64-bit ABI. From API 21 the system lists its 64-bit ABIs;
     * older releases only know 32-bit ones, so there the primary ABI name decides. The context is
     * not needed to answer and may be null.
     */
    @SuppressWarnings("deprecation")
    public static boolean checkIfCPUx64(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0;
        }
        return Build.CPU_ABI != null && Build.CPU_ABI.contains("64");
    }
}
