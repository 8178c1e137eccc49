/*
 * Lets the user pick one person to mention, from either a group's current members or the logged-in
 * doctor's team, and returns that person's id to the caller. onCreate reads the group id and
 * mention type from the intent, looks up the group in the chat cache, and builds the views and
 * toolbar. It then calls init(), which requests a member refresh, binds MemberAdapter to the
 * shared mMembers list and starts the chosen loader. Group members are built on a scheduler task
 * and handed to the adapter on the UI thread; doctors are built inside the network callback.
 * Tapping a row sets RESULT_OK with KEY_METION_USER_ID and finishes.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.controller.BaseController;
import com.lannozo.superapp4doctor.data.CTeamDoctorInfo;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.chatting.adapter.MemberAdapter;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.scheduler.SchedulerTask;
import com.lannozo.superapp4doctor.utils.scheduler.TaskScheduler;
import com.lannozo.superapp4doctor.views.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.List;

public class MentionMemberActivity extends BaseActivity {
    private static final String TAG = MentionMemberActivity.class.getSimpleName();
    /**
     * Result extra that carries the chosen user's uin as a long.
     */
    public static final String KEY_METION_USER_ID = "mention_id";
    /**
     * Intent extra that selects the source list; MENTION_TYPE_GROUP is used when the extra is
     * absent.
     */
    public static final String KEY_METION_USER_TYPE = "mention_type";
    public static final int MENTION_TYPE_GROUP = 0;
    public static final int MENTION_TYPE_DOCTOR = 1;

    private ChatStorage mChatStorage;
    private ListView mListView;
    private QuickAlphabeticBar mSideBar;

    private MemberAdapter mAdapter;
    /**
     * Single list that both loaders fill and the adapter is given; each loader clears it before
     * refilling.
     */
    private List<MemberAdapter.Item> mMembers = new ArrayList<MemberAdapter.Item>();
    private Group mGroup;
    private long mGroupId;

    private int mMentionType;

    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mention_choose);

        mChatStorage = ChatStorageWrapper.instance();

        Intent intent = getIntent();
        mGroupId = intent.getLongExtra("group_id", 0L);
        mMentionType = intent.getIntExtra(KEY_METION_USER_TYPE, MENTION_TYPE_GROUP);

        // Group id 0 means no group, so mGroup stays null and the group list comes out empty.
        if (mGroupId != 0) {
            mGroup = mChatStorage.getGroupInCache(mGroupId);
        }

        if (mGroup != null) {
            FileLog.logWarn(TAG + "get group: " + mGroup.getName());
        }

        // findView must run before init, which uses mListView and mSideBar.
        findView();
        initToolBar();
        init();
    }

    private void initToolBar() {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MentionMemberActivity.this.onBackPressed();
            }
        });
        if (mMentionType == MENTION_TYPE_DOCTOR) {
            mRigthTextToolBar.setTitle(R.string.title_select_doctor);
        } else {
            mRigthTextToolBar.setTitle(R.string.mention_title);
        }
    }

    private void findView() {
        mListView = (ListView) findViewById(R.id.lv_member_lists);
        mSideBar = (QuickAlphabeticBar) findViewById(R.id.quick_alphabetic_bar);
    }

    private void init() {
        if (mGroupId != 0L) {
            // Starts a server refresh without waiting for it; the list built below comes from
            // whatever the cache holds now.
            updateGroupMembersInfo(mGroupId);
        }

        mAdapter = new MemberAdapter(this, mMembers, mGroupId);
        mListView.setAdapter(mAdapter);

        mSideBar.setOnTouchingLetterChangedListener(new QuickAlphabeticBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Scrolls so the first item of the touched letter's section sits at the top; only
                // the first character of the string is used.
                mListView.setSelectionFromTop(mAdapter.getPositionForSection(s.charAt(0)), 0);
            }
        });

        loadMentionMember(mMentionType);
    }

    private void loadMentionMember(int nType) {
        if (nType == MENTION_TYPE_GROUP) {
            // Members are built on a HIGH-priority scheduler task, and only the adapter update is
            // posted to the UI thread.
            SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {
                @Override
                public void run() {
                    createGroupMemberList();
                    new BaseController().postToUIThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setData(mMembers);
                        }
                    });
                }

            };
            TaskScheduler.getInstance().executeTask(task);
        } else if (nType == MENTION_TYPE_DOCTOR) {
            // The doctor list is requested here, and the response callback fills the adapter.
            createDoctorMemberList();
        }
    }

    @Override
    public String getActiveShortName() {
        return "gm_act";
    }


    /**
     * Returns true without inflating anything, so no menu items are added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int nItemID = item.getItemId();
        // action_settings is consumed with no action; every other item goes to the base class.
        if (nItemID == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void createGroupMemberList() {
        if (mGroup != null) {
            mMembers.clear();

            for (GroupMember member : mGroup.getMembers().values()) {
                // A member whose exit time is later than the join time has left and is skipped;
                // join 100 with exit 0 stays, while join 100 with exit 200 is skipped.
                if (member.getExitTime() > member.getJoinTime()) {
                    continue;
                }
                // The current account is never offered for mention.
                if (member.getUin() == SupperAppDoctorUtils.getAccountId()) {
                    continue;
                }

                User user = mChatStorage.getUserInCache(member.getUin());
                // Members missing from the user cache are skipped after a fetch is started with no
                // callback, so this list is not rebuilt here when that fetch completes.
                if (user == null) {
                    UserInfoManager.getInstance().excuteGetUserInfoTask(member.getUin(), null);
                    continue;
                }
                String nickName = "";
                if (user != null) {
                    nickName = user.getNickname();
                }
                // A group-specific nickname, when present, replaces the user's own nickname.
                if (!TextUtils.isEmpty(member.getNickName())) {
                    nickName = member.getNickName();
                }

                MemberAdapter.Item item = new MemberAdapter.Item(user);
                item.setNickName(nickName);
                item.setmType(user.getUserType());
                // The uin is captured per item, so each row's listener returns its own member.
                final long uin = member.getUin();
                item.setmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra(KEY_METION_USER_ID, uin);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                mMembers.add(item);
            }
        }
    }

    private void createDoctorMemberList() {
        //登入用户的医生团队id
        long lDocTeamID = SupperAppDoctorUtils.getTeamId();
        NetManagerWrapper.instance().getTeamDoctorList(NetManagerWrapper.instance().getUin(), lDocTeamID,
                new NetManagerResponseHandler(){
                    @Override
                    public void onGetTeamDoctorInfoList(long lID, int nRet, List<CTeamDoctorInfo> lDoctorInfos, String strTeamName, boolean isAuthorized) {
                        super.onGetTeamDoctorInfoList(lID, nRet, lDoctorInfos, strTeamName, isAuthorized);
                        //获取医生团队信息
                        if (ErrorCode.isResultSuccess(nRet) && lDoctorInfos != null) {
                            // Only a successful reply with a non-null list replaces the contents;
                            // otherwise the screen keeps what it had, which starts out empty.
                            mMembers.clear();
                            for (CTeamDoctorInfo info : lDoctorInfos) {
                                // Doctors follow the same cache rule as group members, but the
                                // logged-in doctor is not filtered out and no per-group nickname
                                // applies.
                                User user = mChatStorage.getUserInCache(info.getmDocUin());
                                if (user == null) {
                                    UserInfoManager.getInstance().excuteGetUserInfoTask(info.getmDocUin(), null);
                                    continue;
                                }
                                String nickName = "";
                                if (user != null) {
                                    nickName = user.getNickname();
                                }

                                MemberAdapter.Item item = new MemberAdapter.Item(user);
                                item.setNickName(nickName);
                                item.setmType(user.getUserType());
                                final long uin = info.getmDocUin();
                                item.setmClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent();
                                        intent.putExtra(KEY_METION_USER_ID, uin);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                });
                                mMembers.add(item);
                            }
                            mAdapter.setData(mMembers);
                        }
                    }
                });
    }

    private void updateGroupMembersInfo(long lGroupID) {
        // Passes the latest join time stored for this group as the timestamp; the null handler
        // means the reply is not observed in this activity.
        long lTimeStamp = ChatStorage.instance().getLastGroupMemberJoinTime(lGroupID);
        NetManagerWrapper.instance().getGroupMembers(lGroupID, lTimeStamp, true, null);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }
}
