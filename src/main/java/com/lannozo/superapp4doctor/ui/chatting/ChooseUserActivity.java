/*
 * Shows the user's contacts of one user type as a checkable list and hands the checked IDs back to
 * the calling screen. onCreate reads the wanted type from the intent, sets up the toolbar and an
 * adapter that starts with no data, then runs LoadContactTask. On the UI thread the task first
 * collects the IDs already in the group. In the background it keeps only cached contacts of the
 * wanted type, and it shows existing members as disabled. On the UI thread it then publishes the
 * list, and the confirm button reads the checked items from that list.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.services.MessengerService;
import com.lannozo.superapp4doctor.ui.chatting.adapter.ChooseUserAdapter;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.ContactsManager;
import com.lannozo.superapp4doctor.views.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChooseUserActivity extends BaseActivity {
    private static final String TAG = ChooseUserActivity.class.getSimpleName();

    private ListView mListView;
    private QuickAlphabeticBar mSideBar;
    private ChooseUserAdapter mAdapter;
    private MessengerService mService;
    /**
     * Filled in onPreExecute on the UI thread before doInBackground reads it, so the set is
     * complete when filtering starts.
     */
    private HashSet<Long> mExistMemberSet;
    /**
     * Null until LoadContactTask finishes, which is why the confirm handler checks for null before
     * iterating.
     */
    private List<ChooseUserAdapter.Item> mMemberList;

    private int mAddType;
    private Long mGroupId;
    private List<Long> mJoinIdList;
    private ChatStorage mChatStorage;

    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_member);




        Intent intent = getIntent();
        if(intent != null){
            // Defaults to 0 when the extra is absent; doInBackground lists only users whose
            // getUserType equals this value, and the value is echoed back in the result.
            mAddType =  intent.getIntExtra("group_member_type", 0);
            mGroupId = intent.getLongExtra("group_id", 0);
        }

        mListView = (ListView) findViewById(R.id.lv_add_member);
        mSideBar = (QuickAlphabeticBar) findViewById(R.id.quick_alphabetic_bar);

        initToolBar();

        // mMemberList is still null at this point; the real list arrives later through setData in
        // onPostExecute.
        mAdapter = new ChooseUserAdapter(this, null,  mMemberList, true);
        mListView.setAdapter(mAdapter);
        mSideBar.setOnTouchingLetterChangedListener(new QuickAlphabeticBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Scrolls so the first row of the section for the touched letter sits at the top
                // of the list.
                mListView.setSelectionFromTop(mAdapter.getPositionForSection(s.charAt(0)),0);
            }
        });

        new LoadContactTask().execute();
    }

    private void initToolBar(){
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();

        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mRigthTextToolBar.setTitle("添加联系人");
        mRigthTextToolBar.setRightText("确认");
        mRigthTextToolBar.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt on every tap so IDs from an earlier tap are not carried over.
                mJoinIdList = new ArrayList<>();
                if (mMemberList != null) {
                    for (ChooseUserAdapter.Item  user : mMemberList) {
                        if(user.isChecked()){
                            mJoinIdList.add(user.getId());
                        }
                    }
                }

                // With nothing checked no result is set, so the caller receives Android's default
                // RESULT_CANCELED; finish runs in both cases.
                if(mJoinIdList.size()!=0){
                    Intent intent = new Intent();
                    // Copied into a primitive long[] because the caller reads it back with
                    // getLongArrayExtra.
                    long[] uinList = new long[mJoinIdList.size()];
                    for (int i = 0;i<mJoinIdList.size();i++){
                        uinList[i] = mJoinIdList.get(i);
                    }
                    intent.putExtra("group_join_members", uinList);
                    intent.putExtra("group_member_type", mAddType);
                    setResult(RESULT_OK,intent);
                }
                finish();

            }
        });


    }

    @Override
    public String getActiveShortName() {
        return "cu_act";
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so the closing screen uses the slide-back animation instead
        // of the default.
        this.overridePendingTransition(R.anim.activity_left_in,R.anim.activity_right_out);
    }

    @Override
    protected void onDestroy() {
        Fresco.getImagePipeline().clearCaches();
        super.onDestroy();
        this.overridePendingTransition(R.anim.activity_left_in,R.anim.activity_right_out);
    }

    class LoadContactTask extends AsyncTask<Integer, Integer, Integer> {
        private List<ChooseUserAdapter.Item> mLoadedList;

        @Override
        protected void onPreExecute() {
            long[] memberIdList = null;
            Intent intent = getIntent();
            if (intent != null) {
                memberIdList = intent.getLongArrayExtra("group_member_list");
            }
            mExistMemberSet = new HashSet<>();
            if (memberIdList != null) {
                for (long uin : memberIdList) {
                    mExistMemberSet.add(uin);
                }
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            LocalStorage.getCoreData("uin");

            mChatStorage = ChatStorage.instance();
            List<ChooseUserAdapter.Item> memberList = new ArrayList<>();
                Set<Long> friendList = ContactsManager.getInstance().getContacts();
                for(long fd:friendList){
                    User user = mChatStorage.getUserInCache(fd);
                    // Contacts missing from the cache are skipped. For example, with contacts {5,
                    // 9}, 5 cached with type 1, 9 not cached and mAddType 1, only 5 is listed; if
                    // 5 was in group_member_list it is shown disabled.
                    if(user!=null&&user.getUserType()==mAddType) {
                        ChooseUserAdapter.Item item = new ChooseUserAdapter.Item(user);
                        if (mExistMemberSet.contains(user.getId())) {
                            item.setEnable(false);
                        }
                        memberList.add(item);
                    }
                }

            mLoadedList = memberList;
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Assigned on the UI thread so the confirm handler and the adapter see the same list.
            mMemberList = mLoadedList;
            mAdapter.setData(mMemberList);
        }
    }

}
