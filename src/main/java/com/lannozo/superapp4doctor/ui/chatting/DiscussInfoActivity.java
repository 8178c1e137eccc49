/*
 * Shows the detail screen for one group chat named by the "group_id" extra: its name, a grid of
 * member avatars ending in an add tile, a do-not-disturb switch and an exit button. onCreate reads
 * the group from the chat cache, builds the grid through getAllMemberInfo and switches the layout
 * by group type. Renaming and adding members go through EditTextActivity and ChooseUserActivity
 * results, then through NetManagerWrapper calls whose callbacks update the views. Local broadcasts
 * for a name change or a member exit refresh the screen while it is alive. mMemberItems always
 * keeps the add tile as its last element, and the add-member code relies on that.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.PatientDetailActivity;
import com.lannozo.superapp4doctor.activities.WaitNetworkResultActivity;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.ConversationConfig;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.DownIcon;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.Contact.ContactInfoActivity;
import com.lannozo.superapp4doctor.ui.chatting.adapter.SimpleImageWithTextAdapter;
import com.lannozo.superapp4doctor.ui.common.EditTextActivity;
import com.lannozo.superapp4doctor.utils.CommonUtils;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;
import com.lannozo.superapp4doctor.views.CustomGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiscussInfoActivity extends WaitNetworkResultActivity {

    private static final String TAG = DiscussInfoActivity.class.getSimpleName();
    private static final int ADD_MEMBER_REQUEST = 1;
    private static final int CHANGE_NICKNAME_REQUEST = 2;
    private static final int MAX_NICKNAME_LEN = 20;
    private static final int LOGO_PER_ROW = 4;
    private DiscussInfoActivity mInstance = null;
    private ImageButton mBtnGoBack;

    /**
     * Shared network singleton; joinGroup goes through this field, while other calls fetch the
     * instance again.
     */
    private NetManagerWrapper mNetWrapper = NetManagerWrapper.instance();

    private TextView mTvGroupName;
    private TextView mTvMemberCount;
    private RelativeLayout mDiscussName;

    private CheckBox mSwitchDonotDisturb;

    // GridView 中的成员列表
    private List<SimpleImageWithTextAdapter.Item> mMemberItems = new ArrayList<SimpleImageWithTextAdapter.Item>();
    /**
     * Replaced by a new adapter each time getAllMemberInfo runs; join results only call
     * notifyDataSetChanged on it.
     */
    private SimpleImageWithTextAdapter mMemberAdapter;

    /**
     * 0 when the extra is missing, which makes onCreate stop before it wires the rest of the
     * screen.
     */
    private long mGroupId;
    /**
     * Taken from the cache only, so it can be null; the methods that read it test for null first.
     */
    private Group mGroup;
    /**
     * Uin of the identity-99 member of a type-2 group, sent to PatientDetailActivity; stays 0 if
     * no such member is found.
     */
    private long mUin;

    private CustomGridView mGvMember;
    private Button mExitDiscussBtn;

    private FrescoImageView mGroupIcon;

    /**
     * Counts only members shown in the grid: exited members, the type-2 creator and members
     * without a cached User are left out.
     */
    private int mMemberCount;

    private long[] mMemberIdList; // 传给 ChooseUserActivity 的，以区分不能选择的成员
    private ChatStorage mChatStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discuss_group_info);
        mInstance = this;
        mBtnGoBack = (ImageButton)findViewById(R.id.go_back);
        mBtnGoBack.setImageDrawable(getResources().getDrawable(R.drawable.back_btn));
        mBtnGoBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The listener reads mUin when tapped, so it picks up the value getAllMemberInfo sets
        // further down.
        RelativeLayout patient = (RelativeLayout)this.findViewById(R.id.service_group_header_layout);

        patient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(DiscussInfoActivity.this, PatientDetailActivity.class);
                it.putExtra("uin", mUin);
                DiscussInfoActivity.this.startActivity(it);
            }
        });



        Intent intent = getIntent();
        // A missing extra yields 0, and the early return below then leaves the grid empty and the
        // buttons without listeners.
        mGroupId = intent.getLongExtra("group_id", 0);

        LocalStorage.getCoreData("uin");

        mChatStorage = ChatStorageWrapper.instance();

        if (mGroupId == 0) {
            return;
        }

        // No network fetch happens here; a group missing from the cache gives an empty grid and
        // the XML default layout.
        mGroup = mChatStorage.getGroupInCache(mGroupId);
        mGroupIcon = (FrescoImageView)findViewById(R.id.group_logo);
        String title = intent.getStringExtra("group_name");
        mTvGroupName = (TextView)findViewById(R.id.discuss_name);
        if (mTvGroupName != null) {
            mTvGroupName.setText(title);
        }
        intent.getBooleanExtra("joined_group", true);
        mGvMember = (CustomGridView)findViewById(R.id.member_grid);
        mExitDiscussBtn = (Button)findViewById(R.id.exit_discuss);

        mExitDiscussBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                comfirmExitDiscuss();
            }
        });

        // Opens EditTextActivity with the current name; the edited text comes back in
        // onActivityResult under REQUEST_CHANGE_DISCUSS_NAME_CODE.
        mDiscussName = (RelativeLayout)findViewById(R.id.discuss_header_layout);
        mDiscussName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent it = new Intent();
                    Bundle data = new Bundle();
                    it.setClass(DiscussInfoActivity.this, EditTextActivity.class);
                    data.putString("KEY_BACK","讨论组资料");
                    data.putString("KEY_TITLE","讨论组名称");
                    data.putString("KEY_CONTENT",mTvGroupName.getText().toString());
                    it.putExtras(data);
                    DiscussInfoActivity.this.startActivityForResult(it,Constant.EditActivityRequest.REQUEST_CHANGE_DISCUSS_NAME_CODE);
                    overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
            }
        });


        // Needs mGroup and mGvMember assigned above, since it ends by setting the adapter on the
        // grid.
        getAllMemberInfo();



        // Type 2 shows the service header, hides the name row and retitles the toolbar and exit
        // button; type 1 does the reverse; any other type keeps the XML layout.
        if (mGroup != null&& mGroup.getGroupType() == 2) {
            mDiscussName.setVisibility(View.GONE);
            TextView titleText = (TextView) findViewById(R.id.group_info_toolbar_title);
            titleText.setText("服务组");
            mExitDiscussBtn.setText("退出咨询");
            ((RelativeLayout)findViewById(R.id.service_group_header_layout)).setVisibility(View.VISIBLE);
            ((RelativeLayout)findViewById(R.id.discuss_header_layout)).setVisibility(View.GONE);
        }
        else if (mGroup != null && mGroup.getGroupType() == 1) {
            ((RelativeLayout)findViewById(R.id.service_group_header_layout)).setVisibility(View.GONE);
            ((RelativeLayout)findViewById(R.id.discuss_header_layout)).setVisibility(View.VISIBLE);


        }



        mLoadingAni = (ImageView)findViewById(R.id.loading_icon);

        // Listens for renames and member exits sent elsewhere in the app; unregistered in
        // onDestroy.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("group_name_changed");
        iFilter.addAction("group_member_exited");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, iFilter);

        // Scrolls the info view to its top 50 ms later, after onCreate has returned and the views
        // are laid out.
        ThreadUtils.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                ScrollView scroller = (ScrollView) findViewById(R.id.scrool_view_info);
                scroller.fullScroll(View.FOCUS_UP);
            }
        }, 50);


        mSwitchDonotDisturb = (CheckBox) findViewById(R.id.switch_donot_disturb);


        // The stored state is applied before the listener is attached, so setting it does not
        // write a config or send a broadcast.
        if (CommonUtils.isSwitchOnDonotDisturb(mGroupId)) {
            mSwitchDonotDisturb.setChecked(true);
        } else {
            mSwitchDonotDisturb.setChecked(false);
        }
        mSwitchDonotDisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Writes a config holding only the id and the flag (1 on, 0 off), then broadcasts
                // an action with no extras so listeners reload.
                ConversationConfig conversationConfig = new ConversationConfig();
                conversationConfig.setID(mGroupId);
                if (isChecked) {
                    conversationConfig.setSwitchDonotDisturb(1);
                } else {
                    conversationConfig.setSwitchDonotDisturb(0);
                }
                ChatStorage.instance().updateOrInsertConversationConfig(conversationConfig);

                Intent intent = new Intent("changed.group.config.action");
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);

            }
        });


    }


    /**
     * Shows the locally stored logo if there is one; otherwise it only queues a download through
     * DownIcon and does not wait for it.
     */
    private void setHeadIcon(long lUin) {
        if (mGroupIcon != null) {
            if (User.isLogoExist(lUin)) {
                mGroupIcon.setImageURI(User.getLogoUri(lUin));
            } else {
                DownIcon.getInstance().addUserUin(0, lUin, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * The title depends on the group type; a null mGroup keeps the discussion title.
     */
    private void comfirmExitDiscuss(){
        // The message reads "确定退出 <name> 吗？" and uses the name as currently displayed.
        String strTitle = "退出讨论组";
        if (mGroup != null && mGroup.getGroupType() == 2) {
            strTitle = "退出咨询";
        }
        StringBuffer tipMesg = new StringBuffer();
        tipMesg.append("确定退出 ");
        tipMesg.append(mTvGroupName.getText().toString());
        tipMesg.append(" 吗？");

        // The positive button, labelled "取消", does nothing; only the negative "确定" button starts
        // exitDiscuss.
        Dialog tdlg = new AlertDialog.Builder(this)
                .setTitle(strTitle)
                .setMessage(tipMesg.toString())
                .setPositiveButton("取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setNegativeButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                exitDiscuss();
                            }
                        }).create();

        // Touches outside the dialog do not dismiss it, so the user has to pick a button.
        tdlg.setCanceledOnTouchOutside(false);
        tdlg.show();
    }

    /**
     * Removes the group from local storage and broadcasts "conversation_removed" with its id so
     * the conversation list can drop it.
     */
    private void updateRemoveGroup(long groudId){
        ChatStorageWrapper.instance().deleteGroup(groudId);
        Intent cintent = new Intent("conversation_removed");
        cintent.putExtra("conversation_id", groudId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(cintent);
    }


    /**
     * Shows a progress dialog, then asks the server to remove the user from mGroupId; the result
     * arrives in onExitGroup.
     */
    private void exitDiscuss(){
        NetManagerWrapper netManagerWrapper = NetManagerWrapper.instance();
        showNormalProgressDlg("请稍后");
        netManagerWrapper.exitGroup(mGroupId, new NetManagerResponseHandler() {
            @Override
            public void onExitGroup(long lID, int nResult) {
                // On failure the dialog is dismissed, a toast is shown and the screen stays open.
                if (ErrorCode.isResultSuccess(nResult)) {
                    // Local deletion happens only after the server reports success, so a failed
                    // exit keeps the group stored.
                    updateRemoveGroup(mGroupId);
                    dissmisNormalProgressDlg();
                    DiscussInfoActivity.this.finish();
                } else {
                    dissmisNormalProgressDlg();
                    Toast.makeText(DiscussInfoActivity.this, "退出会话失败。",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A user type of 1 opens ContactInfoActivity, any other type opens
     * PersonalInformationActivity. A user not in the cache opens nothing.
     */
    public void startUserDetailInfo(long uin) {

        Intent intent = new Intent();
        User user = ChatStorageWrapper.instance().getUserInCache(uin);
        if (user == null) {
            return;
        }
        Intent it = new Intent();
        if (user.getUserType() != 1) {
            intent.setClass(DiscussInfoActivity.this, PersonalInformationActivity.class);
        } else {
            intent.setClass(DiscussInfoActivity.this, ContactInfoActivity.class);
        }
        // The detail screen gets both the group id and the cached user's id.
        intent.putExtra("group_id", mGroupId);
        intent.putExtra("uin", user.getId());

        DiscussInfoActivity.this.startActivity(intent);
    }

    /**
     * Rebuilds the grid from scratch from mGroup's members. Runs from onCreate and again on a
     * member-exited broadcast for this group. Example: in a type-2 group, A joined at 100 and
     * exited at 200 (skipped), B has identity 99 (becomes the creator header), C is cached
     * (added), so the count is 1 and the grid is [C, add].
     */
    private void getAllMemberInfo() {
        if (mGroup == null) {
            return;
        }
        String uin = LocalStorage.getCoreData("uin");
        if (uin != null) {
            Long.parseLong(uin);
        }
        mMemberItems.clear();

        mMemberCount = 0;
        Map<Long, GroupMember> groupMemberList = mGroup.getMembers();
        for (GroupMember groupMember : groupMemberList.values()) {
            // An exit time later than the join time means the member left after joining last; a
            // member who rejoined has a later join time and is shown, and equal times also count
            // as present.
            if (groupMember.getExitTime() > groupMember.getJoinTime()) {
                continue;//the joined group member has exited
            }
            // In a type-2 group the identity-99 member fills the creator header instead of a grid
            // cell and supplies mUin.
            if (groupMember.getIdentity() == 99
                    && mGroup.getGroupType() == 2) {
                setCreatorInfo(groupMember);
                mUin = groupMember.getUin();
                continue;
            }
            User user = mChatStorage.getUserInCache(groupMember.getUin());
            // Members with no cached User are left out of both the grid and the count.
            if (user != null) {
                String nickName = "";
                // A non-empty group nickname overrides the user's own nickname.
                if (groupMember.getNickName() == null || groupMember.getNickName().equals("")) {
                    nickName = user.getNickname();
                } else {
                    nickName = groupMember.getNickName();
                }
                addMember(groupMember.getUin(), nickName, user.getUserType());
                mMemberCount += 1;
            }
        }
        // The add tile goes last, after every member, which the add-tile click handler and the
        // join callback depend on.
        addGroupItem();
        mTvMemberCount = (TextView) findViewById(R.id.member_count);
        mTvMemberCount.setText(Integer.toString(mMemberCount) + "人");

        mMemberAdapter = new SimpleImageWithTextAdapter(this, mMemberItems);
        mGvMember.setAdapter(mMemberAdapter);
    }

    /**
     * Uses the group nickname, falling back to the cached user's nickname; if both are empty the
     * creator name view keeps its layout text.
     */
    private void setCreatorInfo(GroupMember groupMember) {
        if (groupMember == null) {
            return;
        }
        String strName = groupMember.getNickName();
        if (strName == null || strName.equals("")) {
            User friend = ChatStorage.instance().getUserInCache(groupMember.getUin());
            if (friend != null) {
                strName = friend.getNickname();
            }
        }

        if (strName != null && !strName.equals("")) {
            ((TextView)findViewById(R.id.creator_name)).setText(strName);
        }

        setHeadIcon(groupMember.getUin());
    }

    /**
     * Team ids 1, 2 and 3 get fixed labels, and any other id shows "未知：" followed by the id;
     * bInner shows or hides the inner info row. Nothing changes when mGroup is null.
     */
    private void showInnerInfo(boolean bInner) {
        if (mGroup != null) {
            if (mGroup.getTeamId() == 1L) {
                ((TextView)findViewById(R.id.group_inner_info_team)).setText("甲主任");
            } else if (mGroup.getTeamId() == 2L) {
                ((TextView)findViewById(R.id.group_inner_info_team)).setText("乙主任");
            } else if (mGroup.getTeamId() == 3L) {
                ((TextView)findViewById(R.id.group_inner_info_team)).setText("丙丁集团");
            } else {
                ((TextView)findViewById(R.id.group_inner_info_team)).setText("未知：" + mGroup.getTeamId());
            }

            if (bInner) {
                ((RelativeLayout)findViewById(R.id.group_inner_info)).setVisibility(View.VISIBLE);
            } else {
                ((RelativeLayout)findViewById(R.id.group_inner_info)).setVisibility(View.GONE);
            }

        }
    }

    /**
     * Prefers the stored logo; without one, type 1 gets DEFAULT_DOCTOR_HEAD_URI and every other
     * type gets DEFAULT_PATIENT_HEAD_URI.
     */
    private void setUserLogo(SimpleImageWithTextAdapter.Item item, long lUin, int nUserType) {
        if (User.isLogoExist(lUin)) {
            item.setImageUri(User.getLogoUri(lUin));
        } else {
            if (nUserType == 1) {
                item.setImageUri(SupperAppDoctorUtils.DEFAULT_DOCTOR_HEAD_URI);
            } else {
                item.setImageUri(SupperAppDoctorUtils.DEFAULT_PATIENT_HEAD_URI);
            }
        }
    }

    // 添加群成员的头像
    private void addMember(final long uin, String nickName, int nUserType) {
        // The uin is stored as the item's long extra, which the add tile later collects to build
        // the list of members that can't be chosen again.
        SimpleImageWithTextAdapter.Item onePerson = new SimpleImageWithTextAdapter.Item();
        setUserLogo(onePerson, uin, nUserType);

        onePerson.setText(nickName);
        onePerson.setLongExtraValue(uin);
        // 每一个成员的头像点击事件
        onePerson.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startUserDetailInfo(uin);
            }
        });

        mMemberItems.add(onePerson);
    }

    // 点击群成员（增加）头像后的动作，之后显示的是选择用户界面
    private void addGroupItem() {
        SimpleImageWithTextAdapter.Item item = new SimpleImageWithTextAdapter.Item();
        // A "res" scheme URI whose path is the drawable resource id of the add icon.
        item.setImageUri(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.add_group_member)).build());
        item.setText("增加");
        item.setLongExtraValue(0); // 增加item的去重
        // 点击增加后的动作
        item.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // get existing group members and send to ChooseUserActivity
                Intent intent = new Intent(DiscussInfoActivity.this, ChooseUserActivity.class);
                mMemberIdList = new long[mMemberItems.size()-1]; // 最后一个是增加，所以要减一
                // Copies the uins of every item except the last one; for [A, B, add] this gives a
                // two-element array {A, B}.
                for (int i = 0; i < mMemberItems.size() - 1; ++i) {
                    mMemberIdList[i] = mMemberItems.get(i).getLongExtraValue();
                }
                intent.putExtra("group_member_list", mMemberIdList);
                // Passes the member type 1 to ChooseUserActivity along with the existing member
                // ids.
                intent.putExtra("group_member_type", 1);
                startActivityForResult(intent, Constant.REQUEST_CODE_GET_USER_FOR_GROUP);
                overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
            }
        });
        mMemberItems.add(item);
    }



    // 更改讨论组名
    private void changeDiscussName(final String name) {
        // The label changes only on a successful reply; a failed rename leaves it as it was and
        // shows no message.
        NetManagerWrapper netManagerWrapper = NetManagerWrapper.instance();
        netManagerWrapper.updateGroupName(mGroupId, name, new NetManagerResponseHandler() {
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

        // A rename result without data is ignored.
        if(resultCode == RESULT_OK && requestCode == Constant.EditActivityRequest.REQUEST_CHANGE_DISCUSS_NAME_CODE) {
            if (data != null) {
                String info = data.getStringExtra("KEY_CONTENT");
                changeDiscussName(info);
            }
        }

        if (requestCode == Constant.REQUEST_CODE_GET_USER_FOR_GROUP && resultCode == RESULT_OK) {
            //handle the add member event
            if (data == null) {
                return;
            }
            final List<Long> uinList = new ArrayList<Long>();
            //get the new added user
            long[] serviceMemberList = data.getLongArrayExtra("group_join_members");
            // Every uin chosen in ChooseUserActivity is copied into a list for the joinGroup
            // request.
            for(long uin : serviceMemberList) {
                uinList.add(uin);
            }

            // The request state code 1 entered after this call matches the member-add timeout
            // toast in onRequestTimeout; the callback leaves that state first.
            mNetWrapper.joinGroup(mGroupId, uinList, new NetManagerResponseHandler() {
                @Override
                public void onJoinGroup(long lID, int nResult) {
                    DiscussInfoActivity.this.leaveRequestState();
                    // Success here means the result code is exactly 0.
                    if (nResult == 0) {
                        // Removes the add tile so the new members are appended before it, and
                        // addGroupItem puts it back at the end.
                        mMemberItems.remove(mMemberItems.size()-1);
                        for (long uin : uinList) {
                            GroupMember groupMember = new GroupMember();
                            groupMember.setUin(uin);
                            // Identity starts at 0 and is replaced by the cached user's type
                            // unless that type is -1; addMember then picks the default avatar from
                            // it.
                            groupMember.setIdentity(0);
                            User friend = mChatStorage.getUserInCache(uin);

                            String nickName = "";
                            if (groupMember.getNickName() == null || groupMember.getNickName().equals("")) {
                                if (friend != null) {
                                    // A user missing from the cache gets an empty nickname in the
                                    // grid.
                                    nickName = friend.getNickname();
                                    // update groupMember identity
                                    if (friend.getUserType() != -1) {
                                        groupMember.setIdentity(friend.getUserType());
                                    }
                                }
                            } else {
                                nickName = groupMember.getNickName();
                            }
                            mChatStorage.saveGroupMember(mGroupId, groupMember);
                            addMember(groupMember.getUin(), nickName, groupMember.getIdentity());
                        }
                        // Adds the number of requested uins, including any with no cached User.
                        mMemberCount += uinList.size();
                        mTvMemberCount.setText(Integer.toString(mMemberCount) + "人");
                        addGroupItem();

                        Toast toastAdd = Toast.makeText(DiscussInfoActivity.this, getString(R.string.member_added), Toast.LENGTH_SHORT);
                        toastAdd.setGravity(Gravity.CENTER, 0, 0);
                        toastAdd.show();
                        // The adapter is told about the list edits only after the tile has been
                        // re-added.
                        mMemberAdapter.notifyDataSetChanged();
                    } else {

                        Toast toastAdd = Toast.makeText(DiscussInfoActivity.this, getString(R.string.member_add_failed), Toast.LENGTH_SHORT);
                        toastAdd.setGravity(Gravity.CENTER, 0, 0);
                        toastAdd.show();
                    }
                }
            });
            enterRequestState(1);
        }
    }

    @Override
    protected void onRequestTimeout(int reqCode) {
        Toast toast = null;
        // Code 1 is the member-add request and code 2 shows a generic failure; any other code
        // shows no toast.
        if (reqCode == 1) {
            toast = Toast.makeText(DiscussInfoActivity.this, getString(R.string.member_add_failed), Toast.LENGTH_SHORT);
        } else if (reqCode == 2) {
            toast = Toast.makeText(DiscussInfoActivity.this, getString(R.string.operation_failed), Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public String getActiveShortName() {

        return "di_act";
    }

    /**
     * A rename updates the label only when the new name is present; a member exit rebuilds the
     * grid only when it concerns this group.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "group_name_changed":
                    String strNewName = intent.getStringExtra("group_name");
                    if (strNewName != null) {
                        mTvGroupName.setText(strNewName);
                    }
                    break;
                case "group_member_exited":{
                    long groupId = intent.getLongExtra("group_id", 0);
                    if(groupId == mGroupId){
                        getAllMemberInfo();
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }


}
