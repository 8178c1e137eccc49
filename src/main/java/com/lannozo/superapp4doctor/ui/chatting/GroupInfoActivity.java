/*
 * Shows one chat group's details: it takes the group from the local cache, sorts its current
 * members into doctor, admin and patient grids, and lets the user rename the group, add doctors
 * and switch do-not-disturb. getAllMemberInfo rebuilds all three item lists, counts and adapters
 * from mGroup; it runs at creation and again when a local broadcast reports that a member of this
 * group exited. Renaming goes through EditTextActivity, then onActivityResult, then
 * changeGroupName. Adding goes through the doctor grid's add tile, ChooseUserActivity,
 * onActivityResult and the joinGroup callback. The add tile is kept as the last entry of
 * mDoctorItems, and both flows depend on that.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.WaitNetworkResultActivity;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.ConversationConfig;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.Contact.ContactInfoActivity;
import com.lannozo.superapp4doctor.ui.chatting.adapter.SimpleImageWithTextAdapter;
import com.lannozo.superapp4doctor.ui.common.EditTextActivity;
import com.lannozo.superapp4doctor.utils.CommonUtils;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;
import com.lannozo.superapp4doctor.utils.image.GroupLogoMaker;
import com.lannozo.superapp4doctor.views.CustomGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * A group details screen built on WaitNetworkResultActivity, which supplies the enter/leave
 * request state and the timeout callback used for the add-member request.
 */
public class GroupInfoActivity extends WaitNetworkResultActivity {

    private static final String TAG = GroupInfoActivity.class
            .getSimpleName();

    /**
     * Request code passed to enterRequestState while a joinGroup call is pending; onRequestTimeout
     * maps it to the add-failed toast.
     */
    private static final int ADD_MEMBER_REQUEST = 1;

    private static final int CHANGE_NICKNAME_REQUEST = 2;

    private static final int MAX_NICKNAME_LEN = 20;

    /**
     * Caps how many patient tiles are put in the member grid. mMemberCount still counts every
     * patient, so seven patients show five tiles and a 7 count.
     */
    private static final int LOGO_PER_ROW = 5;

    /**
     * Set to this in onCreate.
     */
    private GroupInfoActivity mInstance = null;

    private ImageButton mBtnGoBack;

    private NetManagerWrapper mNetWrapper = NetManagerWrapper.instance();

    private CustomGridView mGvDoctor;

    private CustomGridView mGvAdmin;

    private CustomGridView mGvMember;

    /**
     * Taken from the "group_id" extra; 0 means none was given, and then almost nothing on the
     * screen is set up.
     */
    private long mGroupId;

    /**
     * Parsed in onCreate from the "uin" value in LocalStorage.
     */
    private long mSelfUin;

    /**
     * Identity of the current user in this group, set only when the user appears among the active,
     * cached members; otherwise it keeps its previous value.
     */
    private int mSelfIdentity;

    /**
     * Uin and display name of the member whose identity is 99, found while the doctor grid is
     * built.
     */
    private long mCreatorUin;

    private String mCreatorName;

    private ChatStorage mChatStorage;

    private SimpleImageWithTextAdapter mDoctorAdapter;

    private SimpleImageWithTextAdapter mAdminAdapter;

    private SimpleImageWithTextAdapter mMemberAdapter;

    private RelativeLayout mGroupNameLayout;

    private RelativeLayout mGroupNicknameLayout;

    private RelativeLayout mDoctorLayout;

    private RelativeLayout mAdminLayout;

    private RelativeLayout mMemberLayout;

    private RelativeLayout mOperationLayout;

    private RelativeLayout mBulletinLayout;

    private FrescoImageView mGroupIcon;

    private TextView mTvGroupName;

    private TextView mTvDoctorCount;

    private TextView mTvAdminCount;

    private TextView mTvMemberCount;

    private TextView mTvSelfNickName;

    private CheckBox mSwitchDonotDisturb;

    /**
     * Per-grid counts, reset and recomputed on each getAllMemberInfo call; the doctor count is
     * also raised after a successful join.
     */
    private int mDoctorCount;

    private int mAdminCount;

    private int mMemberCount;

    /**
     * Cached group from ChatStorage; when it is null, getAllMemberInfo does nothing and the grids
     * stay empty.
     */
    private Group mGroup;

    /**
     * Items for the doctor grid; its last entry is the "add" tile from addDoctorItem, which the
     * add click and the join callback both rely on.
     */
    private List<SimpleImageWithTextAdapter.Item> mDoctorItems = new ArrayList<>();

    private List<SimpleImageWithTextAdapter.Item> mAdminItems = new ArrayList<>();

