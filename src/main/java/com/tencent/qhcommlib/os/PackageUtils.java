/*
 * Helpers that read the app's package name from a Context, check whether that package has been
 * granted the microphone or camera permission, and build android.resource URIs from resource ids.
 */
package com.tencent.qhcommlib.os;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

public class PackageUtils {

    public static boolean hasRecordPermission(Context context){
        PackageManager pkm = context.getPackageManager();
        return pkm.checkPermission(Manifest.permission.RECORD_AUDIO, PackageUtils.getAppPackageName(context)) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasVideoPermission(Context context){
        PackageManager pkm = context.getPackageManager();
        return pkm.checkPermission(Manifest.permission.CAMERA, PackageUtils.getAppPackageName(context)) == PackageManager.PERMISSION_GRANTED;
    }

    /** 取得包名 */
    public static String getAppPackageName(Context context) {
        // A null context yields an empty string rather than an exception.
        String packageName = "";
        if (context != null) {
            packageName = context.getPackageName();
        }
        return packageName;
    }

    /**获取资源Uri**/
    public static Uri getResourceUri(int id ,String packageName) {
        Uri rsSound = Uri
                .parse("android.resource://" + packageName + "/" + id);
        return rsSound;
    }
    /**获取本地包中的资源Uri**/
    public static Uri getLocalResourceUri(int id ,Context context) {
        return getResourceUri(id, getAppPackageName(context));
    }
}
