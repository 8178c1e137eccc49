/*
 * Login screen that fills in the stored phone number and password, plays an entry animation on the
 * form and shows the register and find-password buttons once the animation ends. doLogin locks the
 * inputs behind a progress dialog and saves the phone number. It also clears any saved password,
 * then sends the phone and the CommEncrypt.getMD5 digest of the password through ClientSmsRequest.
 * A successful reply stores the phone token and login status and switches to MainActivity. Any
 * other reply shows a toast and unlocks the inputs. Register and find-password return a phone and
 * password through onActivityResult, which starts a login automatically.
 */
package com.lannozo.superapp4doctor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.ui.Registration.CheckPhoneActivity;
import com.lannozo.superapp4doctor.ui.Registration.RegisterActivity;
import com.lannozo.superapp4doctor.utils.ClientSmsRequest;
import com.lannozo.superapp4doctor.utils.CommEncrypt;
import com.lannozo.superapp4doctor.utils.InputMethodHelper;
import com.lannozo.superapp4doctor.views.CustomProgressDialog;

public class LoginActivity extends Activity {

	private EditText mUser;
	private EditText mPasswd;
	private TextView mFindPsdBtn;
	private Button mRegisterBtn;
	private Button mLogin;
	private boolean mInit = false;
	private LoginActivity mContext;
	private RelativeLayout mLoggingLayout;
	private CustomProgressDialog mProgressDialog;
	private RelativeLayout rl_user;
	private RelativeLayout rlToast;
	private Handler mHandler;
	private long SHOW_TIME_SHORT = 2000;

	public boolean isProgressDialogShowing() {
		return mProgressDialog != null
				&& mProgressDialog.isShowing();
	}

	/**
	 * Creates the dialog on first use and reuses it afterwards; each call replaces its message.
	 */
	public void showProgressDialog(String title) {
		if (mProgressDialog == null) {
			mProgressDialog = CustomProgressDialog.createDialog(this);
		}
		mProgressDialog.setMessage(title);
		mProgressDialog.show();
	}

