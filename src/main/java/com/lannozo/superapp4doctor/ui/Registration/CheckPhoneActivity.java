/*
 * Verifies a phone number with an SMS code before a password change. The get-code button asks
 * ClientSmsRequest to send a code, then locks itself through a countdown driven by a Handler
 * message each second. The Next item stays disabled until both fields hold text. Next hides the
 * keyboard, shows a progress dialog and exchanges the phone and code for a server token. On
 * success it starts ModifyPasswordActivity with request code 1, and when that returns RESULT_OK
 * this screen finishes with RESULT_FIRST_USER, passing that result's data on.
 */
package com.lannozo.superapp4doctor.ui.Registration;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.ClientSmsRequest;
import com.lannozo.superapp4doctor.utils.InputMethodHelper;

public class CheckPhoneActivity extends BaseActivity {
	private TextView mTVNext;
	private EditText mEdtPhone;
	private EditText mEdtToken;

	private Button mGetSmsToken;
	/**
	 * What-code shared by disableSmsRequestButton, the handler and onDestroy to find the pending
	 * countdown tick.
	 */
	private static int MESSAGE_DISABLE_SMSREQUEST_BUTTON = 100;
	private boolean isRequestingSms = false;
	
	/**
	 * Passes the phone as typed and the token issued by the server; request code 1 must match the
	 * check in onActivityResult.
	 */
	protected void nextStep(String serverToken) {
		Intent it = new Intent();
		it.setClass(this, ModifyPasswordActivity.class);
		it.putExtra("phone", mEdtPhone.getText().toString());
		it.putExtra("token", serverToken);
		startActivityForResult(it, 1);
	}
	
	protected void checkPhone() {
		
		String phone = mEdtPhone.getText().toString();
		String smsToken = mEdtToken.getText().toString();
		
		// Returns silently if either field is empty; the text watcher normally keeps Next disabled
		// in that case.
		if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(smsToken)) {
			return;
		}
		
		InputMethodHelper.hideIme(mEdtToken);
		showNormalProgressDlg("请稍后");
		ClientSmsRequest.requestTokenBySms(phone, smsToken, new ClientSmsRequest.onRequestTokenListener() {
			@Override
			public void onRequestToken(int responseCode, Integer retCode,Integer checkFlag, String token) {
				dissmisNormalProgressDlg();
				// Only all three together count as success: responseCode 0, retCode 0 and
				// checkFlag 1. Any other combination is reported as a wrong code.
				if (responseCode == 0 && retCode==0 && checkFlag==1) {
					nextStep(token);
				} else {
					Toast.makeText(getApplicationContext(),  "请输入正确的验证码", Toast.LENGTH_LONG).show();
				}
			} 
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_phone);

		TextView mBtnGoBack = (TextView) findViewById(R.id.go_back);
		mBtnGoBack.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
				null);
		mBtnGoBack.setText(getResources().getString(R.string.cancel));
		mBtnGoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((TextView) findViewById(R.id.toolbar_title)).setText("验证手机号");

		mTVNext = (TextView) findViewById(R.id.toolbar_right);
		mTVNext.setText(getResources().getString(R.string.next));
		mTVNext.setEnabled(false);
		// Starts disabled and dimmed to 0.3 alpha; textWatcher enables it at full alpha once both
		// fields have text.
		mTVNext.setAlpha(0.3f);
		
		mTVNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPhone();
			}
		});

		mEdtPhone = (EditText) findViewById(R.id.user_phone);
		mEdtToken = (EditText) findViewById(R.id.sms_token);

		mEdtPhone.addTextChangedListener(textWatcher);
		mEdtToken.addTextChangedListener(textWatcher);
		
		mGetSmsToken = (Button) findViewById(R.id.get_sms_token);
		mGetSmsToken.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (checkPhoneNum()){
					String phoneNum = mEdtPhone.getText().toString();
					
					ClientSmsRequest.requestSms(phoneNum, new ClientSmsRequest.onRequestSmsListener() {
						@Override
						public void onRequestSms(int responseCode, final Integer retCode) {
							if (responseCode==0) {
								//succeed to request sms , disable  button and start delay
								disableSmsRequestButton(60);
								// A server error right after the 60-second lock calls
								// disableSmsRequestButton(0), which drops the pending tick and
								// posts one with -1, so the button comes back after one second.
								if (retCode != 0) {
									Toast.makeText(getApplicationContext(),"服务器繁忙！", Toast.LENGTH_LONG).show();
									disableSmsRequestButton(0);
								} else {
									if (mEdtToken != null) {
										mEdtToken.requestFocus();//request focus immediately after sms sent and response ok
									}
								}
							} else {
								// A transport failure ends the same way, with the button restored
								// after one second and no countdown label shown.
								Toast.makeText(getApplicationContext(),"请检查网络", Toast.LENGTH_LONG).show();
								disableSmsRequestButton(0);
							}
						}
					});
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Removes queued countdown ticks so none of them reaches the handler and touches
		// mGetSmsToken after the activity is gone.
		mHandler.removeMessages(MESSAGE_DISABLE_SMSREQUEST_BUTTON);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful ModifyPasswordActivity run closes this screen; a cancel leaves the
		// user here to try again.
		if (requestCode==1 && RESULT_OK==resultCode) {
			setResult(RESULT_FIRST_USER, data);
			finish();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that no view consumed hides the soft keyboard of the phone field.
		InputMethodHelper.hideIme(mEdtPhone);
		return super.onTouchEvent(event);
	}

	@Override
	public String getActiveShortName() {
		return "ch_ph_act";
	}

	private boolean checkPhoneNum() {
		if (mEdtPhone.getText().length() == 0) {
			Toast.makeText(this, "请填写电话号码", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	
	/**
	 * Each call disables the button and schedules one tick a second later carrying TimeoutSec-1,
	 * and the handler calls this again with that value while it is positive. Example: 60 posts 59,
	 * the label shows 59, 58 and so on down to 1, and the tick carrying 0 re-enables the button
	 * about 60 seconds after the first call.
	 */
	private void disableSmsRequestButton(int TimeoutSec) {
		isRequestingSms = true;
		mGetSmsToken.setEnabled(false);
		// drop any countdown still pending so only one runs at a time
		mHandler.removeMessages(MESSAGE_DISABLE_SMSREQUEST_BUTTON);
		Message msg = Message.obtain(mHandler, MESSAGE_DISABLE_SMSREQUEST_BUTTON);
		msg.arg1 = TimeoutSec-1;
		mHandler.sendMessageDelayed(msg, 1000); 	
	}
	
    /**
     * Created in a field initializer, so it binds to the activity's creating thread and can update
     * the button directly.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);

            if (msg.what==MESSAGE_DISABLE_SMSREQUEST_BUTTON) {
            	
            	int timeout = msg.arg1;
            	if (timeout > 0) {
            		mGetSmsToken.setText("重新获取: " + timeout);
            		disableSmsRequestButton(timeout);
            	} else {
            		isRequestingSms = false;
            		mGetSmsToken.setEnabled(true);
            		mGetSmsToken.setText("获取验证码");
            	}
            }
        }
    };
 
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Recomputed on every change in either field, because this one watcher is attached to
			// both.
			if (mEdtPhone.getText().length() > 0 && mEdtToken.getText().length() > 0) {
				mTVNext.setEnabled(true);
				mTVNext.setAlpha(1.0f);
			} else {
				mTVNext.setEnabled(false);
				mTVNext.setAlpha(0.3f);
			}
		}
	};
}
