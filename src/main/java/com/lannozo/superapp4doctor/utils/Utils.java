package com.lannozo.superapp4doctor.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.security.SecureRandom;
import java.util.List;

/**
 * Small helpers without a better home. (Resource colours and sizes are UIUtils', dip2px is
 * CommonMethod's.)
 */
public class Utils {

    /**
     * Number of digits in an appointment token.
     */
    private static final int TOKEN_LENGTH = 8;

    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * True when a service of this app with the fully qualified class name is running. The system
     * only reports this app's own services from API 26 on, which is all that is asked here.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceWork(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || serviceName == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && serviceName.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the directory path with the separator so a file name can be appended: "/data/files"
     * gives "/data/files/", and a path already ending in it is returned as is. Null or empty is
     * returned unchanged.
     */
    public static String pathAddBackslash(String path) {
        if (path == null || path.length() == 0 || path.endsWith(File.separator)) {
            return path;
        }
        return path + File.separator;
    }

    /**
     * A fresh appointment token: TOKEN_LENGTH random decimal digits, leading zeros kept, so the
     * patient can read it out at the clinic.
     */
    public static String generateToken() {
        StringBuilder token = new StringBuilder(TOKEN_LENGTH);
        for (int i = 0; i < TOKEN_LENGTH; i++) {
            token.append((char) ('0' + sRandom.nextInt(10)));
        }
        return token.toString();
    }
}
