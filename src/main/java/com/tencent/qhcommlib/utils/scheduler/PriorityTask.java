/*
 * Base for runnable jobs given to PriorityTaskSchedulerManager: a subclass supplies run(), the
 * constructor fixes an int priority, and a ContentValues bag carries per-task data.
 */
package com.tencent.qhcommlib.utils.scheduler;

import android.content.ContentValues;

public abstract class PriorityTask implements Runnable {

	
	/**
	 * 执行顺序为LOW，NORMAL,HIGH,HIGHEST
	 */
	public static final int LOW = 0;
	public static final int NORMAL = 1;
	
	public static final int HIGH = 2;

	public static final int HIGHEST = 3;

	protected int mPriority;
	
	protected ContentValues mContentValues = new ContentValues();

	public PriorityTask(int priority) {
		mPriority = priority;
	}

	public int getPriority() {
		return mPriority;
	}
	
	public ContentValues getContentValues() {
		return mContentValues;
	}
}
