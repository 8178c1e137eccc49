/*
 * Shows the current account's team members in a list and routes taps on a member to a detail
 * screen. onCreate builds the toolbar and list, then asks the network in the background for the
 * account's team; that answer stores the team id and config and calls initData. onResume also
 * calls initData, which fetches the member list, sets the user's own role flags, sorts the members
 * into mDoctorList and hands them to the adapter on the UI thread. startAddTeamMember opens a text
 * editor for a verification message, and its result drives sendAddRequest, with a per-pair sending
 * flag kept in SharedPreferences.
 */
package com.lannozo.superapp4doctor.ui.Settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.tencent.qhcommlib.Config.CloudData;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.PatientDetailActivity;
import com.lannozo.superapp4doctor.controller.UserInfoController;
import com.lannozo.superapp4doctor.data.CTeamDoctorInfo;
import com.lannozo.superapp4doctor.data.CTeamInfo;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.Contact.ContactInfoActivity;
import com.lannozo.superapp4doctor.ui.Settings.adapter.TeamDoctorAdapter;
import com.lannozo.superapp4doctor.ui.TeamManager.TeamMemberDetailActivity;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.ui.common.EditTextActivity;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.ContactsManager;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.WXNativeSDKWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyTeamListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = MyTeamListActivity.class.getSimpleName();
	
	private List<CTeamDoctorInfo> mDoctorList = new ArrayList<CTeamDoctorInfo>();
	
	private ListView mTeamDoctorList;
	
	private TeamDoctorAdapter mAdapter;
	
	private MyTeamListActivity mContext;

	/**
	 * List index of the last tapped member or of the first visible row when adding a member;
	 * updateToView scrolls back to it after each reload.
	 */
	private int location;

	/**是否是管理员*/
	private boolean isAdmin;

	/**是否是创建者*/
	private boolean isCreator;

	/**团队名称*/
	private String mTeamName;

	private boolean isService;
	
	CToolBarHelper 	mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
	private long selfUin;
	private long teamId;
	private long mFriendUin = 0;
	/**
	 * SharedPreferences file holding the "sending_status" flags for friend requests.
	 */
	private static final String mSharedPreference = "com.lannozo.superapp4doctor.MyTeamListActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_my_team);
		mContext = this;
		initToolBar();
		getIntent();
		mTeamDoctorList = (ListView) findViewById(R.id.lv_doctor_list);
		mAdapter = new TeamDoctorAdapter(this);
		mTeamDoctorList.setAdapter(mAdapter);
		mTeamDoctorList.setOnItemClickListener(this);
		selfUin = LocalStorage.getCurUin();
		ansyLoadTeamConfig();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Roles are cleared before each reload, so if the user is missing from the new list every
		// flag stays false.
		mAdapter.clearDataSource();
		isCreator = false;
		isAdmin = false;
		isService = false;
		initData();
	}
	
	protected void initToolBar()
	{
		mRigthTextToolBar.setContext(this);
		mRigthTextToolBar.initViewControl();
		mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRigthTextToolBar.setTitle("我的团队");
		mRigthTextToolBar.setRightText("邀请成员");
		// The invite action stays hidden until updateToView finds that the user is creator or
		// admin.
		mRigthTextToolBar.setRightTextVisable(View.GONE);
		mRigthTextToolBar.setRightTextClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				User selfUser = ChatStorage.instance().getUserInCache(selfUin);
				// Sends the invitation with the team id and name set by the last successful
				// member-list load.
				WXNativeSDKWrapper.sendTeamMemberInvitation(getApplicationContext(),
						selfUser.getNickname(), teamId, mTeamName, "from_my_team");
			}
		});
	}

	protected void initData() {

		TaskSchedulerManager.getInstance().push(1,
				new SchedulerTask(SchedulerTask.Priority.HIGH) {
					
					@Override
					public void run() {
						long uin = LocalStorage.getCurUin();
						// A non-zero "conversation_id" extra selects the team; otherwise the
						// stored team id set by loadTeamConfig is used.
						teamId = getIntent().getLongExtra("conversation_id", 0);
						if(teamId == 0){
							teamId = SupperAppDoctorUtils.getTeamId();
						}
						NetManagerWrapper.instance().getTeamDoctorList(uin, teamId, new NetManagerResponseHandler() {

							@Override
							public void onGetTeamDoctorInfoList(long lID, int nRet, List<CTeamDoctorInfo> doctorList, final String teamName, boolean bAuthorize) {
								super.onGetTeamDoctorInfoList(lID, nRet, doctorList, teamName, bAuthorize);
								// On failure or a null list nothing changes, so the adapter stays
								// empty after the clear in onResume.
								if (ErrorCode.isResultSuccess(nRet) && doctorList != null){
									mTeamName = CommonMethod.nullableString(teamName);
									MyTeamListActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mRigthTextToolBar.setTitle(teamName);
										}
									});
									SupperAppDoctorUtils.setTeanName(teamName);

									// collect the team doctors and detect own role
									List<CTeamDoctorInfo> doctorUinList = new ArrayList<CTeamDoctorInfo>();
									for (CTeamDoctorInfo doctor : doctorList) {
										if (doctor.getmDocUin() == selfUin) {
											// The same identify type sets both flags, so at most
											// one is true: 1 means creator, 2 admin.
											isCreator = doctor.getmIdentifyType() == 1 ? true : false;
											isAdmin = doctor.getmIdentifyType() == 2 ? true : false;
											isService = doctor.getmIsCustomService() == 1 ? true: false;

										}
										// Every member, the user included, goes into the list.
										doctorUinList.add(doctor);
									}
									// The order comes from CTeamDoctorInfo's own comparison.
									Collections.sort(doctorUinList);
									// The member list is built on a separate list first, so
									// mDoctorList is replaced in one clear and addAll.
									mDoctorList.clear();
									mDoctorList.addAll(doctorUinList);
									updateToView();
								}
							}
						});
					}
				});
	}
	
	private void updateToView() {
		
		TaskSchedulerManager.getInstance().runOnUiThread(
				new Runnable() {
					
					@Override
					public void run() {
						mAdapter.setDataSource(mDoctorList);
						if (!mDoctorList.isEmpty()) {
							// The saved position is clamped to the last row; with location 7 and 5
							// members, row 4 is selected.
							mTeamDoctorList.setSelection(Math.min(location, mDoctorList.size() - 1));
						}
						if(isAdmin || isCreator){
							mRigthTextToolBar.setRightTextVisable(View.VISIBLE);
						}
					}
				});
	}
	
	@Override
	public void finish() {
		super.finish();
		// Plays the slide-back animation whenever this screen closes.
		this.overridePendingTransition(R.anim.activity_left_in,
                R.anim.activity_right_out);
	}

	@Override
	public String getActiveShortName() {
		return "mt_act";
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowid) {
		Intent intent = new Intent();
		switch (adapterView.getId()) {
		case R.id.lv_doctor_list:
			CTeamDoctorInfo doctorInfo = (CTeamDoctorInfo) adapterView.getItemAtPosition(position);
			// Remembered so the list returns to this row when it reloads on resume.
			location = position;
			Long id = doctorInfo.getmDocUin();
			UserInfoController control = new UserInfoController(id);
			// When the user's details are not cached, the tap only starts loading them and returns
			// without opening a screen or running the transition below.
			if (control.isNeedNetwrokLoad()) {
				control.asynLoadMineDetail();
				return;
			} else {
				// For user type 1, ordinary members see the contact page; a creator or admin gets
				// the management page with the tapped member's roles, phone, the team id and
				// whether the viewer is the creator.
				if (control.getUserType() == 1) {
					if (!isCreator && !isAdmin) {
						intent.setClass(mContext, ContactInfoActivity.class);
					} else {
						intent.setClass(mContext, TeamMemberDetailActivity.class);
						intent.putExtra("creator", doctorInfo.getmIdentifyType() == 1 ? true : false);
						intent.putExtra("admin", doctorInfo.getmIdentifyType() == 2 ? true : false);
						intent.putExtra("service", doctorInfo.getmIsCustomService() == 1 ? true: false);
						intent.putExtra("phone",CommonMethod.nullableString(doctorInfo.getmPhone()));
						intent.putExtra("team_id",teamId);
						intent.putExtra("mine_creator",isCreator);
					}
				} else if (control.getUserType() == 0) {
					intent.setClass(mContext, PatientDetailActivity.class);
				}

				intent.putExtra("uin", id);

				startActivity(intent);
			}
			break;
		default:
			break;
		}
		overridePendingTransition(R.anim.activity_right_in,
                R.anim.activity_left_out);
	}

	/**
	 * asynchronous load team config.
	 */
	protected void ansyLoadTeamConfig() {
		// Keeps the team lookup off the UI thread.
		AppCore.postToBackgroundThread(new Runnable() {
			
			@Override
			public void run() {
				loadTeamConfig();
			}
		});
	}

	/**
	 * load team config of the current account.
	 */
	protected void loadTeamConfig() {
		final long uin = SupperAppDoctorUtils.getAccountId();
		NetManagerWrapper.instance().getTeamIdByUin(uin, true,
				new NetManagerResponseHandler() {
			@Override
			public void onGetTeamInfoList(long lID, int nRet, List<CTeamInfo> teamInfoList) {
				super.onGetTeamInfoList(lID, nRet, teamInfoList);
				// On success with at least one team, the last entry in the list is taken as the
				// current team.
				if (ErrorCode.isResultSuccess(nRet) && teamInfoList.size() > 0) {
					CTeamInfo teamInfo = teamInfoList.get(teamInfoList.size() - 1);
					// Config stored for a different team is cleared before the new team id
					// replaces it.
					if (SupperAppDoctorUtils.getTeamId() != (teamInfo.getmTeamId())) {
						SupperAppDoctorUtils.clearTeamConfigData(SupperAppDoctorUtils
								.getTeamId());
					}
					SupperAppDoctorUtils.setTeamId(teamInfo.getmTeamId());
					CloudData aCloudData = teamInfo.getCloudData();
					if (aCloudData != null) {
						SupperAppDoctorUtils.saveTeamConfigData(teamInfo.getCloudJsonData(), uin);
					}
					// Reloads the member list now that the team id may have changed, in addition
					// to the load from onResume.
					initData();
				} else {
					// With an error or no team, stored config is cleared and the team id reset to
					// 0.
					SupperAppDoctorUtils.clearTeamConfigData(SupperAppDoctorUtils.getTeamId());
					SupperAppDoctorUtils.setTeamId(0);
				}

			}
		});
	}

	public void startAddTeamMember(long uin) {
		// Kept until the verification result returns, where it forms the sending-flag key and the
		// request target.
		mFriendUin = uin;
		String nick_name = SupperAppDoctorUtils.getNickName();
		if (TextUtils.isEmpty(nick_name)) {
			nick_name = "";
		}else{
			// The prefilled message is "我是" plus the nickname, or empty when no nickname is set.
			nick_name = "我是" +nick_name;
		}

		startVifiInfo(nick_name);
		if(mTeamDoctorList != null){
			// Saves the scroll position so the list returns here after the editor closes and the
			// list reloads.
			location = mTeamDoctorList.getFirstVisiblePosition();
		}
	}

	private void startVifiInfo(String reason)
	{
		Intent intent = new Intent();
		Bundle b = new Bundle();
		intent.setClass(this, EditTextActivity.class);

		// Options read by EditTextActivity: title, prefilled text and verification mode; the
		// edited text comes back under "KEY_CONTENT".
		b.putString("KEY_BACK","");
		b.putString("KEY_TITLE", "朋友验证");
		b.putString("KEY_CONTENT", reason);
		b.putBoolean("KEY_VIFY_TYPE", true);

		intent.putExtras(b);
		startActivityForResult(intent, Constant.EditActivityRequest.REQUEST_GET_REASON_INFO_CODE);
		overridePendingTransition(R.anim.activity_right_in,
                                  R.anim.activity_left_out);
	}
	private void sendAddRequest(String strReason){
		// Copied because mFriendUin is zeroed right after the request starts, before the callback
		// may run.
		final long friendUin = mFriendUin;
		ContactsManager.getInstance().addContacts(mFriendUin, strReason, new ContactsManager.OnOptContactsListener() {
			@Override
			public void OnOptContacts(int nResult) {
				if(nResult == ContactsManager.RESULT_SUCCESS){
					Toast.makeText(MyTeamListActivity.this.getApplicationContext(),"发送成功",Toast.LENGTH_SHORT).show();
				}else{
					SharedPreferences sp = MyTeamListActivity.this.getSharedPreferences(mSharedPreference, MODE_PRIVATE);
					// On failure the flag for this pair is set back to false; with selfUin 12 and
					// friendUin 345 the key is "sending_status12345".
					sp.edit().putBoolean("sending_status" + selfUin + friendUin, false).apply();
					if(mAdapter != null){
						mAdapter.notifyDataSetChanged();
					}
					Toast.makeText(MyTeamListActivity.this.getApplicationContext(),"发送失败",Toast.LENGTH_SHORT).show();
				}
			}
		});
		mFriendUin = 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);

		// Cancelled edits send nothing, and mFriendUin keeps its value.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode)
			{
				case Constant.EditActivityRequest.REQUEST_GET_REASON_INFO_CODE:
				{
					if(data != null){
						String verifyInfo = data.getStringExtra("KEY_CONTENT");
						SharedPreferences sp = getSharedPreferences(mSharedPreference, MODE_PRIVATE);
						// The flag is marked true before sending, while mFriendUin still holds the
						// target; sendAddRequest clears it afterwards.
						sp.edit().putBoolean("sending_status" + selfUin + mFriendUin, true).apply();
						sendAddRequest(verifyInfo);
					}
				}break;
			}
		}
	}

}
