/*
 * Tracks the activity lifecycle through callbacks that write static fields, so any code can ask
 * which activity is on top, which was on top before it, and whether the app is in the foreground.
 * These fields change only while an instance is registered with the Application and receiving
 * callbacks.
 */
package com.lannozo.superapp4doctor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    
    private final static String TAG = ActivityLifecycleHandler.class.getSimpleName();

    private static int mResumed;
    private static int mPaused;
    private static int mStarted;
    private static int mStopped;

    private static String mActivityName;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mActivityName = "";
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++mStarted;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The counters only grow. The app counts as foreground while a resume has no matching
        // pause: switching from A to B gives paused 1, resumed 1 (false), then resumed 2 (true).
        ++mResumed;
        mActivityName = activity.getClass().getSimpleName();
        mTopActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The current name and instance move into the previous slots and the current ones are
        // blanked, so until the next resume getTopActivity is null and isTopActivity is false for
        // any named class.
        ++mPaused;
        mPreviousActivityName = mActivityName;
        mActivityName = "";
        mPreviousTopActivity = mTopActivity;
        mTopActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++mStopped;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // no op
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Drop the previous top once that activity is gone.
        if (mPreviousTopActivity == activity) {
            mPreviousTopActivity = null;
        }
    }

    public static boolean isApplicationInForeground() {
        return mResumed > mPaused;
    }
    
    public static boolean isTopActivity(Activity act) {
        // Compares simple class names ignoring case, so any instance of the same class matches.
        return mActivityName.equalsIgnoreCase(act.getClass().getSimpleName());
    }
    
    private static String mPreviousActivityName;
    private static Activity mTopActivity, mPreviousTopActivity;
    
    public static String getTopActivityName() {
        return mActivityName;
    }
    
    public static String getPreviousTopActivityName() {
        return mPreviousActivityName;
    }
    
    public static Activity getTopActivity() {
        return mTopActivity;
    }
    
    public static Activity getPreviousTopActivity() {
        return mPreviousTopActivity;
    }

}
