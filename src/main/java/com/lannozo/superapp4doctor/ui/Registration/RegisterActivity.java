/*
 * Serves both registration and password recovery, chosen by the boolean "type" extra, which sets
 * the title text. The user enters a phone number, requests an SMS code and submits phone, code and
 * password. Requesting a code locks its button for a 60-second countdown driven by messages that
 * mHandler handles once per second. Submission checks that each field is non-empty, then sends the
 * data through ClientSmsRequest.requestCreateAccount behind a non-cancelable progress dialog. On
 * acceptance it stores the phone token, starts MessengerService and opens ImproveProfileActivity;
 * the eye icon toggles masking, and touching empty layout hides the keyboard.
 */
package com.lannozo.superapp4doctor.ui.Registration;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.TheApplication;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.services.MessengerService;
import com.lannozo.superapp4doctor.utils.ClientSmsRequest;
import com.lannozo.superapp4doctor.utils.CommEncrypt;
import com.lannozo.superapp4doctor.utils.InputMethodHelper;

public class RegisterActivity extends BaseActivity {
    /**
     * Intent extra key: true selects register mode; false or absent selects recovery mode.
     */
    public static final String KEY_ACT_TYPE = "type";
    private EditText mPasswd, mUser, mToken;
    private Button mGetSmsToken;
    private Context mContext;
    private boolean mEyeOpen = false;
    private LinearLayout mMainLayout;
    private TextView mToolbarRightButton;
    private ProgressDialog mProgressDialog;
    /**
     * Set while the countdown runs, so checkValid does not re-enable the code button before the
     * countdown ends.
     */
    private boolean isRequestingSms = false;
    /**
     * Message code for countdown ticks; onDestroy also uses it to drop pending ticks.
     */
    private static int MESSAGE_DISABLE_SMSREQUEST_BUTTON = 100;
    private ImageView mIVEye;
    /**
     * Defaults to false, so a missing intent or extra gives recovery mode.
     */
    private boolean mIsRegister = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mContext = this;

        Intent intent = this.getIntent();
        if (intent != null){
            mIsRegister = intent.getBooleanExtra(KEY_ACT_TYPE, false);
        }

