/*
 * Shows the members of one group as a list, with an alphabetic side bar for jumping between
 * sections. onCreate reads group_id from the intent and looks the group up in the chat cache. init
 * then asks the network wrapper for members newer than the last stored join time and binds
 * MemberAdapter to mMembers. It also registers a local receiver and starts a background load. That
 * load rebuilds mMembers from the cached group off the UI thread and hands the list to the adapter
 * on the UI thread. A "group_member_exited" broadcast for this group repeats the load, and
 * onDestroy unregisters the receiver.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.controller.BaseController;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.Contact.ContactInfoActivity;
import com.lannozo.superapp4doctor.ui.chatting.adapter.MemberAdapter;
import com.lannozo.superapp4doctor.utils.scheduler.SchedulerTask;
import com.lannozo.superapp4doctor.utils.scheduler.TaskScheduler;
import com.lannozo.superapp4doctor.views.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberActivity extends BaseActivity {

	private final static String TAG = GroupMemberActivity.class.getSimpleName();
	private ListView mListView;
	private MemberAdapter mAdapter;
	private List<MemberAdapter.Item> mMembers = new ArrayList<>();
	private ChatStorage mChatStorage;
	private Group mGroup;
	/**
	 * mGroupId is 0 when the intent has no group_id; mGroup then stays null and the list stays
	 * empty.
	 */
	private long mGroupId,mUin;
	private NetManagerWrapper mNetWrapper = NetManagerWrapper.instance();
	private ImageButton mBtnGoBack;
	private TextView mTextViewToolbarTitle;
	private QuickAlphabeticBar mSideBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member);
		mBtnGoBack = (ImageButton)findViewById(R.id.go_back);
		mBtnGoBack.setImageDrawable(getResources().getDrawable(R.drawable.back_btn));
		mBtnGoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mChatStorage = ChatStorageWrapper.instance();
		mGroupId =getIntent().getLongExtra("group_id", 0);
		// Skips the cache lookup for a missing id, leaving mGroup null so createGroupMemberList
		// adds nothing.
		if(mGroupId != 0) {
			mGroup = mChatStorage.getGroupInCache(mGroupId);
		}
		if(mGroup!= null)
			FileLog.logWarn(TAG + "get group: " + mGroup.getName());

		findView();
		init();
	}


	private void findView(){
		mTextViewToolbarTitle = (TextView)findViewById(R.id.group_member_toolbar_title);
		mTextViewToolbarTitle.setText(getString(R.string.patient_list_title));
		mListView = (ListView)findViewById(R.id.lv_patients);
		mSideBar = (QuickAlphabeticBar) findViewById(R.id.quick_alphabetic_bar);
	}

	private void init(){

		updateGroupMembersInfo(mGroupId);

		mAdapter=new MemberAdapter(this,mMembers,mGroupId);
		mListView.setAdapter(mAdapter);   //set adapter

		mSideBar.setOnTouchingLetterChangedListener(new QuickAlphabeticBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(final String s) {
				// Only the first character of the touched letter is used to find the section's
				// first row, which is then scrolled to the top.
				int position = mAdapter.getPositionForSection(s.charAt(0));
				mListView.setSelectionFromTop(position, 0);
			}
		});

		// Register mMessageReceiver to receive messages.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("group_member_exited");
		// Registered here and unregistered in onDestroy; LocalBroadcastManager delivers only
		// broadcasts sent inside this app process.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);
		loadPatientMember();
	}


	private void showUserInfo(long uin) {
		Intent intent = new Intent();
		User user = ChatStorageWrapper.instance().getUserInCache(uin);
		// Users of type 1 open ContactInfoActivity and all other types open
		// PersonalInformationActivity; both receive group_id and uin.
		if(user.getUserType() != 1) {
			intent.setClass(this, PersonalInformationActivity.class);
		}
		else {
			intent.setClass(this, ContactInfoActivity.class);
		}
		intent.putExtra("group_id",mGroupId);
		intent.putExtra("uin", uin);
		startActivity(intent);
	}

	private void loadPatientMember(){
		// Filtering the members runs on the scheduler at HIGH priority; only the adapter update is
		// posted back to the UI thread.
		SchedulerTask memberLoadTask = new SchedulerTask(SchedulerTask.Priority.HIGH) {
			@Override
			public void run() {
				createGroupMemberList();
				BaseController controller = new BaseController();
				controller.postToUIThread(new Runnable() {
					@Override
					public void run() {
						// The same mMembers instance the adapter was built with is passed again,
						// after it has been rebuilt.
						mAdapter.setData(mMembers);
					}
				});

			}
		};
		TaskScheduler.getInstance().executeTask(memberLoadTask);
	}

	@Override
	public String getActiveShortName(){
		return "gm_act";
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// Returns true for action_settings without doing anything; other items go to the
		// superclass.
		return id == R.id.action_settings || super.onOptionsItemSelected(item);


	}


	/**
	 * Rebuilds mMembers from scratch each call, so repeated loads after exit broadcasts do not
	 * duplicate rows.
	 */
	private void createGroupMemberList(){
		if(mGroup!=null){
			mMembers.clear();
			Log.e(TAG, "Group member size: " + mGroup.getMembers().size());
			for(GroupMember groupMember:mGroup.getMembers().values()){
				// A member counts as exited only if the exit time is later than the join time;
				// e.g. join 300 and exit 200 (rejoined) is kept, while join 100 and exit 200 is
				// skipped.
				if (groupMember.getExitTime() > groupMember.getJoinTime()) {
					Log.e(TAG, "Group member exited");
					continue;
				}
				// Members whose user is not in the cache are skipped entirely.
				User user = mChatStorage.getUserInCache(groupMember.getUin());

				if (user != null) {
					String nickname = "";
					if(user != null) {
						nickname = user.getNickname();
					}
					Log.e(TAG, "lUin: " +groupMember.getUin());
					// A non-empty group nickname overrides the user's own nickname.
					if(groupMember.getNickName() != null && !groupMember.getNickName().isEmpty()){
						nickname = groupMember.getNickName();
					}

					// Only ordinary members (identity 0) of non-type-1 users are listed
					if (user.getUserType() != 1 && groupMember.getIdentity() != 99) {
						if (groupMember.getIdentity() == 2) {
							continue;
						} else if (groupMember.getIdentity() == 0) {
							MemberAdapter.Item item = new MemberAdapter.Item(user);
							item.setNickName(nickname);
							// Copied into a final local so each row's listener opens its own
							// member.
							final long uin = groupMember.getUin();
							item.setmClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									GroupMemberActivity.this.showUserInfo(uin);
								}
							});
							item.setmType(0);
							mMembers.add(item);
						}
					}

				}
			}
		}
	}

	/**
	 * 更新群组成员
	 * @param lGroupID 群组ID
	 */
	private void updateGroupMembersInfo(long lGroupID){
		// The group's last stored member join time is sent as the request timestamp.
		long lTimeStamp = ChatStorage.instance().getLastGroupMemberJoinTime(lGroupID);
		NetManagerWrapper.instance().getGroupMembers(lGroupID, lTimeStamp, true,null);
	}

	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	private void notifyDataSetChanged(){
		mAdapter.notifyDataSetChanged();
	}



	/**
	 * Runs 5 seconds with 1-second ticks; only onFinish acts, clearing FLAG_NOT_TOUCHABLE so the
	 * window accepts touches again.
	 */
	private CountDownTimer mCountDownTimer = new CountDownTimer(5000,1000) {
		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			//取消输入事件禁止
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	};

	/**
	 * The BroadcastReceiver that listens for group member exit broadcasts.
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action){

				case "group_member_exited":{
					long groupId = intent.getLongExtra("group_id",0);
					// Broadcasts for other groups are ignored; reloading rebuilds from the cached
					// mGroup object already held.
					if(groupId == GroupMemberActivity.this.mGroupId){
						// Update group members.
						loadPatientMember();
					}
					break;
				}

				default:
					break;
			}


		}
	};
}
