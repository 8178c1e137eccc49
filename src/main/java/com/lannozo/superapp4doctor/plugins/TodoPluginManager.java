/*
 * Holds the cloud configuration and answers feature queries from it, and it notifies registered
 * listeners once a configuration arrives. setConfigData stores the config and schedules a
 * high-priority task that calls onLoaded on every listener. The has and get queries read the
 * stored config and return false, 0 or an empty string while none is set or after clear. The
 * listener list is guarded by synchronizing on the list itself.
 */
package com.lannozo.superapp4doctor.plugins;

import android.text.TextUtils;

import com.tencent.qhcommlib.Config.AppointFeture;
import com.tencent.qhcommlib.Config.CloudData;
import com.tencent.qhcommlib.Config.FetureBase;
import com.tencent.qhcommlib.Config.SelfTestFeture;
import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件功能:待办插件管理类
 */

public class TodoPluginManager {

	private CloudData mConfigData;

	private List<OnPluginListener> mPluginListeners = new ArrayList<>();

	/**
	 * The holder class delays creating the instance until getInstance is first called, and class
	 * loading ensures it is created once.
	 */
	private static class Holder{
		final static TodoPluginManager INSTANCE = new TodoPluginManager();
	}

	public static TodoPluginManager getInstance() {
		return Holder.INSTANCE;
	}

	protected TodoPluginManager(){

	}

	public void addPluginListener(OnPluginListener listener) {
		synchronized (mPluginListeners) {
			// Compares by reference, so one listener object is registered only once, while
			// distinct objects that are equal are all kept.
			for (OnPluginListener mListener : mPluginListeners) {
				if (mListener == listener) {
					return;
				}
			}

			mPluginListeners.add(listener);
		}
	}

	public void removePluginListener(OnPluginListener listener) {
		synchronized (mPluginListeners) {
			for (OnPluginListener mListener : mPluginListeners) {
				if (mListener == listener) {
					// Breaking right after the removal stops the for-each loop before it advances
					// over the changed list, which would otherwise throw
					// ConcurrentModificationException.
					mPluginListeners.remove(listener);
					break;
				}
			}
		}
	}

	public void notifyPluginLoaded() {
		synchronized (mPluginListeners) {
			// Callbacks run while the list lock is held, on whichever thread runs the scheduled
			// task.
			for (OnPluginListener mListener : mPluginListeners) {
				mListener.onLoaded();
			}
		}
	}

	public void setConfigData(CloudData configData) {
		// A null config is ignored: the previous config is kept and no notification is sent.
		if (null != configData) {
			this.mConfigData = configData;

			SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {
				@Override
				public void run() {
					notifyPluginLoaded();
				}
			};

			// Listeners are notified asynchronously, so setConfigData returns before any onLoaded
			// call.
			TaskSchedulerManager.getInstance().push(TaskSchedulerManager.getInstance().allocIndex(), task);
		}
	}

	public void clear() {

		mConfigData = null;
		synchronized (mPluginListeners) {
			mPluginListeners.clear();
		}
	}

	public boolean hasSelfTestFunction() {
		if (mConfigData != null) {
			return mConfigData.hasFeture(1L);
		}

		return false;
	}

	public long getSelfTestGroupID() {
		if (mConfigData != null) {
			// Reads feature 1L, the same ID that hasSelfTestFunction checks, and expects a
			// SelfTestFeture there. Returns 0 when there is no config or no such feature.
			SelfTestFeture selfFeture = (SelfTestFeture)mConfigData.getFeture(1L);
			if(null != selfFeture){
				return selfFeture.getGroupID();
			}
		}

		return 0;
	}

	public long getSelfTestDoctorID() {
		if (mConfigData != null) {
			SelfTestFeture selfFeture = (SelfTestFeture) mConfigData.getFeture(1L);
			if (null != selfFeture) {
				return selfFeture.getDoctorUin();
			}
		}

		return 0;
	}

	public long getDoctorID() {
		if (mConfigData != null) {
			return mConfigData.getDoctorID();
		}

		return 0;
	}

	public boolean hasAppointmentFunction() {
		if (mConfigData != null) {
			return mConfigData.hasFeture(2L);
		}

		return false;
	}

	public long getAppointDoctorID() {
		if (mConfigData != null) {
			// Feature 2L is the one hasAppointmentFunction checks, and here it is read as an
			// AppointFeture.
			AppointFeture feture = (AppointFeture) mConfigData.getFeture(2L);
			if (null != feture) {
				return feture.getDoctorID();
			}
		}

		return 0;
	}

	public boolean hasCreateDiscussFuntion() {
		if (mConfigData != null) {
			return mConfigData.hasFeture(12L);
		}
		return false;
	}

	public boolean hasVideoChatFuntion() {
		if (mConfigData != null) {
			return mConfigData.hasFeture(14L);
		}
		return false;
	}

	public boolean hasBloodSugarFuntion() {
		if (mConfigData != null) {
			return mConfigData.hasFeture(15L);
		}
		return false;
	}

	public boolean hasMyPatientsFuntion() {
		if (mConfigData != null) {
			return mConfigData.hasFeture(20L);
		}
		return false;
	}

	public boolean hasToPlugin() {
		// Returns true regardless of the configuration.
		return true;
	}

	public boolean hasQrcode() {
		if (mConfigData != null) {
			return !TextUtils.isEmpty(mConfigData.getMPQrcodeUrl());
		}

		return false;

	}

	public String getQrcodeImgUrl() {
		if (mConfigData != null) {
			return mConfigData.getMPQrcodeUrl();
		}

		return "";
	}

	public String getQrcodeStringUrl() {
		if (mConfigData != null) {
			return mConfigData.getQrcodeStringUrl();
		}

		return "";
	}

	public boolean hasHomePage() {
		if (mConfigData != null) {
			return !TextUtils.isEmpty(mConfigData.getHomePageUrl());
		}

		return false;
	}

	/**
	 * True when the config holds any feature object under this ID, whatever its type.
	 */
	public boolean hasFeatureConfig(long fetureID)
	{
		if (mConfigData != null)
		{
			FetureBase feture = mConfigData.getFeture(fetureID);
			if(null != feture)
			{
				return true;
			}
		}

		return false;
	}

	public interface OnPluginListener {
		void onLoaded();
	}
}
