/*
 * Shows a contact's profile (avatar, name, sex icon, hospital, office and title) and offers to
 * chat or to send a friend request. onCreate reads the contact ID from the intent, starts an
 * asynchronous detail load through UserInfoController and renders whatever that controller already
 * holds. When the load finishes, onUserDetalInfoLoaded reloads the user from cache and renders
 * again on the UI thread. For strangers and unknown contacts the main button opens a
 * verification-message editor, whose result comes back through onActivityResult and is sent as an
 * add request. For other contacts the button sends a broadcast asking the main activity to open a
 * chat.
 */
package com.lannozo.superapp4doctor.ui.Contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.controller.UserInfoController;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.ui.common.BigPictureViewerActivity;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.ui.common.EditTextActivity;
import com.lannozo.superapp4doctor.utils.ContactsManager;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

public class ContactInfoActivity extends BaseActivity implements View.OnClickListener, UserInfoController.OnUserInfoListener {

    UserInfoController mInfoControl;

    private TextView mTvDocTitle;
    private TextView mTvHospital;
    private TextView mTvOffice;

    private FrescoImageView mIvAvatar;
    private TextView mTvName;
    private ImageView mIvSex;
    private Button mBtChat;

    private User mUser;

    /**
     * Refreshed on each initViews call and read by onClick to choose between adding the contact
     * and chatting.
     */
    private int mRelationship;

