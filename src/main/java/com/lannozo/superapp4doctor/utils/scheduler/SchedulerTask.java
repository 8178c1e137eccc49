/*
 * Abstract Runnable that carries a priority fixed at construction and a ContentValues bag that
 * subclasses can fill for their run method. TaskScheduler uses the priority to choose an executor.
 */
package com.lannozo.superapp4doctor.utils.scheduler;

import android.content.ContentValues;

public abstract class SchedulerTask implements Runnable {
    protected Priority mPriority;
    protected ContentValues mContentValues = new ContentValues();
    public SchedulerTask( Priority priority ){
        mPriority = priority;
    }

    public Priority getPriority() {
        return mPriority;
    }

    public ContentValues getContentValues(){
        return mContentValues;
    }

    public static enum Priority{
        LOW, HIGH
    }
}
