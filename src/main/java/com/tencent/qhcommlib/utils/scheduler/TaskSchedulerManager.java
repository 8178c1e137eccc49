/*
 * Runs SchedulerTask jobs first-in first-out on one worker thread per integer queue id, and posts
 * runnables to the Android main thread through a Handler. Queues live in a map guarded by its own
 * lock and are created on the first push for an id. Each worker waits up to two seconds for work;
 * if its list is still empty, it removes its queue and exits. getInstance returns null until
 * initInstance has been called.
 */
package com.tencent.qhcommlib.utils.scheduler;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;

public class TaskSchedulerManager {
	
	public static final int TASK_NETWORK = 0;
	
	public static final int TASK_BACKGROUND = 1;
	
	public static final int TASK_FILE = 2;
	
	public static final int TASK_CONTACT_LOAD = 3;
	
	private SparseArray<TaskQueue> mTaskQueueMap;	

	private Handler mMainThreadHandler;
	
	private static TaskSchedulerManager instance;
	/**
	 * Starts after the four fixed ids 0 to 3, so allocIndex returns 4 first.
	 */
	private int mNextTaskIndex = 4;
	
	public TaskSchedulerManager() {
		// Bound to the main looper, so the manager can be built on any thread and still post to
		// the UI thread.
		mMainThreadHandler = new Handler(Looper.getMainLooper());
		mTaskQueueMap = new SparseArray<TaskQueue>(4);
	}
	
	public void push(int id, SchedulerTask task) {
		synchronized (mTaskQueueMap) {
			TaskQueue taskQueue = mTaskQueueMap.get(id);
			if (taskQueue != null) {
				taskQueue.push(task);
			} else {
				taskQueue = new BackgroundTask(id);
				taskQueue.push(task);
				mTaskQueueMap.put(id, taskQueue);
			}
		}
	}
	
	/**
	 * Creates a task of the given class through its no-argument constructor and queues it, unless
	 * a task of that class is still waiting in the list; a task already taken off the list to run
	 * does not count. Construction or cast failures are rethrown as RuntimeException.
	 */
	public void pushSingleton(int id, Class<?> clazzName) {
		synchronized (mTaskQueueMap) {
			TaskQueue taskQueue = mTaskQueueMap.get(id);
			if (taskQueue != null) {
				if (taskQueue.hasInstance(clazzName)) {
					return;
				}
			} else {
				taskQueue = new BackgroundTask(id);
			}
			try {
				SchedulerTask mJob = (SchedulerTask) clazzName.newInstance();
				taskQueue.push(mJob);
				mTaskQueueMap.put(id, taskQueue);
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		}
	}
	
	public boolean isIdle(int id) {
		synchronized (mTaskQueueMap) {
			TaskQueue taskQueue = mTaskQueueMap.get(id);
			return taskQueue == null;
		}
		
	}
	
	public void runOnUiThread(Runnable runnable) {
		mMainThreadHandler.post(runnable);
	}
	public boolean postDelayedOnUiThread(Runnable runnable, long delayed) {
		return mMainThreadHandler.postDelayed(runnable, delayed);
	}
	public Handler getMainHandler() {
		return mMainThreadHandler;
	}
	
	public static TaskSchedulerManager getInstance() {
		return instance;
	}
	
	public int allocIndex() {
		synchronized (TaskSchedulerManager.this) {
			return mNextTaskIndex++;
		}
	}
	
	public static void initInstance() {
		instance = new TaskSchedulerManager();
	}
	
	public void clearTasks(int id) {
		synchronized (mTaskQueueMap) {
			TaskQueue tQueue = mTaskQueueMap.get(id);
			if (tQueue != null) {
				tQueue.clear();
			}
		}
	}
	
	public interface TaskQueue {
		public void push(SchedulerTask job);
		
		public void clear();
		
		public boolean hasInstance(Class<?> clazzName);
	}
	
	private class BackgroundTask implements TaskQueue {
		protected ArrayList<SchedulerTask> mJobList = new ArrayList<SchedulerTask>();
		private final int mId;
		
		private Thread mThread = null;

		BackgroundTask(int id) {

			mId = id;
		}
		
		@Override
		public void push(SchedulerTask runnable) {
			// notifyAll wakes a worker waiting in waitForJob so it picks the task up without
			// waiting out its timeout.
			synchronized(mJobList) {
				mJobList.add(runnable);
				mJobList.notifyAll();
			}

			if (mThread == null) {
				mThread = new Thread() {

					@Override
					public void run() {
						while (true) {
							Runnable runnable = waitForJob();
							if (runnable == null) {
								if (testRemoveFromTaskQueue()) {
									return;
								}
							} else {
								try {
									runnable.run();
								} catch (RuntimeException e) {
									e.printStackTrace();
								}
							}
						}
					}
				};
				mThread.start();
			}
		}
		
		private Runnable waitForJob() {
			Runnable runnable = null;
			try {
				synchronized(mJobList) {
					// Re-checking after the wait covers both a timeout and a wakeup with no task;
					// taking the head of the list keeps arrival order.
					if (mJobList.isEmpty()) {
						mJobList.wait(2 * 1000);
					}

					if (!mJobList.isEmpty()) {
						runnable = mJobList.remove(0);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return runnable;
		}

		private boolean testRemoveFromTaskQueue() {
			// Locks the map before the list, the same order that push, clear and hasInstance use,
			// so the two locks are never taken in opposite order.
			synchronized (mTaskQueueMap) {
				synchronized (mJobList) {
					if (mJobList.isEmpty()) {
						mTaskQueueMap.remove(mId);
						return true;
					}
				}
			}

			return false;
		}

		@Override
		public void clear() {
			synchronized(mTaskQueueMap) {
				synchronized (mJobList) {
					mJobList.clear();
				}
			}

		}

		@Override
		public boolean hasInstance(Class<?> clazzName) {
			synchronized(mTaskQueueMap) {
				synchronized (mJobList) {
					for (int i=0; i<mJobList.size(); i++) {
						if (clazzName.isInstance(mJobList.get(i))) {
							return true;
						}
					}
				}
			}
			
			return false;
		}
	}
	
}
