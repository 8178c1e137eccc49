// Stand-in for the Weibo SDK's LogUtil (com.sina.weibo.sdk): only the members the app uses.
package com.sina.weibo.sdk.utils;

public class LogUtil {

    private LogUtil() {
    }

    /** Turns the SDK's own logging on; the stand-in logs nothing of its own. */
    public static void enableLog() {
    }
}