    private List<SimpleImageWithTextAdapter.Item> mMemberItems = new ArrayList<>();

    /**
     * A res-scheme URI built from the drawable's resource id, used as the default image for the
     * admin and patient grids.
     */
    Uri mDefaultHeadUri =  new Uri.Builder().scheme("res").path(
            String.valueOf(R.drawable.default_patient_head)).build();

    private AlertDialog mChangeNicknameDialog;

    /**
     * Rebuilt on every click of the add tile from the uins already in the doctor grid.
     */
    private long[] mMemberIdList;

    /**
     * Listens for two local broadcasts: a new group name updates the header label, and a member
     * exit in this group triggers a full reload.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "group_name_changed":
                    String newName = intent.getStringExtra("group_name");
                    if (newName != null) {
                        mTvGroupName.setText(newName);
                    }
                    break;
                case "group_member_exited":
                    long groupId =intent.getLongExtra("group_id", 0);
                    // Exits in other groups are ignored; only a broadcast whose group_id equals
                    // this screen's id causes a reload.
                    if (groupId == mGroupId) {
                        long exitUin = intent.getLongExtra("uin", 0);
                        // Reloads from the same mGroup object, so the change shows only if the
                        // cached group already reflects the exit.
                        getAllMemberInfo();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_info);
        mInstance = this;

        mBtnGoBack = (ImageButton) findViewById(R.id.go_back);
        mBtnGoBack.setImageDrawable(getResources().getDrawable(R.drawable.back_btn));
        mBtnGoBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        mGroupId = intent.getLongExtra("group_id", 0);
        String uin = LocalStorage.getCoreData("uin");
        mSelfUin = Long.valueOf(uin);
        mChatStorage = ChatStorageWrapper.instance();

        // With no group id, the views below get no listeners and the receiver is not registered.
        if (mGroupId != 0) {
            mGroup = mChatStorage.getGroupInCache(mGroupId);
            mGroupIcon = (FrescoImageView)findViewById(R.id.group_logo);
            // A group logo is set only when GroupLogoMaker already has a file for this group;
            // otherwise the layout's own image stays.
            if (mGroupIcon != null && GroupLogoMaker.isGroupLogoExist(mGroupId)) {
                String strPath = "file://" + GroupLogoMaker.getGroupLogo(mGroupId);
                mGroupIcon.setImageURI(Uri.parse(strPath));
            }
            final String groupName = intent.getStringExtra("group_name");
            mTvGroupName = (TextView) findViewById(R.id.group_name);
            if (mTvGroupName != null) {
                mTvGroupName.setText(groupName);
            }
            mGroupNameLayout = (RelativeLayout) findViewById(R.id.group_header_layout);
            mGvDoctor = (CustomGridView) findViewById(R.id.doctor_grid);
            mGvAdmin = (CustomGridView) findViewById(R.id.admin_grid);
            mGvMember = (CustomGridView) findViewById(R.id.member_grid);

            // The three grids must be looked up before this call, because getAllMemberInfo sets
            // their adapters.
            getAllMemberInfo();

            mLoadingAni = (ImageView) findViewById(R.id.loading_icon);
            mMemberLayout = (RelativeLayout) findViewById(R.id.group_member_layout);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full member list opens only when there is at least one patient.
                    if (mMemberCount > 0){
                        Intent intent = new Intent(GroupInfoActivity.this,
                                GroupMemberActivity.class);
                        intent.putExtra("group_id", mGroupId);
                        intent.putExtra("group_name", groupName);
                        intent.putExtra("group_type", 0);
                        startActivity(intent);
                    }
                }
            };
            mMemberLayout.setOnClickListener(onClickListener);

            mGroupNicknameLayout = (RelativeLayout) findViewById(R.id.group_nickname_layout);
            mGroupNameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();

                    intent.setClass(GroupInfoActivity.this, EditTextActivity.class);
                    bundle.putString("KEY_BACK", "群资料");
                    bundle.putString("KEY_TITLE", "群聊名称");
                    bundle.putString("KEY_CONTENT", mTvGroupName.getText().toString());
                    intent.putExtras(bundle);
                    // The edited name comes back in onActivityResult under KEY_CONTENT and is sent
                    // to the server by changeGroupName.
                    GroupInfoActivity.this.startActivityForResult(intent, Constant.EditActivityRequest.REQUEST_CHANGE_GROUP_NAME_CODE);
                    GroupInfoActivity.this.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
                }
            });

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("group_name_changed");
            intentFilter.addAction("group_member_exited");
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);

            // Scrolls the content back to the top, queued on the main thread rather than run
            // inline, so it happens after the current setup work.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ScrollView scrollView = (ScrollView) findViewById(R.id.group_content_scroll);
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            }, 50);

            mSwitchDonotDisturb = (CheckBox) findViewById(R.id.switch_donot_disturb);
            // The initial state is set before the listener is attached, so restoring it does not
            // write config or send a broadcast.
            if (CommonUtils.isSwitchOnDonotDisturb(mGroupId)) {
                mSwitchDonotDisturb.setChecked(true);
            }
            else {
                mSwitchDonotDisturb.setChecked(false);
            }
            // Each toggle stores a ConversationConfig for this group with the flag as 1 or 0, then
            // broadcasts "changed.group.config.action" locally so other screens can reload the
            // setting.
            mSwitchDonotDisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ConversationConfig conversationConfig = new ConversationConfig();
                    conversationConfig.setID(mGroupId);
                    if (isChecked) {
                        conversationConfig.setSwitchDonotDisturb(1);
                    }
                    else {
                        conversationConfig.setSwitchDonotDisturb(0);
                    }
                    ChatStorage.instance().updateOrInsertConversationConfig(conversationConfig);
                    Intent intentSwitchMsgChangedMsg = new Intent("changed.group.config.action");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentSwitchMsgChangedMsg);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears Fresco's image caches, so images such as the group logo are reloaded the next
        // time they are shown.
        Fresco.getImagePipeline().clearCaches();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Plays the reverse of the slide-in used when this screen and its child screens open.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * Opens the profile of a cached user: user type 1 goes to ContactInfoActivity and any other
     * type to PersonalInformationActivity. A uin with no cached user does nothing.
     */
    public void startUserDetailInfo(long uin) {
        Intent intent = new Intent();
        User user = ChatStorageWrapper.instance().getUserInCache(uin);
        Intent intent2 = new Intent();
        if (user == null) {
            return;
        }

        //判断会员类型
        if( user.getUserType() != 1)
            intent.setClass(this, PersonalInformationActivity.class);
        else
            intent.setClass(this, ContactInfoActivity.class);

        intent.putExtra("group_id", mGroupId);
        intent.putExtra("uin", user.getId());

        startActivity(intent);
    }

