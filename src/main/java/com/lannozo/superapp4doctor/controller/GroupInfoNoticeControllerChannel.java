package com.lannozo.superapp4doctor.controller;

import com.lannozo.superapp4doctor.data.JoinGroupApplication;

import java.util.List;

/**
 * Controllers cast implementers to Activity and call these methods through runOnUiThread, so
 * implementers must be Activities and callbacks run on the UI thread.
 */
public interface GroupInfoNoticeControllerChannel {

	/***
	 * 加载申请列表
	 * @param resultCode 返回码
	 * @param applications 申请列表
	 */
	void onLoadApplications(int resultCode, List<JoinGroupApplication> applications);

	/***
	 * 提交申请操作反馈成功
	 * @param objectId 申请ID
	 * @param errorCode 错误码
	 * @param status 申请状态
	 */
	void onSubmittedApplicationFeedbackSucceed(long objectId, int errorCode, int status);

	/***
	 * 提交申请操作反馈失败
	 * @param objectId 申请ID
	 * @param errorCode 错误码
	 * @param status 申请状态
	 */
	void onSubmittedApplicationFeedbackFailed(long objectId, int errorCode, int status);
}
