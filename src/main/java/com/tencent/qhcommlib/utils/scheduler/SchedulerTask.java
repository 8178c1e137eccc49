/*
 * Base for runnable jobs given to TaskSchedulerManager, carrying a two-level Priority and a
 * ContentValues bag for per-task data; the manager's queues run tasks in arrival order without
 * reading the priority.
 */
package com.tencent.qhcommlib.utils.scheduler;

import android.content.ContentValues;

public abstract class SchedulerTask implements Runnable {
	public enum Priority {
		LOW, HIGH
	}

	protected Priority mPriority;
	protected ContentValues mContentValues = new ContentValues();

	public SchedulerTask(Priority priority) {
		mPriority = priority;
	}

	public Priority getPriority() {
		return mPriority;
	}
	
	public ContentValues getContentValues() {
		return mContentValues;
	}
}
