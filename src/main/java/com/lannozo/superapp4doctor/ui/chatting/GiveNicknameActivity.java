/*
 * Lets the user set a group member's nickname and submit it. onCreate reads the member id, group
 * id, description, real name and patient flag from the launching Intent and prefills the edit box.
 * It also makes the toolbar's right text the submit button. On submit, non-blank text goes to
 * NetManagerWrapper.updateUserGroupName. On success, the cached member's nickname is updated and
 * saved through ChatStorage, and the user returns to GroupInfoNoticeActivity. On failure, a toast
 * is shown and the screen stays open for another try.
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
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;

public class GiveNicknameActivity extends BaseActivity
{

    private EditText mEtGroupNickName;
    private TextView mTvDescription;
    private ProgressDialog mProgressDialog;
    /**
     * Helper in RIGHT_TEXT mode whose right text control acts as the submit button, so initToolBar
     * must run before getRightTextControl.
     */
    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    private TextView mSubmitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_give_nickname);

        mEtGroupNickName = (EditText)findViewById(R.id.edit_nickname);
        this.mProgressDialog = new ProgressDialog(this);
        this.mProgressDialog.setMessage(getResources().getString(R.string.data_loading));
        this.mProgressDialog.setCanceledOnTouchOutside(false);
        // Neither back nor an outside touch can close the dialog, so only the network callback
        // dismisses it.
        this.mProgressDialog.setCancelable(false);
        Intent intent = getIntent();
        // A missing extra gives 0 here, and that 0 is still sent as the member or group id.
        long applicantId = intent.getLongExtra("uin",0);
        final long groupId = intent.getLongExtra("group_id",0);
        String sick_desc = intent.getStringExtra("sick_desc");
        String realName = intent.getStringExtra("realname");
        // Defaults to true, so without the flag the real name alone is the default nickname.
        boolean isPatient = intent.getBooleanExtra("is_patient",true);
        mTvDescription = (TextView)findViewById(R.id.description);
        if(sick_desc != null && !sick_desc.isEmpty()){mTvDescription.setText(sick_desc);}

        String mGroupName = realName;
        if(!isPatient){
            String username = intent.getStringExtra("username");
            // For a relative, the default joins username, an underscore, the real name and a
            // relative suffix. For example, "A" and "B" give "A_B" plus that suffix.
            mGroupName = username + "_" + realName + "家属";
        }
        mEtGroupNickName.setText("" + mGroupName);
        // Final copy so the anonymous click and response handlers can read the applicant id.
        final long finalReceiverID = applicantId;
        mEtGroupNickName.setSelection(mGroupName.length());
        initToolBar();
        mSubmitButton = mRigthTextToolBar.getRightTextControl();
        mSubmitButton.setText("发送");
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is only whitespace counts as empty. Otherwise the untrimmed text is
                // what gets sent and saved.
                if (mEtGroupNickName.getText().toString().trim().equals("")){
                    Toast toast = Toast.makeText(GiveNicknameActivity.this, getString(R.string.empty_input), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }else{
                    // Shown before the request starts and dismissed in both branches of the
                    // response.
                    mProgressDialog.show();
                    NetManagerWrapper netManagerWrapper = NetManagerWrapper.instance();
                    netManagerWrapper.updateUserGroupName(groupId,finalReceiverID,mEtGroupNickName.getText().toString(), new NetManagerResponseHandler() {
                        @Override
                        public void onUpdateUserGroupName(long lID, int nRet) {
                            if (ErrorCode.isResultSuccess(nRet)){//验证成功
                                ChatStorage chatStorage = ChatStorageWrapper.instance();
                                // The cache is updated only when storage, the group and the member
                                // all exist. If any is missing, the change on the server still
                                // counts and the screen still navigates away.
                                if (chatStorage != null) {
                                    Group group = chatStorage.getGroupInCache(groupId);
                                    if (group != null) {
                                        GroupMember member = group.getSpecificMember(finalReceiverID);
                                        if (member != null) {
                                            member.setNickName(mEtGroupNickName.getText().toString());
                                            // Persists the new nickname so other screens that read
                                            // ChatStorage show it.
                                            chatStorage.saveGroupMember(groupId, member);
                                        }
                                    }
                                }
                                mProgressDialog.dismiss();

                                Intent it = new Intent(GiveNicknameActivity.this,GroupInfoNoticeActivity.class);
                                // CLEAR_TOP reuses an existing GroupInfoNoticeActivity in the task
                                // and closes the activities above it, including this one.
                                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(it);
                                finish();
                            }else{
                                mProgressDialog.dismiss();
                                Toast toast = Toast.makeText(GiveNicknameActivity.this, "修改失败", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    });
                }
            }
        });


    }

    private void initToolBar() {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mRigthTextToolBar.setTitle(R.string.set_note);
    }

    @Override
    public String getActiveShortName()
    {
        // Short name that identifies this screen to BaseActivity.
        return "gn_act";
    }
    @Override
    public void finish() {
        super.finish();
        // Set in finish itself, so every exit, including the toolbar's back button through
        // onBackPressed, plays the left-in/right-out animation.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }
}
