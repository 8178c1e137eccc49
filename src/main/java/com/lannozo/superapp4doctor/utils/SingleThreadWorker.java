/*
 * Merges repeated task requests into runs on at most one background thread at a time. newTask
 * marks that work is pending and starts a thread only if none is running. The thread sets ACCEPT
 * and calls work(). It then tries to switch ACCEPT back to NONE. If newTask changed the state to
 * NEW_TASK during work(), that switch fails and work() runs again. Several requests made during
 * one pass therefore cause just one extra pass. Subclasses supply work and may supply a per-thread
 * object that is created before the first pass and released after the last.
 */
package com.lannozo.superapp4doctor.utils;

public abstract class SingleThreadWorker {
    private static final int STATE_ANY = -1;
    private static final int STATE_NONE       = 0;
    private static final int STATE_NEW_TASK   = 1;
    private static final int STATE_ACCEPT     = 2;

    private int mState = STATE_NONE;

    /**
     * Compare-and-set under the object lock: the state changes only when it equals compare_state,
     * or always for STATE_ANY. The prior state is returned either way, so callers can tell whether
     * the switch happened.
     */
    private int setState(int new_state, int compare_state) {
        synchronized (this) {
            int n = mState;
            if (compare_state == n || compare_state == STATE_ANY) {
                mState = new_state;
            }
            return n;
        }
    }

    public void newTask() {
        int old_state = setState(STATE_NEW_TASK, STATE_ANY);
        // Only a caller that finds the worker idle starts a thread. Otherwise the NEW_TASK mark is
        // enough for the running thread to loop once more.
        if (STATE_NONE == old_state) {
            new Thread() {
                public void run() {
                    Object tls = getThreadLocal();
                    do {
                        setState(STATE_ACCEPT, STATE_ANY);
                        SingleThreadWorker.this.work(tls);
                    }	while (STATE_ACCEPT != setState(STATE_NONE, STATE_ACCEPT));
                    releaseThreadLocal(tls);
                }
            }.start();
        }
    }

    //sub class override it to get thread local object
    protected Object getThreadLocal() { return null; }

    //sub class override it to release thread local object
    protected void releaseThreadLocal(Object tls) {}

    //sub class override it to real doing
    protected abstract void work(Object tls);
}
