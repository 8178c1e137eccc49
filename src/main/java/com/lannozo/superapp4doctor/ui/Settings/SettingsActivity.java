/*
 * Builds the settings screen: a toolbar with a back button, a logout button, and four setting rows
 * whose clicks all go to this activity's own onClick. A version check starts when the screen is
 * created and marks the version row if the check reports an update. Changing the password first
 * asks for the current password, checks it through a login request, and only then opens
 * ModifyPasswordActivity for a result. One alert dialog is built once in onCreate and shared by
 * the password flow and onActivityResult, which each set its wording before showing it.
 */
package com.lannozo.superapp4doctor.ui.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.network.VersionChecker;
import com.lannozo.superapp4doctor.ui.Registration.ModifyPasswordActivity;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.ClientSmsRequest;
import com.lannozo.superapp4doctor.utils.CommEncrypt;
import com.lannozo.superapp4doctor.utils.LoginManager;

/**
 * Each row handler returns whether a screen was opened, and onClick uses that flag to pick the
 * slide-in transition.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {
	
	
	private Context mContext;
	
	private RelativeLayout mMsgNotifyStyleLayout;
	private RelativeLayout mModifyPsw;
	private RelativeLayout mAboutLayout;
	private RelativeLayout mVersionUpdateLayout;
	
	private TextView mVersionUpdateStatus;
	private VersionChecker mVersionChecker;
	
	/**
	 * The helper needs setContext and initViewControl, in that order, before its listener and
	 * title are set; initToolBar keeps that order.
	 */
	CToolBarHelper mRigthTextToolBar = new CToolBarHelper(
			CToolBarHelper.ToolBarType.RIGHT_TEXT);
	
	ProgressDialog mLogoffDialog;
	
	/**
	 * Shared message view and dialog: callers replace the wording and then show the same dialog.
	 * Its button has a null listener, so a click only dismisses it.
	 */
	private TextView mDialogWording;
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView(R.layout.activity_settings);
		mContext = this;

		initToolBar();
		
		mLogoffDialog = new ProgressDialog(this);
		
		Button btnLogout = (Button)(findViewById(R.id.logout));
		btnLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LoginManager.Logout((Activity) mContext, null, true);
				// After logout, login_status is set to "0" in local storage.
				LocalStorage.insertCoreData("login_status", "0");
			}
		});
		
		// findView must run before init, because init attaches listeners to the fields findView
		// fills and would otherwise dereference nulls.
		findView();
		init();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("");

		View view = getLayoutInflater().inflate(R.layout.fragment_dialog_text,
				null);
		mDialogWording = (TextView) view.findViewById(R.id.tv_wording);

		builder.setView(view);

		builder.setPositiveButton("确定",
				null);
		mAlertDialog = builder.create();
	}
	
	private void initToolBar(){
		mRigthTextToolBar.setContext(this);
		mRigthTextToolBar.initViewControl();
		
		mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		mRigthTextToolBar.setTitle("设置");
	}
	
	private void findView() {
		mMsgNotifyStyleLayout = (RelativeLayout) findViewById(R.id.rl_item_notify_style);
		mModifyPsw = (RelativeLayout) findViewById(R.id.rl_modify_psw);
		mAboutLayout = (RelativeLayout) findViewById(R.id.rl_item_about);
		mVersionUpdateLayout = (RelativeLayout) findViewById(R.id.rl_item_update_version);

		mVersionUpdateStatus = (TextView) findViewById(R.id.tv_version_status);
	}

	private void init() {
		mMsgNotifyStyleLayout.setOnClickListener(this);
		mModifyPsw.setOnClickListener(this);
		mAboutLayout.setOnClickListener(this);
		mVersionUpdateLayout.setOnClickListener(this);
		
		VersionChecker checker = new VersionChecker();
		checker.init(getApplicationContext(), 0);
		checker.setOnVersionCheckListener(new VersionChecker.OnVersionCheckListener() {

			@Override
			public void onCheckVersion(int nResult, int nType,
					String strVersion) {
				// The label is changed inside runOnUiThread, so the TextView is touched only on
				// the UI thread whatever thread delivers the callback.
				if (0 == nResult && 0 != nType) {
					// need to update or force to update
					TaskSchedulerManager.getInstance().runOnUiThread(
							new Runnable() {

								@Override
								public void run() {
									setHasUpdateVersion();
								}
							});
				}
			}

			@Override
			public void onDownloadNewVersion(int nResult, String strFile) {

			}
		});

		checker.checkVersion(true);
	}

	private void setHasUpdateVersion() {
		// Guards against a callback that arrives before findView has set the label.
		if (mVersionUpdateStatus != null) {
			mVersionUpdateStatus.setText("有新版本");
		}
	}


	@Override
	public String getActiveShortName() {
		return "s_act";
	}

	
	/**
	 * Returns true so onClick plays the slide-in transition for the new screen.
	 */
	private boolean showMsgNotifySetting(){
		Intent intent = new Intent(mContext, MsgNotifySettingActivity.class);
		startActivity(intent);
		return true;
	}
	
	private boolean showAbout() {
		Intent intent = new Intent(mContext, AboutActivity.class);
		startActivity(intent);
		return true;
	}	
	
	/**
	 * A second checker is set up with -1 instead of 0, and no listener is attached. It returns
	 * false, so no transition runs.
	 */
	private boolean updateVersion() {
		VersionChecker checker = new VersionChecker();
		checker.init(mContext, -1);
		checker.checkVersion(true);
		return false;
	}
	
	/**
	 * Returns false because only a dialog appears here; the password screen opens later from the
	 * request callback.
	 */
	private boolean showConfirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("请输入当前密码");

		View view = getLayoutInflater().inflate(R.layout.fragment_dialog_edit_psw,
				null);
		final EditText et = (EditText) view.findViewById(R.id.text_to_edit);
		builder.setView(view);

		builder.setNegativeButton("取消",
				null);
		builder.setPositiveButton("确定",
				null);
		final AlertDialog alertDialog =  builder.create();
		// The positive button's listener is replaced in onShow because getButton gives null before
		// the dialog is shown. With this listener the dialog stays open on empty input and shows a
		// toast.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {

	            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	            if(button != null){
	            	button.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	if(et.getText().toString().length() <= 0){
	                    		Toast.makeText(mContext, getString(R.string.empty_input), Toast.LENGTH_SHORT).show();
	                    	}
	                    	else{
	                    		// The stored phone number is the account. The typed password is
	                    		// hashed with getMD5 before it is sent.
	                    		final String strAccount = LocalStorage.getCoreData("phone_num");
	                    		ClientSmsRequest.requestLogin(strAccount, CommEncrypt.getMD5(et.getText().toString()), new ClientSmsRequest.onRequestLoginListener() {
									
									@Override
									public void onRequestAccountToken(int result, Integer retCode, Integer checkFlag,
											String phoneToken) {
										// Both the input dialog and the progress dialog are closed
										// first, so neither stays on screen whatever the outcome.
										alertDialog.dismiss();
										dissmisNormalProgressDlg();
										// result 0 with retCode 0 and checkFlag 1 stores the token
										// and opens the password screen with request code 1.
										// result 0 with any other codes shows the wrong-password
										// wording. A non-zero result shows the network wording.
										if(result == 0){
											if(retCode == 0 && checkFlag == 1){
												LocalStorage.insertCoreData("access_token_phone", phoneToken);
												Intent intent = new Intent();
												intent.setClass(mContext, ModifyPasswordActivity.class);
												intent.putExtra("phone", strAccount);
												intent.putExtra("token", phoneToken);
												startActivityForResult(intent, 1);
											}
											else{
												mDialogWording.setText("密码错误，请重新输入");
												mAlertDialog.show(); 
											}
										}
										else{
											mDialogWording.setText("请检查网络");
											mAlertDialog.show(); 
										}
									}
								});
	                    		// The progress dialog is shown after the request is issued and is
	                    		// closed by the callback above.
	                    		showNormalProgressDlg("请稍候...");
	                    	}
	                    }
	                });
	            }
	        }
	    });
		alertDialog.show();
		return false;
	}
	
	@Override
	public void onClick( View v ) {
		// Stays false for an unmatched id, so no transition is played.
		boolean bShowAnimal = false;
		
		switch (v.getId()) {
		case R.id.rl_item_notify_style:
			bShowAnimal = showMsgNotifySetting();
			break;
		case R.id.rl_modify_psw:
			bShowAnimal = showConfirmDialog();
			break;
		case R.id.rl_item_about:
			bShowAnimal = showAbout();
			break;
		case R.id.rl_item_update_version:
			bShowAnimal = updateVersion();
			break;
		}

		if (bShowAnimal) {
			overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
		}	
	}
	
	@Override
	public void finish() {
		super.finish();
		// Plays the reverse transition after the activity is closed by back, the toolbar or any
		// other finish.
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the startActivityForResult call in showConfirmDialog; a cancelled
		// or failed result shows nothing.
		if (requestCode == 1 && RESULT_OK == resultCode) { 
			mDialogWording.setText("修改密码成功");
			mAlertDialog.show(); 
		}
	}
}
