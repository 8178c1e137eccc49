/*
 * Loads a patient's blood-sugar summary and records, and a patient's archive, on high-priority
 * scheduler tasks. Each outcome goes to one attached Channel on the main thread. loadData asks for
 * the summary first. A successful, non-empty reply is reported and then chained into loadBloodData
 * with a wider date range, so one loadData call can give a summary callback followed by a data or
 * failure callback. Each notify helper checks mChannel only when its runnable runs, so a channel
 * set to null in the meantime gets nothing.
 */
package com.lannozo.superapp4doctor.controller;

import android.content.Context;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.plugins.SugarRecord.CTdfSugarRecordData;
import com.lannozo.superapp4doctor.plugins.SugarRecord.CTdfSugarTotalInfo;
import com.lannozo.superapp4doctor.utils.DateTimeUtil;
import com.lannozo.superapp4doctor.utils.scheduler.SchedulerTask;
import com.lannozo.superapp4doctor.utils.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

public class DetailedRecordController extends BaseController {

	/**
	 * Single listener for all results. Each attachChannel call replaces it, and the posted
	 * runnables read it.
	 */
	private Channel mChannel;
	private Context mContext;

	public void attachChannel(Channel channel) {
		this.mChannel = channel;
	}

	public void loadData(final String openId) {
		SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {

			@Override
			public void run() {
				// The reply arrives later through the handler. lRet is the call's own return code,
				// checked after the call.
				long lRet = NetManagerWrapper.instance().querySugarTdfTotalInfo(openId, new NetManagerResponseHandler() {
					@Override
					public void onQueryTdfSugarTotalInfo(long lID, int nRet, final List<CTdfSugarTotalInfo> tdfTotalInfoList) {
						super.onQueryTdfSugarTotalInfo(lID, nRet, tdfTotalInfoList);
						if (ErrorCode.isResultSuccess(nRet) && tdfTotalInfoList != null && tdfTotalInfoList.size() > 0) {
							// Only the first summary in the list is used, both for the callback
							// and for the date range.
							notifyLoadedTotalInfo(tdfTotalInfoList.get(0));
							String startTime = tdfTotalInfoList.get(0).getmDataTdfBeginTime();
							String endTime = tdfTotalInfoList.get(0).getmDataTdfEndTime();
							// Moves the begin time back by 365 days counted in seconds. For
							// example, a parsed value of 1,000,000,000,000 divided by 1000 gives
							// 1,000,000,000; minus 31,536,000 gives 968,464,000; times 1000 gives
							// 968,464,000,000, which is formatted back into a string. Integer
							// division drops any remainder below 1000.
							long tempTime = (DateTimeUtil.getEpochTimeBySugarString(startTime) / 1000) - 365 * 24 * 60 * 60;
							startTime = DateTimeUtil.getEpochTimeBySugarlong(tempTime * 1000);
							loadBloodData(openId, startTime, endTime);
						} else if (ErrorCode.isResultSuccess(nRet) && (tdfTotalInfoList == null || tdfTotalInfoList.isEmpty())) {
							notifyLoadedData(new ArrayList<CTdfSugarRecordData>());
						} else {
							notifyLoadedFailed("get total failed");
						}
					}
				});
				// A failed return code from the call itself reports the same text as a failed
				// reply.
				if (ErrorCode.isReturnFailed(lRet)) {
					notifyLoadedFailed("get total failed");
				}
			}
		};
		TaskScheduler.getInstance().executeTask(task);
	}

	/**
	 * Fetches records between startDate and endDate exactly as given. It can be called alone or
	 * through loadData's widened range.
	 */
	public void loadBloodData(final String openId, final String startDate, final String endDate) {
		SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {
			@Override
			public void run() {
				long lRet = NetManagerWrapper.instance().querySugarTdfData(openId, startDate, endDate, new NetManagerResponseHandler() {
					@Override
					public void onQueryTdfSugarDataList(long lID, int nRet, List<CTdfSugarRecordData> tdfDataList) {
						super.onQueryTdfSugarDataList(lID, nRet, tdfDataList);
						// Unlike loadData, this reports a null or empty record list as a failure,
						// not as an empty list.
						if (ErrorCode.isResultSuccess(nRet) && tdfDataList != null && tdfDataList.size() > 0) {
							notifyLoadedData(tdfDataList);
						} else {
							notifyLoadedFailed("get data failed");
						}
					}
				});
				if (ErrorCode.isReturnFailed(lRet)) {
					notifyLoadedFailed("get data failed");
				}
			}
		};
		TaskScheduler.getInstance().executeTask(task);
	}

	public void loadPatientInfo(final long objectId) {
		SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {
			@Override
			public void run() {
				ChatStorage chatStorage = ChatStorage.instance();
				// The archive is read from local storage on the worker task, then handed over
				// through the inherited postToUIThread. Whatever getPatientArchives returns, null
				// included, is passed on unchanged.
				final PatientArchives patientArchives = chatStorage.getPatientArchives(objectId);
				postToUIThread(new Runnable() {
					@Override
					public void run() {
						if (mChannel != null) {
							mChannel.onPatientInfoUpdate(patientArchives);
						}
					}
				});
			}
		};
		TaskScheduler.getInstance().executeTask(task);
	}

	protected void notifyLoadedTotalInfo(final CTdfSugarTotalInfo totalInfo) {
		// The channel call is queued through ThreadUtils.runOnMainThread. The null check runs at
		// that later point, not when the notification is made.
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mChannel != null) {
					mChannel.onBloodSugarRecordSummary(totalInfo);
				}
			}
		});
	}

	protected void notifyLoadedFailed(final String errorText) {
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mChannel != null) {
					mChannel.onUpdateFailed(errorText);
				}
			}
		});
	}

	protected void notifyLoadedData(final List<CTdfSugarRecordData> recordDatas) {
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mChannel != null) {
					mChannel.onBloodSugarRecordUpdate(recordDatas);
				}
			}
		});
	}

	/**
	 * This controller calls these methods only from runnables it posts to the main or UI thread.
	 */
	public interface Channel {

		/**
		 * 更新患者的信息
		 *
		 * @param patientArchives patientArchives
		 */
		void onPatientInfoUpdate(PatientArchives patientArchives);

		/**
		 * 获取血糖记录
		 *
		 * @param summary summary
		 */
		void onBloodSugarRecordSummary(CTdfSugarTotalInfo summary);


		/**
		 * 血糖记录数据更新
		 *
		 * @param dataList dataList
		 */
		void onBloodSugarRecordUpdate(List<CTdfSugarRecordData> dataList);

		/**
		 * 操作失败
		 *
		 * @param errorMsg 错误信息
		 */
		void onUpdateFailed(String errorMsg);
	}
}
