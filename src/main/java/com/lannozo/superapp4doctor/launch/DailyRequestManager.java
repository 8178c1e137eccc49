/*
 * Detects day changes by polling: once started, a Handler on the AppCore background Looper wakes
 * every 30 minutes and compares the last recorded time with now. On a new day it records the
 * current time and notifies each non-null registered listener on the AppCore thread pool.
 * Registration, removal and notification share one lock on the listener list.
 */
package com.lannozo.superapp4doctor.launch;

import android.os.Handler;

import com.lannozo.superapp4doctor.utils.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

public class DailyRequestManager {
	
	public interface OnNextDayListener {
		void OnNextDay();
	}
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms between checks.
	 */
	private final int DEFAULT_FRESH_INTERVAL = 30*60*1000;
	private Handler mHandler = null;
    private long mDateCheck = 0;
    
    private static DailyRequestManager INSTANCE = new DailyRequestManager();
    public static DailyRequestManager getInstance() {
    	return INSTANCE;
	}
    
    protected List<OnNextDayListener> mListeners = new ArrayList<OnNextDayListener>();
    
    public DailyRequestManager() {
    }
    
    /**
     * Only the first call schedules anything; later calls see mHandler set and return. The first
     * check runs 30 minutes after this call.
     */
    public void start() {
    	if (mHandler == null) {
    		mHandler = new Handler(AppCore.getBackgroupLooper());
    		mDateCheck = System.currentTimeMillis();
    		postToCheck();
    	}
    	
    }
    protected void postToCheck() {
    	mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkTheNextDay();
				// Re-posting after each check keeps the poll running for as long as the Looper
				// lives.
				postToCheck();
			}
		}, DEFAULT_FRESH_INTERVAL);
    }
    private void checkTheNextDay() {
    	if (mDateCheck == 0 || DateTimeUtil.isTheSameDay(mDateCheck, System.currentTimeMillis()) == false) {
    		onNextDay();
    	}
    }
    private void onNextDay(){
    	mDateCheck = System.currentTimeMillis();
    	AppCore.getThreadPool().execute(new Runnable() {
    		
			@Override
			public void run() {
				notifyDailyDataListeners();
			}
		}, true);
    	
    }
    public void addDailyListener(OnNextDayListener listener) {
		synchronized (mListeners) {
			for (OnNextDayListener l : mListeners) {
				if (l == listener) {
					return;
				}
			}
			mListeners.add(listener);
		}
	}
	
	public void removeDailyListener(OnNextDayListener listener) {
		synchronized (mListeners) {
			for (OnNextDayListener l : mListeners) {
				if (l == listener) {
					// Breaking right after the removal ends the loop before the changed list is
					// iterated again.
					mListeners.remove(listener);
					break;
				}
			}
		}
	}
	
	protected void notifyDailyDataListeners() {
		
		synchronized (mListeners) {
			for (OnNextDayListener l : mListeners) {
				if (l != null) {
					l.OnNextDay();
				}
			}
		}
		
	}
}
