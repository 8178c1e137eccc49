/*
 * Searches the backend for users by the typed text. As the text changes, onKey shows a search row
 * echoing the trimmed input, or hides it when the input is blank; tapping that row calls
 * onPressSearch. onPressSearch sends the query through NetManagerWrapper and shows a modal wait
 * dialog only if the request was accepted. The callback either requests batch user-info updates
 * and opens the result screen with the found uins, or shows a toast just below the search row. The
 * wait dialog is dismissed on every callback path.
 */
package com.lannozo.superapp4doctor.ui.Contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.Messages.UserManager;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.SearchInfo;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.views.CustomEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索好友界面
 */
public class ContactsSearchActivity extends BaseActivity {

	private static final String TAG = ContactsSearchActivity.class.getSimpleName();

	private Context mContext;
	private LinearLayout mSearch;
	private TextView mText;
	private CustomEditText mSearchEditText;
	/**
	 * Receives the batch user-info requests made by updateSearchUserInfo; the listener registered
	 * on it in onCreate has an empty body.
	 */
	UserManager mUserMgr = new UserManager();
	/**
	 * Created on the first search and reused for every later search.
	 */
	private ProgressDialog mProgressDialog;

    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_search);
		mContext = this;

		// 初始化界面UI
        initToolBar();


		mSearch = (LinearLayout) findViewById(R.id.search);
		mSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPressSearch();
			}
		});

		mText = (TextView) findViewById(R.id.text);
		mSearchEditText = (CustomEditText) findViewById(R.id.sv_search_friend);
		mSearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				onKey(s.toString());
			}
		});

		mUserMgr.addOnLoadedListener(new UserManager.OnLoadedListener() {
			
			@Override
			public void OnLoadedUser() {
			}
		});
	}

    private void initToolBar(){
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mRigthTextToolBar.setTitle("搜索朋友");
    }

	private void onKey(String strKey) {

		// Input made only of whitespace counts as empty, e.g. "  " hides the row, while " ab "
		// shows it with "ab".
		if (strKey.trim().equals("")) {
			mSearch.setVisibility(View.GONE);
		} else {
			mSearch.setVisibility(View.VISIBLE);
			mText.setText(strKey.trim());
		}
	}

	@Override
	public String getActiveShortName() {
		return "cs_act";
	}

	private void updateSearchUserInfo(List<Long> li){
		mUserMgr.getUserInfoUpdate(li);
	}
	/**
	 * Converts the decimal uin strings back to Long; Long.valueOf throws on non-numeric text, but
	 * the only caller passes strings built from getUin.
	 */
	private List<Long> getFriendList(ArrayList<String> list){
		List<Long> uinlist = new ArrayList<Long>();
		for(String item : list){
			uinlist.add(Long.valueOf(item));
		}
		return uinlist;
	}
	private void showSearchResult(ArrayList<String> list) {
		// An empty list opens nothing, and the wait dialog is dismissed either way.
		if( list.size() != 0){
			Intent intent = new Intent(mContext, ContactsSearchResultActivity.class);
			intent.putStringArrayListExtra("uin_set", list);
			startActivity(intent);
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	private void onPressSearch() {
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(this);
		}

		
		NetManagerWrapper netManagerInstance = NetManagerWrapper.instance();
		// lRet is the return code of sending the request, checked by ErrorCode.isReturnFailed; the
		// search result itself arrives later in onSearchUser.
		long lRet;
		// 依据编辑框内容向后台发起搜索，开始局部搜索逻辑
		lRet = netManagerInstance.searchUser(mSearchEditText.getText().toString().trim(), 0, new NetManagerResponseHandler() {
										@Override
										public void onSearchUser(long lID,int nRet, List<SearchInfo> listInfos) {
											super.onSearchUser(lID, nRet, listInfos);
											boolean bDismissDlg = true;
											if (nRet == 0) {  //搜索请求成功
												//判断返回搜索结果个数，不为空则发起用户信息批量获取，并展示搜索结果页面
												if(listInfos.size() != 0){
													// showSearchResult dismisses the dialog itself, so
													// the shared dismissal at the end of the callback is
													// skipped on this path.
													bDismissDlg = false;
													ArrayList<String> resultList = new ArrayList<String>();
													for (SearchInfo record : listInfos) {
														resultList.add("" +  record.getUin());
													}
													// User info is requested for every found uin before
													// the result screen starts; that screen receives the
													// same uins as strings under "uin_set".
													updateSearchUserInfo(getFriendList(resultList));
													showSearchResult(resultList);
												}
												else{  //搜索结果为空提示用户不存在
													Toast toast = Toast.makeText(mContext, "用户不存在", Toast.LENGTH_SHORT);													
													// The toast is offset from the top by the row's y
													// position plus its height, e.g. y 120 and height 60
													// place it 180 pixels down, just below the search
													// row.
													toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, (int)mSearch.getY()+mSearch.getHeight());
													toast.show();

												}
												
											} else { //搜索请求失败提示网络错误
												Toast toast = Toast.makeText(mContext,
														getResources().getString(R.string.neterr),
														Toast.LENGTH_SHORT);
												toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, (int)mSearch.getY()+mSearch.getHeight());
												toast.show();
											}
											if (bDismissDlg && mProgressDialog != null) {
												mProgressDialog.dismiss();
											}
										}
									});
		// When sending fails, only the network-error toast is shown and the wait dialog is never
		// opened.
		if (ErrorCode.isReturnFailed(lRet)) { //提示网络错误
			Toast toast = Toast.makeText(mContext,
					getResources().getString(R.string.neterr),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, (int)mSearch.getY()+mSearch.getHeight());
			toast.show();
		} else { //显示等待对话框
			// Back presses and outside taps cannot cancel the dialog, so it stays up until one of
			// the callback paths dismisses it.
			mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_left_in,R.anim.activity_right_out);
	}

}
