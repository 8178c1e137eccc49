/*
 * Completes registration by saving a real name for the new account and routing the user into the
 * main screen. At start it needs the account's uin. If LocalStorage already holds it, login_status
 * is set to "1" and a one-time model message is sent. Otherwise a non-cancelable progress dialog
 * waits until either an onCreateAccount reply arrives or a 60-second CountDownTimer re-checks
 * storage. The register item validates the trimmed name, updates it through NetManagerWrapper,
 * then looks up the user's team to pick the MainActivity tab, and mUin is the state that all these
 * calls share.
 */
package com.lannozo.superapp4doctor.ui.Registration;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.ChatUtils;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.data.CTeamInfo;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.util.List;

public class ImproveProfileActivity extends BaseActivity {
    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    private EditText mTvRealName;

    private ProgressDialog mProgressDialog;

    private long mUin;
    /**
     * Set only after the model message is accepted, so sendModelMsg sends at most once per
     * activity even if both the stored-uin path and a later account reply call it; a failed send
     * leaves it false so the next call retries.
     */
    private boolean bSend;

    private CountDownTimer mCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_improve_profile);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
        // Neither an outside touch nor back can dismiss it; it closes only through the timer's
        // onFinish, the account reply or the profile flow.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);

        prepareView();

        // A uin already in LocalStorage means the account exists, so login is marked and the model
        // message goes out at once; otherwise the screen waits.
        String uin = LocalStorage.getCoreData("uin");

        if (uin != null) {
            mUin = Long.parseLong(uin);
            LocalStorage.insertCoreData("login_status", "1");
            sendModelMsg();
        } else {
            // Waits up to 60 seconds for the account. Ticks do nothing; only onFinish acts,
            // re-reading the uin from LocalStorage and showing the error toast if it is still
            // missing.
            mCountDownTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    //倒计时过程中回调
                }

                @Override
                public void onFinish() {
                    //倒计时结束回调
                    mProgressDialog.dismiss();

                    String uin = LocalStorage.getCoreData("uin");

                    if (uin != null) {
                        mUin = Long.parseLong(uin);
                        LocalStorage.insertCoreData("login_status", "1");
                        sendModelMsg();
                    } else {
                        showErrorToast();
                    }
                }
            };

            mProgressDialog.show();
            mCountDownTimer.start();
        }

        NetManagerWrapper nmw = NetManagerWrapper.instance();
        // Registered on every onCreate, whichever path was taken. An account-creation reply
        // cancels the timer early and takes the uin from the reply rather than from LocalStorage.
        nmw.addNetManagerResponseHandler(new NetManagerResponseHandler() {
            @Override
            public void onCreateAccount(long lID, int nResult, String strAccount,
                    int nAccountType, long lUin, String strKey, int nAesType,
                    String strHttpToken, int nTokenTime, String strMonToken) {
                mProgressDialog.dismiss();

                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                }

                LocalStorage.insertCoreData("login_status", "1");

                mUin = lUin;

                sendModelMsg();
            }

        });
    }

    private void sendModelMsg() {
        if (!bSend) {
            // Fixed message id 100001 with target 0 and sender mUin, so mUin must already be set
            // when this runs.
            long lNetID = 100001;
            long lRet = NetManagerWrapper.instance().sendModelMsg(lNetID, 0, mUin, null, null,
                    new NetManagerResponseHandler() {
                        @Override
                        public void onSendModelMsg(long lID, int nRet) {
                            super.onSendModelMsg(lID, nRet);
                        }
                    });

            // The reply handler only forwards to the base class, so success is judged from the
            // immediate return value alone.
            if (ErrorCode.isReturnSuccess(lRet)) {
                bSend = true;
            }
        }
    }

    private void prepareView() {
        initToolBar();
        mTvRealName = (EditText) findViewById(R.id.real_name);
    }

    private void initToolBar() {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        mRigthTextToolBar.setTitle(R.string.improve_profile);

        mRigthTextToolBar.setRightText(R.string.do_registration);
        mRigthTextToolBar.setRightTextVisable(View.VISIBLE);
        mRigthTextToolBar.setRightTextClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                improveProfile();
            }
        });
    }

    private void improveProfile() {
        // Trimmed first, so a name made only of spaces counts as empty.
        final String realName = mTvRealName.getText().toString().trim();

        if (realName.equals("")) {
            Toast toast = Toast.makeText(ImproveProfileActivity.this,
                    getString(R.string.empty_input), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (ChatUtils.getStringSingleCharLen(realName) > 12) {
            String toastString = String.format(getResources()
                    .getString(R.string.too_long_input), 12);
            Toast toast = Toast.makeText(this, toastString, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            final NetManagerWrapper nmw = NetManagerWrapper.instance();

            final String mobile = getIntent().getStringExtra("phone_number");
            final String token = getIntent().getStringExtra("sms_token");

            // The update runs only when the launching intent carried both extras; otherwise the
            // tap does nothing visible.
            if (mobile != null && token != null) {
                mProgressDialog.show();
                // update user name
                long lRet = nmw.updateUserName(mUin, realName, 0, 0, new NetManagerResponseHandler() {
                    @Override
                    public void onUpdateUserName(long lID, int nResult, long lUpdateTime) {
                        // A failed result in the reply gets the same toast and dismissal as a call
                        // that failed to go out.
                        if (ErrorCode.isResultFailed(nResult)) {
                            showErrorToast();
                            mProgressDialog.dismiss();
                            return;
                        }

                        // The name and account id are saved locally before the team lookup; user
                        // info is fetched in the background with no callback.
                        SupperAppDoctorUtils.setNickName(realName);
                        SupperAppDoctorUtils.setAccountID(mUin);

                        UserInfoManager.getInstance().postGetUserInfoTask(mUin, null);

                        // The team lookup decides the landing tab. No team opens MainActivity with
                        // jump_to_tab 0; otherwise the first team's id is stored and tab 3 opens.
                        // Example: with two teams, only get(0) is used.
                        long lRet = nmw.getTeamIdByUin (mUin, true,  new NetManagerResponseHandler() {
                            @Override
                            public void onGetTeamInfoList(long lID, int nRet, List<CTeamInfo>arrTeamInfo) {
                                if (arrTeamInfo.isEmpty()) {
                                    Intent intent = new Intent(ImproveProfileActivity.this, MainActivity.class);
                                    intent.putExtra("jump_to_tab", 0);
                                    startActivity(intent);
                                } else {
                                    CTeamInfo team = arrTeamInfo.get(0);
                                    SupperAppDoctorUtils.setTeamId(team.getmTeamId());
                                    Intent intent = new Intent(ImproveProfileActivity.this, MainActivity.class);
                                    intent.putExtra("jump_to_tab", 3);
                                    startActivity(intent);
                                }
                                // Dismissed after startActivity in both branches; this activity
                                // itself is not finished here.
                                mProgressDialog.dismiss();
                            }
                        });

                        // A team lookup that fails to go out keeps the completed name update but
                        // shows the error and closes the dialog without navigating.
                        if (ErrorCode.isReturnFailed(lRet)) {
                            showErrorToast();
                            mProgressDialog.dismiss();
                        }
                    }
                });

                // Checks the immediate return, because a call that never went out will not reach
                // onUpdateUserName to close the dialog.
                if (ErrorCode.isReturnFailed(lRet)) {
                    showErrorToast();
                    mProgressDialog.dismiss();
                }
            }
        }
    }

    private void showErrorToast() {
        Toast toast = Toast.makeText(ImproveProfileActivity.this, getResources()
                .getString(R.string.operation_failed), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public String getActiveShortName() {
        return "imp_profile";
    }
}