	/**
	 * Does nothing if the dialog was never created.
	 */
	public void cancelProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mContext = this;
		findView();
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the dialog so it does not stay attached to the destroyed window, including the
		// one left showing after a successful login.
		cancelProgressDialog();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that no child view consumes hides the keyboard for the account field.
		InputMethodHelper.hideIme(mUser);
		return super.onTouchEvent(event);
	}

	private void findView() {
		rl_user = (RelativeLayout)findViewById(R.id.rl_user);
		mLogin = (Button) findViewById(R.id.login);
		mLoggingLayout = (RelativeLayout) findViewById(R.id.logging_mask);
		mUser = (EditText) findViewById(R.id.account);
		mPasswd = (EditText) findViewById(R.id.password);
		mRegisterBtn = (Button) findViewById(R.id.register);
		mFindPsdBtn = (TextView) findViewById(R.id.find_password);
	}

	private void init() {
		// Hidden here; onAnimationEnd shows them once the entry animation finishes.
		mRegisterBtn.setVisibility(View.GONE);
		mFindPsdBtn.setVisibility(View.GONE);
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.login_anim);
		rl_user.startAnimation(anim);
		mLogin.setOnClickListener(loginOnClickListener);

		// Fills the fields from storage. The password is normally absent, because doLogin writes
		// null for it.
		String strAccount = LocalStorage.getCoreData("phone_num");
		String strPasswd = LocalStorage.getCoreData("password");
		mUser.setText(strAccount);
		mPasswd.setText(strPasswd);

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mRegisterBtn.setVisibility(View.VISIBLE);
				mFindPsdBtn.setVisibility(View.VISIBLE);

			}
		});

		mRegisterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent();
				intent.putExtra("type", true);
				intent.setClass(LoginActivity.this,RegisterActivity.class);
				// Request code 2 is for registering and 1 for finding a password; onActivityResult
				// accepts only these two.
				startActivityForResult(intent, 2);
			}
		});

		mFindPsdBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, CheckPhoneActivity.class);
				startActivityForResult(intent, 1);
			}
		});


		/**初始化Toast**/
		RelativeLayout layoutDialog_suc = (RelativeLayout) findViewById(R.id.layout_toast);
		// Prepares the success toast text; runHide hides its container.
		layoutDialog_suc.setBackgroundDrawable(getResources().getDrawable(R.drawable.tost_suc));
		((TextView)findViewById(R.id.tv_toast_1)).setText("密码修改成功");
		((TextView)findViewById(R.id.tv_toast_2)).setText("请重新登录");
		rlToast = (RelativeLayout) findViewById(R.id.rl_toast);
		mHandler = new Handler();
		/**初始化Toast**/

		mInit = true;
	}

	private View.OnClickListener loginOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doLogin();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 is the value these two screens use for success; without returned data
		// nothing happens.
		if(resultCode == 1 && (requestCode == 1 || requestCode == 2)){
			if( ( 2 == requestCode || 1 == requestCode) && data != null){
				String phone = data.getStringExtra("phone");
				String psd = data.getStringExtra("password");
				mUser.setText(phone);
				mPasswd.setText(psd);
				// Logs in straight away with the credentials the child screen returned.
				doLogin();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	Runnable runHide = new Runnable(){
		@Override
		public void run(){
			// Does nothing if init has not yet found the toast layout.
			if(rlToast != null){
				rlToast.setVisibility(View.GONE);
			}
		}
	};

	private void skipMainActivity() {
		// The login callback may not run on the UI thread, so the switch is posted there.
		// Finishing removes the login screen from the back stack.
		TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				LoginActivity.this.startActivity(intent);
				LoginActivity.this.finish();
			}
		});
	}

	private void doLogin() {

		// The inputs stay disabled until the reply arrives, which prevents a second submission
		// while the request is pending.
		showProgressDialog("");
		mLogin.setEnabled(false);
		mUser.setEnabled(false);
		mPasswd.setEnabled(false);
		// The phone number is saved before the request, whatever its outcome.
		LocalStorage.insertCoreData("phone_num", mUser.getText().toString());
		// Only the phone number is kept; null removes a password that an earlier version saved.
		LocalStorage.insertCoreData("password", null);
		ClientSmsRequest.requestLogin(mUser.getText().toString(), CommEncrypt.getMD5(mPasswd.getText().toString()), new ClientSmsRequest.onRequestLoginListener() {
			@Override
			public void onRequestAccountToken(int result, Integer retCode,
											  Integer checkFlag, String phoneToken) {
				// Result 0 means a reply arrived. retCode 0 with checkFlag 1 means the credentials
				// were accepted, and both Integers are unboxed, so they must be non-null here.
				if (result == 0) {
					if (retCode == 0 && checkFlag == 1) {
						LocalStorage.insertCoreData("access_token_phone",
								phoneToken);
						LocalStorage.insertCoreData("login_status", "1");
						// The inputs and dialog are left as they are because the activity
						// finishes, and onDestroy cancels the dialog.
						skipMainActivity();
					} else {
						Toast.makeText(mContext, "帐号或者密码错误", Toast.LENGTH_LONG).show();
						mLoggingLayout.setVisibility(View.GONE);
						cancelProgressDialog();
						mLogin.setEnabled(true);
						mUser.setEnabled(true);
						mPasswd.setEnabled(true);
						LocalStorage.insertCoreData("login_status", "0");
					}
				} else {
					Toast.makeText(mContext, "请检查网络", Toast.LENGTH_LONG).show();
					mLoggingLayout.setVisibility(View.GONE);
					cancelProgressDialog();
					mLogin.setEnabled(true);
					mUser.setEnabled(true);
					mPasswd.setEnabled(true);
					LocalStorage.insertCoreData("login_status", "0");
				}
				// Saves the stored values on every outcome, after the login status has been
				// written.
				LocalStorage.saveCoreData(getApplicationContext());
			}
		});
	}
}
