/*
 * Collects a free-text reason and submits a rejection of a group-join application through
 * GroupInfoNoticeController, using the applicant, group and object ids passed in the starting
 * intent. The activity attaches itself as the controller's channel, so the outcome arrives through
 * the two feedback callbacks. Each callback dismisses the progress dialog that the save button
 * shows. A successful feedback with status 2 returns to GroupInfoNoticeActivity, and a failed one
 * shows a centred toast.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.controller.GroupInfoNoticeController;
import com.lannozo.superapp4doctor.controller.GroupInfoNoticeControllerChannel;
import com.lannozo.superapp4doctor.data.JoinGroupApplication;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;

import java.util.List;

public class RejectApplicationActivity extends BaseActivity implements GroupInfoNoticeControllerChannel {

    private TextView mTvTitle;
    private TextView mSubmitButton;

    private GroupInfoNoticeController mGroupInfoNoticeController;
    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);

    private ProgressDialog mProgressDialog;

    private EditText mEtReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reject_application);

        mGroupInfoNoticeController = new GroupInfoNoticeController();
        mGroupInfoNoticeController.attachChannel(this);

        mEtReason = (EditText) findViewById(R.id.et_reject_reason);

        initToolBar();
        Intent intent = getIntent();
        // Missing extras fall back to 0 for the applicant, group and object ids, and are submitted
        // as 0.
        final long applicantId = intent.getLongExtra("uin", 0);
        final long groupId = intent.getLongExtra("group_id", 0);
        final long objectId = intent.getLongExtra("object_id", 0);

        mSubmitButton = mRigthTextToolBar.getRightTextControl();
        mSubmitButton.setText(R.string.save);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created at the end of onCreate, which has finished before any
                // click can arrive; it cannot be cancelled, so the user waits for one of the two
                // feedback callbacks that dismiss it.
                mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                // 2: 拒绝申请
                mGroupInfoNoticeController.doApplicationFeedback(objectId, groupId, applicantId, 2, mEtReason.getText().toString());
            }
        });

        mTvTitle = (TextView)findViewById(R.id.toolbar_title);
        mTvTitle.setText(getString(R.string.reject_reason));
        mProgressDialog = new ProgressDialog(this);
    }

    private void initToolBar() {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mRigthTextToolBar.setTitle(R.string.about);
    }

    @Override
    public void onLoadApplications(int result, List<JoinGroupApplication> applicationList) {
    }

    @Override
    public void onSubmittedApplicationFeedbackSucceed(long objectId, int result, int status) {
        mProgressDialog.dismiss();
        // Only status 2 leaves the screen, and any other status just hides the dialog and leaves
        // the form open; FLAG_ACTIVITY_CLEAR_TOP brings back an existing notice screen and closes
        // the activities above it.
        if (status == 2) {
            Intent i = new Intent(this, GroupInfoNoticeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onSubmittedApplicationFeedbackFailed(long objectId, int result, int status) {
        mProgressDialog.dismiss();
        // The reason text stays in its field, so the user can submit again after the failure.
        Toast toast = Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public String getActiveShortName() {
        return "ra_act";
    }
}
