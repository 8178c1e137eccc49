/*
 * Starts and stops two app services, MessengerService and MainService, through a single instance
 * created eagerly. init must supply a Context before any start, stop or isRunning call. A flag
 * stops startNetworkService from sending start requests again until stopNetworkService clears it.
 */
package com.lannozo.superapp4doctor.plugins;

import android.content.Context;
import android.content.Intent;

import com.tencent.qhcommlib.os.PackageUtils;
import com.lannozo.superapp4doctor.services.MainService;
import com.lannozo.superapp4doctor.services.MessengerService;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.Utils;

/**
 * 网络服务管理类
 */
public class NetworkServiceManager
{
	private static NetworkServiceManager INSTANCE = new NetworkServiceManager();

	public static NetworkServiceManager getInstance() {
		return INSTANCE;
	}

	private Context mContext;

	/**
	 * Records only whether this manager sent the start requests; isRunning asks the system instead
	 * of reading this flag.
	 */
	private volatile boolean mIsStartService = false;

	public void init(Context context) {
		mContext = context;
	}

	/**
	 * 启动网络服务
	 */
	public void startNetworkService() {
		if(!mIsStartService) {
			startService();
			mIsStartService = true;
		}
	}

	private void startService() {
		Intent messengerIntent = new Intent(mContext,MessengerService.class);
		mContext.startService(messengerIntent);

		Intent mainIntent = new Intent(mContext,MainService.class);
		mContext.startService(mainIntent);
	}

	/**
	 * 结束网络服务
	 */
	private void stopService() {
		Intent messengerIntent = new Intent(mContext,MessengerService.class);
		mContext.stopService(messengerIntent);

		Intent mainIntent = new Intent(mContext,MainService.class);
		mContext.stopService(mainIntent);
	}

	public boolean isRunning() {

		// True if either service is running, each looked up by a full class name built from the
		// app's package name.
		return Utils.isServiceWork(mContext,PackageUtils.getAppPackageName(SupperAppDoctorUtils.APPLICATION_CONTEXT)+".services.MainService")
				|| Utils.isServiceWork(mContext,PackageUtils.getAppPackageName(SupperAppDoctorUtils.APPLICATION_CONTEXT)+".services.MessengerService");
	}

	public void stopNetworkService() {
		// Stop requests go out only if this instance started the services, and the flag is reset
		// in either case.
		if (mIsStartService) {
			stopService();
		}

		mIsStartService = false;
	}
}
