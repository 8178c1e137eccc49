/*
 * Shows the members of one Funs group and lets the user add members, rename the group, or open a
 * member's details. The group id and name come from the launching intent, and the activity
 * registers itself as a listener on the FunsGroupDataManager singleton. On every resume, a
 * high-priority scheduler task rebuilds the shared mGroupFunsList from the manager, then hands it
 * to the adapter on the main thread. The toolbar's right button opens a popup menu whose buttons
 * call back into onClick. Manager callbacks after a move or rename dismiss the progress dialog and
 * re-run init or initToolbar on the main thread.
 */
package com.lannozo.superapp4doctor.ui.FunsManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.NetworkUtils;
import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsGroup;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsGroupFillData;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsUser;
import com.lannozo.superapp4doctor.plugins.FunsManager.FunsGroupDataManager;
import com.lannozo.superapp4doctor.ui.FunsManager.adapter.FunsGroupMemberAdapter;
import com.lannozo.superapp4doctor.ui.FunsManager.adapter.FunsListItem;
import com.lannozo.superapp4doctor.ui.common.EditTextActivity;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.views.FunsGroupManagerMenuWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a FunsGroupDataManager listener in onCreate and removed in onDestroy, so the
 * callbacks below only arrive while the activity exists.
 */
public class FunsGroupInfoActivity extends BaseActivity implements View.OnClickListener,FunsGroupDataManager.IFunsTaskListener{

    /**
     * Intent extra keys; the id and name keys are read in onCreate, and the name key is also
     * passed on to FunsSelectActivity.
     */
    public static final String KEY_GROUP_FUNS_GROUP_ID = "funs_group_id";
    public static final String KEY_GROUP_MEMBER_COUNT= "member_count";
    public static final String KEY_GROUP_NAME= "funs_group_name";
    /** 选择好友*/
    public static final int REQUEST_CHOOSE_FUNS_MEMBER = 1;
    /** 给分组重命名*/
    public static final int REQUEST_RENAME_FUNS_GROUP_NAME = 2;

    private static final String TAG = FunsGroupInfoActivity.class.getSimpleName();

    private TextView mTextViewToolbarTitle;
    private ImageButton mBtnRight;
    private ImageButton mBtnLeft;

    private ListView mListView;
    private LinearLayout mMemberListView;
    private RelativeLayout mNoneMemberView;
    private Button mBtnChooseFuns;

    /**
     * Replaced in onCreate by the name extra, which is null when that extra is absent, and later
     * by the manager's name in onDataChange.
     */
    private String mFunsGroupName= "";
    /**
     * Member count re-read on every init; a value above zero shows the list and the right menu
     * button, and zero shows the empty view instead.
     */
    private long mGroupCount = 0;
    /**
     * Falls back to 0 when the launching intent has no group id extra.
     */
    private int mFunsGroupId = 0;
    private FunsGroupMemberAdapter mFunsAdapter;
    /**
     * Shared between threads: it is cleared and refilled on the scheduler thread, then passed to
     * the adapter on the main thread.
     */
    private List<FunsListItem> mGroupFunsList = new ArrayList<FunsListItem>();

