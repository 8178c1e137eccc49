/*
 * Process-wide singleton that holds one partial wake lock, keeping the CPU running while the
 * screen may be off. acquireWakeLock creates the lock from APPLICATION_CONTEXT when needed and
 * acquires it once. releaseWakeLock releases it and drops the object, so the next acquire builds a
 * new one. The mWakeLocked flag makes repeated calls of either method no-ops, so the lock is held
 * at most once at a time.
 */
package com.lannozo.superapp4doctor.utils;

import android.content.Context;
import android.os.PowerManager;

public class SystemPowerManager {
    protected static SystemPowerManager instance = new SystemPowerManager();

    public static SystemPowerManager instance() {
        return instance;
    }

    private PowerManager.WakeLock mWakelock=null;
    private boolean mWakeLocked = false;

    /**
     * Requires SupperAppDoctorUtils.APPLICATION_CONTEXT to be set already; it is used to reach the
     * power service.
     */
    private synchronized void initWakeLock() {
        if (mWakelock == null) {
            PowerManager pm = (PowerManager) SupperAppDoctorUtils.APPLICATION_CONTEXT.getSystemService(Context.POWER_SERVICE);
            mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "airmanager");
        }
    }

    public void acquireWakeLock() {
        synchronized (this) {
            if (!mWakeLocked) {
                synchronized (this) {
                    // The flag ensures a second acquire does not acquire the lock again, so a
                    // single release is enough to free it.
                    if (!mWakeLocked) {
                        if (mWakelock == null) {
                            initWakeLock();
                        }
                        if (mWakelock != null) {
                            mWakelock.acquire();
                        }
                        mWakeLocked = true;
                    }
                }
            }
        }
    }

    public void releaseWakeLock() {
        synchronized (this) {
            if (mWakeLocked) {
                synchronized (this) {
                    if (mWakeLocked) {
                        if (mWakelock != null) {
                            mWakelock.release();
                            // Dropping the lock object makes the next acquireWakeLock create a new
                            // one.
                            mWakelock = null;
                        }
                        mWakeLocked = false;
                    }
                }
            }
        }
    }//releaseWakeLock
}//SystemPowerManager
