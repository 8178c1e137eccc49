/*
 * Lists requests to join groups and lets the user approve them or open their details. onCreate
 * sets up a blocking progress dialog and creates the controller, attaching this activity as its
 * channel. It then asks the controller to load applications, which come back through
 * onLoadApplications and are merged into mItemList. RequestAdapter shares that list, so each
 * change is followed by notifyDataSetChanged. Approve and reject show the dialog and send feedback
 * with status 1 or 2. The success callback writes the requested status onto the matching items,
 * and the failure callback only hides the dialog.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.adapters.RequestAdapter;
import com.lannozo.superapp4doctor.controller.GroupInfoNoticeController;
import com.lannozo.superapp4doctor.controller.GroupInfoNoticeControllerChannel;
import com.lannozo.superapp4doctor.data.JoinGroupApplication;
import com.lannozo.superapp4doctor.data.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for showing group application requests.
 */
public class GroupInfoNoticeActivity extends BaseActivity implements RequestAdapter.OnClickItemListener, GroupInfoNoticeControllerChannel {
    private static final String TAG = GroupInfoNoticeActivity.class.getSimpleName();

    private Context mContext;
    private ListView mLVRequest;
    private RequestAdapter mAdapter;
    private GroupInfoNoticeController mGroupInfoNoticeController;
    private ProgressDialog mProgressDialog;

    /**
     * Passed by reference to RequestAdapter, so edits here appear after notifyDataSetChanged; each
     * item's context holds its JoinGroupApplication, which every handler casts back.
     */
    private List<RequestAdapter.Item> mItemList = new ArrayList<>();

    /**
     * On Click listener of LVRequest.
     * For starting Detail Activity.
     */
    @Override
    public void onClickItem(int position) {
        // position indexes mItemList directly, so it relies on the adapter showing items in list
        // order; the raw application status goes to the detail screen, not the mapped item state.
        Intent intent = new Intent(mContext, JoinGroupApplicationDetailActivity.class);
        RequestAdapter.Item item = mItemList.get(position);
        JoinGroupApplication joinGroupApplication = (JoinGroupApplication) item.getContext();
        intent.putExtra("uin", joinGroupApplication.getApplicantId());
        intent.putExtra("username", joinGroupApplication.getApplicantName());
        intent.putExtra("group_id", joinGroupApplication.getGroupId());
        intent.putExtra("group_name", joinGroupApplication.getGroupName());
        intent.putExtra("object_id", joinGroupApplication.getObjectId());
        intent.putExtra("application_status", joinGroupApplication.getStatus());

        startActivity(intent);
    }

    /**
     * 同意入群申请的按钮
     */
    @Override
    public void onClickAgree(int position) {
        RequestAdapter.Item item = mItemList.get(position);
        JoinGroupApplication joinGroupApplication = (JoinGroupApplication) item.getContext();
        // Ids are read from the application stored in the item's context, set when the item was
        // created in onLoadApplications.
        approveApplication(joinGroupApplication.getObjectId(),
                joinGroupApplication.getGroupId(),
                joinGroupApplication.getApplicantId());
    }

    /**
     * Merges by object id, so repeated loads never duplicate rows: an application already listed
     * only has its state refreshed, and an unseen one is appended; e.g. ids [5,7] listed and [7,9]
     * loaded gives [5,7,9] with 7 updated. A null list changes nothing but still refreshes the
     * view.
     */
    @Override
    public void onLoadApplications(int result, List<JoinGroupApplication> applicationList) {
        Log.d(TAG, "onLoadApplications");
        printUserNames(applicationList);

        if (applicationList != null) {
            boolean hasAdded = false;
            for (JoinGroupApplication newApplication : applicationList) {
                // Reset for each incoming application so that a match for one does not stop a
                // later one from being appended.
                hasAdded = false;
                for (RequestAdapter.Item item : mItemList) {
                    if (item.getId() == newApplication.getObjectId()) {
                        item.setState(toItemState(newApplication.getStatus()));
                        hasAdded = true;
                        break;
                    }
                }

                // Not added yet
                if (!hasAdded) {
                    RequestAdapter.Item item = toItem(newApplication);
                    // Required because onClickItem, onClickAgree and the feedback callback all
                    // cast getContext() to JoinGroupApplication.
                    item.setContext(newApplication);
                    mItemList.add(item);
                }
            }
        }

        // mAdapter is assigned in onCreate only after fetchItemList returns, so this callback
        // needs the adapter to exist by the time it runs.
        mAdapter.notifyDataSetChanged();
    }

