/*
 * Shows one applicant's request to join a group and lets the user accept or reject it. onCreate
 * fills the header from intent extras, then asks NetManagerWrapper for the applicant's
 * registration details. For each radiograph hash in the first disease entry, it downloads the file
 * and appends it to the image grid. A single progress dialog covers both the registration query
 * and the accept request, and each success or failure path dismisses it. Accept goes through
 * GroupInfoNoticeController, which answers through the channel callbacks; reject hands the
 * original extras to RejectApplicationActivity.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.adapters.SingleImageAdapter;
import com.lannozo.superapp4doctor.controller.GroupInfoNoticeController;
import com.lannozo.superapp4doctor.controller.GroupInfoNoticeControllerChannel;
import com.lannozo.superapp4doctor.data.FileItem;
import com.lannozo.superapp4doctor.data.JoinGroupApplication;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.RegistrationPatientInfo;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;
import com.lannozo.superapp4doctor.views.CustomGridView;

import java.util.ArrayList;
import java.util.List;

public class JoinGroupApplicationDetailActivity extends BaseActivity implements GroupInfoNoticeControllerChannel {
	private static final String TAG = JoinGroupApplicationDetailActivity.class.getSimpleName();

	private long mIndex;
	private long mGroupId;
	/**
	 * Id of the application record, sent with the group and applicant ids in
	 * doApplicationFeedback.
	 */
	private long mObjectId;
	private long mApplicantId;
	/**
	 * True when the registration info says the applicant is not a relative member; forwarded to
	 * GiveNicknameActivity on accept and stays false if the query never succeeds.
	 */
	private boolean mIsPatient;

	private TextView mTvTitle;
	private ImageButton mBtnGoBack;

	private Button mBtnAccept;
	private Button mBtnReject;
	private TextView mTVStatus;

	private TextView mTvName;
	private TextView mTvAction;
	private TextView mTvRealName;
	private TextView mTvGender;
	private TextView mTvRelationship;
	private TextView mTvDisease;
	private TextView mTvDescription;
	private TextView mTVRadiograph;
	private CustomGridView mGvRadiograph;
	/**
	 * Backing list shared with mAdapter; download callbacks append to it and then notify the
	 * adapter, so images appear in the order downloads finish, not the order of the hashes.
	 */
	private List<SingleImageAdapter.ImageItem> mImageItems = new ArrayList<>();

	private FrescoImageView mIvHead;
	private SingleImageAdapter mAdapter;
	private GroupInfoNoticeController mGroupInfoNoticeController;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_join_patient_detail);

		mBtnGoBack = (ImageButton) findViewById(R.id.go_back);
		mBtnGoBack.setImageDrawable(getResources().getDrawable(R.drawable.back_btn));
		mBtnGoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		mTvTitle = (TextView) findViewById(R.id.toolbar_title);

		mTvName = (TextView) findViewById(R.id.name);
		mTvAction = (TextView) findViewById(R.id.action);
		mTvRealName = (TextView) findViewById(R.id.real_name);
		mTvGender = (TextView) findViewById(R.id.gender);
		mTvRelationship = (TextView) findViewById(R.id.relationship);
		mTvDisease = (TextView) findViewById(R.id.disease);
		mTvDescription = (TextView) findViewById(R.id.description);
		mTVRadiograph = (TextView) findViewById(R.id.tv_radiograph);
		mGvRadiograph = (CustomGridView) findViewById(R.id.grid);
		mAdapter = new SingleImageAdapter(this, mImageItems);
		mGvRadiograph.setAdapter(mAdapter);

		Intent intent = getIntent();
		// Missing long extras fall back to 0.
		mApplicantId = intent.getLongExtra("uin", 0L);
		mGroupId = intent.getLongExtra("group_id", 0L);
		mObjectId = intent.getLongExtra("object_id", 0L);
		String name = intent.getStringExtra("username");
		mTvName.setText(name);

		String groupName = "申请加入群 " + intent.getStringExtra("group_name");
		mTvAction.setText(groupName);

		mIvHead = (FrescoImageView) findViewById(R.id.image);
		Uri uri = User.getLogoUri(mApplicantId);
		mIvHead.setImageURI(uri);

		// The dialog cannot be cancelled, so the user waits for the registration query; the accept
		// listener reuses the same dialog with another message.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.data_loading));
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		mGroupInfoNoticeController = new GroupInfoNoticeController();
		// Attaching this activity as the channel routes the feedback outcome into
		// onSubmittedApplicationFeedbackSucceed or onSubmittedApplicationFeedbackFailed.
		mGroupInfoNoticeController.attachChannel(this);

		// 3: pending, 1: accepted, 2: rejected
		final int status = getIntent().getIntExtra("application_status", 3);
		mTVStatus = (TextView) findViewById(R.id.status);
		mBtnAccept = (Button) findViewById(R.id.btn_accept);
		mBtnReject = (Button) findViewById(R.id.btn_reject);
		// Only a pending application gets button listeners; 1 or 2 hides both buttons and shows a
		// status label, and any other value leaves the layout's buttons without listeners.
		if (status == 3) {
			mBtnAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
					// Sends feedback 1 (accept) with an empty message; the dialog stays up until
					// one of the channel callbacks dismisses it.
					mGroupInfoNoticeController.doApplicationFeedback(mObjectId, mGroupId, mApplicantId,
							1, "");
				}
			});
			mBtnReject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Copies the incoming intent so the reject screen receives every original
					// extra; NO_HISTORY keeps that screen out of the back stack, and finish()
					// closes this one so back does not return here.
					Intent newIntent = new Intent(intent);
					newIntent.setComponent(new ComponentName(JoinGroupApplicationDetailActivity.this, RejectApplicationActivity.class));
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(newIntent);

					finish();
				}
			});
		} else if (status == 1) {
			mTVStatus.setVisibility(View.VISIBLE);
			mBtnAccept.setVisibility(View.GONE);
			mBtnReject.setVisibility(View.GONE);
			mTVStatus.setText(getString(R.string.agreed));
		} else if (status == 2) {
			mTVStatus.setVisibility(View.VISIBLE);
			mBtnAccept.setVisibility(View.GONE);
			mBtnReject.setVisibility(View.GONE);
			mTVStatus.setText(getString(R.string.ignored));
		}

		NetManagerWrapper netManagerWrapper = NetManagerWrapper.instance();
		// The returned value only says whether the request could be issued; the query's own result
		// arrives as nResult in the callback and is checked there.
		long callResult = netManagerWrapper.queryRegistrationPatientInfo(mApplicantId, new NetManagerResponseHandler() {
			@Override
			public void onQueryRegistrationPatientInfo(long lID, int nResult, RegistrationPatientInfo info) {
				if (ErrorCode.isResultSuccess(nResult)) {
					mProgressDialog.dismiss();
					mTvRealName.setText(info.getName());
					// Sex codes: 1 is male, 2 is female, and any other value shows unknown.
					if (info.getSex() == 1) {
						mTvGender.setText(getString(R.string.male));
					}
					else if (info.getSex() == 2) {
						mTvGender.setText(getString(R.string.female));
					}
					else {
						mTvGender.setText(getString(R.string.unknown));
					}
					mIsPatient = !info.isRelativeMember();
					mTvRelationship.setText(mIsPatient ? getString(R.string.patient_self) : getString(R.string.family_member));

					List<RegistrationPatientInfo.DiseaseInfo> diseaseInfoList = info.getLDiseaseInfoList();
					RegistrationPatientInfo.DiseaseInfo diseaseInfo = null;
					// Only the first disease entry is shown; with a null or empty list the
					// disease, description and radiograph views keep their layout contents.
					if (diseaseInfoList != null && !diseaseInfoList.isEmpty()) {
						diseaseInfo = diseaseInfoList.get(0);
					}
					if (diseaseInfo != null) {
						mTvDisease.setText(diseaseInfo.getDiagnosis());
						mTvDescription.setText(diseaseInfo.getDescribe());
						List<String> radioGraphList = diseaseInfo.getRadioGraphsList();
						// With at least one hash the radiograph text view is hidden and each file
						// is requested; with none, that view is shown instead.
						if (radioGraphList.size() != 0) {
							mTVRadiograph.setVisibility(View.GONE);
							for (String md5 : radioGraphList) {
								// Downloads are made under the logged-in account's uin, read from
								// LocalStorage and parsed for each hash, not under the applicant
								// id.
								String uin = LocalStorage.getCoreData("uin");
								long lUin = Long.parseLong(uin);
								netManagerWrapper.downloadRegistrationFile(lUin, md5, new NetManagerResponseHandler() {
									@Override
									public void onDownloadRegistrationFile(long lID, int nResult, FileItem fileItem) {
										if (ErrorCode.isResultSuccess(nResult)) {
											// Builds a file Uri by appending the returned file
											// name to TEMP_STORAGE_PATH; a file name "a.jpg" gives
											// path TEMP_STORAGE_PATH + "a.jpg".
											Uri uri = new Uri.Builder()
													.scheme("file")
													.path(Constant.TEMP_STORAGE_PATH + fileItem.getFile())
													.build();
											SingleImageAdapter.ImageItem imageItem = new SingleImageAdapter.ImageItem();
											imageItem.setImageUri(uri);
											mImageItems.add(imageItem);
											mAdapter.notifyDataSetChanged();
										}
										else {
											// A failed download is only logged, so that image is
											// absent from the grid.
											Log.e(TAG, "failed: " + nResult);
										}
									}
								});
							}
						} else {
							mTVRadiograph.setVisibility(View.VISIBLE);
						}
					}
				}
				else {
					mProgressDialog.dismiss();
					Toast toast = Toast.makeText(JoinGroupApplicationDetailActivity.this, getString(R.string.load_data_failed), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
		// Handles a failure reported by the call itself, before any callback runs, and clears the
		// dialog the same way as a failed result.
		if (ErrorCode.isReturnFailed(callResult)) {
			mProgressDialog.dismiss();
			Toast toast = Toast.makeText(JoinGroupApplicationDetailActivity.this, getString(R.string.load_data_failed), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public String getActiveShortName() {
		return "jg_act";
	}

	@Override
	public void onLoadApplications(int errCode, List<JoinGroupApplication> applications) {

	}

	@Override
	public void onSubmittedApplicationFeedbackSucceed(long objectId, int result, int feedBack) {
		// Only accept (1) moves on. The dialog is dismissed and this activity finishes
		// right after starting GiveNicknameActivity with NO_HISTORY.
		if (feedBack == 1) {
			// Name, real name and description are read back from the text views, so they carry
			// whatever the registration query filled in, or the layout contents if it did not.
			Intent newIntent = new Intent(this, GiveNicknameActivity.class);
			newIntent.putExtra("group_id", mGroupId);
			newIntent.putExtra("uin", mApplicantId);
			newIntent.putExtra("username", mTvName.getText());
			newIntent.putExtra("realname", mTvRealName.getText());
			newIntent.putExtra("sick_desc", mTvDescription.getText().toString());
			newIntent.putExtra("is_patient", mIsPatient);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(newIntent);

			mProgressDialog.dismiss();
			finish();
		}
	}

	@Override
	public void onSubmittedApplicationFeedbackFailed(long objectId, int errCode, int feedBack) {
		mProgressDialog.dismiss();
		Toast toast = Toast.makeText(JoinGroupApplicationDetailActivity.this, getString(R.string.operation_failed), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}
}
