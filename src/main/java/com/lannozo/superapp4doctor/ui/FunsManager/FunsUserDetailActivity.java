/*
 * Shows the detail screen of one follower identified by an open id: name, avatar, remark and
 * follower group from FunsGroupDataManager, a patient archive row, a phone number and a button to
 * chat in the follower's service group. onCreate reads the open id and group id from the intent,
 * starts a background HandlerThread whose Handler mOther runs the Runnable fields, and then builds
 * the views. Network replies come back through NetManagerResponseHandler callbacks, which either
 * post more work to mOther or switch to the UI thread. The chat button walks a chain: check
 * membership, join if needed, fetch the group name and members, then look for the group in the
 * cache and open GroupChatActivity. Moving the follower to another group goes through
 * SelectListActivity, onActivityResult and moveFunsGroup, and the outcome arrives through the
 * IFunsTaskListener registration.
 */
package com.lannozo.superapp4doctor.ui.FunsManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.Messages.UserManager;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.data.UpdateTimeStamp;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.data.UserInfoUpdate;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsGroup;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsUser;
import com.lannozo.superapp4doctor.plugins.FunsManager.FunsGroupDataManager;
import com.lannozo.superapp4doctor.ui.MedicalRecord.AddPatientInfoActivity;
import com.lannozo.superapp4doctor.ui.MedicalRecord.MedicalRecordActivity;
import com.lannozo.superapp4doctor.ui.chatting.GroupChatActivity;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.ui.common.SelectListActivity;
import com.lannozo.superapp4doctor.utils.CKeyWrapper;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The activity is registered as an IFunsTaskListener with FunsGroupDataManager from onCreate until
 * onDestroy, which is how onMoveFunsUserResult reaches it.
 */
public class FunsUserDetailActivity extends BaseActivity implements FunsGroupDataManager.IFunsTaskListener
{
    /**
     * Request codes that onActivityResult tells apart: 1 for the add-patient screen and 2 for the
     * group selector.
     */
    public static final int REQUEST_CODE_ADDPATIENTINFO = 1;
    public static final int REQUEST_CODE_SELECT_FUNS_GROUP = 2;
    /**
     * Intent extra keys read in onCreate; the open id extra identifies the follower for the rest
     * of the screen.
     */
    public static String KEY_FUNS_OPEN_ID = "open_id";
    public static String KEY_FUNS_GROUP_ID = "group_id";

    private FrescoImageView mIvAvatar;
    private TextView mTvName;
    private TextView mTvDetail;
    private RelativeLayout mGroupNameLayout;
    private TextView mGroupName;
    private LinearLayout llGroupLayout;
    private LinearLayout llPhoneLayout;
    private TextView tvPaintPhone;
    private ImageButton btnCallPhone;
    private RelativeLayout rlSendMsg;
    private Button btnSendMsg;
    private View mPatientView;
    private LayoutInflater mInflater;
    /**
     * Follower open id from the intent, used for the FunsGroupDataManager lookup, the service
     * group query and the group move.
     */
    private String mOpenId = "";
    /**
     * Key derived from mOpenId by CKeyWrapper in onCreate; it is used for every patient archive
     * lookup and is passed as the openid extra to the record screens.
     */
    private String mMedicalKey = "";
    /**
     * Follower group id, -1 until known. initViews overwrites it from the stored follower, and
     * showSelectFunsGroup uses it to preselect the current group.
     */
    private int mGroupId = -1;

    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    /**
     * Uin returned by the service group query; runUpdatePaintPhone reads this user's company
     * phone.
     */
    private long mPaintUin;
    /**
     * Service group found by queryGroupidByTeamidOpenid. It stays 0 when none is returned, and in
     * that case the send-message row stays hidden.
     */
    private long mServiceGroupId;
    /**
     * Filled by runGetGroupMembers and read by runGetGroupMemberInfo, both of which run on the
     * mOther looper.
     */
    private List<Long> lstUins;
    private List<User> listUsers;
    private long mTeamId;
    /**
     * Background thread started in onCreate and quit in onDestroy. mOther posts to its looper, so
     * the Runnables posted there run one at a time, in post order.
     */
    HandlerThread        handlerthread;
    private Handler         mOther;

