/*
 * Runs Runnables on one cached executor, which starts threads on demand and reuses idle ones. Both
 * execute overloads pass non-null commands straight to it and silently drop null ones.
 */
package com.tencent.qhcommlib.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPool {

    public static final String WORKER_THREAD = "workerThread";

    private ExecutorService mCachedThreadPool = Executors.newCachedThreadPool();

    public ThreadPool(final int initPoolSize, final int maxPoolSize,
                      final int maxTaskQueueLen) {
    }

    public void execute(final Runnable command) {
        if (mCachedThreadPool != null && command != null) {
            mCachedThreadPool.execute(command);
        }
    }

    public void execute(Runnable command, boolean forBusWork) {
        if (mCachedThreadPool != null && command != null) {
            mCachedThreadPool.execute(command);
        }
    }

}
