/*
 * Fetches one patient's archive record in the background and announces the outcome.
 * postGetArchiveUserInfoTask queues a high-priority task on a scheduler lane reserved once for
 * this class. That task queries the network, stores a successful result in ChatStorage, then
 * notifies listeners on the AppCore thread pool, so AppCore.init must have run first.
 */
package com.lannozo.superapp4doctor.model;

import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;

import java.util.ArrayList;
import java.util.List;

public class CArchivesUserInfoManager {
	public interface IArchivesUserTaskListener {
		void onTaskComplete(int nRet, long objectId);
	}
	/**
	 * Allocated once when the class loads, so every request from this manager shares the same
	 * scheduler lane.
	 */
	private static final int BACKGROUD_LOAD_THREAD_ID = TaskSchedulerManager.getInstance().allocIndex();
	private static CArchivesUserInfoManager INSTANCE = new CArchivesUserInfoManager();
	public static CArchivesUserInfoManager getInstance() {
		return INSTANCE;
	}
	
	protected List<IArchivesUserTaskListener> mListeners = new ArrayList<IArchivesUserTaskListener>();
	public void postGetArchiveUserInfoTask(final long objectId) {
		TaskSchedulerManager.getInstance().push(BACKGROUD_LOAD_THREAD_ID, 
				new SchedulerTask(SchedulerTask.Priority.HIGH) {
			@Override
			public void run() {
				getuserInfoFromNetwork(objectId);
			}
		});
	}
	

	private void getuserInfoFromNetwork(final long objectId) {
		NetManagerWrapper.instance().queryPatientArchives(objectId, new NetManagerResponseHandler(){

			@Override
			public void onQueryPatientArchives(long lID, int nRet,
					PatientArchives archParse) {
				super.onQueryPatientArchives(lID, nRet, archParse);
				if (ErrorCode.isResultFailed(nRet) == false 
						&& archParse != null) {
					// Sync time is stored in whole seconds: 5,999 ms becomes 5.
					archParse.setmLastSyncServerTime(System.currentTimeMillis()/1000);
					ChatStorage.instance().savePatientArchives(archParse);
				}
				// Runs for failures too, reporting nRet and the requested objectId rather than
				// lID.
				notifyLoadedTask(nRet, objectId);
			}
			
		});
		
	}
	
	/**
	 * Registration is by identity; adding the same listener twice keeps one entry.
	 */
	public void addListener(IArchivesUserTaskListener listener) {
		synchronized (this.mListeners){

			for (IArchivesUserTaskListener i : mListeners) {
				if (i == listener) {
					return;
				}
			}
			mListeners.add(listener);
		}
	}
	
	public void removeListener(IArchivesUserTaskListener listener) {
		synchronized (this.mListeners){
			
			for (IArchivesUserTaskListener i : mListeners) {
				if (i == listener) {
					mListeners.remove(listener);
					break;
				}
			}
		}
	}
	
	protected void  notifyLoadedTask(final int nRet, final long objectId) {
		AppCore.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// Callbacks run while the list lock is held, so add and remove calls from other
				// threads wait until every listener has returned.
				synchronized (CArchivesUserInfoManager.this.mListeners) {
					for (IArchivesUserTaskListener listener : mListeners) {
						if (listener != null) {
							listener.onTaskComplete(nRet, objectId);
						}
					}
				}
			}
		});
	}
}
