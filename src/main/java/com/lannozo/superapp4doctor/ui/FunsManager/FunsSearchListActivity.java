/*
 * Searches all fans locally. On creation it reads every fan from FunsGroupDataManager, turns each
 * one into a fan row in mTotalList, and hands that list to SearchFunsResultAdapter. The adapter's
 * filter reruns on each change to the search box text. Tapping a fan result opens its detail
 * screen without waiting for a result.
 */
package com.lannozo.superapp4doctor.ui.FunsManager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsUser;
import com.lannozo.superapp4doctor.plugins.FunsManager.FunsGroupDataManager;
import com.lannozo.superapp4doctor.ui.FunsManager.adapter.FunsListItem;
import com.lannozo.superapp4doctor.ui.FunsManager.adapter.SearchFunsResultAdapter;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.views.CustomEditText;

import java.util.ArrayList;
import java.util.List;

public class FunsSearchListActivity extends BaseActivity implements AdapterView.OnItemClickListener {


    private static final String TAG = FunsSearchListActivity.class.getSimpleName();
    private SearchFunsResultAdapter mSearchAdapter;
    CToolBarHelper mRigthTextToolBar;
    private FunsSearchListActivity mContext;
    private CustomEditText mSearchEditText;    //搜索栏

    private ListView mResultListView;
    private InputMethodManager imm;
    private List<FunsListItem> mTotalList;

    /**
     * The toolbar helper is created here, but it gets its context and views only in initToolBar
     * during onCreate.
     */
    public FunsSearchListActivity() {
        mTotalList = new ArrayList<>();
        mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funsmanager_search);
        mContext=this;
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        initToolBar();
        mSearchEditText = (CustomEditText)findViewById(R.id.sv_search_local);
        // The watcher refers to mSearchAdapter, which is created later in initData. It fires only
        // on text edits made after onCreate.
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mSearchAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filters with the full new text of the box on each edit.
                mSearchAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mResultListView = (ListView)findViewById(R.id.lv_search_result);
        // mTotalList must be filled before initData, because the adapter is built from it.
        List<CFunsUser> funsUserList = FunsGroupDataManager.getInstance().getGroupAllFunsUser();
        ansyUpdateFunsUser(funsUserList);
        initData();
    }


    /**
     * Runs synchronously on the calling thread. It clears mTotalList and adds one type 2 row per
     * fan, with no label rows and no group id set.
     */
    private void ansyUpdateFunsUser(final  List<CFunsUser> funsUserList){
        mTotalList.clear();
        FunsListItem item;
        for(CFunsUser user :funsUserList){
            item = new FunsListItem(2);
            item.setmPersonName(user.getmNickName());
            if(!TextUtils.isEmpty(user.getShowUrl())){
                item.setmPersonHeadUri(Uri.parse(user.getShowUrl()));
            }
            item.setmReMarkName(user.getmRemark());
            item.setmUserId(user.getmOpenId());
            mTotalList.add(item);
        }
    }

    protected void initToolBar(){
        // setContext must come before initViewControl, which sets up the toolbar views for this
        // activity.
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
       mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               finish();
           }
       });
        mRigthTextToolBar.setTitle("搜索粉丝");
    }

    private  void hideKeyboard(){
        // Uses the InputMethodManager obtained in onCreate, so it must not be called before that.
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(),0);
    }


    protected void initData(){
        // The adapter gets mTotalList itself; its filter narrows what is displayed from that list.
        mSearchAdapter = new SearchFunsResultAdapter(mContext,mTotalList);
        mResultListView.setAdapter(mSearchAdapter);
        mResultListView.setOnItemClickListener(mContext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(R.anim.pop_out, R.anim.pop_in);
    }

    @Override
    public String getActiveShortName() {
        return "cs_act";
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        switch (parent.getId()){
            case R.id.lv_search_result:
                FunsListItem item = (FunsListItem)mSearchAdapter.getItem(position);
                if(item!=null){
                    if(item.getType()==2){
                        startFunsUserInfo(item);
                    }
                }

                break;
        }
    }


    private  void startFunsUserInfo(FunsListItem item){
        Intent intent  = new Intent();
        intent.setClass(this,FunsUserDetailActivity.class);
        intent.putExtra(FunsUserDetailActivity.KEY_FUNS_OPEN_ID,item.getmUserId());
        intent.putExtra(FunsUserDetailActivity.KEY_FUNS_GROUP_ID,item.getmGroupId());
        // Started without a request code, so nothing on this screen refreshes when the detail
        // screen closes.
        startActivity(intent);
        this.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }


}