    /**
     * Holds the last membership answer from isUserInGroup.
     */
    private boolean bExist = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funs_manager_user_detail);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTeamId = SupperAppDoctorUtils.getTeamId();

        Intent intent = getIntent();
        // Without an intent there is no open id, so the screen closes before the worker thread or
        // the listener are set up; the null check on handlerthread in onDestroy covers this path.
        if(intent == null)
        {
            finish();
            return;
        }
        mOpenId = intent.getStringExtra(KEY_FUNS_OPEN_ID);
        mGroupId = intent.getIntExtra(KEY_FUNS_GROUP_ID, -1);
        mMedicalKey = CKeyWrapper.getOpenIdKey(mOpenId , 1);
        // The worker thread must be running before init, because init issues the service group
        // query whose reply posts Runnables to mOther.
        handlerthread = new HandlerThread("MyThread");
        handlerthread.start();
        mOther = new Handler(handlerthread.getLooper());

        findView();
        // Registered before init; removeListener in onDestroy undoes it.
        FunsGroupDataManager.getInstance().addListener(this);
        init();
    }

    private void findView() {
        mIvAvatar = (FrescoImageView) findViewById(R.id.iv_avatar);
        mTvName = (TextView) findViewById(R.id.tv_name);
        mTvDetail = (TextView) findViewById(R.id.tv_information);
        llGroupLayout = (LinearLayout)findViewById(R.id.ll_group_label);
        llGroupLayout.setVisibility(View.VISIBLE);
        llPhoneLayout = (LinearLayout)findViewById(R.id.ll_patient_phone);
        // The phone row stays hidden until runUpdatePaintPhone finds a non-empty phone.
        llPhoneLayout.setVisibility(View.GONE);
        tvPaintPhone = (TextView)findViewById(R.id.tv_patient_phone);
        btnCallPhone = (ImageButton)findViewById(R.id.ib_phone);
        mGroupNameLayout = (RelativeLayout)findViewById(R.id.rl_item_group);
        mGroupName = (TextView)findViewById(R.id.tv_group_name);
        rlSendMsg = (RelativeLayout)findViewById(R.id.rl_btn_send_msg);
        btnSendMsg = (Button) findViewById(R.id.btn_msg_chat);
    }

    /**
     * Order: toolbar, patient row, follower header, and last the send-message row with its network
     * query.
     */
    private void init() {
        initToolbar();
        addPatients();
        initViews();

        initSendMsgLayout();
    }

    private void initSendMsgLayout()
    {
        // Hidden until the query reports a non-zero service group id.
        rlSendMsg.setVisibility(View.GONE);
        NetManagerWrapper.instance().queryGroupidByTeamidOpenid(mTeamId, mOpenId, new NetManagerResponseHandler(){
            public void onQueryGroupidByTeamidOpenid(long lID, int nRet, long  uin,
                                                     long groupId){
                super.onQueryGroupidByTeamidOpenid(lID, nRet, uin, groupId);
                // The two ids are handled separately: a zero group id keeps chat hidden, while a
                // non-zero uin still loads the phone.
                if(ErrorCode.isResultSuccess(nRet))
                {
                    if(groupId != 0)
                    {
                        mServiceGroupId = groupId;
                        // The view change goes through runOnUiThread, so it runs on the UI thread
                        // whatever thread delivers the reply.
                        FunsUserDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (rlSendMsg != null) {
                                    rlSendMsg.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }

                    if(uin != 0)
                    {
                        mPaintUin = uin;
                        // The cache lookup runs on the worker thread. A cache miss triggers a user
                        // info fetch that stores the result before the phone refresh; a hit
                        // refreshes the phone at once.
                        mOther.post(new Runnable() {
                            @Override
                            public void run() {
                                User mUser = ChatStorageWrapper.instance().getUserInCache(mPaintUin);
                                if (mUser == null) {
                                    NetManagerWrapper.instance().getUserInfoUpdate(mPaintUin, new NetManagerResponseHandler() {
                                        public void onGetUserInfoUpdate(long lID, int nRet, List<UserInfoUpdate> listUpdate) {
                                            super.onGetUserInfoUpdate(lID, nRet, listUpdate);
                                            ChatStorageWrapper.instance().updateUser(listUpdate);
                                            FunsUserDetailActivity.this.runOnUiThread(runUpdatePaintPhone);
                                        }
                                    });
                                } else {
                                    FunsUserDetailActivity.this.runOnUiThread(runUpdatePaintPhone);
                                }
                            }
                        });
                    }
                }
            }
        });

        btnSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog is closed on each failure branch below and, on success, by
                // runAddServiceGroup once it opens the chat or gives up.
                showNormalProgressDlg("请稍候...");

                // lRet tells whether the request was issued, and the reply's nRet tells whether
                // the server answered with success; both are checked.
                long lRet = NetManagerWrapper.instance().isUserInGroup(LocalStorage.getCurUin(), mServiceGroupId, new NetManagerResponseHandler() {
                    @Override
                    public void onIsUserInGroup(long lID, int nRet, boolean isInGroup) {
                        super.onIsUserInGroup(lID, nRet, isInGroup);
                        if (ErrorCode.isResultFailed(nRet)) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.neterr), Toast.LENGTH_SHORT).show();
                            dissmisNormalProgressDlg();
                        } else {
                            bExist = isInGroup;
                            // Not yet a member: join first, then load the group name and members
                            // before opening the chat. Already a member: go straight to the cache
                            // lookup.
                            if(!isInGroup) {
                                long lRet = NetManagerWrapper.instance().joinGroup(mServiceGroupId, new NetManagerResponseHandler() {
                                    public void onJoinGroup(long lID, int nResult) {
                                        super.onJoinGroup(lID, nResult);
                                        if (ErrorCode.isResultFailed(nResult)) {
                                            Toast.makeText(getApplicationContext(), "加入服务组失败", Toast.LENGTH_SHORT).show();
                                            dissmisNormalProgressDlg();
                                        } else {
                                            // Both run on the same worker looper, so the group
                                            // name request goes out before the member request.
                                            mOther.post(runGetGroupInfo);
                                            mOther.post(runGetGroupMembers);
                                        }
                                    }
                                });

                                if (ErrorCode.isReturnFailed(lRet)) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.neterr), Toast.LENGTH_SHORT).show();
                                    dissmisNormalProgressDlg();
                                }
                            }else{
                                mOther.post(runAddServiceGroup);
                            }
                        }
                    }
                });

                // The request was not issued, so the dialog is closed here instead of in the
                // reply.
                if (ErrorCode.isReturnFailed(lRet)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.neterr), Toast.LENGTH_SHORT).show();
                    dissmisNormalProgressDlg();
                }
            }
        });
    }

    /**
     * Runs on the UI thread. It reads the cached user for mPaintUin and, only when that user's
     * company phone is non-empty, shows the phone row and wires the call button to that number. A
     * missing user, company or phone leaves the row hidden.
     */
    Runnable runUpdatePaintPhone = new Runnable() {
        @Override
        public void run() {
            User mUser = ChatStorageWrapper.instance().getUserInCache(mPaintUin);
            if (mUser != null) {
                UserCompany company = mUser.getUserCompany();
                if (company != null) {
                    final String strPhone = company.getPhone();
                    if (strPhone != null && !strPhone.equals("")) {
                        if (llPhoneLayout != null) {
                            llPhoneLayout.setVisibility(View.VISIBLE);
                        }
                        if(tvPaintPhone != null){
                            tvPaintPhone.setText(strPhone);
                        }
                        if (btnCallPhone != null) {
                            btnCallPhone.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // ACTION_CALL places the call directly, unlike ACTION_DIAL,
                                    // which only opens the dialer; it needs the CALL_PHONE
                                    // permission.
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri
                                            .parse("tel:" + strPhone));
                                    FunsUserDetailActivity.this.startActivity(intent);
                                }
                            });
                        }
                    }
                }
            }
        }
    };

    /**
     * Asks for the service group's name with a null handler, so nothing here waits on the reply;
     * runAddServiceGroup later looks for the group in ChatStorageWrapper's cache.
     */
    Runnable runGetGroupInfo = new Runnable() {
        @Override
        public void run() {
            List<Long> lstGroup = new ArrayList<>();
            lstGroup.add(mServiceGroupId);
            NetManagerWrapper.instance().getGroupsName(lstGroup, null);
        }
    };

    /**
     * Loads the members of the service group. On success it rebuilds lstUins and listUsers, with
     * one User per member whose type is the member's identity. It then stores the members and
     * users, asks UserManager to check those users for updates, and queues runAddServiceGroup
     * last.
     */
    Runnable runGetGroupMembers = new Runnable() {
        @Override
        public void run() {
            long lRet = NetManagerWrapper.instance().getGroupMembers(mServiceGroupId, 0, true, new NetManagerResponseHandler() {
                public void onGetGroupMembers(long lID, int nResult, final long groupId, final List<GroupMember> users) {
                    super.onGetGroupMembers(lID, nResult, groupId, users);
                    if (ErrorCode.isResultFailed(nResult)) {
                        Toast.makeText(getApplicationContext(), "加入服务组失败", Toast.LENGTH_SHORT).show();
                        dissmisNormalProgressDlg();
                    } else {
                        lstUins = new ArrayList<>();
                        listUsers = new ArrayList<>();
                        for (GroupMember groupMember : users) {
                            lstUins.add(groupMember.getUin());
                            User user = new User();

                            user.setUserType(groupMember.getIdentity());
                            user.setId(groupMember.getUin());
                            listUsers.add(user);
                        }

                        // Posted before runAddServiceGroup below, so on the single worker looper
                        // the member info request goes out first.
                        mOther.post(runGetGroupMemberInfo);
                        ChatStorage.instance().updateGroupMember(groupId, users, true);
                        ChatStorage.instance().saveUser(listUsers);
                        UserManager userManager = new UserManager();
                        userManager.checkUserInfoUpdate(listUsers);
                        mOther.post(runAddServiceGroup);
                    }
                }
            });

            if (ErrorCode.isReturnFailed(lRet)) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.neterr), Toast.LENGTH_SHORT).show();
                dissmisNormalProgressDlg();
            }
        }
    };

    /**
     * Asks for detailed info on the collected member uins with a null handler; it does nothing
     * while lstUins has not been filled.
     */
    Runnable runGetGroupMemberInfo = new Runnable() {
        @Override
        public void run() {
            if (lstUins != null) {
                NetManagerWrapper.instance().getGroupMemberInfo(mServiceGroupId, lstUins, null);
            }
        }
    };

    /**
     * Counts delayed retries of runAddServiceGroup. Once it reaches 1, a missing group is reported
     * at once instead of being waited for.
     */
    int iCount = 0;
    /**
     * Looks for the service group in the cache. Trace: on the first run with no group and iCount
     * 0, iCount becomes 1 and a retry is posted after 500 ms. If the group is still missing on the
     * next run, a toast shows and the dialog closes. A found group opens GroupChatActivity with
     * its name, its id, conversation type 0 and group type 2.
     */
    Runnable runAddServiceGroup = new Runnable() {
        @Override
        public void run() {
            Group group = ChatStorageWrapper.instance().getGroupInCache(mServiceGroupId);
            if(group == null && iCount < 1){
                iCount++;
                mOther.postDelayed(runAddServiceGroup, 500);
            }else {
                if (group == null) {
                    Toast.makeText(getApplicationContext(), "未加入服务组", Toast.LENGTH_SHORT).show();
                    dissmisNormalProgressDlg();
                } else {
                    Intent intent = new Intent(getApplicationContext(), GroupChatActivity.class);
                    intent.putExtra("conversation_name", group.getName());
                    intent.putExtra("conversation_id", group.getId());
                    intent.putExtra("conversation_type", 0);
                    intent.putExtra("group_type", 2);
                    startActivity(intent);
                    dissmisNormalProgressDlg();
                }
            }
        }
    };

    private void initToolbar() {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        // The left toolbar button acts like the system back key.
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FunsUserDetailActivity.this.onBackPressed();
            }
        });
        mRigthTextToolBar.setTitle(R.string.funs_user_detail);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the patient row from stored archives, so changes made on the record or
        // add-patient screens show when the user returns. Only the name, sex icon and age text
        // change here; visibility is left as it is.
        PatientArchives archives = ChatStorage.instance().getPatientArchives(SupperAppDoctorUtils.getTeamId(), mUin, mMedicalKey);
        if (archives != null) {
            setPatientItemData(mPatientView, archives.getName(), archives.getSex(), archives.getBirthday());
        }
    }

    /**
     * Shows an edit dialog prefilled with strCurText and a live character count. nFilterBit
     * selects input filters: FILTER_BIT_LENGTH caps input at 20 characters and FILTER_BIT_NUMBER
     * accepts digits only. A confirmed non-empty value is written to tvOut and passed to
     * updateUserRemark for mUin.
     */
    private void editTextDialog(String strTile, String strCurText, int nFilterBit, final TextView tvOut) {
        // A null text or title becomes an empty string, so the length and selection calls below
        // have a value to work on.
        if (strCurText == null) {
            strCurText = "";
        }
        if (strTile == null) {
            strTile = "";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strTile);

        LayoutInflater inflater = this.getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_dialog_edit, null);
        final EditText etEditText = (EditText) layout.findViewById(R.id.text_to_edit);
        RelativeLayout rlLayout = (RelativeLayout) layout.findViewById(R.id.statistics_layout);
        rlLayout.setVisibility(View.VISIBLE);

        final TextView tvMaxLength = (TextView) layout.findViewById(R.id.max_length);
        tvMaxLength.setText(Integer.toString(30));
        final TextView tvCurrentLength = (TextView) layout.findViewById(R.id.current_length);
        tvCurrentLength.setText(Integer.toString(strCurText.length()));

        // The first pass counts the chosen bits to size the array, and the second pass fills it in
        // the same order. Example: nFilterBit 3 gives two filters, the length filter at index 0
        // and the digit filter at index 1; nFilterBit 0 gives an empty array, which sets no
        // filters.
        int nFilterNum = 0;
        if ((nFilterBit & FILTER_BIT_LENGTH) > 0) {
            ++nFilterNum;
        }
        if ((nFilterBit & FILTER_BIT_NUMBER) > 0) {
            ++nFilterNum;
        }
        InputFilter[] filterArray = new InputFilter[nFilterNum];
        nFilterNum = 0;
        if ((nFilterBit & FILTER_BIT_LENGTH) > 0) {
            filterArray[nFilterNum] = new InputFilter.LengthFilter(20);
            ++nFilterNum;
        }

        if ((nFilterBit & FILTER_BIT_NUMBER) > 0) {
            // If any char in the inserted chunk is not a digit, the filter returns an empty
            // replacement and the whole chunk is rejected; returning null keeps the input as
            // typed. Pasting a text that contains one letter therefore inserts nothing.
            filterArray[nFilterNum] = new InputFilter() {
                public CharSequence filter(CharSequence source, int start,
                                           int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };
        }

        etEditText.setFilters(filterArray);

        etEditText.setText(strCurText);
        etEditText.setSelection(strCurText.length());

        etEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The count is updated after every edit, so it follows the filtered text.
                tvCurrentLength.setText(Integer.toString(s.length()));
            }
        });

        builder.setView(layout);
        // Null listeners here; the real positive handler is attached in onShow.
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", null);

        final AlertDialog alertDialog = builder.create();

        // The positive button exists only once the dialog is shown. Replacing its click listener
        // at that point stops the default auto-dismiss, so empty input shows a toast and keeps the
        // dialog open; only a non-empty value closes it.
        DialogInterface.OnShowListener listener = new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (b != null) {
                    b.setOnClickListener(new View.OnClickListener() {
                        public void onClick(android.view.View v) {
                            String strRemark = etEditText.getText().toString();

                            if (strRemark.length() > 0 && tvOut != null) {
                                tvOut.setText(strRemark);
                                updateUserRemark(mUin, strRemark);
                                alertDialog.dismiss();
                            } else {
                                Toast toast = Toast.makeText(FunsUserDetailActivity.this, getString(R.string.empty_input), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    });
                }
            }
        };

        alertDialog.setOnShowListener(listener);

        alertDialog.show();
    }

    /**
     * Saves a remark for lUin in a chain of network steps. It fetches the latest user info using
     * the cached timestamps, attaches the remark for the current team to the company data, and
     * uploads it with updateOtherUserCompany. It then fetches user info again so the cache picks
     * up the change. A failed step or an empty update list ends the chain without any message.
     */
    private void updateUserRemark(final long lUin, final String strRemark) {
        List<UpdateTimeStamp> listTimeStamp = new ArrayList();
        UpdateTimeStamp stamp = new UpdateTimeStamp();
        stamp.setUin(lUin);
        // With no cached user, the stamp carries only the uin, and its other fields keep the
        // UpdateTimeStamp defaults.
        User user = ChatStorage.instance().getUserInCache(lUin);
        if (user != null) {
            stamp.setBaseTimeStamp(user.getBaseTimeStamp());
            stamp.setAddressTimeStamp(user.getAddressTimeStamp());
            stamp.setPicTimeStamp(user.getPicTimeStamp());
            stamp.setCompanyTimeStamp(user.getCompanyTimeStamp());
            stamp.setInfoTimeStamp(user.getInfoTimeStamp());
            stamp.setTimeStamp(user.getTimeStamp());
        }
        listTimeStamp.add(stamp);

        NetManagerWrapper.instance().getUserInfoUpdate(listTimeStamp, new NetManagerResponseHandler() {
            public void onGetUserInfoUpdate(long lID, int nRet, List<UserInfoUpdate> listUpdate) {
                super.onGetUserInfoUpdate(lID, nRet, listUpdate);
                if (ErrorCode.isResultFailed(nRet) || listUpdate.isEmpty()) {
                    return;
                }

                UserInfoUpdate updateInfo = listUpdate.get(0);
                UserCompany company = null;
                // Company data from the server is used when it changed. Otherwise the cached
                // company is reused, and an empty UserCompany is the last fallback, so setRemark
                // below has an object in every branch.
                if (updateInfo.isCompanyUpdated()) {
                    company = new UserCompany(updateInfo.getCompanyData());
                } else {
                    User user = ChatStorage.instance().getUserInCache(lUin);
                    if (user != null) {
                        company = user.getUserCompany();
                    }
                    if (company == null) {
                        company = new UserCompany();
                    }
                }
                company.setRemark(SupperAppDoctorUtils.getTeamId(), strRemark);
                NetManagerWrapper.instance().updateOtherUserCompany(lUin, company, new NetManagerResponseHandler() {
                    public void onUpdateOtherUserCompany(long lID, int nRet, long lUpdateTime) {
                        super.onUpdateOtherUserCompany(lID, nRet, lUpdateTime);
                        if (ErrorCode.isResultFailed(nRet)) {
                            return;
                        }

                        // Timestamps are read from the cache afresh rather than reusing the first
                        // stamp; the null handler means nothing here waits on this last fetch.
                        List<UpdateTimeStamp> listTimeStamp = new ArrayList();
                        UpdateTimeStamp stamp = new UpdateTimeStamp();
                        stamp.setUin(lUin);
                        User user = ChatStorage.instance().getUserInCache(lUin);
                        if (user != null) {
                            stamp.setBaseTimeStamp(user.getBaseTimeStamp());
                            stamp.setAddressTimeStamp(user.getAddressTimeStamp());
                            stamp.setPicTimeStamp(user.getPicTimeStamp());
                            stamp.setCompanyTimeStamp(user.getCompanyTimeStamp());
                            stamp.setInfoTimeStamp(user.getInfoTimeStamp());
                            stamp.setTimeStamp(user.getTimeStamp());
                        }
                        listTimeStamp.add(stamp);
                        NetManagerWrapper.instance().getUserInfoUpdate(listTimeStamp, null);
                    }
                });
            }
        });
    }

    private void addPatients() {
        // The assistant uin gets a description text instead of patient rows; any other uin gets
        // one patient row.
        if (mUin == Constant.SUPERAPP_ASSIST_UIN) {
            LinearLayout llPatientTitle = (LinearLayout) findViewById(R.id.ll_patient_title);
            llPatientTitle.setVisibility(View.GONE);
            LinearLayout llNameSet = (LinearLayout) findViewById(R.id.ll_name_set);
            llNameSet.setVisibility(View.GONE);
            TextView tvSuperAppDesc = (TextView) findViewById(R.id.tv_superapp_group);
            tvSuperAppDesc.setVisibility(View.VISIBLE);
        } else {
            LinearLayout lPatientList = (LinearLayout) findViewById(R.id.ll_patientlist);
            addPatientItem(lPatientList, mUin);
        }
    }

    /**
     * Builds the single patient row in mPatientView. Tapping it opens the medical record when an
     * archive is known locally or on the server, or else opens the add-patient screen for a
     * result. The row is first filled from local storage and then refreshed by a two-step server
     * query: the archive list for the abstract, then the full archive.
     */
    private void addPatientItem(LinearLayout lPatientList, final long lUin) {
        mPatientView = mInflater.inflate(R.layout.patient_item, lPatientList, false);
        LinearLayout llItem = (LinearLayout) mPatientView.findViewById(R.id.ll_patientlist_item);
        llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PatientArchives archives = ChatStorage.instance().getPatientArchives(SupperAppDoctorUtils.getTeamId(), mUin, mMedicalKey);
                if (archives != null) {
                    Intent intent = new Intent(FunsUserDetailActivity.this, MedicalRecordActivity.class);
                    intent.putExtra("archive_id", archives.getAbstract().getObjectID());
                    intent.putExtra("uin", lUin);
                    intent.putExtra("openid", mMedicalKey);
                    FunsUserDetailActivity.this.startActivity(intent);
                } else {
                    // No local archive, so the server is asked. A non-zero object id means an
                    // archive exists and the record opens. Otherwise AddPatientInfoActivity opens
                    // under REQUEST_CODE_ADDPATIENTINFO, and onActivityResult turns its result
                    // into the record screen. A failed reply does nothing.
                    NetManagerWrapper.instance().queryPatientArchivesList(SupperAppDoctorUtils.getTeamId(), lUin, mMedicalKey, 1, 0, Long.MAX_VALUE, new NetManagerResponseHandler() {
                        public void onQueryPatientArchivesList(long lID, int nRet, PatientArchives.Abstract abstra) {
                            if (ErrorCode.isResultFailed(nRet)) {
                                return;
                            }
                            if (abstra != null && abstra.getObjectID() != 0) {
                                Intent intent = new Intent(FunsUserDetailActivity.this, MedicalRecordActivity.class);
                                intent.putExtra("archive_id", abstra.getObjectID());
                                intent.putExtra("uin", lUin);
                                intent.putExtra("openid", mMedicalKey);
                                FunsUserDetailActivity.this.startActivity(intent);
                            } else {
                                Intent intent = new Intent(FunsUserDetailActivity.this, AddPatientInfoActivity.class);
                                intent.putExtra("uin", lUin);
                                intent.putExtra("openid", mMedicalKey);
                                intent.putExtra("queryserver", false);
                                FunsUserDetailActivity.this.startActivityForResult(intent, REQUEST_CODE_ADDPATIENTINFO);
                            }
                        }
                    });
                }
            }
        });

        PatientArchives archives = ChatStorage.instance().getPatientArchives(SupperAppDoctorUtils.getTeamId(), mUin, mMedicalKey);
        if (archives != null) {
            setPatientItemVisible(mPatientView, archives.getSex() != 0, isBirthdayVisible(archives.getBirthday()));
            setPatientItemData(mPatientView, archives.getName(), archives.getSex(), archives.getBirthday());
        } else {
            // No local archive: a placeholder label with sex and age hidden, and the whole row
            // hidden until the server reply decides. Each reply path below makes the row visible
            // again.
            String strName = "填写患者资料";
            setPatientItemVisible(mPatientView, false, false);
            setPatientItemData(mPatientView, strName, 0, null);
            mPatientView.setVisibility(View.GONE);

        }

        lPatientList.addView(mPatientView);

        // Refreshes from the server even when a local archive was shown. A failure or a null
        // abstract reveals the row as it is. Success saves the full archive and updates the row.
        NetManagerWrapper.instance().queryPatientArchivesList(SupperAppDoctorUtils.getTeamId(), lUin, mMedicalKey, 1, 0, Long.MAX_VALUE, new NetManagerResponseHandler() {
            public void onQueryPatientArchivesList(long lID, int nRet, PatientArchives.Abstract abstra) {
                if (ErrorCode.isResultFailed(nRet)) {
                    mPatientView.setVisibility(View.VISIBLE);
                    return;
                }

                if (abstra == null) {
                    mPatientView.setVisibility(View.VISIBLE);
                    return;
                }

                NetManagerWrapper.instance().queryPatientArchives(abstra.getObjectID(), new NetManagerResponseHandler() {
                    public void onQueryPatientArchives(long lID, int nRet, PatientArchives archives) {
                        if (ErrorCode.isResultFailed(nRet)) {
                            mPatientView.setVisibility(View.VISIBLE);
                            return;
                        }

                        if (archives == null) {
                            mPatientView.setVisibility(View.VISIBLE);
                            return;
                        }

                        // A patient uin of 0 from the server is replaced by lUin before the
                        // archive is saved locally.
                        if (archives.getAbstract().getPatientUin() == 0) {
                            archives.getAbstract().setPatientUin(lUin);
                        }
                        ChatStorage.instance().savePatientArchives(archives);
                        setPatientItemData(mPatientView, archives.getName(), archives.getSex(), archives.getBirthday());
                        setPatientItemVisible(mPatientView, archives.getSex() != 0, isBirthdayVisible(archives.getBirthday()));
                        mPatientView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Null, empty and "0" count as no birthday; any other string counts, even one that later fails
     * to parse.
     */
    private boolean isBirthdayVisible(String strBirthday) {
        if (strBirthday == null || strBirthday.equals("") || strBirthday.equals("0")) {
            return false;
        }
        return true;
    }

    /**
     * Shows or hides the sex icon, and the age value together with its unit; bAge toggles both age
     * views at once.
     */
    void setPatientItemVisible(View view, boolean bSex, boolean bAge) {
        ImageView ivSex = (ImageView) view.findViewById(R.id.iv_patient_detail_sex);
        TextView textView = (TextView) view.findViewById(R.id.tv_patient_detail_age);
        TextView textViewUnit = (TextView) view.findViewById(R.id.tv_patient_detail_age_unit);

        if (bSex) {
            ivSex.setVisibility(View.VISIBLE);
        } else {
            ivSex.setVisibility(View.GONE);

        }

        if (bAge) {
            textView.setVisibility(View.VISIBLE);
            textViewUnit.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
            textViewUnit.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the row's name, sex icon and age without changing visibility. Sex code 1 picks the
     * male icon, 2 the female icon, and any other value the unknown icon. A null view does
     * nothing.
     */
    private void setPatientItemData(View view, String strName, int nSex, String strBirth) {
        if (view != null) {
            TextView patient = (TextView) view.findViewById(R.id.tv_patient_name2);
            ImageView ivSex = (ImageView) view.findViewById(R.id.iv_patient_detail_sex);
            TextView textView = (TextView) view.findViewById(R.id.tv_patient_detail_age);
            TextView textViewUnit = (TextView) view.findViewById(R.id.tv_patient_detail_age_unit);

            if (nSex == 1) {
                ivSex.setImageDrawable(getResources().getDrawable(R.drawable.contacts_info_male));
            } else if (nSex == 2) {
                ivSex.setImageDrawable(getResources().getDrawable(R.drawable.contacts_famale));
            } else {
                ivSex.setImageDrawable(getResources().getDrawable(R.drawable.unknown));
            }

            // Birth strings use the yyyy.MM.dd pattern. parse with a ParsePosition returns null
            // instead of throwing when the text doesn't match, and getAge turns null into 0. A
            // null birth string leaves the old age text in place.
            if (strBirth != null) {
                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy.MM.dd");
                Date date = timeFormat.parse(strBirth, new ParsePosition(0));
                textView.setText("" + getAge(date));
            }

            // A null or empty name keeps whatever label the row already shows, such as the
            // placeholder.
            if (strName != null && !strName.equals("")) {
                patient.setText(strName);
            }
        }
    }

    /**
     * Age in whole years, or 0 for a null or future date. The year difference is reduced by one if
     * today's month and day are still before the birth month and day. For example, born on May 20
     * with today on March 1 gives the year difference minus one.
     */
    private int getAge(Date dateOfBirth) {
        int age = 0;

        Calendar born = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        if (dateOfBirth != null) {
            now.setTime(new Date());
            born.setTime(dateOfBirth);
            if (born.after(now)) {
                age = 0;
            } else {
                age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);

                if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                        || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                        && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
                    age -= 1;
                }
            }
        }

        return age;
    }

    /**
     * Plays the slide-out animation pair; overridePendingTransition right after finish applies to
     * this closing transition.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * Fixed short name this activity reports through the BaseActivity override.
     */
    @Override
    public String getActiveShortName() {
        return "a_fud";
    }

    /**
     * Fills the header from the cached follower record. Defaults let the screen render without
     * one: the open id stands in as the name, and the avatar, remark and group name stay empty.
     * When the record exists, its group id replaces the one from the intent. onMoveFunsUserResult
     * calls this again so the new group shows.
     */
    private void initViews()
    {
        CFunsUser funsUser = FunsGroupDataManager.getInstance().getFunsUser(mOpenId);
        String nickName = mOpenId;
        String headUrl = "";
        String remark = "";
        String groupName = "";
        if(funsUser != null)
        {
            nickName = funsUser.getmNickName();
            headUrl = funsUser.getShowUrl();
            remark = funsUser.getmRemark();
            mGroupId = funsUser.getmGroupId();
            groupName = FunsGroupDataManager.getInstance().getFunsGroupName(mGroupId);
        }
        // An empty url leaves the avatar as it is.
        if (mIvAvatar != null && !TextUtils.isEmpty(headUrl)) {
            mIvAvatar.setImageURI(Uri.parse(headUrl));
        }
        if(mTvName != null)
        {
            mTvName.setText(nickName);
        }
        // The remark view is only made visible when a remark exists; an empty remark leaves its
        // visibility untouched.
        if(mTvDetail != null && !TextUtils.isEmpty(remark))
        {
            mTvDetail.setText(remark);
            mTvDetail.setVisibility(View.VISIBLE);
        }
        if (mGroupName != null) {
            mGroupName.setText(groupName);
        }
        if (mGroupNameLayout != null) {
            // Tapping the group row opens the group picker.
            mGroupNameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectFunsGroup();
                }
            });
        }
        if (mTvDetail != null) {
            mTvDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    /**
     * The shared group list is loaded and sorted under the lock. Groups with a name are kept in
     * mGroupList in option order, and moveFunsGroup later picks a group from it by the returned
     * position. choosePos stays 0 if the current group id is not found.
     */
    private void showSelectFunsGroup()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        ArrayList<String> groupNameList = new ArrayList<>();
        int choosePos = 0;
        synchronized (mGroupListLock)
        {
            List<CFunsGroup> orgList = FunsGroupDataManager.getInstance().getFunsGroupOrgList();
            mGroupList = new ArrayList<>();
            if (orgList != null) {
                Collections.sort(orgList);
                for (CFunsGroup data : orgList)
                {
                    String tempName = data.getmGroupName().trim();
                    if (TextUtils.isEmpty(tempName))
                    {
                        continue;
                    }
                    groupNameList.add(tempName);
                    mGroupList.add(data);
                    if(data.getmGroupId() == mGroupId)
                    {
                        choosePos = mGroupList.size() - 1;
                    }
                }
            }
        }
        // SelectListActivity receives the title, the option names and the preselected position;
        // its reply comes back under REQUEST_CODE_SELECT_FUNS_GROUP.
        intent.setClass(this, SelectListActivity.class);
        bundle.putString("KEY_TITLE", getString(R.string.funs_group_choose));
        bundle.putStringArrayList("KEY_OPTION_LIST", groupNameList);
        bundle.putInt("KEY_POSITION", choosePos);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FUNS_GROUP);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode -1 is Activity.RESULT_OK. After patient info is added, the row is filled from
        // the returned extras and the new archive opens in MedicalRecordActivity. After a group is
        // picked, the chosen name and position go to moveFunsGroup.
        if (resultCode == -1 && requestCode == REQUEST_CODE_ADDPATIENTINFO && data != null) {
            String strName = data.getStringExtra("name");
            int nSex = data.getIntExtra("sex", 0);
            String strBirthday = data.getStringExtra("birthday");
            long lArchiveID = data.getLongExtra("archiveid", 0);
            long lUin = data.getLongExtra("uin", 0);
            setPatientItemVisible(mPatientView, nSex != 0, isBirthdayVisible(strBirthday));
            setPatientItemData(mPatientView, strName, nSex, strBirthday);

            Intent intent = new Intent(this, MedicalRecordActivity.class);
            intent.putExtra("archive_id", lArchiveID);
            intent.putExtra("uin", lUin);
            intent.putExtra("openid", mMedicalKey);
            startActivity(intent);
        }
        else if (resultCode == -1 && requestCode == REQUEST_CODE_SELECT_FUNS_GROUP && data != null)
        {
            String selectContent = data.getStringExtra("KEY_CONTENT_SELECT");
            // -1 when the picker returns no position.
            int selectPos = data.getIntExtra("KEY_POS_SELECT", -1);
            moveFunsGroup(selectContent, selectPos);
        }
    }

    /**
     * Maps the picked position to a group id under the same lock that showSelectFunsGroup used to
     * build mGroupList, then starts an asynchronous move. Trace: pos -1 passes the first check but
     * fails pos >= 0, so toGroupId stays -1 and isValidGroup judges it. The move result arrives in
     * onMoveFunsUserResult.
     */
    private void moveFunsGroup(String newName, int pos)
    {
        showNormalProgressDlg("请稍后");
        int toGroupId = -1;
        synchronized (mGroupListLock)
        {
            if (TextUtils.isEmpty(newName) || (pos >= mGroupList.size()))
            {
                return;
            }

            if (!TextUtils.isEmpty(newName) && (pos < mGroupList.size()) && pos >= 0)
            {
                CFunsGroup group = mGroupList.get(pos);
                if (group != null)
                {
                    toGroupId = group.getmGroupId();
                }
            }
        }

        // An id that isValidGroup rejects ends here with the dialog closed; a valid id keeps the
        // dialog open until onMoveFunsUserResult.
        if (CFunsGroup.isValidGroup(toGroupId))
        {

            FunsGroupDataManager.getInstance().ansyMoveFunsUser(mOpenId, toGroupId);
        }
        else
        {
            dissmisNormalProgressDlg();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters the listener so move results stop reaching this activity, then quits the
        // worker thread. quit discards messages still queued, so a pending Runnable, including a
        // delayed runAddServiceGroup retry, is dropped.
        FunsGroupDataManager.getInstance().removeListener(this);
        if (handlerthread != null) {
            handlerthread.quit();
        }
        super.onDestroy();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * Group list and follower info updates need no action on this screen.
     */
    @Override
    public void onTaskUpdateGroupListComplete(int nRet) {

    }

    @Override
    public void onTaskUpdateFunsInfoComplete(int nRet) {

    }

    @Override
    public void onMoveFunsUserResult(int nRet) {
        // Closes the move progress dialog and rebuilds the header on the main thread through
        // ThreadUtils, so the new group name shows.
        dissmisNormalProgressDlg();
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                initViews();
            }
        });

    }

    @Override
    public void onDataChange(int nRet) {

    }

    /**
     * Bits for editTextDialog's nFilterBit; they can be combined.
     */
    private static final int FILTER_BIT_LENGTH = 0x01;
    private static final int FILTER_BIT_NUMBER = 0x02;

    /**
     * Uin used for the assistant check, the patient archive calls and the remark update; starts at
     * 0.
     */
    private long mUin = 0;
    /**
     * Guards mGroupList, which showSelectFunsGroup rebuilds and moveFunsGroup indexes into.
     */
    private Object mGroupListLock = new Object();
    private List<CFunsGroup> mGroupList = new ArrayList<>();
}
