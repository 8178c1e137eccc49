/*
 * Lets the user set a new password after phone verification, using the phone and token passed in
 * as intent extras. The toolbar's confirm text stays disabled until the password field has text.
 * Pressing it sends the phone, the token and the MD5 of the password through ClientSmsRequest. On
 * acceptance it stores the phone token and number in LocalStorage, clears the stored password, and
 * returns the phone and typed password to the caller with RESULT_OK. A rejection shows an
 * in-layout notice that mHandler hides two seconds later; a failed request shows a network toast.
 */
package com.lannozo.superapp4doctor.ui.Registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.ClientSmsRequest;
import com.lannozo.superapp4doctor.utils.CommEncrypt;

public class ModifyPasswordActivity extends BaseActivity {
	private TextView mTVNext;
	private ImageView mIVEye;
	private EditText mEdtPsw;
	private String mSavePhone;
	private String mSaveToken;
	/**
	 * True while the password is shown as plain text; false matches the field's masked default.
	 */
	private boolean mEyeOpen = false;
	private RelativeLayout rlToast;
	private Handler mHandler;
	/**
	 * Delay in milliseconds before runHide hides the rejection notice.
	 */
	private long SHOW_TIME_SHORT = 2000;
	/**
	 * Built when the activity is constructed; onCreate calls initToolBar before reading
	 * getRightTextControl from it.
	 */
	CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);

		Intent intent = this.getIntent();
		// These extras are not checked here; they are passed unchanged to the request.
		mSavePhone = intent.getStringExtra("phone");
		mSaveToken = intent.getStringExtra("token");

		//set tool bar
		initToolBar();

		mTVNext = mRigthTextToolBar.getRightTextControl();
		if (mTVNext != null) {
			mTVNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dimming and disabling the button blocks a second submit while the request is
					// pending; the callback re-enables it on every outcome.
					mTVNext.setEnabled(false);
					mTVNext.setAlpha(0.3f);
					// Only the MD5 digest of the typed password is sent, not the password itself.
					ClientSmsRequest.requestCreateAccountBySmsToken(mSavePhone, mSaveToken, CommEncrypt.getMD5(mEdtPsw.getText().toString()),
							new ClientSmsRequest.onRequestCreateAccountListener() {
								@Override
								public void onRequestAccountToken(int result, Integer retCode, Integer checkFlag, String phoneToken) {
									mTVNext.setEnabled(true);
									mTVNext.setAlpha(1.0f);
									// result 0 means the request completed; the server's verdict
									// is then accepted only when retCode is 0 and checkFlag is 1.
									if (result == 0){
										if (retCode == 0 && checkFlag == 1) {
											LocalStorage.insertCoreData("access_token_phone", phoneToken);
											LocalStorage.insertCoreData("phone_num", mSavePhone);
											// The locally stored password is cleared with null,
											// while the caller still receives the plain text in
											// the result intent.
											LocalStorage.insertCoreData("password", null);
											Intent data =  new Intent();
											data.putExtra("phone", mSavePhone);
											data.putExtra("password", mEdtPsw.getText().toString());
											setResult(Activity.RESULT_OK, data);
											finish();
										}else {
											if (rlToast != null) {
												rlToast.setVisibility(View.VISIBLE);
												// The notice stays up for SHOW_TIME_SHORT (2000 ms)
												// until runHide hides it.
												mHandler.postDelayed(runHide, SHOW_TIME_SHORT);
											}
										}
									}else {
										Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_LONG).show();
									}
								}
							}
					);
				}
			});
		}

		// These views are looked up after the click listener is installed; the listener reads them
		// only on a click, after onCreate has finished.
		mEdtPsw = (EditText)this.findViewById(R.id.set_password);
		mEdtPsw.addTextChangedListener(textWatcher);

		mIVEye = (ImageView) this.findViewById(R.id.iv_eye);
		mIVEye.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mEyeOpen){
					mEdtPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
					mIVEye.setBackgroundDrawable(getResources().getDrawable(R.drawable.close_eye));
					mEyeOpen = false;
				}else{
					mEdtPsw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					mIVEye.setBackgroundDrawable(getResources().getDrawable(R.drawable.open_eye));
					mEyeOpen = true;
				}
			}
		});

		// The notice starts hidden, and the Handler is created on the thread running onCreate, so
		// runHide runs there too.
		rlToast = (RelativeLayout) findViewById(R.id.rl_toast);
		rlToast.setVisibility(View.GONE);
		mHandler = new Handler();
	}

	/**
	 * Wires the back button to onBackPressed and starts the confirm text disabled at alpha 0.3
	 * until the text watcher enables it.
	 */
	private void initToolBar()  {
		mRigthTextToolBar.setContext(this);
		mRigthTextToolBar.initViewControl();
		mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mRigthTextToolBar.setTitle("修改密码");
		mRigthTextToolBar.setRightText(R.string.confirm);
		TextView txt = mRigthTextToolBar.getRightTextControl();
		if (txt != null){
			txt.setEnabled(false);
			txt.setAlpha(0.3f);
		}
	}

	Runnable runHide = new Runnable() {
		@Override
		public void run() {
			if (rlToast != null) rlToast.setVisibility(View.GONE);
		}
	};

	/**
	 * Toggles confirm on field length: typing one character enables it, and deleting the last one
	 * disables it again.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(mEdtPsw.getText().length() > 0){
				mTVNext.setEnabled(true);
				mTVNext.setAlpha(1.0f);
			}else{
				mTVNext.setEnabled(false);
				mTVNext.setAlpha(0.3f);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

    @Override
    public String getActiveShortName() {
        return "mdf_psw_act";
    }
}
