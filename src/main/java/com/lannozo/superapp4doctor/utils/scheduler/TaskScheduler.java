/*
 * Process-wide task runner that sends each SchedulerTask to an executor chosen by its priority.
 * HIGH tasks share a two-thread pool, every other priority goes to a single-thread pool that runs
 * them one at a time, and delayed tasks go to a single scheduled thread. The one instance comes
 * from getInstance. shutdownAndWait stops all three executors and nulls them. executeTask later
 * rebuilds the two pools on demand, but the scheduled executor is never recreated, so delayed
 * tasks submitted after a shutdown are skipped without error.
 */
package com.lannozo.superapp4doctor.utils.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskScheduler {
    private ExecutorService mHighExecutor = Executors.newFixedThreadPool(2);
    private ExecutorService mLowExecutor = Executors.newFixedThreadPool(1);
    private ScheduledExecutorService mScheduExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Holder idiom: INSTANCE is built on the first call, when the JVM initialises the nested
     * class, and class loading makes this thread-safe without locks.
     */
    public static TaskScheduler getInstance() {
        return Holder.INSTANCE;
    }

    public void executeTask(SchedulerTask task) {
        if (task.getPriority() == SchedulerTask.Priority.HIGH) {
            // Null only after shutdownAndWait; a fresh pool is created so immediate tasks keep
            // running after a shutdown.
            if (mHighExecutor == null) {
                mHighExecutor = Executors.newFixedThreadPool(2);
            }
            mHighExecutor.execute(task);
        } else {
            if (mLowExecutor == null) {
                mLowExecutor = Executors.newFixedThreadPool(1);
            }
            mLowExecutor.execute(task);
        }
    }

    /**
     * Each pool gets its own timeout, so the total wait can reach three times the timeout. If
     * interrupted, the remaining pools are shut down but not awaited, all three fields are still
     * nulled, and the interrupt flag is restored.
     */
    public void shutdownAndWait(long timeout, TimeUnit timeUnit) {
        try {
            if (mHighExecutor != null) {
                mHighExecutor.shutdown();
                mHighExecutor.awaitTermination(timeout, timeUnit);
            }
            if (mLowExecutor != null) {
                mLowExecutor.shutdown();
                mLowExecutor.awaitTermination(timeout, timeUnit);
            }
            if (mScheduExecutor != null) {
                mScheduExecutor.shutdown();
                mScheduExecutor.awaitTermination(timeout, timeUnit);
            }
        } catch (InterruptedException e) {
            if (mLowExecutor != null) {
                mLowExecutor.shutdown();
            }
            if (mScheduExecutor != null) {
                mScheduExecutor.shutdown();
            }
            Thread.currentThread().interrupt();
        } finally {
            this.mScheduExecutor = null;
            this.mHighExecutor = null;
            this.mLowExecutor = null;
        }
    }

    public void executeDelayTask(SchedulerTask task, long time, TimeUnit timeUnit) {
        // Null after shutdownAndWait and never rebuilt, so the task is dropped without error.
        if (mScheduExecutor != null) {
            mScheduExecutor.schedule(task, time, timeUnit);
        }
    }

    private static class Holder {
        static final TaskScheduler INSTANCE = new TaskScheduler();
    }

}
