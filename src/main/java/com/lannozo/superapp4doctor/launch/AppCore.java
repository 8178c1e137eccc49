/*
 * Holds process-wide singletons: the Application and a ThreadPool set by init, plus one background
 * HandlerThread whose Looper and Handler are created lazily on first use. init must run before
 * getThreadPool or getApplication return non-null, while the background thread needs no setup
 * call.
 */
package com.lannozo.superapp4doctor.launch;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.tencent.qhcommlib.threadpool.ThreadPool;

public class AppCore {
	public final static byte PID_FORESTAGE  = 0; //前台
    public final static byte PID_BACKSTAGE = 1;     //后台

    private static ThreadPool mAppThreadPool = null;

    private static Handler sBackgroupHandler = null;
    private static volatile Looper sBackgroupLooper = null;

    private static Application mApp = null;
	public static ThreadPool getThreadPool(){
		return mAppThreadPool;
	}
	/**
	 * Double-checked locking: the Handler is assigned before the volatile Looper, so a thread that
	 * sees a non-null Looper also sees the Handler, and the thread is started at most once.
	 */
	private static void initBackGroudThread() {
    	if (sBackgroupLooper == null) {
    		synchronized(AppCore.class) {
    			if (sBackgroupLooper == null) {
    				HandlerThread ht = new HandlerThread("Back Normol Thread");
    				ht.start();
    				sBackgroupHandler = new Handler(ht.getLooper());
    				sBackgroupLooper = sBackgroupHandler.getLooper();
    			}
    		}
    	}
    }    
    public static void postToBackgroundThread(Runnable r) {
    	initBackGroudThread();
    	if (sBackgroupHandler != null) {
    		sBackgroupHandler.post(r);
    	}
    }
    public static Looper getBackgroupLooper() {
    	initBackGroudThread();
    	return sBackgroupLooper;
    }
    
    public static Application getApplication() {
    	return mApp;
    }
	public static void init(Application app) {
		mApp = app;
		mAppThreadPool = new ThreadPool(1,3,1);
	}
}