    /**
     * Rebuilt on each right-button tap; onClick dismisses it before acting on a menu choice.
     */
    private FunsGroupManagerMenuWindow mFunsManagerMenu = null;
    /**
     * Allocated once when the class loads, so every refresh from any instance of this activity
     * goes to the same scheduler index.
     */
    private static int BACKAGE_UPDATE_ID = TaskSchedulerManager.getInstance().allocIndex();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funsmanager_group_info);
        Intent intent = getIntent();
        if(intent == null) {
            finish();
            return;
        }

        mFunsGroupName = intent.getStringExtra(KEY_GROUP_NAME);
        mFunsGroupId = intent.getIntExtra(KEY_GROUP_FUNS_GROUP_ID, 0);
        findView();
        // Registering before init means manager results for this group are delivered from the
        // first screen onward.
        FunsGroupDataManager.getInstance().addListener(this);
        init();
    }

    private void findView() {
        mTextViewToolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        mBtnRight = (ImageButton)findViewById(R.id.toolbar_right);
        mBtnLeft = (ImageButton)findViewById(R.id.go_back);

        mListView = (ListView)findViewById(R.id.ll_funsgroup_list);
        mMemberListView = (LinearLayout)findViewById(R.id.ll_funsgroup_layout);
        mNoneMemberView = (RelativeLayout)findViewById(R.id.rl_funs_none_group_layout);
        mBtnChooseFuns = (Button)findViewById(R.id.add_func_member);
    }

    private void init() {
        // Read synchronously from the manager, so the empty or filled layout is chosen before the
        // member list itself is loaded in onResume.
        mGroupCount = FunsGroupDataManager.getInstance().getGroupFunsUserSize(mFunsGroupId);
        initToolbar();

        if(mGroupCount > 0) {
            mMemberListView.setVisibility(View.VISIBLE);
            mNoneMemberView.setVisibility(View.GONE);
        } else {
            mMemberListView.setVisibility(View.GONE);
            mNoneMemberView.setVisibility(View.VISIBLE);
        }

        mBtnChooseFuns.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChooseFuns();
            }
        });

        // Runs on every init call, so a move result installs a fresh adapter around the same
        // shared list.
        initGroupFunsData();
    }

    private void initToolbar() {
        mTextViewToolbarTitle.setText(mFunsGroupName);
        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FunsGroupInfoActivity.this.finish();
            }
        });

        mBtnRight.setImageResource(R.drawable.icon_dot);
        // Hidden for an empty group; initRightMenu also skips attaching its listener in that case.
        if(mGroupCount<=0) {
            mBtnRight.setVisibility(View.GONE);
        } else {
            mBtnRight.setVisibility(View.VISIBLE);
        }

        initRightMenu();
    }

    private void initGroupFunsData() {
        // The list is still empty here; it is filled later by ansyUpdateFunsUser.
        mFunsAdapter = new FunsGroupMemberAdapter(this,mGroupFunsList);
        mListView.setAdapter(mFunsAdapter);

    }

    private void ansyUpdateFunsUser() {
        TaskSchedulerManager.getInstance().push(BACKAGE_UPDATE_ID,new SchedulerTask(SchedulerTask.Priority.HIGH){

            @Override
            public void run() {
                // Runs off the main thread; the member list for mFunsGroupId is fetched from the
                // manager and mapped into FunsListItem objects.
                List<CFunsUser> userList = FunsGroupDataManager.getInstance().getGroupFunsUser(mFunsGroupId);

                mGroupFunsList.clear();
                for(CFunsUser funsUser : userList) {
                    FunsListItem item = new FunsListItem(2);
                    item.setmPersonName(funsUser.getmNickName());
                    // The head image URI is set only when the show URL is non-empty, so members
                    // without a URL keep the item's default.
                    if(!TextUtils.isEmpty(funsUser.getShowUrl())) {
                        item.setmPersonHeadUri(Uri.parse(funsUser.getShowUrl()));
                    }

                    item.setmUserId(funsUser.getmOpenId());
                    item.setmReMarkName(funsUser.getmRemark());
                    // Must come after the name and remark are set, because the first letter is
                    // derived from the item itself.
                    item.setmFirstLetter(FunsListItem.getFirstLetter(item));
                    mGroupFunsList.add(item);
                }

                // Only the adapter update is posted to the main thread, since views may only be
                // touched there.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {

                        mFunsAdapter.setDataList(mGroupFunsList);
                    }
                });

            }
        });
    }

    private void initRightMenu() {

        // No listener is attached for an empty group; because initToolbar runs again after a move
        // or rename, a later non-empty count attaches it.
        if(mGroupCount<=0) {
            return;
        }

        mBtnRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createMenu(v);

            }
        });
    }

    private void createMenu(View anchor) {
        mFunsManagerMenu = null;
        // The activity is passed as the click listener, so the menu's add and rename buttons
        // arrive in onClick below.
        mFunsManagerMenu = new FunsGroupManagerMenuWindow(SupperAppDoctorUtils.APPLICATION_CONTEXT,this);
        // Anchored top-end, offset 14dp horizontally and 65dp vertically; dip2px converts these to
        // pixels for the screen density.
        mFunsManagerMenu.showAtLocation(anchor, Gravity.END|Gravity.TOP, CommonMethod.dip2px(getApplicationContext(),14), CommonMethod.dip2px(getApplicationContext(),65));

    }

    /**
     * Moves the user with this id to group 0 in the background; the progress dialog stays up until
     * onMoveFunsUserResult dismisses it.
     */
    public void deleteFunsFromGroup(String id) {
        showNormalProgressDlg("请稍后");
        FunsGroupDataManager.getInstance().ansyMoveFunsUser(id,0);
    }

    @Override
    public String getActiveShortName() {
        return "cu_fgi";
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume is what shows members added in FunsSelectActivity, since that
        // result is not handled in onActivityResult.
        ansyUpdateFunsUser();
    }

    @Override
    protected void onDestroy() {
        FunsGroupDataManager.getInstance().removeListener(this);
        // Clears Fresco's image caches, which drops the loaded member head images.
        Fresco.getImagePipeline().clearCaches();
        super.onDestroy();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    public void onClick(View v) {
        // These ids belong to buttons inside the popup menu, not to this activity's own layout.
        if(v.getId() == R.id.btn_add_new_funs) {
            mFunsManagerMenu.dismiss();
            showChooseFuns();
        }else if(v.getId() == R.id.btn_rename_funsgroup){
            mFunsManagerMenu.dismiss();
            showRename();
        }
    }

    private void showChooseFuns() {
        Intent intent = new Intent();
        Bundle data = new Bundle();
        intent.setClass(this, FunsSelectActivity.class);
        data.putString(FunsGroupInfoActivity.KEY_GROUP_NAME, mFunsGroupName);
        data.putInt("to_groupid", mFunsGroupId);
        intent.putExtras(data);
        this.startActivityForResult(intent, REQUEST_CHOOSE_FUNS_MEMBER);

        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }

    private void showRename() {
        // System groups are rejected before the editor opens, so they never reach
        // changeFunsGroupName.
        if(CFunsGroup.isSystemGroup(mFunsGroupId)) {
            //系统默认分组不能重命名
            showToastText("系统默认分组，不能重命名。");
            return ;
        }

        Intent intent = new Intent();
        Bundle data = new Bundle();
        intent.setClass(this, EditTextActivity.class);

        data.putString("KEY_TITLE", getString(R.string.funs_group_name));
        data.putString("KEY_CONTENT", mFunsGroupName);
        // The editor is opened with a 16-character limit and the current name as its starting
        // text.
        data.putInt("KEY_MAX_LENGTH", 16);
        intent.putExtras(data);

        this.startActivityForResult(intent,REQUEST_RENAME_FUNS_GROUP_NAME );
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }

    private void changeFunsGroupName(String name) {
        // Checks run in order: empty name, duplicate name, then network. Only when all pass is the
        // rename sent, and its result comes back through onDataChange.
        if(TextUtils.isEmpty(name)) {
            showToastText("输入的分组名字不合法，请重新输入");
            return ;
        }

        if(FunsGroupDataManager.getInstance().isExistFunsGroupName(name)) {
            showToastText("输入的分组名字已存在，请重新输入");
            return ;
        }

        if(!NetworkUtils.isNetworkConnected(this)) {
            //网络不能用
            showToastText("网络不可用，请连接网络后重试");
            return ;
        }

        showNormalProgressDlg("请稍候...");
        FunsGroupDataManager.getInstance().ansyChangeName(mFunsGroupId, name);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only OK results are handled, and only for the rename request.
        if (resultCode == RESULT_OK) {
            // 给分组重命名
            if(requestCode == REQUEST_RENAME_FUNS_GROUP_NAME) {
                String name = "";
                if(data != null) {
                    name = data.getStringExtra("KEY_CONTENT");
                }

                // Trimming means a name such as "  ab  " becomes "ab", and an all-space name
                // becomes empty and is rejected by changeFunsGroupName.
                name = name.trim();
                changeFunsGroupName(name);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTaskUpdateGroupListComplete(int nRet) {

    }

    @Override
    public void onTaskUpdateFunsInfoComplete(int nRet) {

    }

    @Override
    public void onMoveFunsUserResult(int nRet) {
        // After the move, init re-reads the count and toggles the layouts, then the member list is
        // reloaded in the background.
        dissmisNormalProgressDlg();
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                init();
                ansyUpdateFunsUser();
            }
        });
    }

    @Override
    public void onDataChange(int nRet) {
        dissmisNormalProgressDlg();
        // The new name is taken from the manager's group data; if that data or its group info is
        // null, the old name is kept.
        CFunsGroupFillData funsGroupData = FunsGroupDataManager.getInstance().getFunsGroupData(mFunsGroupId);
        if(funsGroupData != null) {
            CFunsGroup funsGroup = funsGroupData.getmGroupInfo();
            if(funsGroup != null) {
                mFunsGroupName = funsGroup.getmGroupName();
            }
        }

        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Refreshes the title and re-evaluates the right button's visibility and listener.
                initToolbar();
            }
        });
    }

    /**
     * Opens the detail screen for one member, identified by open id together with the group id.
     */
    public  void startFunsUserInfo(String openId, int groupId) {
        Intent intent = new Intent();
        intent.setClass(this, FunsUserDetailActivity.class);
        intent.putExtra(FunsUserDetailActivity.KEY_FUNS_OPEN_ID, openId);
        intent.putExtra(FunsUserDetailActivity.KEY_FUNS_GROUP_ID,groupId);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }
}
