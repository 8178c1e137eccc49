/*
 * Base application class that, on process start, sets up crash reporting, user-action reporting
 * and the task scheduler. It also reads this app's version from the package manager and device
 * identifiers from system services. instance() returns the static theApp, which is null until it
 * is assigned.
 */
package com.tencent.qhcommlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.tencent.beacon.event.UserAction;
import com.tencent.feedback.eup.CrashReport;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;

public abstract class Application extends android.app.Application {
	
	protected static Application theApp;
	
	public static Application instance() {
		return theApp;
	}
	
	@Override
	public void onCreate() {
		// The three initializations run after the framework's own onCreate, once per process
		// start.
		super.onCreate();
		CrashReport.initCrashReport(this);
        UserAction.initUserAction(this);
        TaskSchedulerManager.initInstance();
	}
	
    /**
     * If the package lookup fails, the exception is swallowed and an empty string is returned.
     */
    public String getVersionName() {
    	PackageInfo pInfo = null;
    	String ret = "";
    	try {
    		pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    		ret = pInfo.versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    	}
    	return ret;
    }

    public String getVersionString() {
        PackageInfo pInfo = null;
        String ret = "";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Joins name and code with a dot, e.g. versionName "1.2" and versionCode 5 give
            // "1.2.5".
            ret = pInfo.versionName + "." + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ret;
    }
    
	/**
	 * Falls back to 0 after printing the stack trace when the lookup fails.
	 */
	public int getVersionCode() {
    	PackageInfo pInfo = null;
    	int ret = 0;
    	try {
    		pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    		ret = pInfo.versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
    	}
    	return ret;
    }

	public String getTelephonyDeviceId() {
		TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		return tm.getDeviceId();
	}
	
    public String getMacAddress() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
}
