/*
 * Lets the user pick contacts either to create a discussion group or, when action_type is 1, to
 * return the picked IDs to the caller. onCreate reads the user's own uin, adds the list header,
 * finds the views and calls init. init attaches this activity as the DiscussionController channel,
 * sets an empty ContactAdapter and starts initUsers. initUsers sorts contacts into doctor and
 * patient lists, either at once from cache or later through onUserDetalInfoLoaded, and the checked
 * radio tab decides which list the adapter shows. Sure either returns the checked IDs or sends a
 * create request and shows a blocking progress dialog until the success or failure callback. A
 * grid of member tiles, ending in an add tile, is rebuilt from ChooseUserActivity results in
 * onActivityResult.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.WaitNetworkResultActivity;
import com.lannozo.superapp4doctor.controller.DiscussionController;
import com.lannozo.superapp4doctor.controller.UserInfoController;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.Contact.ContactInfoActivity;
import com.lannozo.superapp4doctor.ui.Contact.adapter.ContactAdapter;
import com.lannozo.superapp4doctor.ui.chatting.adapter.SimpleImageWithTextAdapter;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.ContactsManager;
import com.lannozo.superapp4doctor.views.CustomGridView;
import com.lannozo.superapp4doctor.views.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class CreateDiscussActivity extends WaitNetworkResultActivity implements DiscussionController.Channel,View.OnClickListener, UserInfoController.OnUserInfoListener {

    private static final String TAG = GroupInfoActivity.class.getSimpleName();

    private static final int ADD_MEMBER_REQUEST = 1;
    private static final int CHANGE_NICKNAME_REQUEST = 2;

    private static final int MAX_NICKNAME_LEN = 20;
    private static final int LOGO_PER_ROW = 4;

    /**
     * Running count shown with the grid; onActivityResult raises it by the number of IDs each
     * ChooseUserActivity result carries.
     */
    private int mDoctorCount;
    private int mAdminCount;
    private int mMemberCount;
    private long mCreatorUin;
    private String mCreatorName;
    private int mActType;
    private long mSelfUin;
    /**
     * IDs of the current grid tiles without the trailing add tile; they are sent to
     * ChooseUserActivity so existing members appear disabled there.
     */
    private long[] mMemberIdList;

    QuickAlphabeticBar  mSideBar;
    private ListView mLVContact;
    private EditText mETDiscussionName;
    private RelativeLayout mGroupNameLayout;
    private ImageButton mBtnGoBack;
    private TextView mTvGroupName;
    private TextView mTvDoctorCount;
    private TextView mTvSelfNickName;
    private CustomGridView mGvDoctor;
    private CreateDiscussActivity mInstance;
    private Button mBtnCreateDiscus;
    private AlertDialog mChangeNicknameDialog;
    private NetManagerWrapper mNetWrapper = NetManagerWrapper.instance();
    private SimpleImageWithTextAdapter mDoctorAdapter;
    private ContactAdapter mAdapter;
    /**
     * Grid tiles. addDoctorItem appends the add tile and the other code expects it to stay last:
     * the click handler skips the last entry and onActivityResult removes it before appending
     * members.
     */
    private List<SimpleImageWithTextAdapter.Item> mDoctorItems = new ArrayList<>();
    /**
     * Filled by addUser from both cache hits and async callbacks; only type 1 goes here and only
     * type 0 goes to mPatientList.
     */
    private List<User> mDoctorList = new ArrayList<>();
    private List<User> mPatientList = new ArrayList<>();
    /**
     * A "res" scheme URI whose path is the drawable resource id, the form the image loader
     * resolves to a bundled resource.
     */
    Uri mDefaultHeadUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.setting_default_head)).build();

    private TextView mTVSure;


    private RadioButton mRBDoctor;

    private RadioButton mRBPatient;

    private int mSelfIdentity;

    private ProgressDialog mProgressDialog;

    private DiscussionController mDiscussionController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_discuss);
        mInstance = this;
        mBtnGoBack = (ImageButton) findViewById(R.id.go_back);
        mBtnGoBack.setImageDrawable(getResources().getDrawable(R.drawable.back_btn));
        mBtnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        String uinString = LocalStorage.getCoreData("uin");
        // Long.valueOf throws NumberFormatException if the stored uin is null or not numeric, so
        // this screen needs a logged-in user.
        mSelfUin = Long.valueOf(uinString);
        // Runs before init calls setAdapter, because older ListView versions reject addHeaderView
        // once an adapter is set.
        initContactListViewHeader();
        findView();
        Intent intent = getIntent();
        mActType = intent.getIntExtra("action_type",0);
        // Type 1 is the pick-and-return mode; onClickSure checks the same value to return IDs
        // instead of creating a group.
        if(mActType==1){
            TextView tvTitle = (TextView) findViewById(R.id.person_info_toolbar_title);
            tvTitle.setText(getResources().getString(R.string.contact_person_all));
        }

        long[] selectedList =  intent.getLongArrayExtra("group_member_list");
        init(selectedList);
    }

    private void initContactListViewHeader() {
        mLVContact = (ListView)findViewById(R.id.lv_contact);
        View viewHeader = getLayoutInflater().inflate(R.layout.layout_create_discussion_header,null);
        mLVContact.addHeaderView(viewHeader);
    }

    private void findView() {
        mETDiscussionName = (EditText)findViewById(R.id.discussion_name);
        mRBDoctor = (RadioButton)findViewById(R.id.rb_doctor);
        mRBDoctor.setOnClickListener(this);
        mRBPatient = (RadioButton)findViewById(R.id.rb_patient);
        mRBPatient.setOnClickListener(this);
        mTVSure = (TextView)findViewById(R.id.tv_sure);
        mTVSure.setOnClickListener(this);
        mSideBar = (QuickAlphabeticBar)findViewById(R.id.quick_alphabetic_bar);
    }

    private void init(long[] list) {
        mDiscussionController = new DiscussionController();
        mDiscussionController.attachChannel(this);
        // Starts with an empty list; the tab handlers and notifyContactShow replace its data with
        // one of the two user lists.
        mAdapter = new ContactAdapter(mInstance,null,new ArrayList<User>(),true,null);
        mLVContact.setAdapter(mAdapter);
        mLVContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox checkBox = (CheckBox)view.findViewById(R.id.btn_check);
                // A tap anywhere on the row toggles the row's check box, but disabled boxes ignore
                // row taps.
                if(checkBox.isEnabled()){
                    checkBox.performClick();
                }
            }
        });
        // Picks the initial tab from whichever radio button the layout checks; both lists are
        // still empty here, so rows appear only as initUsers adds users.
        if(mRBDoctor.isChecked()){
            onClickTabDoctor();
        }else if(mRBPatient.isChecked()){
            onClickTabPatient();
        }

        initUsers();

        mSideBar.setOnTouchingLetterChangedListener(new QuickAlphabeticBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                mLVContact.setSelectionFromTop(mAdapter.getPositionForSection(s.charAt(0)),0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_sure:
                onClickSure();
                break;
            case R.id.rb_doctor:
                onClickTabDoctor();
                break;
            case R.id.rb_patient:
                onClickTabPatient();
                break;
            default:
                break;
        }
    }

    private void onClickSure() {
        CommonMethod.hideSoftKeyboard(mInstance);
        if(mActType==1){
            List<User> userList = mAdapter.getCheckedUsers();
            // Finishes without a result when nothing is checked, so the caller gets
            // RESULT_CANCELED.
            if(userList!=null&&userList.size()!=0){
                Intent intent = new Intent();
                long[] uinList = new long[userList.size()];
                for (int i = 0;i<userList.size();i++){
                    uinList[i] = userList.get(i).getId();
                }
                intent.putExtra("group_join_members", uinList);
                intent.putExtra("group_member_type", 100); //医生患者都传进去
                setResult(RESULT_OK,intent);
            }
            finish();
        }else{
            createDiscuss();
        }
    }

    private void onClickTabDoctor() {
            setContactData(mDoctorList);
    }

    private void onClickTabPatient() {
        setContactData(mPatientList);
    }

    @Override
    public void onUserDetalInfoLoaded(long uin) {
        UserInfoController infoController = new UserInfoController(uin);
        User user = infoController.getUser();
        if(user!=null) {
            addUser(user);
            notifyContactShow();
        }
    }

    private void addUser(User user){
        // Users of any type other than 1 or 0 are kept in neither list and never shown.
        if(user.getUserType()==1){
            mDoctorList.add(user);
        }else if(user.getUserType()==0){
            mPatientList.add(user);
        }
    }

    private void setContactData(Collection<User> users){
        mAdapter.setData(users);
    }


    private void notifyContactShow() {
        // Posted to the UI thread so the adapter is updated there even when called from the async
        // load callback.
        TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refreshes only the tab that is checked; if neither radio button is checked the
                // adapter keeps its current data.
                if(mRBDoctor.isChecked()){
                    setContactData(mDoctorList);
                }else if(mRBPatient.isChecked()) {
                    setContactData(mPatientList);
                }
            }
        });

    }

    private void initUsers(){
        Set<Long> friendList = ContactsManager.getInstance().getContacts();
        // Each contact is either added at once from cache or gets this activity as listener and an
        // async load, whose result arrives in onUserDetalInfoLoaded.
        for (long fd : friendList){
            UserInfoController userInfoControl = new UserInfoController(fd);
            if (userInfoControl.getUser() != null) {
                addUser(userInfoControl.getUser());
                notifyContactShow();
            } else {
                userInfoControl.addListener(this);
                userInfoControl.asynLoadMineDetail();
            }
        }
    }


    /**
     * Builds the user's own tile: the GroupMember nickname if set and non-empty, otherwise the
     * cached user's nickname, otherwise an empty string.
     */
    private void addSelfItem(){
            GroupMember groupMember = new GroupMember();
            groupMember.setUin(mSelfUin);
            groupMember.setIdentity(1);
            User user =  ChatStorageWrapper.instance().getUserInCache(mSelfUin);
            String nickName = "";
            if (groupMember.getNickName() == null || groupMember.getNickName().equals("")) {
                if (user != null) {
                    nickName = user.getNickname();
                }
            } else {
                nickName = groupMember.getNickName();
            }
            addAddDoctorItem(groupMember.getUin(), nickName);
    }


    /**
     * Checks that something is selected before checking the name, then sends the checked IDs plus
     * the user's own uin. For example, checked users 7 and 8 with self 3 give [7, 8, 3].
     */
    private void createDiscuss(){
        List<Long> uinList = new ArrayList<>();
        List<User> userList = mAdapter.getCheckedUsers();
        if(userList.size()==0){
            Toast.makeText(mInstance, "请至少选择2个朋友", Toast.LENGTH_LONG).show();
        }else if(mETDiscussionName.getText().toString().equals("")){
            Toast.makeText(mInstance, "请填写会话名", Toast.LENGTH_LONG).show();
        }else{
            for (User user :userList){
                uinList.add(user.getId());
            }
            uinList.add(mSelfUin);
            // The dialog is created once and reused if the user retries after a failure.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
            }
            // The request is sent before the dialog appears; because the dialog can't be
            // cancelled, it stays until onCreateDiscussionSuccess or onCreateDiscussionFailed
            // dismisses it.
            mDiscussionController.createDiscussionGroup(this,uinList,mETDiscussionName.getText().toString());
            mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }


    }
    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.activity_left_in,R.anim.activity_right_out);
    }

    public void startUserDetailInfo(long uin) {
        Intent intent = new Intent();
        User user =  ChatStorageWrapper.instance().getUserInCache(uin);
        if (user == null) {
            return;
        }

        Intent i = new Intent();
        // A uin not in the user cache opens nothing. Type 1 opens ContactInfoActivity and every
        // other type opens PersonalInformationActivity.
        if (user.getUserType() != 1) {
            intent.setClass(this, PersonalInformationActivity.class);
        } else {
            intent.setClass(this, ContactInfoActivity.class);
        }
        intent.putExtra("uin", user.getId());
        this.startActivity(intent);
    }

    /**
     * Appends the add tile with extra value 0. Its click sends the IDs of every tile except the
     * last one, the add tile itself: tiles [3, 7, add] send [3, 7].
     */
    private void addDoctorItem(){
        SimpleImageWithTextAdapter.Item addGroupMemberItem = new SimpleImageWithTextAdapter.Item();
        addGroupMemberItem.setImageUri(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.add_group_member)).build());
        addGroupMemberItem.setText("增加");
        addGroupMemberItem.setLongExtraValue(0);
        addGroupMemberItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateDiscussActivity.this, ChooseUserActivity.class);
                mMemberIdList = new long[mDoctorItems.size() - 1];
                for (int i = 0; i < mDoctorItems.size() - 1; i++) {
                    mMemberIdList[i] = mDoctorItems.get(i).getLongExtraValue();
                }
                intent.putExtra("group_member_list", mMemberIdList);
                intent.putExtra("group_member_type", 1); //组内全是医生同事
                startActivityForResult(intent, Constant.REQUEST_CODE_GET_USER_FOR_GROUP);
                overridePendingTransition(R.anim.activity_right_in,R.anim.activity_left_out);
            }
        });
        mDoctorItems.add(addGroupMemberItem);
    }

    /**
     * Member tile showing the avatar for the uin; tapping it opens that user's detail screen
     * through startUserDetailInfo.
     */
    private void addAddDoctorItem(final long uin, String nickName) {
        SimpleImageWithTextAdapter.Item memberItem = new SimpleImageWithTextAdapter.Item();
        memberItem.setImageUri(User.getLogoUri(uin));
        memberItem.setText(nickName);
        memberItem.setLongExtraValue(uin);
        memberItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUserDetailInfo(uin);
            }
        });
        mDoctorItems.add(memberItem);
    }

    private void changeGroupName(String name) {
        mTvGroupName.setText(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the name editor; the new name is read from KEY_CONTENT.
        if (resultCode == RESULT_OK && requestCode == Constant.EditActivityRequest.REQUEST_CHANGE_DISCUSS_NAME_CODE) {
            String info = data.getStringExtra("KEY_CONTENT");
            changeGroupName(info);
        }
        if (requestCode == Constant.REQUEST_CODE_GET_USER_FOR_GROUP) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK with no data leaves the grid unchanged.
                if (data == null) {
                    return;
                }

                List<Long> uinList = new ArrayList<>();
                long[] uins = data.getLongArrayExtra("group_join_members");
                for (long uin : uins) {
                    uinList.add(uin);
                }

                // Removes the trailing add tile only when there are at least two tiles;
                // addDoctorItem below appends it again so it stays last after the new members.
                if (mDoctorItems.size() >= 2) {
                    mDoctorItems.remove(mDoctorItems.size() - 1);
                }

                for (long uin : uinList) {
                    // The user's own uin is skipped here so no second self tile is added.
                    if (uin != mSelfUin) {
                        GroupMember groupMember = new GroupMember();
                        groupMember.setUin(uin);
                        groupMember.setIdentity(0);
                        User user = ChatStorageWrapper.instance().getUserInCache(uin);
                        String nickName = "";
                        if (groupMember.getNickName() == null || groupMember.getNickName().equals("")) {
                            if (user != null) {
                                nickName = user.getNickname();
                                // Identity stays 0 unless the user is cached with a type other
                                // than -1, in which case it takes that type.
                                if (user.getUserType() != -1) {
                                    groupMember.setIdentity(user.getUserType());
                                }
                            }
                        } else {
                            nickName = groupMember.getNickName();
                        }
                        addAddDoctorItem(groupMember.getUin(), nickName);
                    }
                }
                // Adds the full returned count, including an entry equal to mSelfUin even though
                // no tile was added for it.
                mDoctorCount += uinList.size();
                mTvDoctorCount.setText(Integer.toString(mDoctorCount) + "人");
                addDoctorItem();

                // The grid adapter is told only after every tile change above is done.
                mDoctorAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onRequestTimeout(int requestCode) {
        Toast toast = null;

        if (toast != null) {
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public String getActiveShortName() {
        return "cd_act";
    }

    @Override
    public void onCreateDiscussionSuccess(long result, long conversationId, String conversationName) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        Intent intent = new Intent(this, GroupChatActivity.class);
        intent.putExtra("conversation_name", conversationName);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("conversation_type", 0);
        intent.putExtra("group_type", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A local broadcast carrying the new conversation's id and name, sent before
        // GroupChatActivity opens so in-app listeners can add the conversation.
        Intent createIntent = new Intent("conversation_added");
        createIntent.putExtra("conversation_id",conversationId);
        createIntent.putExtra("conversation_name",conversationName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(createIntent);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreateDiscussionFailed(long result) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        Toast toast = Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
