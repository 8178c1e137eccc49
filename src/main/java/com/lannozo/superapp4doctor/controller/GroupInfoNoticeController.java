/*
 * Loads join-group applications from local storage, refreshes from the server those whose status
 * is not yet settled, and submits approve or reject decisions, all on high-priority scheduler
 * tasks. Results go to a channel that is also an Activity and are posted with runOnUiThread. The
 * application objects in applicationMap are the same ones in the returned list, so server updates
 * appear in the list passed to onLoadApplications. Callbacks use the channel without a null check,
 * so attachChannel must be called before loading or submitting.
 */
package com.lannozo.superapp4doctor.controller;

import android.app.Activity;

import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.JoinGroupApplication;
import com.lannozo.superapp4doctor.data.JoinGroupInfo;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.utils.scheduler.SchedulerTask;
import com.lannozo.superapp4doctor.utils.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GroupInfoNoticeController {

	private GroupInfoNoticeControllerChannel mGroupInfoNoticeControllerChannel;

	/**
	 * Bounding the type to Activity is what makes the later casts to Activity valid for any
	 * attached channel.
	 */
	public <CHANNEL extends Activity & GroupInfoNoticeControllerChannel> void attachChannel(CHANNEL channel) {
		mGroupInfoNoticeControllerChannel = channel;
	}

	public void loadApplication(final long startSequence, final int limit) {

		SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {

			@Override
			public void run() {
				final ChatStorage chatStorage = ChatStorageWrapper.instance();
				// Reads up to limit applications of kind 1, starting at startSequence.
				final List<JoinGroupApplication> applications = chatStorage.getApplications(1, startSequence, limit);

				final List<Long> objectIdList = new ArrayList<>();
				// Keyed by objectId so server replies can be matched. If two applications share an
				// objectId, the map keeps the later one, while the id list holds both.
				final Map<Long, JoinGroupApplication> applicationMap = new TreeMap<>();
				for (JoinGroupApplication joinGroupApplication : applications) {
					// only applications whose status is neither 1 nor 0 are queried from the server
					if (joinGroupApplication.getStatus() != 1
							&& joinGroupApplication.getStatus() != 0) {
						objectIdList.add(joinGroupApplication.getObjectId());
						applicationMap.put(joinGroupApplication.getObjectId(), joinGroupApplication);
					}
					// Missing group and applicant names are filled from the caches. Each
					// application is saved back even when nothing changed.
					if (joinGroupApplication.getGroupName() == null || joinGroupApplication.getGroupName().equals("")) {
						Group group = chatStorage.getGroupInCache(joinGroupApplication.getGroupId());
						if (group != null) {
							joinGroupApplication.setGroupName(group.getName());
						}
					}
					if (joinGroupApplication.getApplicantName() == null || joinGroupApplication.getApplicantName().equals("")) {
						User user = chatStorage.getUserInCache(joinGroupApplication.getApplicantId());
						if (user != null) {
							joinGroupApplication.setApplicantName(user.getNickname());
						}
					}
					chatStorage.saveNewGroupApplication(joinGroupApplication);
				}
				// When nothing needs refreshing, the local list is returned at once with result 0
				// and no request is made.
				if (objectIdList.isEmpty()) {
					((Activity) mGroupInfoNoticeControllerChannel).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mGroupInfoNoticeControllerChannel.onLoadApplications(0, applications);
						}
					});
				} else {
					NetManagerWrapper netManagerWrapper = NetManagerWrapper.instance();
					final long result = netManagerWrapper.queryJoinGroupRequest(objectIdList, new NetManagerResponseHandler() {

						@Override
						public void onQueryJoinGroupRequest(long lID, int nRet, List<JoinGroupInfo> listInfos) {
							final int statusCode = nRet;
							// Success and failure both report nRet with the same list. Only the
							// success branch applies server changes first.
							if (ErrorCode.isResultSuccess(nRet)) {
								// A null or empty reply list skips the updates but still reports
								// success with the list as loaded.
								if (listInfos != null && !listInfos.isEmpty()) {
									for (JoinGroupInfo joinGroupInfo : listInfos) {
										// Reply entries for objectIds that were not asked about
										// are ignored.
										if (applicationMap.containsKey(joinGroupInfo.getObjectID())) {
											JoinGroupApplication joinGroupApplication = applicationMap.get(joinGroupInfo.getObjectID());
											// Only a server status of 1 or 2 is copied, and any
											// other value leaves the local status as it was. Both
											// texts are overwritten for every matched entry.
											if (joinGroupInfo.getStatus() == 1
													|| joinGroupInfo.getStatus() == 2) {
												joinGroupApplication.setStatus(joinGroupInfo.getStatus());
											}
											joinGroupApplication.setApprovalText(joinGroupInfo.getDisposeText());
											joinGroupApplication.setApplicationText(joinGroupInfo.getRequestText());
											// Names are filled again here, so a cache entry added
											// since the first pass is still used.
											if (joinGroupApplication.getGroupName() == null || joinGroupApplication.getGroupName().equals("")) {
												Group group = chatStorage.getGroupInCache(joinGroupApplication.getGroupId());
												if (group != null) {
													joinGroupApplication.setGroupName(group.getName());
												}
											}
											if (joinGroupApplication.getApplicantName() == null || joinGroupApplication.getApplicantName().equals("")) {
												User user = chatStorage.getUserInCache(joinGroupApplication.getApplicantId());
												if (user != null) {
													joinGroupApplication.setApplicantName(user.getNickname());
												}
											}
											chatStorage.saveNewGroupApplication(joinGroupApplication);
										}
									}
								}
								((Activity) mGroupInfoNoticeControllerChannel).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mGroupInfoNoticeControllerChannel.onLoadApplications(statusCode, applications);
									}
								});
							} else {
								((Activity) mGroupInfoNoticeControllerChannel).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mGroupInfoNoticeControllerChannel.onLoadApplications(statusCode, applications);
									}
								});
							}

						}
					});
					// If the query call itself returns a failed code, that code is cast to int and
					// reported with the list as loaded.
					if (ErrorCode.isReturnFailed(result)) {
						((Activity) mGroupInfoNoticeControllerChannel).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mGroupInfoNoticeControllerChannel.onLoadApplications((int) result, applications);
							}
						});
					}
				}
			}
		};

		TaskScheduler.getInstance().executeTask(task);
	}

	/**
	 * Submits the decision for objectId. For an approval, the applicant uin is then added to
	 * groupId.
	 */
	public void doApplicationFeedback(final long objectId, final long groupId, final long uin, final int status, final String reason) {
		SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {

			@Override
			public void run() {
				final ChatStorage chatStorage = ChatStorageWrapper.instance();
				final NetManagerWrapper netManagerWrapper = NetManagerWrapper.instance();
				long disposeResult = netManagerWrapper.disposeJoinGroupRequest(objectId, status, reason, new NetManagerResponseHandler() {
					@Override
					public void onDisposeJoinGroupRequest(long lID, final int nRet) {
						// status 1: approve and add the applicant to the group; status 2: reject
						if (ErrorCode.isResultSuccess(nRet) && status == 1) {
							// For an approval, the local status is written only after the join
							// succeeds. If the server accepts the decision but the join fails, a
							// failure is reported.
							List<Long> uinList = new ArrayList<>();
							uinList.add(uin);
							long joinGroupResult = netManagerWrapper.joinGroup(groupId, uinList, new NetManagerResponseHandler() {
								@Override
								public void onJoinGroup(long lID, final int nResult) {
									if (ErrorCode.isResultSuccess(nResult)) {
										chatStorage.updateApplicationStatusByObjectId(objectId, status);
										((Activity) mGroupInfoNoticeControllerChannel).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mGroupInfoNoticeControllerChannel.onSubmittedApplicationFeedbackSucceed(objectId, nResult, status);
											}
										});
									} else {
										doSubmitFailedCallback(objectId, nResult, status);
									}
								}
							});
							if (ErrorCode.isReturnFailed(joinGroupResult)) {
								doSubmitFailedCallback(objectId, (int) joinGroupResult, status);
							}
						} else if (ErrorCode.isResultSuccess(nRet) && status == 2) {
							((Activity) mGroupInfoNoticeControllerChannel).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A rejection reports success without writing the status to
									// local storage.
									mGroupInfoNoticeControllerChannel.onSubmittedApplicationFeedbackSucceed(objectId, nRet, status);
								}
							});
						} else {
							// A server error, or a successful reply with a status other than 1 or
							// 2, ends here as a failure.
							doSubmitFailedCallback(objectId, nRet, status);
						}
					}
				});
				// If the dispose call itself returns a failed code, that code is cast to int and
				// reported as a failure.
				if (ErrorCode.isReturnFailed(disposeResult)) {
					doSubmitFailedCallback(objectId, (int) disposeResult, status);
				}
			}
		};

		TaskScheduler.getInstance().executeTask(task);
	}

	/**
	 * Shared failure path for the handlers and the task. It posts
	 * onSubmittedApplicationFeedbackFailed on the channel's UI thread with the code and the status
	 * that was being submitted.
	 */
	private void doSubmitFailedCallback(final long objectId, final int result, final int statusToSubmit) {
		((Activity) mGroupInfoNoticeControllerChannel).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mGroupInfoNoticeControllerChannel.onSubmittedApplicationFeedbackFailed(objectId, result, statusToSubmit);
			}
		});
	}
}
