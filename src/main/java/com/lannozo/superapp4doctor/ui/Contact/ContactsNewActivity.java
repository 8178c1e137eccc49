/*
 * Shows the list of recent friend notifications. onCreate turns each entry from ContactsManager's
 * last friend-notify list into an adapter item with an avatar, a display name, request wording and
 * an accept handler, then binds the list. Accepting marks the item accepted at once and hands the
 * add and agree calls to a background scheduler task. Tapping a row looks up the cached user by
 * the row id and opens the doctor or patient detail screen, or requests user info when the user is
 * not yet known.
 */
package com.lannozo.superapp4doctor.ui.Contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.PatientDetailActivity;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.model.Contact.ContactEngine;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.ui.Contact.adapter.ContactsNewAdapter;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.ContactsManager;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsNewActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ContactsNewAdapter mAdapter;
	private Context mContext;
    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_new);
		mContext = this;

		// 初始化界面UI
        initToolBar();
		
		List<ContactsNewAdapter.Item> itemList = new ArrayList<ContactsNewAdapter.Item>();

		String uin = LocalStorage.getCoreData("uin");
		// Without a stored login uin the method returns here, before any item is built and before
		// an adapter is attached to the list.
		if (uin == null || uin.equals(""))
			return;

		// 好友通知有更新时设置结果
        if (ContactsManager.getInstance().updateLastFriendNotify()) {
            // The caller receives RESULT_OK only when updateLastFriendNotify returned true;
            // otherwise the result is left unset.
            setResult(RESULT_OK);
        }

		ChatStorage chatStorage = ChatStorageWrapper.instance();
		// 遍历所有好友通知数据
		for (final ContactsManager.FriendNotifyData friendNotifyData : ContactsManager.getLastFriendNotifyList()) {
			final ContactsNewAdapter.Item item = new ContactsNewAdapter.Item();
			item.uin = friendNotifyData.srcUin;
			// The cached user may be null, so the avatar and nickname steps below each have a
			// fallback for that case.
			User user1 = chatStorage.getUserInCache(item.uin);

			// 加载头像
			if (User.isLogoExist(item.uin)) {
				item.imgUri = User.getLogoUri(item.uin);
			} else if (user1 != null) {
				// With no saved logo, user type 1 gets the doctor default head and every other
				// type gets the patient default; with no logo and no cached user, imgUri stays
				// unset.
				if (user1.getUserType() == 1){
					item.imgUri = SupperAppDoctorUtils.DEFAULT_DOCTOR_HEAD_URI;
				}else {
					item.imgUri = SupperAppDoctorUtils.DEFAULT_PATIENT_HEAD_URI;
				}
			}

			item.strToken = friendNotifyData.strToken;
			// 填充ListView icon、昵称、请求附言
			String nickName = "";
			if (user1 != null) {
				nickName = user1.getNickname();
			}
			if (TextUtils.isEmpty(nickName)) {
				// An empty or missing nickname falls back to the uin as text, e.g. uin 10086 is
				// shown as "10086".
				nickName = "" + item.uin;
			}
			item.nickName = nickName;
			if (friendNotifyData.type == 0) { // 未处理收到的好友请求
				item.isAccepted = false;
				if (friendNotifyData.wording == null || friendNotifyData.wording.equals("")) {
					item.reqWords = "请求加你为好友";
				} else {
					item.reqWords = friendNotifyData.wording;
				}
			} else if (friendNotifyData.type == 1) { //对方已经同意了我的好友请求
				// Type 1 items get no request wording, and any type other than 0 or 1 leaves
				// isAccepted at its default.
				item.isAccepted = true;
			}

			item.acceptOnClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showNormalProgressDlg(getResources().getString(R.string.please_wait));
					// The item is marked accepted and the list is redrawn before the background
					// task is queued, so the row changes without waiting for the task to run.
					item.isAccepted = true;
					mAdapter.notifyDataSetChanged();
					// 启动添加好友流程
					TaskSchedulerManager.getInstance().push(3, new SchedulerTask(SchedulerTask.Priority.HIGH) {
						@Override
						public void run() {
							// 添加好友
							ContactEngine.getSingleInstance().addUser(item.uin);
							// This runs on scheduler queue 3 at high priority, after addUser for
							// the same uin; the token stored from the notification is sent back
							// with the agreement, and no callback is passed.
							ContactsManager.getInstance().agreeContacts(item.uin, item.strToken, null);
						}
					});
					dissmisNormalProgressDlg();
				}
			};

			itemList.add(item);
		}

		mAdapter = new ContactsNewAdapter(mContext, itemList);
		ListView lvContactsNew = (ListView) findViewById(R.id.contacts_new);
		lvContactsNew.setAdapter(mAdapter);
		lvContactsNew.setOnItemClickListener(this);
	}

	@Override
	public String getActiveShortName() {
		return "cn_act";
	}

	// ListView子项点击处理逻辑
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Log.e("contact","onItemClick");
	    Intent intent = new Intent();
		// Only clicks from the contacts_new list are handled, and the adapter's item id is used
		// directly as the user's uin.
		switch (parent.getId()) {
		case R.id.contacts_new:
			// 获取项对应用户的基础信息
			User user = ChatStorageWrapper.instance().getUserInCache(id);

			// A user who is not cached or has type -1 triggers a user-info fetch, and the method
			// returns without navigating or playing the transition.
			if (user == null || user.getUserType() == -1) { //获取用户信息
				UserInfoManager.getInstance().excuteGetUserInfoTask(id, null);
				return;
			} else {

				if ( user.getUserType() == 1){
                    intent.setClass(mContext, ContactInfoActivity.class);
                }else if ( user.getUserType() == 0){
					intent.setClass(mContext, PatientDetailActivity.class);
                }
                intent.putExtra("uin", id);
                startActivity(intent);
			}
			
			break;
		default:
			break;
		}

		// This is reached after any click that did not return early, including clicks from lists
		// with other ids.
		overridePendingTransition(R.anim.activity_right_in,R.anim.activity_left_out);
	}

    private void initToolBar(){
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mRigthTextToolBar.setTitle(R.string.title_new_friend);
    }

	@Override
	public void finish() {
		super.finish();
		// Mirrors the slide used when screens open, and is applied right after super.finish so
		// that the closing transition uses it.
		overridePendingTransition(R.anim.activity_left_in,R.anim.activity_right_out);
	}
}