        // The user cannot dismiss the dialog, and only the request callback dismisses it, so the
        // screen is blocked until the server answers.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        findView();
        init();
    }

    /**
     * Register mode gets the registration title, and recovery mode the find-password title.
     */
    protected String getToolBarTitle() {
       return mIsRegister ? "注册" : "找回密码";
    }

    protected String getSubmitText() {
        return mIsRegister ? "注册" : "重置密码";
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public String getActiveShortName() {
        return "rg_act";
    }

    @Override
    protected void onDestroy() {
        // Removing queued ticks keeps mHandler from touching the button after the activity is
        // destroyed.
        mHandler.removeMessages(MESSAGE_DISABLE_SMSREQUEST_BUTTON);
        super.onDestroy();
    }

    private void findView() {
        mMainLayout = (LinearLayout) findViewById(R.id.main_layout);
        mUser = (EditText) findViewById(R.id.user_phone);
        mPasswd = (EditText) findViewById(R.id.set_password);

        mGetSmsToken = (Button) findViewById(R.id.get_sms_token);
        mToken = (EditText) findViewById(R.id.sms_token);

        TextView mBtnGoBack = (TextView) findViewById(R.id.go_back);
        mBtnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.this.finish();
            }
        });

        // Removes the back drawable so the button shows only the cancel text; tapping it finishes
        // without a result.
        mBtnGoBack.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mBtnGoBack.setText(R.string.cancel);

        TextView mTVTitle = (TextView) findViewById(R.id.toolbar_title);
        mTVTitle.setText(getToolBarTitle());

        mToolbarRightButton = (TextView) findViewById(R.id.toolbar_right);
        mToolbarRightButton.setVisibility(View.VISIBLE);
        mToolbarRightButton.setText(R.string.next);

        // The toolbar's "next" text is the submit action for both modes.
        mToolbarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });

        mIVEye = (ImageView) this.findViewById(R.id.iv_eye);
        mIVEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEyeOpen){
                    mPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
                    // deprecated setBackgroundDrawable.
                    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                        mIVEye.setBackgroundDrawable(getResources().getDrawable(R.drawable.close_eye));
                    } else {
                        mIVEye.setBackground(getResources().getDrawable(R.drawable.close_eye));
                    }
                    mEyeOpen = false;
                }else{
                    mPasswd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                        mIVEye.setBackgroundDrawable(getResources().getDrawable(R.drawable.open_eye));
                    } else {
                        mIVEye.setBackground(getResources().getDrawable(R.drawable.open_eye));
                    }
                    mEyeOpen = true;
                }
            }
        });

        //点击空白处收起软键盘
        mMainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Hides the soft keyboard for touches the children do not take, and returning true
                // consumes the gesture.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mMainLayout.getWindowToken(), 0);
                return true;
            }
        });
    }

    private void init() {
        mGetSmsToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkPhoneNum only rejects an empty field; format and length are left to the
                // server.
                if (checkPhoneNum()) {
                    final String phoneNum = mUser.getText().toString();
                    // The countdown starts before the request is sent, so the button stays locked
                    // for 60 seconds even if the request fails.
                    disableSmsRequestButton(60);
                    ClientSmsRequest.requestSms(phoneNum, new ClientSmsRequest.onRequestSmsListener() {
                        @Override
                        public void onRequestSms(int result, Integer retCode) {
                            // result 0 means the server answered: a non-zero retCode gives a busy
                            // toast, and 0 moves focus to the code field.
                            if (result == 0){
                                if (0 != retCode){
                                    Toast.makeText(mContext, "服务器繁忙！", Toast.LENGTH_LONG).show();
                                }else {
                                    //短信下发成功
                                    if (mToken != null){
                                        mToken.requestFocus();
                                    }
                                }
                            }else{
                                Toast.makeText(mContext, "请检查网络", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
    }

    private void doRegister() {
        // The && short-circuits at the first empty field, so only one toast is shown, checked in
        // the order phone, code, password.
        if (checkPhoneNum() && checkSms() && checkPassword()) {
            final String phoneNum = mUser.getText().toString();
            final String sms = mToken.getText().toString();
            final String password = mPasswd.getText().toString();
            mProgressDialog.show();

            InputMethodHelper.hideIme(mPasswd);
            // The SMS code is sent as typed, and the password only as its MD5 digest.
            ClientSmsRequest.requestCreateAccount(phoneNum, sms, CommEncrypt.getMD5(password),
                new ClientSmsRequest.onRequestCreateAccountListener() {
                    @Override
                    public void onRequestAccountToken(int result, Integer retCode, Integer checkFlag, String phoneToken) {
                        // The dialog is dismissed first, so it closes on success, rejection and
                        // network failure alike.
                        mProgressDialog.dismiss();
                        if (result == 0) {
                            // Any pair other than retCode 0 with checkFlag 1 is reported as a
                            // wrong verification code.
                            if (retCode == 0 && checkFlag == 1) {
                                LocalStorage.insertCoreData("access_token_phone", phoneToken);
                                LocalStorage.insertCoreData("phone_num", phoneNum);
                                // The locally stored password is cleared; only the phone token and
                                // number are kept.
                                LocalStorage.insertCoreData("password", null);

                                //启动messengerService
                                TheApplication theApp = (TheApplication) getApplication();
                                Intent msgIntent = new Intent(theApp.getApplicationContext(), MessengerService.class);
                                // MessengerService starts only after the new token and number are
                                // stored.
                                startService(msgIntent);

                                //跳转到信息完善页面
                                Intent intent = new Intent(RegisterActivity.this, ImproveProfileActivity.class);
                                // The phone and code are handed on to the profile screen, and
                                // finish() drops this screen from the back stack.
                                intent.putExtra("phone_number", phoneNum);
                                intent.putExtra("sms_token", sms);
                                startActivity(intent);
                                finish();
                            } else {
                                showInvalidSmsTips();
                            }
                        }else{
                            Toast.makeText(mContext, "请检查网络", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            );
        }
    }

    /**
     * Enables the code button only for 11 or more characters while no countdown runs; for example,
     * 10 digits leave it disabled.
     */
    private void checkValid() {
        if(mUser.getText().length() >= 11){
            if(!isRequestingSms){
                mGetSmsToken.setEnabled(true);
            }
        }else{
            mGetSmsToken.setEnabled(false);
        }
    }

    private boolean checkPhoneNum() {
        boolean ok_ = true;
        if (mUser.getText().length() == 0) {
            Toast.makeText(this, "请填写电话号码", Toast.LENGTH_LONG).show();
            ok_ = false;
        }
        return ok_;
    }

    private boolean checkPassword() {
        boolean ok_ = true;
        if (mPasswd.getText().length() == 0) {
            Toast.makeText(this, "请密码", Toast.LENGTH_LONG).show();
            ok_ = false;
        }
        return ok_;
    }

    private boolean checkSms() {
        boolean ok_ = true;
        if (mToken.getText().length() == 0) {
            Toast.makeText(this, "请验证码", Toast.LENGTH_LONG).show();
            ok_ = false;
        }
        return ok_;
    }

    /**
     * Runs one countdown step: it marks the countdown active, disables the button and posts a tick
     * carrying TimeoutSec-1 after 1000 ms. Starting from 60, the first tick arrives after one
     * second carrying 59, and the handler calls back with 59 to post 58. The tick carrying 1 posts
     * 0, which ends the countdown after 60 seconds in all.
     */
    private void disableSmsRequestButton(int TimeoutSec) {
        isRequestingSms = true;
        mGetSmsToken.setEnabled(false);

        Message msg = Message.obtain(mHandler, MESSAGE_DISABLE_SMSREQUEST_BUTTON);
        msg.arg1 = TimeoutSec-1;
        mHandler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Built during field initialisation on the thread that constructs the activity, and handles
     * the countdown ticks posted by disableSmsRequestButton.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_DISABLE_SMSREQUEST_BUTTON) {
                int timeout = msg.arg1;
                // A positive value shows the remaining seconds and schedules the next tick; 0
                // clears the flag, re-enables the button and restores its label.
                if ( timeout > 0) {
                    mGetSmsToken.setText("重新获取: " + timeout);
                    disableSmsRequestButton(timeout);
                }
                else {
                    isRequestingSms = false;
                    mGetSmsToken.setEnabled(true);
                    mGetSmsToken.setText("获取验证码");
                }
            }
        }
    };

    /**
     * Shown when the server rejects the submitted phone, code and password.
     */
    private void showInvalidSmsTips() {
        Toast.makeText(this, "验证码不正确",Toast.LENGTH_LONG).show();
    }
}
