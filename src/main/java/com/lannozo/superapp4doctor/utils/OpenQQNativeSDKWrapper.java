/*
 * Builds share requests for the Tencent QQ SDK and passes them to one process-wide Tencent
 * instance. Each send method first calls initialize, which creates that instance on the first call
 * only and then sets a static flag so later calls reuse it. The method then fills a Bundle with
 * the keys the SDK reads and hands the caller's IUiListener through for the result. The chat and
 * QZone web shares shorten long summaries the same way. They differ in that QZone takes the image
 * URL inside a one-element list. isQQInstalled works apart from the SDK instance and only inspects
 * the installed packages.
 */
package com.lannozo.superapp4doctor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

public class OpenQQNativeSDKWrapper {
    /**
     * Summaries longer than this many characters are shortened before sending.
     */
    private final static int SUMMARY_MAX_LEN = 40;

    /**
     * Created by initialize and shared by every send method; it stays null until the first
     * initialize call.
     */
    private static Tencent mTencent = null;
    private static boolean mInitialized = false;

    public static void initialize(Context context) {
        if(!mInitialized) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
            mInitialized = true;
        }
    }

    public static void sendWebShareToSession(Activity context, String url, String title, String description, String imageUrl, String appName,
                                             IUiListener uiListener) {
        // Creates the Tencent instance on the first share, so callers need not call initialize
        // themselves.
        initialize(context);
        if (mTencent != null) {
            // description must be non-null because length() is called on it. Example: a
            // 50-character summary keeps its first 36 characters plus "...", giving 39 characters.
            // A summary of exactly 40 characters is sent unchanged.
            if(description.length() > SUMMARY_MAX_LEN) {
                description = description.substring(0, SUMMARY_MAX_LEN - 4);
                description += "...";
            }
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", title);
            params.putString("summary", description);
            params.putString("targetUrl", url);
            // The image is optional; when imageUrl is null the key is simply left out of the
            // Bundle.
            if(imageUrl != null) {
                params.putString("imageUrl", imageUrl);
            }
            params.putString("appName", appName);
            mTencent.shareToQQ(context, params, uiListener);
        }
    }

    public static void sendWebShareToQZone(Activity context, String url, String title, String description, String imageUrl, String appName,
                                           IUiListener uiListener) {
        initialize(context);
        if (mTencent != null) {
            if(description.length() > SUMMARY_MAX_LEN) {
                description = description.substring(0, SUMMARY_MAX_LEN - 4);
                description += "...";
            }
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", title);
            params.putString("summary", description);
            params.putString("targetUrl", url);
            // Unlike the chat share, the QZone request carries the image as a string list, here
            // holding the single URL.
            if(imageUrl != null) {
                ArrayList<String> imageUrls = new ArrayList<>();
                imageUrls.add(imageUrl);
                params.putStringArrayList("imageUrl", imageUrls);
            }
            params.putString("appName", appName);
            mTencent.shareToQzone(context, params, uiListener);
        }
    }

    public static void sendImageShareToSession(Activity context, String imagePath, String appName, IUiListener uiListener) {
        initialize(context);
        if (mTencent != null) {
            Bundle params = new Bundle();
            // Shares a local image file by path rather than a web page, so no title, summary or
            // target URL is set.
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", imagePath);
            params.putString("appName", appName);
            mTencent.shareToQQ(context, params, uiListener);
        }
    }

    /**
     * Scans every installed package for the exact name com.tencent.mobileqq. It returns false when
     * the list is null or the name is absent.
     */
    public static boolean isQQInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        if(packageInfoList != null) {
            for(int i = 0; i < packageInfoList.size(); ++i) {
                if(packageInfoList.get(i).packageName.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }
}
