/*
 * Shows one text field set up from intent extras and, when the toolbar's right text is tapped,
 * returns the edited text under KEY_CONTENT with RESULT_OK. The extras choose the title, the
 * starting text, number-only input, a length limit, and whether the verify info and a "发送" label
 * are shown. onCreate finds both views before initToolbar and initViews run, because initViews
 * writes into them. The length limit is enforced by textWatcher, which is attached only when
 * KEY_MAX_LEN is above zero.
 */
package com.lannozo.superapp4doctor.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.ChatUtils;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

/**
 * 编辑输入框
 */
public class EditTextActivity extends BaseActivity implements View.OnClickListener {

	private EditText mEtContent;

	/**设置标题 */
	public static final String KEY_TITLE = "KEY_TITLE";
	/**设置可以输入的字数 */
	public static final String KEY_MAX_LEN = "KEY_MAX_LENGTH";
	/**是否限制 只可输入数字 */
	public static final String KEY_INPUT_NUMBER = "KEY_INPUT_NUMBER";
	/**是否返回 */
	public static final String KEY_BACK = "KEY_BACK";
	/**回调content值 */
	public static final String KEY_CONTENT = "KEY_CONTENT";
	/** 是否显示注册信息 */
	public static final String KEY_VIFY_TYPE = "KEY_VIFY_TYPE";
	/**
	 * Limit measured by ChatUtils.getStringSingleCharLen; 0 means no limit and the watcher is
	 * never attached.
	 */
	private int mMaxLen = 0;
	/**
	 * Toolbar helper: initToolbar binds it to this activity, and initViews then sets its title and
	 * right text through it.
	 */
	CToolBarHelper mRigthTextToolBar=new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
	private TextView mVifiInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_text);
	  	mEtContent = (EditText) findViewById(R.id.et_content);
	  	mVifiInfo=(TextView)findViewById(R.id.vifi_info);
	    initToolbar();
		initViews();
	}
	
	private void initToolbar() {
		mRigthTextToolBar.setContext(this);
		mRigthTextToolBar.initViewControl();
		mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving this way never calls setResult, so the caller gets the default
				// RESULT_CANCELED and no content.
				onBackPressed();
			}
		});
			
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same slide animation as in finish, applied again when the activity is destroyed.
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}
	

	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}

	
	/**
	 * 用于接收当前输入框输入 的最大文字长度
	 */
	private TextWatcher textWatcher= new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Editable editable = mEtContent.getText();
			final String totalText=editable.toString();
			// Length is measured by ChatUtils rather than String.length(), and it is that measure
			// that is compared with mMaxLen.
			int totalLen = ChatUtils.getStringSingleCharLen(totalText);
			
			//限制最大输入长度
			if(mMaxLen > 0) {
				if(totalLen > mMaxLen) {
					String str = editable.toString();
					// Cut index is computed in the same ChatUtils measure, so the kept prefix fits
					// mMaxLen; setText below fires this watcher again, and that nested call
					// changes nothing as long as the cut text measures no more than mMaxLen.
					int selEndIndex=ChatUtils.getStringCutShortEndIndex(str, mMaxLen);
					String newStr = str.substring(0, selEndIndex);
					mEtContent.setText(newStr);
					editable = mEtContent.getText();
					selEndIndex = editable.length();
					// setText puts the cursor back at the start, so it is moved to the end of the
					// cut text.
					Selection.setSelection(editable, selEndIndex);
					ThreadUtils.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							// With mMaxLen 20 this reads "不能超过20个字符".
							String toastText = String.format("不能超过%1$d个字符", mMaxLen);
							Toast.makeText(SupperAppDoctorUtils.APPLICATION_CONTEXT,
									toastText, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	@Override
	public void onClick(View v) {
	}

	private void initViews() {
		// With no extras, all setup is skipped and only the right-text click listener below is
		// attached.
		Bundle extra = getIntent().getExtras();
		if(extra != null) {
			mRigthTextToolBar.setTitle(extra.getString(KEY_TITLE, "编辑"));
			mEtContent.setText(extra.getString(KEY_CONTENT, ""));
			// Puts the cursor after the preset text so typing appends to it.
			mEtContent.setSelection(mEtContent.getText().length());
			boolean isNumberType = extra.getBoolean(KEY_INPUT_NUMBER, false);
			if(isNumberType) {
				mEtContent.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			mMaxLen = extra.getInt(KEY_MAX_LEN, 0);
			// The watcher is attached only here, so a limit of 0 or less leaves input unchecked.
			if(mMaxLen > 0) {
				mEtContent.addTextChangedListener(textWatcher);
			}
			// Verify mode shows mVifiInfo and labels the button "发送"; otherwise the button shows
			// R.string.save.
			if (extra.getBoolean(KEY_VIFY_TYPE, false)) {
				mVifiInfo.setVisibility(View.VISIBLE);
				mRigthTextToolBar.setRightText("发送");
			}else {
				mRigthTextToolBar.setRightText(R.string.save);
			}
			mRigthTextToolBar.setRightTextVisable(View.VISIBLE);
			mEtContent.requestFocus();
		}

		mRigthTextToolBar.setRightTextClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Same key as the input extra, so the caller reads the result back the way it
				// passed the starting text.
				intent.putExtra(KEY_CONTENT, mEtContent.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

			
	}
	

	/* (非 Javadoc)
	 * <p>Title: getActiveShortName</p>
	 * <p>Description:编辑输入基础视图 </p>
	 * @return
	 * @see com.tencent.qhcommlib.ui.BaseActivity#getActiveShortName()
	 */
	@Override
	public String getActiveShortName() {

		return "ed_act";
	}

}
