package com.lannozo.superapp4doctor.controller;

import android.os.Handler;
import android.os.Looper;

public class BaseController {

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Sends the runnable to the main thread immediately if the current thread is not the main thread
     * otherwise, runs immediately.
     */
    public void postToUIThread(Runnable action) {
        // Compares thread identity, so a call already on the main thread runs synchronously,
        // before this method returns.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            action.run();
        } else {
            mHandler.post(action);
        }
    }

    /**
     * Sends the runnable to the main thread with delay millis.
     */
    public void postDelayToUIThread(final Runnable action, int delayMillis) {
        // The wrapper already runs on the main looper, so postToUIThread then runs the action
        // directly instead of queuing it a second time.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseController.this.postToUIThread(action);
            }
        }, delayMillis);
    }
}
