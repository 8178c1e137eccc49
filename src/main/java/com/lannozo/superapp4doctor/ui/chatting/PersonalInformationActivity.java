/*
 * Shows one contact's profile and lets the doctor act on it: the display name, avatar, a remark
 * kept per team, an optional phone row, a patient-archive row, and admin, group-nickname and
 * removal controls for the current group. onCreate reads the cached user and group data first,
 * then refines the screen from network callbacks and from a response handler that is registered in
 * onCreate and removed in onDestroy. The target uin, the group id, the remark, the group role and
 * the patient row view are held in fields. Dialogs, editor activities and async handlers read and
 * update those fields. Text typed in the editor activities comes back through onActivityResult,
 * which sends it on to the matching network call.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.PatientDetailActivity;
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
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.MedicalRecord.AddPatientInfoActivity;
import com.lannozo.superapp4doctor.ui.MedicalRecord.MedicalRecordActivity;
import com.lannozo.superapp4doctor.ui.common.BigPictureViewerActivity;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.ui.common.EditTextActivity;
import com.lannozo.superapp4doctor.utils.ContactsManager;
import com.lannozo.superapp4doctor.utils.DateTimeUtil;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PersonalInformationActivity extends BaseActivity
{
	/**
	 * Uin of the user whose profile is shown, taken from the "uin" intent extra. It is 0 when the
	 * extra is missing. Every lookup, network call and broadcast in this class is keyed on it.
	 */
	private long mUserUin = 0;
	/**
	 * Group the profile was opened from, taken from the "group_id" extra and 0 when absent. The
	 * admin, nickname and removal actions act on this group.
	 */
	private long mGroupId = 0;
    /**
     * Cached user record at creation time; null when the user is not in the cache, which the name
     * and avatar fallbacks in initView allow for.
     */
    private              User                        mUserInstance   = null;
	/**
	 * Self reference used as the Context and finish target inside anonymous listeners.
	 */
	private PersonalInformationActivity mInstance = null;
	/**
	 * Role of the user in mGroupId as read from the cached member. initView treats 2 as admin, and
	 * managerAdmin/managerAdminIdentify branch on 0 versus any other value, setting it to 2 or 0
	 * after a successful change.
	 */
	private int mIdentify = 0;
	/**
	 * Whether mUserUin is in the contact list; it decides if the P2P button opens a chat or starts
	 * a friend request.
	 */
	private boolean  mIsFriend               = false;
	private Button   mStartP2PChatBtn;
	private TextView mUserNick;
	private FrescoImageView           mUserLogo;
	private LayoutInflater            mInflater;
	private TextView                  mAdminManager;
	private RelativeLayout            mAdminManagerLayout;
	private TextView                  mGroupNickName;
	private TextView                  mJoinTime;
	private RelativeLayout            mRemoveGroupLayout;
	private RelativeLayout            mChangeUserGroupName;
    /**
     * Request code for AddPatientInfoActivity; the matching branch in onActivityResult fills the
     * patient row from the returned extras.
     */
    public static final int REQUEST_CODE_ADDPATIENTINFO = 1;
    /**
     * Intent extra naming which send-message row to show. Only ENTRY_TYPE_NEW selects the new
     * layout; a missing extra reads as 0 and selects the old one.
     */
    public static String PARAM_ENTRY_TYPE      = "entry_type";
    public static int    ENTRY_TYPE_NEW = 1;
    private Button      mBtnMsgChat;
    private RelativeLayout mRlNewSendMsg;
    private RelativeLayout mRlOldSendMsg;
    private TextView    mTvDetail;
    private Button      mBtnPhoneChat;
    private String  mGroupName;
    /**
     * Toolbar helper with a right-side text slot; initToolBar binds it to this activity and wires
     * the back button.
     */
    CToolBarHelper mRigthTextToolBar    = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    /**
     * Remark for the current team. After onCreate it is "" when there is none, but it stays null
     * if the user was not cached. Every reader tolerates null (editTextDialog maps it to "",
     * initView uses TextUtils.isEmpty).
     */
    private String mRemark;
    /**
     * The next three flags record which name sources are non-empty; initView computes them to pick
     * the display name, and the group-member callback reads mHasUserNickName.
     */
    private boolean mHasUserNickName  = true;
    private boolean mHasGroupNickName = true;
    private boolean mHasRemark = true;
    /**
     * Inflated patient row, shared by onResume, the archive query callbacks and onActivityResult.
     * It stays null for the assist account because addPatientItem never runs then.
     */
    private View              mPatientView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call below.
		this.setContentView(R.layout.activity_personal_information);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInstance = this;
        initToolBar();
        mTvDetail = (TextView) findViewById(R.id.tv_information);
        // Tapping the remark label opens the remark editor with only the 30-char length filter,
        // prefilled with mRemark rather than the placeholder text.
        mTvDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextDialog("编辑备注", mRemark, FILTER_BIT_LENGTH, mTvDetail);

            }
        });
        mBtnMsgChat = (Button) findViewById(R.id.btn_msg_chat);
        // Reads mUserNick when clicked, so it sends whatever name initView finally chose.
        mBtnMsgChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChat(mUserUin, mUserNick.getText().toString());
            }
        });
        mRlNewSendMsg = (RelativeLayout) findViewById(R.id.rl_new_send_msg);
        mRlOldSendMsg = (RelativeLayout) findViewById(R.id.rl_old_send_msg);
        // Entry type 1 shows the new send-message row and hides the old one; every other value
        // does the reverse.
        final int nType = getIntent().getIntExtra(PARAM_ENTRY_TYPE, 0);
        if (nType == ENTRY_TYPE_NEW) {
            mRlNewSendMsg.setVisibility(View.VISIBLE);
            mRlOldSendMsg.setVisibility(View.GONE);

        }
        else {
            mRlNewSendMsg.setVisibility(View.GONE);
            mRlOldSendMsg.setVisibility(View.VISIBLE);
        }
        final Intent intetn = getIntent();
        if (intetn == null)
        {
            finish();
            return;
        }

        // Both ids default to 0 when missing, which makes every later cache lookup miss.
        mUserUin = intetn.getLongExtra("uin", 0);
        mGroupId = intetn.getLongExtra("group_id", 0);
        mUserInstance = ChatStorageWrapper.instance().getUserInCache(mUserUin);
        // The remark and phone are filled here, before initView, because initView's display-name
        // fallback reads mRemark.
        if (mUserInstance != null)
        {
            final UserCompany company = mUserInstance.getUserCompany();
            if (company != null) {
                final String strRemark = company.getRemark(SupperAppDoctorUtils.getTeamId());
                String strUse = strRemark;
                // A null or empty remark shows the placeholder label and stores "" so later code
                // has a non-null value.
                if (strRemark == null || strRemark.equals("")) {
                    strUse = "添加备注";
                    mRemark = "";
                }
                else {
                    mRemark = strRemark;
                }
                mTvDetail.setText(strUse);
                final String strPatientPhone = company.getPhone();
                // The phone row stays hidden unless the company record has a non-empty phone; its
                // button starts an ACTION_CALL intent to that number.
                if (strPatientPhone != null && !strPatientPhone.equals("")) {
                    final LinearLayout llPatientPhone = (LinearLayout)findViewById(R.id.ll_patient_phone);
                    llPatientPhone.setVisibility(View.VISIBLE);
                    final TextView tvPhone = (TextView)findViewById(R.id.tv_patient_phone);
                    tvPhone.setText(strPatientPhone);
                    final ImageButton ibPhone = (ImageButton)findViewById(R.id.ib_phone);
                    ibPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strPatientPhone));
                            startActivity(intent);
                        }
                    });
                }
            }
            else {
                mTvDetail.setText("添加备注");
                mRemark = "";
            }
        }

		// Order matters: findView caches the views that initView writes to, and addPatients
		// creates mPatientView, which onResume uses next.
		findView();
		initView();
        addPatients();
        // Registers the shared response handler so later user-info updates for this uin refresh
        // the remark label; onDestroy removes it.
        initNetListener();

        // Asks the user-info manager to fetch this user; when the task completes the remark is
        // re-read from the cache. Failures reported in list form are ignored.
        UserInfoManager.getInstance().postGetUserInfoTask(mUserUin, new UserInfoManager.IUserManagerTaskListener() {
            public void onTaskComplete(final int nTaskId, final long lUserUin)
            {
               updateRemark();
            }
            public void onListTaskComplete(final int nTaskId, final List<Long> listFailInfo)
            {

            }
        });
	}

    /**
     * Binds the toolbar to this activity, makes its left button act as back, and sets the title.
     */
    private void initToolBar()
    {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener()
        {
            public void onClick(final View view)
            {
                onBackPressed();
            }
        });
        mRigthTextToolBar.setTitle("患者详情");
    }

    /**
     * Re-reads the cached user and refreshes the remark label, posted to the main thread so the
     * TextView is touched there whatever thread the task callback used.
     */
    private void updateRemark() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                mUserInstance = ChatStorageWrapper.instance().getUserInCache(mUserUin);
                if (mUserInstance != null)
                {
                    final UserCompany company = mUserInstance.getUserCompany();
                    if (company != null) {
                        String strUse = company.getRemark(SupperAppDoctorUtils.getTeamId());
                        // mRemark is overwritten only by a non-empty remark; an empty remark shows
                        // the placeholder label.
                        if (!TextUtils.isEmpty(strUse)) {
                            mRemark = strUse;
                        }
                        mTvDetail.setText(TextUtils.isEmpty(strUse) ? "添加备注" : strUse);
                    }
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, for example after editing the archive. It refreshes
        // the patient row from storage. When there is no stored archive the row is left as is, and
        // a null mPatientView is ignored by setPatientItemData.
        final PatientArchives archives = ChatStorage.instance().getPatientArchivesByUin(SupperAppDoctorUtils.getTeamId(), mUserUin);
        if (archives != null) {
            setPatientItemData(mPatientView, archives.getName(), archives.getSex(), archives.getBirthday());
        }
    }

    @Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregisters the handler added in initNetListener so it stops receiving updates after the
		// activity is gone.
		unInitNetListener();
	}

    /**
     * Bit flags for editTextDialog's nFilterBit: bit 1 caps the text at 30 chars, bit 2 allows
     * only digits; they can be OR-ed together.
     */
    private static final int FILTER_BIT_LENGTH = 0x0001;
    private static final int FILTER_BIT_NUMBER = 0x0002;
    /**
     * Builds an edit dialog with a live length counter and optional input filters. A non-empty
     * value is written to tvOut, saved as the remark on the server through updateUserRemark, and
     * stored in mRemark. Null title or text are treated as "".
     */
    private void editTextDialog(String strTile, String strCurText, int nFilterBit, final TextView tvOut)
    {
        if (strCurText == null) {
            strCurText = "";
        }
        String strTitleText = strTile;
        if (strTitleText == null) {
            strTitleText = "";
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strTitleText);
        final View view = this.getLayoutInflater().inflate(R.layout.fragment_dialog_edit, null);
        final EditText etEditText = (EditText) view.findViewById(R.id.text_to_edit);
        RelativeLayout rlLayout = (RelativeLayout) view.findViewById(R.id.statistics_layout);
        rlLayout.setVisibility(View.VISIBLE);
        final TextView tvMaxLength = (TextView) view.findViewById(R.id.max_length);
        final int MAX_LENGTH = 30;
        tvMaxLength.setText(Integer.toString(MAX_LENGTH));
        final TextView tvCurrentLength = (TextView) view.findViewById(R.id.current_length);
        tvCurrentLength.setText(Integer.toString(strCurText.length()));
        // Counts the set bits first to size the filter array, then fills it in a second pass. For
        // example, FILTER_BIT_LENGTH | FILTER_BIT_NUMBER gives an array of 2: the length filter,
        // then the digit filter.
        int nFilterNum = 0;
        if ((nFilterBit & FILTER_BIT_LENGTH) > 0) nFilterNum++;
        if ((nFilterBit & FILTER_BIT_NUMBER) > 0) nFilterNum++;
        InputFilter[] filterArray = new InputFilter[nFilterNum];
        nFilterNum = 0;
        if ((nFilterBit & FILTER_BIT_LENGTH) > 0) {
            filterArray[nFilterNum] = new InputFilter.LengthFilter(MAX_LENGTH);
            nFilterNum++;
        }
        if ((nFilterBit & FILTER_BIT_NUMBER) > 0) {
            filterArray[nFilterNum] = new InputFilter()
            {
                @Override
                public CharSequence filter(
                        final CharSequence source, final int start, final int end,
                        final Spanned dest, final int dstart, final int dend)
                {
                    // Any non-digit in the inserted range drops the whole insertion by returning
                    // ""; returning null keeps the input unchanged.
                    for (int i = start; i < end; i++)
                    {
                        if (!Character.isDigit(source.charAt(i)))
                        {
                            return "";
                        }
                    }
                    return null;
                }
            };
            nFilterNum++;
        }
        // Filters are installed before setText, so the initial text also goes through them.
        etEditText.setFilters(filterArray);
        etEditText.setText(strCurText);
        // Puts the cursor at the end of the prefilled text.
        final int selection = etEditText.getText().length();
        etEditText.setSelection(selection);
        etEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the counter in step with the text on every edit; the maximum shown beside
                // it is the fixed 30.
                tvCurrentLength.setText(Integer.toString(s.length()));
            }
        });
        builder.setView(view);
        builder.setNegativeButton("取消", null);
        // Null listeners here; the real positive-button handler is attached in onShow so the
        // dialog stays open on invalid input.
        builder.setPositiveButton("确定", null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the button only once the dialog is shown, which is why this
                // lookup sits in the show listener.
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reject empty input, keep the dialog open
                            String strUse = etEditText.getText().toString();
                            if (strUse.length() > 0 && tvOut != null) {
                                tvOut.setText(strUse);
                                // The label and mRemark change at once; the server update runs
                                // asynchronously and its result is not reported back to the user.
                                updateUserRemark(mUserUin, strUse);
                                mRemark = strUse;
                                alertDialog.dismiss();
                            }
                            else {
                                Toast toast = Toast.makeText(PersonalInformationActivity.this, getString(R.string.empty_input), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    });
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Saves a team remark for lUin in three network steps. First it sends the cached timestamps to
     * get the latest company data. Then it sets the remark on that data and uploads it. On success
     * it requests the user info again, passing no handler of its own. Any failure in the chain
     * ends it quietly.
     */
    private void updateUserRemark(long lUin, final String strRemark) {
        List<UpdateTimeStamp> listTimeStamp = new ArrayList<UpdateTimeStamp>();
        UpdateTimeStamp uts = new UpdateTimeStamp();
        uts.setUin(lUin);
        // When the user is not cached, the timestamp entry carries only the uin and keeps the
        // other fields at their defaults.
        User user = ChatStorage.instance().getUserInCache(lUin);
        if (user != null) {
            uts.setBaseTimeStamp(user.getBaseTimeStamp());
            uts.setAddressTimeStamp(user.getAddressTimeStamp());
            uts.setPicTimeStamp(user.getPicTimeStamp());
            uts.setCompanyTimeStamp(user.getCompanyTimeStamp());
            uts.setInfoTimeStamp(user.getInfoTimeStamp());
            uts.setTimeStamp(user.getTimeStamp());
        }
        listTimeStamp.add(uts);
        // Final copy of the uin so the anonymous handlers below can capture it.
        final long lUinGlue = lUin;
        NetManagerWrapper.instance().getUserInfoUpdate(listTimeStamp, new NetManagerResponseHandler() {
            @Override
            public void onGetUserInfoUpdate(long lID, int nRet, List<UserInfoUpdate> listInfo) {
                super.onGetUserInfoUpdate(lID, nRet, listInfo);
                // One timestamp entry was sent, so only the first returned entry is used.
                if (!ErrorCode.isResultFailed(nRet) && !listInfo.isEmpty()) {
                    UserCompany company = null;
                    UserInfoUpdate uiu = listInfo.get(0);
                    // Uses the server's company data when it changed, so the upload does not
                    // overwrite newer fields. Otherwise it falls back to the cached company, or to
                    // an empty one when neither exists.
                    if (uiu.isCompanyUpdated()) {
                        company = new UserCompany(uiu.getCompanyData());
                    } else {
                        User userInCache = ChatStorage.instance().getUserInCache(lUinGlue);
                        if (userInCache != null) {
                            company = userInCache.getUserCompany();
                        }
                        if (company == null) {
                            company = new UserCompany();
                        }
                    }
                    // Only the remark for the current team id is changed on the company object.
                    company.setRemark(SupperAppDoctorUtils.getTeamId(), strRemark);
                    NetManagerWrapper.instance().updateOtherUserCompany(lUinGlue, company, new NetManagerResponseHandler() {
                        @Override
                        public void onUpdateOtherUserCompany(long lID, int nRet,
                                                             long lUpdateTime) {
                            super.onUpdateOtherUserCompany(lID, nRet,
                                    lUpdateTime);
                            if (!ErrorCode.isResultFailed(nRet)) {
                                List<UpdateTimeStamp> listTimeStamp = new ArrayList<UpdateTimeStamp>();
                                UpdateTimeStamp uts = new UpdateTimeStamp();
                                uts.setUin(lUinGlue);
                                User user = ChatStorage.instance().getUserInCache(lUinGlue);
                                if (user != null) {
                                    uts.setBaseTimeStamp(user.getBaseTimeStamp());
                                    uts.setAddressTimeStamp(user.getAddressTimeStamp());
                                    uts.setPicTimeStamp(user.getPicTimeStamp());
                                    uts.setCompanyTimeStamp(user.getCompanyTimeStamp());
                                    uts.setInfoTimeStamp(user.getInfoTimeStamp());
                                    uts.setTimeStamp(user.getTimeStamp());
                                }
                                listTimeStamp.add(uts);
                                NetManagerWrapper.instance().getUserInfoUpdate(listTimeStamp, null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Long-lived handler for user-info updates. It is created once and re-registered if
     * initNetListener runs again.
     */
    private NetManagerResponseHandler mNetHandler = null;

    private void initNetListener() {
        if (mNetHandler == null) {
            mNetHandler = new NetManagerResponseHandler() {

                @Override
                public void onGetUserInfoUpdate(long lID, int nRet,
                                                final List<UserInfoUpdate> listInfo) {

                    // Updates for other users are skipped; the label is refreshed only when the
                    // returned list includes mUserUin.
                    if (!ErrorCode.isResultFailed(nRet)) {
                        boolean bExist = false;
                        for(UserInfoUpdate u : listInfo) {
                            if (u.getUin() == mUserUin) {
                                bExist = true;
                                break;
                            }
                        }
                        if (!bExist) return;
                        // Reads the cache instead of listInfo, relying on the cache already
                        // holding the new data. The placeholder and "" rules match onCreate.
                        final User userInCache = ChatStorage.instance().getUserInCache(mUserUin);
                        if (userInCache != null)
                        {
                            final UserCompany company = userInCache.getUserCompany();
                            if (company != null) {
                                final String strRemark = company.getRemark(SupperAppDoctorUtils.getTeamId());
                                String strUse = strRemark;
                                if (strRemark == null || strRemark.equals("")) {
                                    strUse = "添加备注";
                                    mRemark = "";
                                }
                                else {
                                    mRemark = strRemark;
                                }
                                mTvDetail.setText(strUse);
                            }
                            else {
                                mTvDetail.setText("添加备注");
                                mRemark = "";
                            }
                        }
                    }
                }
            };
        }
        NetManagerWrapper.instance().addNetManagerResponseHandler(mNetHandler);
    }

    /**
     * Removes the handler from the network wrapper; the field itself is kept.
     */
    private void unInitNetListener() {
        if (mNetHandler != null) {
            NetManagerWrapper.instance().removeNetManagerResponseHandler(mNetHandler);
        }
    }

    /**
     * Returns the first cached service group whose members include uin, in the order
     * getServiceGroup lists them, or null when there are none or none match. Groups missing from
     * the cache are skipped.
     */
    private Group findUserInServiceGroup(long uin) {
        final List<Long> listGroup = ChatStorage.instance().getServiceGroup();
        if (listGroup != null && !listGroup.isEmpty()) {
            for (Long groupID : listGroup) {
                Group groupInCache = ChatStorage.instance().getGroupInCache(groupID);
                if (groupInCache != null && groupInCache.getMembers().containsKey(uin)) {
                    return groupInCache;
                }
            }
        }
        return null;
    }

	/**
	 * Asks the main activity through a global broadcast to open a chat. Type 1 targets the user
	 * directly. When the user belongs to a service group, type 5 targets that group's id and name
	 * instead.
	 */
	private void startChat(long dstId, String name)
	{
		Intent intent1 = new Intent("main_activity.broadcast.action");
        Group group = findUserInServiceGroup(dstId);
        if (group == null) {
            intent1.putExtra("type", 1);
            intent1.putExtra("uin", dstId);
            intent1.putExtra("name", name);
        }
        else {
            intent1.putExtra("type", 5);
            intent1.putExtra("uin", group.getId());
            intent1.putExtra("name", group.getName());
        }
		sendBroadcast(intent1);
	}
	
	private void addPatients()
	{
        // This particular account gets the group label instead of a patient list
        if (mUserUin == Constant.SUPERAPP_ASSIST_UIN) {
            LinearLayout llPatientTitle = (LinearLayout)findViewById(R.id.ll_patient_title);
            if (llPatientTitle != null) {
                llPatientTitle.setVisibility(View.GONE);
            }
            TextView textView = (TextView)findViewById(R.id.tv_superapp_group);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Any other user gets one patient row built from the archive data.
            LinearLayout lPatientList = (LinearLayout) findViewById(R.id.ll_patientlist);
            addPatientItem(lPatientList, mUserUin);
        }
	}
	
	/**
	 * Inflates the patient row for lUin, wires its click to open or create the archive, fills it
	 * from storage, and then checks the server. Without a stored archive the row starts hidden
	 * under the "fill in" label and is shown once the server answers, with whatever data it then
	 * holds.
	 */
	private void addPatientItem(LinearLayout lPatientList, final long lUin)
	{
		mPatientView = mInflater.inflate(R.layout.patient_item, lPatientList, false);
		LinearLayout llItem = (LinearLayout) mPatientView.findViewById(R.id.ll_patientlist_item);
        llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A stored archive opens its medical record directly. Otherwise the server is
                // asked, and a reply with no archive (null or object id 0) opens
                // AddPatientInfoActivity for a result. A failed query does nothing.
                PatientArchives archives = ChatStorage.instance().getPatientArchivesByUin(SupperAppDoctorUtils.getTeamId(), lUin);
                if (archives != null) {
                    Intent intent = new Intent(PersonalInformationActivity.this, MedicalRecordActivity.class);
                    intent.putExtra("archive_id", archives.getAbstract().getObjectID());
                    intent.putExtra("uin", lUin);
                    startActivity(intent);
                }
                else {
                    NetManagerWrapper.instance().queryPatientArchivesList(SupperAppDoctorUtils.getTeamId(), lUin, "", 2, 0, Long.MAX_VALUE, new NetManagerResponseHandler() {
                        @Override
                        public void onQueryPatientArchivesList(final long lID, final int nRet,
                                                               final PatientArchives.Abstract absArchives) {
                            if (!ErrorCode.isResultFailed(nRet)) {
                                if (absArchives == null || absArchives.getObjectID() == 0l) {
                                    Intent intent = new Intent(PersonalInformationActivity.this, AddPatientInfoActivity.class);
                                    intent.putExtra("uin", lUin);
                                    intent.putExtra("queryserver", false);
                                    // The result arrives in onActivityResult under
                                    // REQUEST_CODE_ADDPATIENTINFO.
                                    startActivityForResult(intent, REQUEST_CODE_ADDPATIENTINFO);
                                } else {
                                    Intent intent = new Intent(PersonalInformationActivity.this, MedicalRecordActivity.class);
                                    intent.putExtra("archive_id", absArchives.getObjectID());
                                    intent.putExtra("uin", lUin);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }


            }
        });
		PatientArchives archives = ChatStorage.instance().getPatientArchivesByUin(SupperAppDoctorUtils.getTeamId(), lUin);
		if (archives != null) {
			setPatientItemVisible(mPatientView, true);
			setPatientItemData(mPatientView, archives.getName(), archives.getSex(), archives.getBirthday());
		}
		else {
            String strName = "填写患者资料";
			// Sex and age are hidden because there is no data for them yet.
			setPatientItemVisible(mPatientView, false);
			setPatientItemData(mPatientView, strName, 0, null);
            mPatientView.setVisibility(View.GONE);
		}
		lPatientList.addView(mPatientView);

        // Same query as the click handler, run once at creation. A failure or an empty reply only
        // reveals the row, while a found archive is fetched in full.
        NetManagerWrapper.instance().queryPatientArchivesList(SupperAppDoctorUtils.getTeamId(), lUin, "", 2, 0, Long.MAX_VALUE, new NetManagerResponseHandler() {
            @Override
            public void onQueryPatientArchivesList(final long lID, final int nRet,
                                                   final PatientArchives.Abstract absArchives) {
                if (ErrorCode.isResultFailed(nRet)) {
                    mPatientView.setVisibility(View.VISIBLE);
                } else if (absArchives == null) {
                    mPatientView.setVisibility(View.VISIBLE);;
                } else {
                    NetManagerWrapper.instance().queryPatientArchives(absArchives.getObjectID(), new NetManagerResponseHandler() {
                        @Override
                        public void onQueryPatientArchives(final long lID, final int nRet,
                                                           final PatientArchives archives) {
                            if (ErrorCode.isResultFailed(nRet)) {
                                mPatientView.setVisibility(View.VISIBLE);
                            } else if (archives == null) {
                                mPatientView.setVisibility(View.VISIBLE);
                            } else {
                                // An archive without a patient uin is tagged with lUin before
                                // saving, so the later getPatientArchivesByUin lookups in onResume
                                // and the click handler can find it.
                                if (archives.getAbstract().getPatientUin() == 0l) {
                                    archives.getAbstract().setPatientUin(lUin);
                                }
                                ChatStorage.instance().savePatientArchives(archives);
                                setPatientItemData(mPatientView, archives.getName(), archives.getSex(), archives.getBirthday());
                                setPatientItemVisible(mPatientView, true);
                                mPatientView.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                }

            }
        });
	}
	
	/**
	 * Shows or hides only the sex icon and the age views; the row's own visibility is set by the
	 * callers.
	 */
	void setPatientItemVisible(View view, boolean bVisible)
	{
		ImageView ivSex		= (ImageView) view.findViewById(R.id.iv_patient_detail_sex);
		TextView textView	= (TextView) view.findViewById(R.id.tv_patient_detail_age);
        TextView textViewUnit = (TextView) view.findViewById(R.id.tv_patient_detail_age_unit);
		if (bVisible)
		{
			ivSex.setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);
            textViewUnit.setVisibility(View.VISIBLE);
		}
		else
		{
			ivSex.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            textViewUnit.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the row's name, sex icon and age. A null view is ignored, a null birthday leaves the
	 * age text as it was, and a null or empty name keeps the current name.
	 */
	private void setPatientItemData(View view, String strName, int nSex, String strBirth)
	{
		if (view != null)
		{
			TextView patient = (TextView) view.findViewById(R.id.tv_patient_name2);
			ImageView ivSex		= (ImageView) view.findViewById(R.id.iv_patient_detail_sex);
            TextView textView	= (TextView) view.findViewById(R.id.tv_patient_detail_age);
            TextView textViewUnit = (TextView) view.findViewById(R.id.tv_patient_detail_age_unit);
            // Sex code 1 shows the male icon and 2 the female icon; any other value, such as the 0
            // used for unknown, shows the unknown icon.
            if (nSex == 1) {
				ivSex.setImageDrawable(getResources().getDrawable(R.drawable.contacts_info_male));
			}
			else if (nSex == 2) {
				ivSex.setImageDrawable(getResources().getDrawable(R.drawable.contacts_famale));
			}
			else {
                ivSex.setImageDrawable(getResources().getDrawable(R.drawable.unknown));
            }
			if (strBirth != null) {
				// Birthdays are expected as "yyyy.MM.dd", for example "1985.03.07". The
				// ParsePosition overload returns null instead of throwing on bad input, and getAge
				// turns null into 0.
				SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy.MM.dd");
				Date birthday = timeFormat.parse(strBirth, new ParsePosition(0));
				textView.setText("" + getAge(birthday));
			}
			if (strName != null && !strName.equals("")) {
				patient.setText(strName);
			}
		}
	}

    /**
     * Whole years between dateOfBirth and now. Null and future dates both give 0.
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
                // Year difference, minus one if this year's birthday is still ahead. For example,
                // born on April 10 of year Y, today March 31 of year Y+30: 30 - 1 = 29.
                age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
                if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                        || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                        && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
                    age = age - 1;
                }
            }
        }
        return age;
    }
	
	/**
	 * Caches the group-related views; it must run before initView, which writes to them.
	 */
	private void findView()
	{
		mJoinTime				= (TextView) findViewById(R.id.join_time);
		mGroupNickName			= (TextView) findViewById(R.id.group_nickname);
		mStartP2PChatBtn		= (Button) findViewById(R.id.start_p2p_chat);
		mUserNick				= (TextView) findViewById(R.id.tv_name);
		mUserLogo				= (FrescoImageView) findViewById(R.id.item_image);
		mAdminManager			= (TextView) findViewById(R.id.admin_manger);
		mAdminManagerLayout		= (RelativeLayout) findViewById(R.id.admin_manger_layout);
		mRemoveGroupLayout		= (RelativeLayout) findViewById(R.id.remove_group_layout);
		mChangeUserGroupName	= (RelativeLayout) findViewById(R.id.change_usergroupname);
	}

    /**
     * Fills the name, group nickname, join time, role label and avatar from cached data, starts an
     * async fetch of the member's group info, and wires the action buttons.
     */
    private void initView()
	{
		NetManagerWrapper.instance().getGroupMemberInfo(mGroupId, mUserUin, new NetManagerResponseHandler() {
			@Override public void onGetGroupMemberInfo(long lID, int nRet, long lGroupID, List<GroupMember> listInfos)
			{
                // The reply is accepted only for the current group and for this uin. It sets the
                // group nickname label and, when the user has no nickname of their own, the main
                // name too. mHasUserNickName is computed later in this method.
                if (ErrorCode.isResultSuccess(nRet))
				{
					if (listInfos != null)
					{
						if (lGroupID == mGroupId)
						{
							for (GroupMember member : listInfos)
							{
								Log.e("getgroupmem", "nickname:" + member.getNickName() + "uin:" + member.getUin());
								if (member.getUin() == mUserUin)
								{
									mGroupNickName.setText(member.getNickName());
                                    if (!mHasUserNickName) {
                                        mUserNick.setText(member.getNickName());
                                    }
									break;
								}
							}
						}
					}
				}
			}
		});

        String strGroupnickName = "";
		Group group = ChatStorageWrapper.instance().getGroupInCache(mGroupId);
        if (group != null)
		{
            // Join time, role label and group nickname come from the cached member; with no cached
            // group or member they keep their layout defaults.
            mGroupName = group.getName();
				GroupMember member = group.getSpecificMember(mUserUin);
				if (member != null)
				{
					mJoinTime.setText(DateTimeUtil.formatJoinGroupTime(member.getJoinTime()));
					mIdentify = member.getIdentity();
					// Identity 2 is shown as an admin, so the button offers removal; any other
					// value offers promotion.
					if (mIdentify == 2)
					{
						mAdminManager.setText("移除管理员");
					}
					else
					{
						mAdminManager.setText("添加管理员");
					}

					strGroupnickName = member.getNickName();
				}
		}

        // The display name is taken in this order: user nickname, then group nickname, then
        // remark, then the numeric id. For example, with no nickname, a group nickname "Li" and
        // remark "bed 3", the name is "Li". With all three empty it is the id as a decimal string.
        String nickName = mUserInstance != null ? mUserInstance.getNickname() : null;
        if (nickName == null || TextUtils.isEmpty(nickName)) {
            mHasUserNickName = false;
        }

        if (strGroupnickName == null || TextUtils.isEmpty(strGroupnickName)) {
            mHasGroupNickName = false;
        }

        if (TextUtils.isEmpty(mRemark)) {
            mHasRemark = false;
        }

        if (!mHasUserNickName && !mHasGroupNickName && !mHasRemark) {
            nickName = String.valueOf(mUserInstance != null ? mUserInstance.getId() : mUserUin);
        }
        else {
            if (!mHasUserNickName && mHasGroupNickName) {
                nickName = strGroupnickName;
            } else if (!mHasUserNickName && !mHasGroupNickName && mHasRemark) {
                nickName = mRemark;
            }
        }

        mGroupNickName.setText(strGroupnickName);
		mUserNick.setText(nickName);

        boolean bPatient = false;
        User user = ChatStorage.instance().getUserInCache(mUserUin);
        // The patient avatar is used only for a cached user whose type is not 1; an uncached user
        // gets the doctor defaults.
        if (user != null && user.getUserType() != 1) {
            bPatient = true;
        }
        // With an uploaded logo, the type-specific default is only a placeholder while the logo
        // loads; without one, the default image URI is shown directly.
        if (User.isLogoExist(mUserUin))
        {
            int defUri;
            if (! bPatient) {
                defUri = R.drawable.default_head_normal;
            }
            else {
                defUri = R.drawable.default_patient_head;
            }
            mUserLogo.setPlaceholderImage(defUri);
            mUserLogo.setImageURI(User.getLogoUri(mUserUin));
        }
        else
        {
            if (bPatient) {
                mUserLogo.setImageURI(SupperAppDoctorUtils.DEFAULT_PATIENT_HEAD_URI);
            }
            else {
                mUserLogo.setImageURI(SupperAppDoctorUtils.DEFAULT_DOCTOR_HEAD_URI);
            }
        }
		// The button keeps its layout text for contacts and is relabelled "add to contacts"
		// otherwise.
		mIsFriend = ContactsManager.getInstance().getContacts().contains(mUserUin);
		if (!mIsFriend)
		{
			mStartP2PChatBtn.setText("添加到通讯录");
		}

		mStartP2PChatBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// For a contact it sends a type 1 chat broadcast, preferring the cached nickname
				// over the label text, and closes this screen. Otherwise it opens the
				// friend-request editor with a reason built from the local nickname, or an empty
				// reason when there is none.
				if (mIsFriend)
				{
					Intent intent1 = new Intent("main_activity.broadcast.action");
					intent1.putExtra("type", 1);
					intent1.putExtra("uin", mUserUin);
					intent1.putExtra("name", mUserInstance != null ? mUserInstance.getNickname() : mUserNick.getText().toString());
					sendBroadcast(intent1);
					mInstance.finish();
				}
				else
				{

					String nick_name = LocalStorage.getCoreData("nickname");
					
					if (nick_name == null)
					{
						nick_name = "";
					}
					else
					{
						nick_name = "我是" + nick_name;
					}
					
					startVifiInfo(nick_name);
				}
			}
		});

		mAdminManagerLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				managerAdminIdentify();
			}
		});

		mChangeUserGroupName.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				startUserInputGroupNick();
			}
		});

		mRemoveGroupLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				removeUserFormGroup();
			}
		});

        mUserLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBigPicture(mUserUin);
            }
        });
	}

    /**
     * Opens the full-screen viewer for this user's avatar.
     */
    private void showBigPicture(final long uin) {
        BigPictureViewerActivity.showBigUserHeadIcon(PersonalInformationActivity.this, uin, false);
    }

	private void startPatientActivity()
	{
		Intent intent = new Intent();
		intent.setClass(mInstance, PatientDetailActivity.class);
		intent.putExtra("group_id", mGroupId);
		intent.putExtra("uin", mUserUin);
		mInstance.startActivity(intent);
	}

	/**
	 * Builds a confirmation for the role change. mIdentify 0 asks to promote; any other value asks
	 * to demote. The message embeds the name currently shown.
	 */
	private void managerAdminIdentify()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("确定 ");

		StringBuffer title = new StringBuffer();

		if (mIdentify == 0)
		{
			title.append("添加为管理员");
			sb.append("添加病友 ");
			sb.append(mUserNick.getText().toString());
			sb.append(" 为管理员吗？");
		}
		else
		{
			title.append("取消管理员权限");
			sb.append("取消病友 ");
			sb.append(mUserNick.getText().toString());
			sb.append(" 的管理员权限吗？");
		}

		// The cancel label sits in the positive slot and does nothing, while the confirm label
		// sits in the negative slot and runs managerAdmin. Touching outside does not close the
		// dialog.
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(title.toString())
				.setMessage(sb.toString())
				.setPositiveButton("取消",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						})
				.setNegativeButton("确定",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								managerAdmin();
							}
						})
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Local broadcast telling other screens in the app that this group's member data changed. It
	 * is sent after role changes and after removal.
	 */
	private void sendUpdateGroupInfo()
	{
		Intent intent = new Intent("group_member_exited");
		intent.putExtra("uin", mUserUin);
		intent.putExtra("group_id", mGroupId);
		LocalBroadcastManager.getInstance(PersonalInformationActivity.this).sendBroadcast(intent);
	}
	
	/**
	 * Sends the role change matching mIdentify. On success it flips mIdentify between 0 and 2,
	 * updates the label, writes the new identity to the cached member and broadcasts the change.
	 * Failures leave everything as it was.
	 */
	private void managerAdmin()
	{
		if (mIdentify == 0)
		{
			NetManagerWrapper.instance().setUserAdmin(mGroupId, mUserUin, new NetManagerResponseHandler()
			{
				@Override public void onSetUserAdmin(long lID, int nRet)
				{
                    if (ErrorCode.isResultSuccess(nRet))
					{
						mIdentify = 2;
						mAdminManager.setText("移除管理员");

						Group group = ChatStorageWrapper.instance().getGroupInCache(mGroupId);
						if (group != null)
						{
							GroupMember member = group.getSpecificMember(mUserUin);
							if (member != null)
							{
								member.setIdentity(2);
								ChatStorageWrapper.instance().saveGroupMember(mGroupId, member);
							}
						}

						sendUpdateGroupInfo();
					}
				}
			});
		}
		else
		{
			NetManagerWrapper.instance().setUserPatient(mGroupId, mUserUin, new NetManagerResponseHandler()
			{
				@Override public void onSetUserPatient(long lID, int nRet)
				{
                    if (ErrorCode.isResultSuccess(nRet))
					{
						mIdentify = 0;
						mAdminManager.setText("添加管理员");
						Group group = ChatStorageWrapper.instance().getGroupInCache(mGroupId);
						if (group != null)
						{
							GroupMember member = group.getSpecificMember(mUserUin);

							if (member != null)
							{
								member.setIdentity(0);
								ChatStorageWrapper.instance().saveGroupMember(mGroupId, member);
							}
						}

						sendUpdateGroupInfo();
					}
				}
			});
		}
	}

	/**
	 * Renames the user inside mGroupId. On success it updates the label, copies the label text
	 * into the cached member and saves it, then toasts the new name; a failed request changes
	 * nothing.
	 */
	private void changeUserGroupName(final String userGroupNickName)
	{
		NetManagerWrapper.instance().updateUserGroupName(mGroupId, mUserUin, userGroupNickName, new NetManagerResponseHandler()
		{
			@Override public void onUpdateUserGroupName(long lID, int nRet)
			{
                if (ErrorCode.isResultSuccess(nRet))
				{
					mGroupNickName.setText(userGroupNickName);
					ChatStorage chatStorage = ChatStorageWrapper.instance();
					if (chatStorage != null)
					{
						Group group = chatStorage.getGroupInCache(mGroupId);
						if (group != null)
						{
							GroupMember groupMember = group.getSpecificMember(mUserUin);
							if (groupMember != null)
							{
								groupMember.setNickName(mGroupNickName.getText().toString());
								chatStorage.saveGroupMember(mGroupId, groupMember);
							}
						}
					}
					Toast.makeText(mInstance, userGroupNickName, Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/**
	 * Opens the text editor prefilled with the current group nickname; the edited value returns in
	 * onActivityResult under REQUEST_CHANGE_USER_GROUP_NICKNAME_CODE.
	 */
	private void startUserInputGroupNick()
	{
		final Intent intent = new Intent();
		final Bundle bundle = new Bundle();
		intent.setClass(this, EditTextActivity.class);
		bundle.putString("KEY_BACK", "个人信息");
		bundle.putString("KEY_TITLE", "修改群昵称");
		bundle.putString("KEY_CONTENT", mGroupNickName.getText().toString());
		intent.putExtras(bundle);
		startActivityForResult(intent, Constant.EditActivityRequest.REQUEST_CHANGE_USER_GROUP_NICKNAME_CODE);
		overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
	}

	private void removeUserFormGroup()
	{
		comfirmExitDiscuss();
	}

	/**
	 * Confirmation before removal, with the same swapped button slots and outside-touch rule as
	 * managerAdminIdentify.
	 */
	private void comfirmExitDiscuss()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("确定将 ");
		sb.append(mUserNick.getText().toString());
		sb.append(" 移除本群吗？");
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("移除群成员")
				.setMessage(sb.toString())
				.setPositiveButton("取消",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						})
				.setNegativeButton("确定",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								exitDiscuss();
							}
						})
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Removes mUserUin from mGroupId. On success it broadcasts the change and closes this screen,
	 * since the profile no longer belongs to the group; on failure it shows a toast.
	 */
	private void exitDiscuss()
	{
		NetManagerWrapper.instance().exitGroup(mGroupId, Long.valueOf(mUserUin), new NetManagerResponseHandler()
		{
			@Override public void onExitGroup(long uin, int nResult)
			{
                if (ErrorCode.isResultSuccess(nResult))
				{
					sendUpdateGroupInfo();
					finish();
				}
				else
				{
					Toast.makeText(mInstance, "退出会话失败。", Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/**
	 * Opens the text editor in verification mode with the request reason prefilled; the final text
	 * returns under REQUEST_GET_REASON_INFO_CODE and goes to sendAddRequest.
	 */
	private void startVifiInfo(String reason)
	{
		final Intent intent = new Intent();
		final Bundle bundle = new Bundle();
		intent.setClass(this, EditTextActivity.class);
		bundle.putString("KEY_BACK", "");
		bundle.putString("KEY_TITLE", "朋友验证");
		bundle.putString("KEY_CONTENT", reason);
		bundle.putBoolean("KEY_VIFY_TYPE", true);
		intent.putExtras(bundle);
		startActivityForResult(intent, Constant.EditActivityRequest.REQUEST_GET_REASON_INFO_CODE);
		overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
	}



	/**
	 * Sends the contact request and reports the outcome with a toast; the application context is
	 * used because the callback may arrive after this screen is closed.
	 */
	private void sendAddRequest(String strReason)
	{
		ContactsManager.getInstance().addContacts(mUserUin, strReason, new ContactsManager.OnOptContactsListener()
		{
			@Override public void OnOptContacts(int result)
			{
				if (result == ContactsManager.RESULT_SUCCESS)
				{
					Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every branch needs RESULT_OK and non-null data; other results, including a cancelled
		// editor, are ignored.
		if (resultCode == RESULT_OK && requestCode == Constant.EditActivityRequest.REQUEST_CHANGE_USER_GROUP_NICKNAME_CODE && data != null)
		{
			final String info = data.getStringExtra("KEY_CONTENT");
			changeUserGroupName(info);
		}
		else if (resultCode == RESULT_OK && requestCode == Constant.EditActivityRequest.REQUEST_GET_REASON_INFO_CODE && data != null)
		{
			final String info = data.getStringExtra("KEY_CONTENT");
			sendAddRequest(info);
		}
        else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_ADDPATIENTINFO && data != null) {
            String strName = data.getStringExtra("name");
            int nSex = data.getIntExtra("sex", 0);
            String strBirthday = data.getStringExtra("birthday");
            long lArchiveID = data.getLongExtra("archiveid", 0);
            long lUin = data.getLongExtra("uin", 0);
            setPatientItemVisible(mPatientView, true);
            setPatientItemData(mPatientView, strName, nSex, strBirthday);

            final Intent intent = new Intent(this, MedicalRecordActivity.class);
            intent.putExtra("archive_id", lArchiveID);
            intent.putExtra("uin", lUin);
            startActivity(intent);
        }
	}
	
	/**
	 * Every close of this screen, including the calls from listeners, plays the reverse slide
	 * animation.
	 */
	@Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in,
                R.anim.activity_right_out);
    }
	
	/**
	 * Short tag this activity reports to its base class.
	 */
	@Override
	public String getActiveShortName()
	{
		return "pi_act";
	}
}
