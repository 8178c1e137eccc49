/*
 * Wraps an arbitrary handler object so a listener can be called back with it. The callback runs
 * either directly or is posted to the looper that was current on the constructing thread. Matching
 * is by reference identity, and the persisted flag is only stored and returned here.
 */
package com.lannozo.superapp4doctor.utils;

import android.os.Handler;
import android.os.Looper;

public class HandlerAdapter {
    public HandlerAdapter(Object handler) {
        this.mResponseHandler = handler;
    }

    public boolean isEqual(Object obj) {
        return obj == mResponseHandler;
    }

    public void setRunInRegistThread(boolean bRegist) {
        mRunInRegisttThread = bRegist;
    }

    public boolean isPersisted() {
        return mPersist;
    }

    public void setPersisted(boolean bPersisted) {
        mPersist = bPersisted;
    }

    private boolean isRunInRegistThread() {
        return mRunInRegisttThread;
    }

    public void response(final OnResponseListener listener) {
        if (null != listener) {
            // Posts only when cross-thread delivery was requested, the constructing thread had a
            // looper, and the caller is on a different one; otherwise the listener runs
            // synchronously on the calling thread.
            if (isRunInRegistThread() && null != mLooper && mLooper != Looper.myLooper()) {
                Handler msgHandler = new Handler(mLooper);
                msgHandler.post(new Runnable() {
                    public void run() {
                        listener.onResponse(mResponseHandler);
                    }
                });
            } else {
                listener.onResponse(mResponseHandler);
            }
        }
    }

    private Object mResponseHandler;

    private boolean mRunInRegisttThread;

    private boolean mPersist;

    private Looper mLooper = Looper.myLooper();

    public interface OnResponseListener {
        public void onResponse(Object responseHandler);
    }
}
