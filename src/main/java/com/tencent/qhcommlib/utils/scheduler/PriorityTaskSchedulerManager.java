/*
 * Runs PriorityTask jobs on one worker thread per integer queue id, taking the lowest priority
 * value first. push finds or creates the queue for an id in a map guarded by its own lock, and the
 * queue starts its thread on the first push. The worker polls with a two-second timeout. When
 * nothing arrives, it removes its queue from the map and exits, so the next push for that id
 * builds a new queue and thread. Because push and that removal both lock the map, a task cannot
 * land in a queue that has just been dropped.
 */
package com.tencent.qhcommlib.utils.scheduler;

import android.util.SparseArray;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PriorityTaskSchedulerManager {

    public static final int PRIORITY_DB_TASK = 0;
    public static final int PRIORITY_TASK_BACKGROUND = 1;
    public static final int PRIORITY_TASK_WORK = 2;
    public static final int PRIORITY_TASK_NOTIFY = 3;

    /**
     * Only the initial capacity of each queue; PriorityBlockingQueue grows without bound, so put
     * never blocks.
     */
    public final int MAX_QUEUE_LENGTH = 50;


    private SparseArray<TaskQueue> mTaskQueueMap;

    private static PriorityTaskSchedulerManager instance;
    /**
     * Next value handed out by allocIndex; the first call returns 3.
     */
    private int mNextTaskIndex = 3;


    public PriorityTaskSchedulerManager() {
        mTaskQueueMap = new SparseArray<TaskQueue>(4);
    }

    public void push(int id, PriorityTask task) {
        synchronized (mTaskQueueMap) {
            TaskQueue taskQueue = mTaskQueueMap.get(id);
            if (taskQueue != null) {
                taskQueue.push(task);
            } else {
                taskQueue = new PriorityTaskQueue(id);
                taskQueue.push(task);
                mTaskQueueMap.put(id, taskQueue);
            }
        }
    }

    public void pushDbTask(PriorityTask task) {
        push(PRIORITY_DB_TASK, task);
    }

    public void pushWorkTask(PriorityTask task) {
        push(PRIORITY_TASK_WORK, task);
    }

    public void pushBackworkTask(PriorityTask task) {
        push(PRIORITY_TASK_BACKGROUND, task);
    }

    public void pushNotifyCallTask(PriorityTask task) {
        push(PRIORITY_TASK_NOTIFY, task);
    }

    /**
     * True when no queue exists for the id, which is the case before the first push and after the
     * worker has timed out on an empty queue and removed itself.
     */
    public boolean isIdle(int id) {
        synchronized (mTaskQueueMap) {
            TaskQueue taskQueue = mTaskQueueMap.get(id);
            return taskQueue == null;
        }

    }

    public static synchronized PriorityTaskSchedulerManager getInstance() {
        if (instance == null) {
            instance = new PriorityTaskSchedulerManager();
        }
        return instance;
    }

    public int allocIndex() {
        synchronized (PriorityTaskSchedulerManager.this) {
            return mNextTaskIndex++;
        }
    }

    /**
     * Replaces the singleton with a fresh manager; queues and threads already created stay tied to
     * the previous instance.
     */
    public static void initInstance() {
        instance = new PriorityTaskSchedulerManager();
    }

    /**
     * Drops pending tasks only; a task already running finishes, and the worker then times out and
     * removes the queue.
     */
    public void clearTasks(int id) {
        synchronized (mTaskQueueMap) {
            TaskQueue tQueue = mTaskQueueMap.get(id);
            if (tQueue != null) {
                tQueue.clear();
            }
        }
    }

    public interface TaskQueue {
        public boolean push(PriorityTask job);

        public void clear();

        public boolean hasInstance(Class<?> clazzName);
    }

    private class PriorityTaskQueue implements TaskQueue {
        Comparator<PriorityTask> taskComparator = new Comparator<PriorityTask>() {

            @Override
            public int compare(PriorityTask lhs, PriorityTask rhs) {
                // Orders by mPriority ascending, so the queue head is the lowest value and LOW
                // tasks are polled first; equal priorities compare as 0, and PriorityBlockingQueue
                // gives no order among them.
                if (lhs != null && rhs != null) {
                    if (lhs.mPriority > rhs.mPriority) {
                        return 1;
                    } else if (lhs.mPriority < rhs.mPriority) {
                        return -1;
                    }
                } else if (lhs != null && rhs == null) {
                    return 1;
                } else if (lhs == null && rhs != null) {
                    return 0;
                }
                return 0;
            }

        };
        protected PriorityBlockingQueue<PriorityTask> mJobQueue = new PriorityBlockingQueue<PriorityTask>(
                MAX_QUEUE_LENGTH, taskComparator);

        private final int mId;

        private Thread mThread = null;

        PriorityTaskQueue(int id) {
            mId = id;
        }

        /**
         * Reached from the manager's push while it holds the map lock, which keeps this
         * one-thread-per-queue check from running twice at once.
         */
        @Override
        public boolean push(PriorityTask runnable) {
            mJobQueue.put(runnable);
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
                                // Runtime exceptions from a task are printed and swallowed so the
                                // worker keeps serving the queue.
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
            return true;
        }

        private Runnable waitForJob() {
            Runnable runnable = null;
            try {
                // Waits at most 2000 ms; a timeout and an interrupt both yield null, which the
                // loop treats as an idle queue.
                runnable = mJobQueue.poll(2 * 1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return runnable;
        }

        private boolean testRemoveFromTaskQueue() {
            boolean empty = false;
            // Checked under the map lock; if a task arrived after the poll timed out, the queue is
            // kept and the loop polls again.
            synchronized (mTaskQueueMap) {

                if (mJobQueue.isEmpty()) {
                    mTaskQueueMap.remove(mId);
                    empty = true;
                }
            }
            return empty;
        }

        @Override
        public void clear() {
            synchronized (mTaskQueueMap) {
                mJobQueue.clear();
            }
        }

        @Override
        public boolean hasInstance(Class<?> clazzName) {
            return false;
        }

    }

}