    /**
     * Rebuilds all three grids from scratch. Members who exited or have no cached User are skipped
     * and not counted. Those with user type 1 or identity 99 go to the doctor grid, identity 2 to
     * admins, and identity 0 to patients. Any other identity, such as 1 on a non-type-1 user, is
     * left out. New adapters replace the old ones on every call.
     */
    private void getAllMemberInfo() {
        if (mGroup != null) {
            String uin = LocalStorage.getCoreData("uin");
            long mySelfUin = 0;
            // Without a stored uin, mySelfUin stays 0, matches no member, and mSelfIdentity is
            // left unchanged.
            if (uin != null) {
                mySelfUin = Long.parseLong(uin);
            }

            mDoctorItems.clear();
            mAdminItems.clear();
            mMemberItems.clear();
            mDoctorCount = 0;
            mAdminCount = 0;
            mMemberCount = 0;
            for (GroupMember groupMember : mGroup.getMembers().values()) {
                // A member whose exit time is later than the join time has left or was removed; a
                // later rejoin with a newer join time makes them count again.
                if (groupMember.getExitTime() > groupMember.getJoinTime()) {
                    //被移除群组的成员
                    continue;
                }
                User user = mChatStorage.getUserInCache(groupMember.getUin());

                if (user != null) {

                    if (mySelfUin == groupMember.getUin()) {
                        mSelfIdentity = groupMember.getIdentity();
                    }
                    String nickName;
                    // The per-group nickname is preferred; an empty or null one falls back to the
                    // user's own nickname.
                    if (groupMember.getNickName() == null || groupMember.getNickName().equals("")) {
                        nickName = user.getNickname();
                    } else {
                        nickName = groupMember.getNickName();
                    }
                    // The type-1 check comes first, so a type-1 user is placed with the doctors
                    // even when their group identity is 2 or 0.
                    if (user.getUserType() == 1 || groupMember.getIdentity() == 99) {
                        //医护人员
                        mDoctorCount++;
                        if (groupMember.getIdentity() == 99) {
                            mCreatorUin = groupMember.getUin();
                            mCreatorName = nickName;
                        }
                        addAddDoctorItem(groupMember.getUin(), nickName);
                    } else if (groupMember.getIdentity() == 2) {
                        //管理员
                        mAdminCount++;
                        addAdminItem(groupMember.getUin(), nickName);
                    } else if (groupMember.getIdentity() == 0) {
                        //患者
                        mMemberCount++;
                        // Only the first five patients found get tiles; later ones are counted but
                        // not shown.
                        if (mMemberCount <= LOGO_PER_ROW) {
                            addMemberItem(groupMember.getUin(), nickName);
                        }
                    }
                }
            }

            // Appended after every doctor so the add tile ends up last in the doctor grid.
            addDoctorItem();

            mTvDoctorCount = (TextView) findViewById(R.id.doctor_count);
            mTvDoctorCount.setText(Integer.toString(mDoctorCount) + "人");
            mTvAdminCount = (TextView) findViewById(R.id.admin_count);
            mTvAdminCount.setText(Integer.toString(mAdminCount) + "人");
            mTvMemberCount = (TextView) findViewById(R.id.member_count);
            mTvMemberCount.setText(Integer.toString(mMemberCount) + "人");

            mDoctorAdapter = new SimpleImageWithTextAdapter(this, mDoctorItems);
            mAdminAdapter = new SimpleImageWithTextAdapter(this, mAdminItems);
            mMemberAdapter = new SimpleImageWithTextAdapter(this, mMemberItems);

            // The doctor grid falls back to the generic user head, while admins and patients use
            // the patient head.
            mDoctorAdapter.setDefaultImage(new Uri.Builder().scheme("res").path(
                    String.valueOf(R.drawable.default_user_head)).build());
            mAdminAdapter.setDefaultImage(mDefaultHeadUri);
            mMemberAdapter.setDefaultImage(mDefaultHeadUri);

            mGvDoctor.setAdapter(mDoctorAdapter);
            mGvAdmin.setAdapter(mAdminAdapter);
            mGvMember.setAdapter(mMemberAdapter);
        }
    }