    private void printUserNames(List<JoinGroupApplication> applicationList) {
        List<String> nameList = new ArrayList<>();
        if (applicationList != null) {
            for (JoinGroupApplication application : applicationList) {
                // Concatenating with "" turns a null applicant name into the text "null" instead
                // of failing.
                nameList.add("" + application.getApplicantName());
            }
        }

        Log.d(TAG, nameList.toString());
    }

    private int toItemState(int applicationStatus) {
        // 1 = approved, 2 = rejected, anything else is pending
        int state = 0;
        // Example: status 2 maps to 2 and 1 to 1, while 0, 3 or -1 all fall through to 0.
        if (applicationStatus == 2) {
            state = 2;
        } else if (applicationStatus == 1) {
            state = 1;
        }

        return state;
    }

    private RequestAdapter.Item toItem(JoinGroupApplication application) {
        RequestAdapter.Item item = new RequestAdapter.Item();
        item.setId(application.getObjectId());
        item.setImageUri(User.getLogoUri(application.getApplicantId()));
        item.setName(application.getApplicantName());
        // The joined group name is appended directly after the R.string.join text, with no
        // separator added here.
        item.setDetail(mContext.getResources().getString(R.string.join) + application.getGroupName());
        item.setState(toItemState(application.getStatus()));

        return item;
    }

    @Override
    public void onSubmittedApplicationFeedbackSucceed(long objectId, int result, int statusToSubmit) {
        mProgressDialog.dismiss();

        // Update Item State, and refresh the View.
        for (RequestAdapter.Item item : mItemList) {
            JoinGroupApplication joinGroupApplication = (JoinGroupApplication) item.getContext();
            // Every item with a matching id is updated, not just the first one found.
            if (joinGroupApplication.getObjectId() == objectId) {
                item.setState(toItemState(statusToSubmit));
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSubmittedApplicationFeedbackFailed(long objectId, int result, int statusToSubmit) {
        mProgressDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_group_request);
        mContext = this;
        initToolbar();

        // Initialize progress dialog
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.data_loading));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);

        // The controller is created here, so approveApplication and rejectApplication only work
        // once onCreate has reached this line.
        fetchItemList();

        mLVRequest = (ListView) findViewById(R.id.lv_request);
        mAdapter = new RequestAdapter(mContext, mItemList, this);
        mLVRequest.setAdapter(mAdapter);   //set adapter
    }

    private void initToolbar() {
        ImageButton btnGoBack = (ImageButton) findViewById(R.id.go_back);
        btnGoBack.setImageDrawable(getResources().getDrawable(R.drawable.back_btn));
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Fetch new item list.
     */
    private void fetchItemList() {
        Log.d(TAG, "fetchItemList begin");
        mGroupInfoNoticeController = new GroupInfoNoticeController();
        mGroupInfoNoticeController.attachChannel(this);
        mGroupInfoNoticeController.loadApplication(Long.MAX_VALUE, 100);
    }

    @Override
    public String getActiveShortName() {
        return "gn_act";
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the exit animation replaces the default transition.
        this.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * Approves the application for a user to join a group.
     *
     * @param objectId Application serial number.
     * @param groupId  Group unique id, from which the application is submitted.
     * @param uin      Applicant unique user identifier, of which the application is submitted.
     */
    public void approveApplication(long objectId, long groupId, long uin) {
        // The same dialog created in onCreate is reused, so its message is replaced before each
        // show.
        mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // Status 1 with an empty reason means approve, matching the approved value in toItemState.
        mGroupInfoNoticeController.doApplicationFeedback(objectId, groupId, uin, 1, "");
    }

    /**
     * Rejects the application for a user to join a group by user id and group id, with the provided reason.
     *
     * @param objectId Application serial number.
     * @param groupId  Group unique id, from which the application is submitted.
     * @param uin      Applicant unique user identifier, of which the application is submitted.
     * @param reason   Why this application is rejected.
     */
    public void rejectApplication(long objectId, long groupId, long uin, String reason) {
        mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // Status 2 means reject; on success the item's state becomes 2, the rejected value.
        mGroupInfoNoticeController.doApplicationFeedback(objectId, groupId, uin, 2, reason);
    }
}
