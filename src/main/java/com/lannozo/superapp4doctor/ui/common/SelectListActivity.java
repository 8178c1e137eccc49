/*
 * Shows a list of strings passed in the launching intent, ticks one preselected row, and returns
 * the tapped row to the caller as an activity result. onCreate reads KEY_ENABLE_ADD to decide
 * whether a right-hand toolbar text opens EditTextActivity. Text that comes back under request
 * code 1006 is appended to mOptionList, unless an equal string ignoring case is already there, and
 * the adapter is then rebuilt. mOptionList and mChoosePos are the state shared by initViews,
 * setListData, onItemClick and addCustomContentToList.
 */
package com.lannozo.superapp4doctor.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	public static final String KEY_TITLE = "KEY_TITLE";
	public static final String KEY_OPTION_LIST = "KEY_OPTION_LIST";
	public static final String KEY_POSITION = "KEY_POSITION";
	public static final String KEY_CONTENT_SELECT = "KEY_CONTENT_SELECT";
	public static final String KEY_POS_SELECT = "KEY_POS_SELECT";
	public static final String KEY_ENABLE_ADD = "KEY_ENABLE_ADD";
	
	/**
	 * onCreate calls initToolbar, which binds this helper to the activity, before any text, title
	 * or visibility setter is used on it.
	 */
	CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
	private ListView mListView;
	
	protected List<String> mOptionList = new ArrayList<String>();
	/**
	 * -1 matches no list index, so by default no row gets the tick.
	 */
	protected int mChoosePos = -1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_list);
		
		initToolbar();
		
		mListView = (ListView) findViewById(R.id.lv_options);
		
		boolean hasAdd = false;
		Bundle bundle = getIntent().getExtras();
		// Extras are null when the activity is started without a bundle; the add action then stays
		// hidden.
		if (bundle != null) {
			hasAdd = bundle.getBoolean(KEY_ENABLE_ADD, false);
		}
		
		if (hasAdd) {
			mRigthTextToolBar.setRightText("添加");
			mRigthTextToolBar.setRightTextVisable(View.VISIBLE);
			mRigthTextToolBar.setRightTextClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startUserInputContent();
				}
			});
		} else {
			mRigthTextToolBar.setRightTextVisable(View.GONE);			
		}
		
		initViews();
	}

	private void initToolbar() {
		mRigthTextToolBar.setContext(this);
		mRigthTextToolBar.initViewControl();
		mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void startUserInputContent() {
		Intent intentToEdit = new Intent();
		Bundle bundleData = new Bundle();
		intentToEdit.setClass(this, EditTextActivity.class);
		bundleData.putString("KEY_BACK", "");
		bundleData.putString("KEY_TITLE", "编辑");
		bundleData.putString("KEY_CONTENT", "");
		bundleData.putBoolean("KEY_VIFY_TYPE", false);
		intentToEdit.putExtras(bundleData);
		// onActivityResult checks for this same request code to recognize text coming back from
		// the editor.
		startActivityForResult(intentToEdit, 1006);	
		overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}
	
	
	@Override
	public void finish() {
		super.finish();
		// Every exit through finish, including the one at the end of onItemClick, plays the
		// reverse slide animation.
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}
	
	
	private void initViews() {
		Bundle bundles = getIntent().getExtras();
		if (bundles != null) {
			mRigthTextToolBar.setTitle(bundles.getString(KEY_TITLE, "编辑"));
			// getStringArrayList returns null when the key is absent. In that case no adapter is
			// set, and a later addCustomContentToList creates a new list.
			mOptionList = bundles.getStringArrayList(KEY_OPTION_LIST);
			mChoosePos = bundles.getInt(KEY_POSITION,-1);
			
			if (mOptionList != null) {
				setListData();
			}
		
		}
	}
	
	/**
	 * Each call builds a fresh SimpleAdapter from the current list and does not update the old
	 * one. This is also how entries added later appear.
	 */
	private void setListData() {
		SimpleAdapter infoAdapter;
		String[] from = new String[] {"option", "img"};
		int[] to = {R.id.tv_option,R.id.iv_tick};
		infoAdapter = new SimpleAdapter(this, getAdapterData(mOptionList, mChoosePos), R.layout.option_listview_item, from, to);
        mListView.setAdapter(infoAdapter);
		mListView.setOnItemClickListener(this);
	}
	
	
	/**
	 * Each row map binds "option" to the text view and "img" to the tick view. For options [A, B,
	 * C] and choosePos 1, only B gets R.drawable.tick; A and C get a transparent color resource.
	 */
	private List<? extends Map<String, ?>> getAdapterData(List<String> optionList, int choosePos) {
		List<Map<String, Object>> adapterData = new ArrayList<Map<String, Object>>();
		
		for(int i=0; i<optionList.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("option", optionList.get(i));
			map.put("img", (i==choosePos) ? R.drawable.tick : android.R.color.transparent);
			adapterData.add(map);
		}
		
		return adapterData;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		Intent data = new Intent();
		data.putExtra(KEY_POSITION, position);
		// KEY_POSITION is always returned. The selected text and KEY_POS_SELECT are added only
		// when position indexes mOptionList.
		if (position < mOptionList.size()) {
			String contentSelect = mOptionList.get(position);
			data.putExtra(KEY_CONTENT_SELECT, contentSelect);
			data.putExtra(KEY_POS_SELECT, position);
		}
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public String getActiveShortName() {
		return "sl_act";
	}
	
	/**
	 * Adding "abc" when "ABC" already exists does nothing. A new entry goes at the end and
	 * mChoosePos is untouched, so the tick stays on the same index. The list is redrawn on the
	 * main thread.
	 */
	protected void addCustomContentToList(String content) {
		if (mOptionList == null) {
			mOptionList = new ArrayList<String>();
		}
		for (String string : mOptionList) {
			if (string.equalsIgnoreCase(content)) {
				return;
			}
		}
		
		mOptionList.add(content);
		
		ThreadUtils.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				setListData();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful result from the editor started by startUserInputContent, with a
		// non-empty KEY_CONTENT, is added.
		if (resultCode == RESULT_OK && requestCode == 1006 && data != null) {
			String content = data.getStringExtra("KEY_CONTENT");
			if (!TextUtils.isEmpty(content)) {
				addCustomContentToList(content);
			}
		}
	}
}