    //添加增加按钮，在点击对应的按钮后，跳转到相应的列表选择增加相应的人
    private void addDoctorItem() {
        SimpleImageWithTextAdapter.Item item = new SimpleImageWithTextAdapter.Item();
        item.setImageUri(new Uri.Builder().scheme("res").path(
                String.valueOf(R.drawable.add_group_member)).build());
        item.setText("增加");
        item.setLongExtraValue(0);
        item.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupInfoActivity.this, ChooseUserActivity.class);
                // The size minus one leaves out the add tile, which is the last element.
                mMemberIdList = new long[mDoctorItems.size() - 1];
                for (int i = 0; i < mDoctorItems.size() - 1; i++) {
                    mMemberIdList[i] = mDoctorItems.get(i).getLongExtraValue();
                }
                intent.putExtra("group_member_list", mMemberIdList);
                intent.putExtra("group_member_type", 1);
                GroupInfoActivity.this.startActivityForResult(intent, Constant.REQUEST_CODE_GET_USER_FOR_GROUP);
                GroupInfoActivity.this.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
            }
        });
        mDoctorItems.add(item);
    }

    /**
     * Uses the user's stored logo when one exists; otherwise identity 1 gets the doctor default
     * and every other identity gets the patient default. Callers pass 1 for the doctor grid, 2 for
     * admins and 0 for patients.
     */
    private void setUserLogo(SimpleImageWithTextAdapter.Item item, long uin, int identity) {
        if (User.isLogoExist(uin)) {
            item.setImageUri(User.getLogoUri(uin));
        } else {
            if (identity == 1) {
                item.setImageUri(SupperAppDoctorUtils.DEFAULT_DOCTOR_HEAD_URI);
            } else {
                item.setImageUri(SupperAppDoctorUtils.DEFAULT_PATIENT_HEAD_URI);
            }
        }
    }

    /**
     * Adds a doctor-grid tile that opens the user's profile on click; the uin is kept as the
     * item's long extra so the add tile can list current doctors.
     */
    private void addAddDoctorItem(final long uin, String nickName) {
        SimpleImageWithTextAdapter.Item item = new SimpleImageWithTextAdapter.Item();
        setUserLogo(item, uin, 1);
        item.setText(nickName);
        item.setLongExtraValue(uin);
        item.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUserDetailInfo(uin);
            }
        });
        mDoctorItems.add(item);
    }

    //管理员列表里面不需要增加按钮
    private void addAdminItem(final long uin, String name) {
        SimpleImageWithTextAdapter.Item item = new SimpleImageWithTextAdapter.Item();
        setUserLogo(item, uin, 2);
        item.setText(name);
        item.setLongExtraValue(uin);
        item.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUserDetailInfo(uin);
            }
        });
        mAdminItems.add(item);
    }

    /**
     * Patient tiles carry the uin, but tapping one starts nothing.
     */
    private void addMemberItem(final long uin, String name) {
        SimpleImageWithTextAdapter.Item item = new SimpleImageWithTextAdapter.Item();
        setUserLogo(item, uin, 0);
        item.setText(name);
        item.setLongExtraValue(uin);
        item.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mMemberItems.add(item);
    }

    /**
     * Asks the server to rename the group; the header label changes only when the result code is a
     * success, and a failure leaves the old name without a message.
     */
    private void changeGroupName(final String name) {
        NetManagerWrapper netManagerWrapper = NetManagerWrapper.instance();

        netManagerWrapper.updateGroupName(mGroupId, name, new NetManagerResponseHandler(){
            @Override
            public void onUpdateGroupName(long lID, int nRet) {
                if (ErrorCode.isResultSuccess(nRet)) {
                    mTvGroupName.setText(name);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == Constant.EditActivityRequest.REQUEST_CHANGE_GROUP_NAME_CODE) {
            String info = data.getStringExtra("KEY_CONTENT");
            changeGroupName(info);
        }
        // Handles the uins chosen in ChooseUserActivity, sends them in one joinGroup request, and
        // shows the waiting state until the callback or a timeout.
        if (requestCode == Constant.REQUEST_CODE_GET_USER_FOR_GROUP && resultCode == RESULT_OK && data != null) {
            final List<Long> uinList = new ArrayList<>();
            long[] uins = data.getLongArrayExtra("group_join_members");
            for (long uin : uins) {
                uinList.add(uin);
            }

            mNetWrapper.joinGroup(mGroupId, uinList, new NetManagerResponseHandler(){
                @Override
                public void onJoinGroup(long lID, int nResult) {
                    // Ends the waiting state entered by enterRequestState(1) below, whatever the
                    // result.
                    leaveRequestState();
                    if (nResult == 0) {
                        // Drops the add tile first, so the new doctors are appended before it is
                        // added back as the last entry.
                        mDoctorItems.remove(mDoctorItems.size() - 1);
                        for (long uin : uinList) {
                            final GroupMember groupMember = new GroupMember();
                            groupMember.setUin(uin);
                            // Each added user is stored in the group cache as identity 1; no
                            // nickname is set on it here, so the tile uses the cached user's
                            // nickname, or an empty one if the user is not cached.
                            groupMember.setIdentity(1);
                            mChatStorage.saveGroupMember(mGroupId, groupMember);

                            User user = mChatStorage.getUserInCache(uin);
                            String nickName = "";
                            if (groupMember.getNickName() == null || groupMember.getNickName().equals("")) {
                                if( user != null )
                                    nickName = user.getNickname();
                            } else {
                                nickName = groupMember.getNickName();
                            }

                            SimpleImageWithTextAdapter.Item item = new SimpleImageWithTextAdapter.Item();
                            // Uses the stored logo URI directly, without the default-head fallback
                            // that setUserLogo applies.
                            item.setImageUri(User.getLogoUri(groupMember.getUin()));
                            item.setText(nickName);
                            item.setLongExtraValue(groupMember.getUin());
                            item.setClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startUserDetailInfo(groupMember.getUin());}
                            });
                            mDoctorItems.add(item);
                        }
                        // Raises the count by the number of uins requested rather than by
                        // re-reading the members.
                        mDoctorCount += uinList.size();
                        mTvDoctorCount.setText(Integer.toString(mDoctorCount) + "人");
                        addDoctorItem();
                        Toast toast = Toast.makeText(GroupInfoActivity.this,
                                getString(R.string.member_added), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // Tells the doctor grid's adapter to redraw after its item list changed.
                        mDoctorAdapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(GroupInfoActivity.this,
                                getString(R.string.member_add_failed), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
            // Request code 1 equals ADD_MEMBER_REQUEST, so a timeout shows the add-failed toast.
            enterRequestState(1);
        }
    }



    /**
     * Shows a centered failure toast that matches the timed-out request code; any other code shows
     * nothing.
     */
    @Override
    protected void onRequestTimeout(int requestCode) {
        Toast toast = null;
        if (requestCode == ADD_MEMBER_REQUEST) {
            toast = Toast.makeText(this,
                    getString(R.string.member_add_failed),
                    Toast.LENGTH_SHORT);
        } else if (requestCode == CHANGE_NICKNAME_REQUEST) {
            toast = Toast.makeText(this,
                    getString(R.string.operation_failed),
                    Toast.LENGTH_SHORT);
            mChangeNicknameDialog.show();
        }

        if (toast != null) {
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public String getActiveShortName() {
        return "gi_act";
    }
}
