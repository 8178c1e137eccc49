/*
 * Lets the user pick followers to move into one group. The target group id and name come from the
 * launching Intent, and the candidate rows are built from the data manager's user list for group
 * 0. Tapping the right toolbar text moves the open id of every checked row to the target group.
 * The activity registers itself as a FunsGroupDataManager listener in onCreate and removes itself
 * in onDestroy. The move result comes back through onMoveFunsUserResult, which closes the progress
 * dialog and finishes the screen on success.
 */
package com.lannozo.superapp4doctor.ui.FunsManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsUser;
import com.lannozo.superapp4doctor.plugins.FunsManager.FunsGroupDataManager;
import com.lannozo.superapp4doctor.ui.FunsManager.adapter.FunsListItem;
import com.lannozo.superapp4doctor.ui.FunsManager.adapter.FunsMemberAdapter;

import java.util.ArrayList;
import java.util.List;

public class FunsSelectActivity extends BaseActivity implements FunsGroupDataManager.IFunsTaskListener {
    private static final String TAG = FunsSelectActivity.class.getSimpleName();
    /**
     * Intent extra keys. Callers put the destination group id under KEY_GROUP_TO_GROUPID and the
     * title name under KEY_GROUP_NAME.
     */
    public static final String KEY_GROUP_TO_GROUPID = "to_groupid";
    public static final String KEY_GROUP_NAME = "funs_group_name";
    public static final String KEY_GROUP_MEMBER_COUNT = "member_count";
    private TextView mTextViewToolbarTitle;
    private TextView mBtnRightText;
    private ImageButton mBtnLeft;
    private ListView mListView;
    private FunsMemberAdapter mMemberAdapter;
    private String mFunsGroupName = "";
    /**
     * Destination group id for the move. It stays 0 when the Intent carries no
     * KEY_GROUP_TO_GROUPID extra.
     */
    private int mToGroupId = 0;
    /**
     * Rows shown by the list and read back in saveGroupMember. Only TYPE_PERSON items are put
     * here.
     */
    private List<FunsListItem> mMemberList = new ArrayList<FunsListItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funsmanager_select_fun_member);
        Intent intent = getIntent();
        if (intent != null) {
            mFunsGroupName = intent.getStringExtra(KEY_GROUP_NAME);
            mToGroupId = intent.getIntExtra(KEY_GROUP_TO_GROUPID, 0);
        }

        // Registered before init so the move result can reach onMoveFunsUserResult. The
        // removeListener call in onDestroy pairs with this one.
        FunsGroupDataManager.getInstance().addListener(this);
        findView();
        init();
    }

    private void findView() {
        mTextViewToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mBtnRightText = (TextView) findViewById(R.id.toolbar_right_text);
        mBtnLeft = (ImageButton) findViewById(R.id.go_back);
        mListView = (ListView) findViewById(R.id.ll_funs_member_list);
    }

    private void init() {
        initToolbar();
        //数据
        ansyUpdateFunsUser();
        // Built after the rows are filled, so the adapter is created with the full member list.
        mMemberAdapter = new FunsMemberAdapter(FunsSelectActivity.this, mMemberList);
        mListView.setAdapter(mMemberAdapter);
    }

    private void ansyUpdateFunsUser() {
        // Runs synchronously on the calling thread. If the manager returns null, the list keeps
        // whatever it already held. Otherwise the list is cleared first, so repeated calls don't
        // duplicate rows.
        List<CFunsUser> allFuns = FunsGroupDataManager.getInstance().getGroupFunsUser(0);
        if (allFuns != null) {
            mMemberList.clear();
            for (CFunsUser funsUser : allFuns) {
                FunsListItem funsListItem = new FunsListItem(FunsListItem.TYPE_PERSON);
                funsListItem.setmPersonName(funsUser.getmNickName());
                // An empty or null show URL leaves the head URI null instead of parsing an empty
                // string.
                if (!TextUtils.isEmpty(funsUser.getShowUrl())) {
                    funsListItem.setmPersonHeadUri(Uri.parse(funsUser.getShowUrl()));
                }
                funsListItem.setmUserId(funsUser.getmOpenId());
                funsListItem.setmReMarkName(funsUser.getmRemark());
                mMemberList.add(funsListItem);
            }
        }

        Log.e("select","size:"+mMemberList.size());
    }

    private void notifyShow() {
        mMemberAdapter = new FunsMemberAdapter(FunsSelectActivity.this, mMemberList);
        mListView.setAdapter(mMemberAdapter);
    }

    private void initToolbar() {
        // The title is the prefix 添加到 followed by the group name taken from the Intent.
        mTextViewToolbarTitle.setText("添加到" + mFunsGroupName);
        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mBtnRightText.setText(R.string.funs_save_member_title);
        mBtnRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGroupMember();
            }
        });
    }

    private void saveGroupMember() {
        // Collects the open ids of rows whose checked flag is set. With nothing checked, no dialog
        // is shown and no move is requested.
        List<String> idList = new ArrayList<String>();
        for (FunsListItem user : mMemberList) {
            if (user.isIsChecked()) {
                idList.add(user.getmUserId());
            }
        }
        if (!idList.isEmpty()) {
            // The dialog is shown through ThreadUtils.runOnMainThread and stays up until
            // onMoveFunsUserResult dismisses it.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showNormalProgressDlg("请稍后");
                }
            });
            // Passes the ids and the destination id. The outcome arrives later as
            // onMoveFunsUserResult.
            FunsGroupDataManager.getInstance().ansyMoveFunsUser(idList, mToGroupId);
        }
    }

    @Override
    public String getActiveShortName() {
        return "cu_fsa";
    }

    @Override
    public void finish() {
        // Every finish plays the left-in / right-out transition.
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        FunsGroupDataManager.getInstance().removeListener(this);
        // Fresco's clearCaches empties its memory and disk image caches when this screen is
        // destroyed.
        Fresco.getImagePipeline().clearCaches();
        super.onDestroy();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * This callback and the other empty ones are required by IFunsTaskListener and do nothing
     * here.
     */
    @Override
    public void onTaskUpdateGroupListComplete(int nRet) {

    }

    @Override
    public void onTaskUpdateFunsInfoComplete(int nRet) {

    }

    @Override
    public void onMoveFunsUserResult(int nRet) {
        // The dialog is closed on every result. On failure the screen stays open, so the selection
        // can be saved again.
        dissmisNormalProgressDlg();
        if (ErrorCode.isResultSuccess(nRet)) {
            finish();
        }
    }

    @Override
    public void onDataChange(int nRet) {

    }
}
