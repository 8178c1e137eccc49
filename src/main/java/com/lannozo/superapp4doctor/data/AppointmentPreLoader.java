/*
 * Keeps one process-wide cache of the doctor's registrations, registration configure entries and
 * patient details, filled lazily through NetManagerWrapper. The list getters start a network load
 * when their field is null and return at once, so the first call yields null and the value appears
 * only after the callback runs. Loaded registrations are sorted on a scheduler task and then
 * announced with the INTENT_ACTION_APPOINTMENT_LOADED broadcast, which is sent only if init has
 * supplied a Context. invalidateRegistration combines both lists to mark expired unanswered
 * registrations.
 */
package com.lannozo.superapp4doctor.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppointmentPreLoader {

    private static volatile AppointmentPreLoader instance = null;	
	private List<RegistrationInfo> mListRegInfo;
	private List<RegistrationConfInfo> mListRegConfInfo;
	private Map<Long, RegistrationPatientInfo> mMapPatient = new HashMap<Long, RegistrationPatientInfo>();
	
	private Context mContext;
	private long mUin;

	private AppointmentPreLoader() {
	}

	/**
	 * Double-checked locking; the volatile field makes a thread that skips the lock see a fully
	 * constructed instance.
	 */
	public static AppointmentPreLoader getInstance() {
		if (instance == null) {
			synchronized (AppointmentPreLoader.class) {
				if (instance == null) {
					instance = new AppointmentPreLoader();
				}
			}
		}

		return instance;
	}

	public void init(Context context) {
		mContext = context;
	}
	
	/**
	 * Sorts the caller's list in place on a scheduler task and only then publishes it, so
	 * mListRegInfo is never seen unsorted; the broadcast is posted to the UI thread and skipped if
	 * init was never called.
	 */
	protected void sortAndNotifyRegistrationLoaded(final List<RegistrationInfo> listInfos) {
		TaskSchedulerManager.getInstance().push(
			1, new SchedulerTask(SchedulerTask.Priority.HIGH) {
				@Override
				public void run() {
					Collections.sort(listInfos);
					mListRegInfo = listInfos;
					TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mContext != null) {
							mContext.sendBroadcast(new Intent("INTENT_ACTION_APPOINTMENT_LOADED"));
						}
					}});
				}
			});
	}
	
	public void loadRegistrationInfoList() {
		// Without a stored uin nothing is requested; a non-numeric value makes Long.parseLong
		// throw NumberFormatException.
		String uinStr = LocalStorage.getCoreData("uin");
		if (uinStr != null) {
			long uin = Long.parseLong(uinStr);
			NetManagerWrapper.instance().queryDoctorRegistration(uin, new NetManagerResponseHandler() {
				@Override
				public void onQueryDoctorRegistration(long lID, int nResult, List<RegistrationInfo> listInfos) {
					Log.e("appoint","nRet:"+nResult+",listsize:"+(listInfos==null?0:listInfos.size()));
					// Any non-zero result leaves mListRegInfo as it was, so while it is still null
					// the next getRegistrationList call tries again.
					if (nResult == 0) {
						sortAndNotifyRegistrationLoaded(listInfos);
					}
				}
			});
		}
	}
	
	public List<RegistrationInfo> getRegistrationList() {
		if (mListRegInfo == null) {
			loadRegistrationInfoList();
		}

		return mListRegInfo;
	}
	
	/**
	 * Does nothing until both lists are loaded; the first call starts loading the conf list. A
	 * STATUS_NONE registration becomes STATUS_IGNORE when a conf entry has the same date and slot
	 * and its response end time has passed.
	 */
	public void invalidateRegistration() {
		
		if ( mListRegInfo == null || getRegistrationConfList() == null ) {
			return;
		}
		// Status is changed on the shared RegistrationInfo objects, so lists already returned by
		// getRegistrationList see the change too.
		for(RegistrationInfo registrationInfo : mListRegInfo ) {
			if (registrationInfo.getStatus() != RegistrationInfo.STATUS_NONE) {
				continue;
			}
			
			for(RegistrationConfInfo registrationConfInfo : mListRegConfInfo ) {
				// The end time is in seconds. It is a long, so the multiplication does not overflow,
				// as 1,700,000,000 * 1000 would in an int.
				if(TextUtils.equals(registrationInfo.getDate(), registrationConfInfo.getDate()) && 
						(registrationInfo.getDateType() == registrationConfInfo.getTime()) && 
						( System.currentTimeMillis() > registrationConfInfo.getRespEndTime()*1000)  ) {
					registrationInfo.setStatus(RegistrationInfo.STATUS_IGNORE);
				}
			}
		}
		
	}
	
	public List<RegistrationConfInfo> getRegistrationConfList() {
		if (mListRegConfInfo == null) {
			loadRegistrationConfList();
		}
		
		return mListRegConfInfo;
	}

	/**
	 * Fills the conf list from the doctor's registration configure, one entry per date and slot.
	 * Only result 0 replaces it.
	 */
	private void loadRegistrationConfList() {
		String uinStr = LocalStorage.getCoreData("uin");
		if (uinStr != null) {
			NetManagerWrapper.instance().queryRegistrationConfigure(Long.parseLong(uinStr), new NetManagerResponseHandler() {
				@Override
				public void onQueryRegistrationConfigure(long lID, int nRet, List<RegistrationConfig> listConfigs) {
					if (nRet == 0 && listConfigs != null) {
						List<RegistrationConfInfo> listConfInfo = new ArrayList<RegistrationConfInfo>();
						for (RegistrationConfig config : listConfigs) {
							RegistrationConfInfo info = new RegistrationConfInfo();
							info.setDate(config.getDate());
							// The config's date type is stored as time, which
							// invalidateRegistration matches against a registration's date type.
							info.setTime(config.getDateType());
							info.setNumber(config.getJHNum());
							info.setReqMax(config.getRequestMax());
							info.setReqNumber(config.getRequestNum());
							info.setReqStartTime(config.getRequestBegin());
							info.setReqEndTime(config.getRequestEnd());
							info.setRespEndTime(config.getResponseEnd());
							listConfInfo.add(info);
						}
						// The list is built in full before it is assigned, so the field goes from
						// its old value straight to a complete list.
						mListRegConfInfo = listConfInfo;
					}
				}
			});
		}
	}

	/**
	 * For a cached uin the info is returned at once and the handler is not called; otherwise this
	 * returns null, and the handler gets the result later, only on result 0. Repeated calls before
	 * the reply each send their own query.
	 */
	public RegistrationPatientInfo getPatientInfoByUin(final long uin,
			final NetManagerResponseHandler handler) {
		RegistrationPatientInfo info = null;

		if (mMapPatient.containsKey(uin)) {
			info = mMapPatient.get(uin);
		} else {
			NetManagerWrapper.instance().queryRegistrationPatientInfo(uin, new NetManagerResponseHandler() {
				@Override
				public void onQueryRegistrationPatientInfo(long lID, int nResult, RegistrationPatientInfo info) {
					if (nResult == 0) {
						mMapPatient.put(uin, info);
						if (handler != null) {
							handler.onQueryRegistrationPatientInfo(lID, nResult, info);
						}
					}
				}
			});
		}
		
		return info;
	}
}
