package com.tencent.qhcommlib.threadpool;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main (UI) thread. The counterpart for background work is ThreadPool.
 */
public final class ThreadUtils {

    private static Handler sMainHandler;

    private ThreadUtils() {
    }

    /**
     * Always posts, even from the main thread, so the runnable runs after the caller returns and
     * in posting order with other posted work. A null runnable is ignored.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (runnable != null) {
            getMainHandler().post(runnable);
        }
    }

    /**
     * Like {@link #runOnMainThread(Runnable)}, but runs no sooner than delayMillis from now.
     */
    public static void runOnMainThread(Runnable runnable, int delayMillis) {
        if (runnable != null) {
            getMainHandler().postDelayed(runnable, delayMillis);
        }
    }

    private static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }
}
