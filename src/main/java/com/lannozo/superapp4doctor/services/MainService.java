package com.lannozo.superapp4doctor.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tencent.qhcommlib.utils.FileLog;

/**
 * Companion of MessengerService while a user is signed in: MainActivity starts it and logout
 * stops it. It holds no connection of its own; being a started, sticky service it keeps the
 * process ranked as a service process, and the system brings it back after killing it. Nothing
 * binds to it.
 */
public class MainService extends Service {
    private static final String TAG = MainService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service after killing the process.
        FileLog.logWarn(TAG + " run" + (intent == null ? " (restarted)" : ""));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }
}
