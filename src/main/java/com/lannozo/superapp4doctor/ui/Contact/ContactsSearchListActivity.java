/*
 * Filters the user's own contacts locally. The list first shows recently opened contacts, restored
 * from a comma-separated uin string in LocalStorage. Each single-character insertion in the search
 * box swaps the adapter data to all contacts of type 1 before the adapter's filter runs. Tapping a
 * result adds its uin to that stored history, then opens the doctor or patient detail screen by
 * UserInfoController's user type, or starts an asynchronous detail load. onCreate must find the
 * list view before initData, since initData creates the adapter and attaches it.
 */
package com.lannozo.superapp4doctor.ui.Contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.PatientDetailActivity;
import com.lannozo.superapp4doctor.adapters.SearchResultAdapter;
import com.lannozo.superapp4doctor.controller.UserInfoController;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.model.Contact.ContactAbstract;
import com.lannozo.superapp4doctor.model.Contact.ContactEngine;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.LogFile;
import com.lannozo.superapp4doctor.views.CustomEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ContactsSearchListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = ContactsSearchListActivity.class.getSimpleName();

    private ContactsSearchListActivity mContext;
    private CustomEditText mSearchEditText;
    private ListView mResultListView;
    private SearchResultAdapter mSearchAdapter;
    private InputMethodManager imm;
    private ProgressDialog mProgressDialog;
    private TextView mText;

    /**
     * Contacts shown before searching; initData rebuilds this list, and it grows when a contact
     * not yet in the stored history is tapped.
     */
    private List<ContactAbstract> mHistoryList = new ArrayList<ContactAbstract>();

    /**
     * All contacts of type 1, filled once in onCreate and handed to the adapter when typing
     * inserts a character.
     */
    private List<ContactAbstract> mTotalList = new ArrayList<ContactAbstract>();

    private boolean mRepairComplete = false;

    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_search_list);
        mContext = this;
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // 初始化界面UI
        initToolBar();


        mText = (TextView) findViewById(R.id.text);
        mSearchEditText = (CustomEditText) findViewById(R.id.sv_search_local);
        mSearchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence charSequence, int i, int i1, int i2) {

                // Filters whichever list the adapter holds at this point; for a one-character
                // insertion, beforeTextChanged has already swapped in the full list.
                mSearchAdapter.getFilter().filter(charSequence);
            }

            /**
             * 插入单个字符时，将列表数据切换为全量联系人列表。
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // count 0 and after 1 means a single character is being inserted with nothing
                // replaced, as in typing; a multi-character paste or a deletion keeps the current
                // list.
                if (count == 0 && after == 1){
                    mSearchAdapter.setList(mTotalList,false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mResultListView = (ListView) findViewById(R.id.lv_search_result);

        // 加载历史搜索联系人列表数据
        initData();
        // 建立全量搜索联系人数据
        Collection<ContactAbstract> tempCollection = ContactEngine.getSingleInstance().getAllContactList();
        // getAllContactList may return null, which leaves the full list empty.
        if (tempCollection != null) {
            for (ContactAbstract contact : tempCollection) {
                if (contact.getmContactType() == 1)
                    mTotalList.add(contact);
            }
        }
        // 标记修整完成
        mRepairComplete = true;
    }

    protected void initToolBar(){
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


    /**
     * 隐藏输入法面板
     */
    private void hideKeyboard() {
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
    }

    /**
     * 加载初始化显示的历史搜索联系人信息
     */
    protected void initData() {
        // Clearing first means rerunning initData does not duplicate history entries.
        mHistoryList.clear();

        // 恢复上次搜索记录中的联系人条目
        String historyStr = LocalStorage.getCoreData("contact_search_history");
        if (historyStr != null) {
            // A value like "101,205" yields 101 and 205; a malformed piece, such as the empty one
            // in "101,,205", throws NumberFormatException and is logged and skipped.
            String[] arrayStr = historyStr.split(",");
            for (String uinStr : arrayStr) {
                try {
                    long uin = Long.parseLong(uinStr);
                    // 此处确保了被删除的联系人不存在历史记录里
                    User user = ChatStorageWrapper.instance().getUserInCache(uin);
                    // A uin is kept only while its user is still cached and ContactEngine still
                    // has a contact for that user id.
                    if (user != null) {
                        ContactAbstract contactAbstract = ContactEngine.getSingleInstance().getContact(user.getId());
                        if (contactAbstract != null) {
                            mHistoryList.add(contactAbstract);
                        }
                    }
                } catch (NumberFormatException e) {
                    LogFile.e(TAG, e.toString());
                }

            }
        }

        // The adapter is created on the history list with true, whereas the typing path later
        // calls setList with the full list and false.
        mSearchAdapter = new SearchResultAdapter(mContext, mHistoryList, true);
        mResultListView.setAdapter(mSearchAdapter);
        // The activity itself handles item clicks.
        mResultListView.setOnItemClickListener(mContext);
    }

    @Override
    public String getActiveShortName() {
        return "cs_act";
    }

    // ListView子项点击处理逻辑
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = new Intent();

        switch (parent.getId()) {
            case R.id.lv_search_result:
                // 保存最近搜索过的联系人ID
                String uinStr = LocalStorage.getCoreData("contact_search_history");
                // The first saved uin is stored alone and later ones are appended after a comma,
                // e.g. "101,205" plus 307 becomes "101,205,307", while tapping 205 again changes
                // nothing.
                if (uinStr == null || uinStr.length() == 0) {
                    LocalStorage.insertCoreData("contact_search_history", String.valueOf(id));
                } else if (!Arrays.asList(uinStr.split(",")).contains(String.valueOf(id))) {
                    uinStr += "," + String.valueOf(id);
                    LocalStorage.insertCoreData("contact_search_history", uinStr);

                    //添加到列表显示
                    mHistoryList.add((ContactAbstract) parent.getItemAtPosition(position));
                }

                // Persists the core data whether or not the history changed on this tap.
                LocalStorage.saveCoreData(this);

                UserInfoController control = new UserInfoController(id);
				

				// Type 1 opens ContactInfoActivity and type 0 opens the patient detail; any other
				// type starts asynLoadMineDetail and returns without opening a screen or playing
				// the transition.
				if ( control.getUserType() == 1 ){
                    intent.setClass(mContext, ContactInfoActivity.class);
                }else if( control.getUserType() == 0 ) {  //患者信息
					intent.setClass(mContext,PatientDetailActivity.class);
				}else{
                    control.asynLoadMineDetail();
                    return;
				}
                intent.putExtra("uin", id);
                startActivity(intent);
                break;
        }
        // Played after a detail screen is opened, and paired with the reverse slide in finish.
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in,R.anim.activity_right_out);
    }
}