    /**
     * Stays 0 when the intent has no uin extra.
     */
    long mUin = 0;

    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);

    @Override
    public String getActiveShortName() {
        return "ci_act";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);
        initToolBar();

        mIvAvatar = (FrescoImageView) this.findViewById(R.id.iv_avatar);
        mTvName = (TextView) this.findViewById(R.id.tv_contact_name);
        mTvHospital = (TextView) this.findViewById(R.id.tv_contact_hospital);
        mTvDocTitle = (TextView) this.findViewById(R.id.tv_contact_title);
        mTvOffice = (TextView) this.findViewById(R.id.tv_contact_office);

        mIvSex = (ImageView) this.findViewById(R.id.iv_user_sex);
        mBtChat = (Button) this.findViewById(R.id.bt_start_chat);

        mUin = getIntent().getLongExtra("uin", 0);
        mInfoControl = new UserInfoController(mUin);
        // The listener is registered before the load starts, so even a quick completion reaches
        // onUserDetalInfoLoaded.
        mInfoControl.addListener(this);
        mInfoControl.asynLoadMineDetail();

        // The first render happens only when a uin is stored for the current login; otherwise the
        // views stay empty until the load callback.
        String uinMe = LocalStorage.getCoreData("uin");
        if (uinMe != null) {
            mUser = mInfoControl.getUser();
            initViews();
        }
    }

    private void showBigPicture(long uin) {
        BigPictureViewerActivity.showBigUserHeadIcon(this, uin, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * Once a sex icon is set, later renders keep it. An unrecognized sex leaves this false, so a
     * later load can still set the icon.
     */
    private boolean mBSetSex = false;

    /**
     * Runs from onCreate and again after each detail load, so each branch only fills in or shows
     * views.
     */
    private void initViews() {
        mRelationship = ContactsManager.getInstance().getRelationship(mUin);
        if (mUser != null) {
            mUser.getLogoFile();
            // The avatar is set only when a local logo file exists for this uin; otherwise the
            // view keeps its current image.
            if (User.isLogoExist(mUin)) {
                mIvAvatar.setImageURI(User.getLogoUri(mUin));
            }
            mIvAvatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showBigPicture(mUin);
                }
            });
            String name = mUser.getNickname();
            if (TextUtils.isEmpty(name)) {
                // An empty nickname falls back to the numeric user ID as the displayed name.
                name = String.valueOf(mUser.getId());
            }
            mTvName.setText(name);

            int sex = mUser.getSex();
            if (!mBSetSex) {
                // 2: female, 1: male
                if (sex == 2) {
                    mIvSex.setBackgroundResource(R.drawable.contacts_famale);
                    mBSetSex = true;
                    mIvSex.setVisibility(View.VISIBLE);
                } else if (sex == 1) {
                    mIvSex.setBackgroundResource(R.drawable.contacts_info_male);
                    mBSetSex = true;
                    mIvSex.setVisibility(View.VISIBLE);
                } else {
                    mIvSex.setVisibility(View.GONE);
                }
            }

            final UserCompany userCompany = mUser.getUserCompany();
            if (userCompany != null) {
                // A null hospital becomes an empty builder, so its view stays hidden. These three
                // text views are only made visible here and are never hidden again.
                StringBuilder hospitalStr = new StringBuilder(userCompany.getDoctorHospital() == null ? "" : userCompany.getDoctorHospital());
                if (hospitalStr.length() > 0) {
                    mTvHospital.setVisibility(View.VISIBLE);
                    mTvHospital.setText(hospitalStr.toString());
                }

                if (!TextUtils.isEmpty(userCompany.getDoctorOffice())) {
                    mTvOffice.setVisibility(View.VISIBLE);
                    mTvOffice.setText(userCompany.getDoctorOffice());
                }

                String strTitle = userCompany.getDoctorTitle();
                if (strTitle != null && strTitle.length() > 0) {
                    mTvDocTitle.setVisibility(View.VISIBLE);
                    mTvDocTitle.setText(strTitle);
                }
            }
        }

        // Runs even when no user is loaded, so the button label depends only on the relationship.
        if (mRelationship == ContactsManager.RELATION_STRANGER ||
                mRelationship == ContactsManager.RELATION_UNKNOWN) {
            mBtChat.setText("添加到通讯录");
        }
    }

    /**
     * Opens the text editor with a friend-verification title and the prefilled message. Its result
     * comes back to onActivityResult under the same request code.
     */
    private void startVifiInfo(String strMsg) {

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setClass(this, EditTextActivity.class);
        bundle.putString("KEY_BACK", "");
        bundle.putString("KEY_TITLE", "朋友验证");
        bundle.putString("KEY_CONTENT", strMsg);
        bundle.putBoolean("KEY_VIFY_TYPE", true);
        intent.putExtras(bundle);
        startActivityForResult(intent, Constant.EditActivityRequest.REQUEST_GET_REASON_INFO_CODE);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }

    private void sendAddRequest(String strMsg) {
        // The outcome is reported only by a toast.
        ContactsManager.getInstance().addContacts(mUin, strMsg, new ContactsManager.OnOptContactsListener() {
            @Override
            public void OnOptContacts(int iRet) {
                if (iRet == ContactsManager.RESULT_SUCCESS) {
                    Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent intent) {
        super.onActivityResult(iRequestCode, iResultCode, intent);
        // The do-while(false) lets each failed check break out early. Only an OK result for the
        // verification request with a non-null intent sends the add request.
        do {
            if (iResultCode != RESULT_OK) {
                break;
            }

            if (iRequestCode != Constant.EditActivityRequest.REQUEST_GET_REASON_INFO_CODE) {
                break;
            }

            if (intent == null) {
                break;
            }

            String strContent = intent.getStringExtra("KEY_CONTENT");
            sendAddRequest(strContent);
        } while (false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_start_chat: {
                if (mRelationship == ContactsManager.RELATION_STRANGER ||
                        mRelationship == ContactsManager.RELATION_UNKNOWN) {
                    // The prefilled message introduces the sender by nickname, or is empty when
                    // the current user has no nickname.
                    String msg = SupperAppDoctorUtils.getNickName();
                    if (TextUtils.isEmpty(msg)) {
                        msg = "";
                    } else {
                        msg = "我是" + msg;
                    }
                    startVifiInfo(msg);
                } else {
                    // Asks the main activity, through a broadcast, to open a type 1 conversation
                    // with this contact. The name falls back to the controller's name when no user
                    // is loaded.
                    Intent intent = new Intent("main_activity.broadcast.action");
                    intent.putExtra("type", 1);
                    intent.putExtra("uin", mUin);
                    intent.putExtra("name", mUser != null ? mUser.getNickname() : mInfoControl.getName());
                    sendBroadcast(intent);
                }
                break;
            }
            case R.id.tv_go_back:
                onBackPressed();
                break;
            default:
                break;

        }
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
        mRigthTextToolBar.setTitle(R.string.contact_detail);
    }

    @Override
    public void onUserDetalInfoLoaded(final long nUin) {
        // The user is read by mUin rather than the callback's nUin, and on the callback's thread;
        // only the view update is posted to the UI thread.
        mUser = ChatStorageWrapper.instance().getUserInCache(mUin);
        TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initViews();
            }
        });
    }
}
