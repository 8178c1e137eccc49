/*
 * Shows the profile of one user, picked by the long "uin" intent extra: avatar, name, a per-team
 * remark the doctor can edit, phone, service-group label and one patient-archive item. onCreate
 * fills views from the ChatStorage cache and then starts network queries (openid lookup, archive
 * list and archive detail) whose callbacks refresh those views later. When the user is not cached,
 * initViews asks UserInfoManager for it and runs again when that task completes. Remark edits flow
 * from editTextDialog to updateUserRemark, and the handler that initNetListener registers (and
 * onDestroy removes) refreshes the remark text when an info update for this uin arrives. Chat and
 * add-contact actions leave as broadcasts with action "main_activity.broadcast.action" and "type",
 * "uin" and "name" extras.
 */
package com.lannozo.superapp4doctor.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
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
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsUser;
import com.lannozo.superapp4doctor.plugins.FunsManager.FunsGroupDataManager;
import com.lannozo.superapp4doctor.ui.MedicalRecord.AddPatientInfoActivity;
import com.lannozo.superapp4doctor.ui.MedicalRecord.MedicalRecordActivity;
import com.lannozo.superapp4doctor.ui.common.BigPictureViewerActivity;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.ui.common.EditTextActivity;
import com.lannozo.superapp4doctor.utils.ContactsManager;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Implements View.OnClickListener only for the add-contact button (R.id.button); every other view
 * gets its own anonymous listener, and most callbacks below capture this activity and write to its
 * views.
 */
public class PatientDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for AddPatientInfoActivity; onActivityResult matches it and then reads the
     * "name", "sex", "birthday", "archiveid" and "uin" extras from the result.
     */
    public static final int REQUEST_CODE_ADDPATIENTINFO = 1;
    /**
     * Intent extra key for the screen mode; MODE_ADD_CONTACT (1) selects the add-contact layout,
     * and any other value, including a missing extra read as 0, takes the chat layout.
     */
    public static String PARAM_MODE  = "mode";
    public static int    MODE_ADD_CONTACT = 1;

    /**
     * Bit flags combined into editTextDialog's nFilterBit: 0x01 adds a 30-character length limit
     * and 0x02 a digits-only filter, so 0x03 installs both filters.
     */
    private final static int FILTER_BIT_LENGTH = 0x01;
    private final static int FILTER_BIT_NUMBER = 0x02;

    private FrescoImageView mIvAvatar;
    private TextView        mTvName;
    private TextView        mTvDetail;
    private TextView        mTvHistoryDiagnose;
    private TextView        mTvCondition;
    private TextView        mTvXRayNum;
    private TextView        mTvRemark;

    private Button mButton;
    private Button mBtnMsgChat;
    /**
     * True when the shown user's id is in the contact set; set in initViews, it decides whether
     * onClick broadcasts a chat or opens the friend-verification editor.
     */
    private boolean         mAddToContact = false;

    private User mUser;
    private long mUin;
    /**
     * The raw remark with no placeholder: an empty string when none exists, so the edit dialog
     * opens blank instead of showing the placeholder text.
     */
    private String mRemark;
    private ChatStorage mChatStorage;
    private Handler mHandler = new Handler();

    /**
     * Toolbar helper of the right-text type; initToolBar gives it this context, the back action
     * and the title.
     */
    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);

    private ViewGroup  mVgNotify;
    private TextView   mTvNotify;
    /**
     * Created once in initNetListener and registered with NetManagerWrapper; unInitNetListener
     * removes it from onDestroy.
     */
    private NetManagerResponseHandler mNetHandler;
    /**
     * Filled only by the queryOpenidByUinTeamid reply, so it is null until then and the fan-group
     * lookups in checkShowMsgButton and startChat find no user before it arrives.
     */
    private String mOpenId;

    /**
     * Group label row; it stays hidden unless runUpdateServiceGroupInfo finds a non-empty
     * fan-group name.
     */
    private LinearLayout llGroupLayout;
    private TextView tvGroupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_detail);

        // The inflater must be set before addPatients runs further down, because addPatientItem
        // inflates the archive item with it.
        mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIvAvatar = (FrescoImageView) findViewById(R.id.iv_avatar);
        mTvName = (TextView) findViewById(R.id.tv_name);
        mTvDetail = (TextView) findViewById(R.id.tv_information);
        // Tapping the remark text opens the dialog with only the length filter, prefilled with
        // mRemark; a confirmed value is written back into mTvDetail.
        mTvDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextDialog("编辑备注", mRemark, FILTER_BIT_LENGTH, mTvDetail);
            }
        });


        mTvHistoryDiagnose = (TextView) findViewById(R.id.tv_history_diagnose);
        mTvCondition = (TextView) findViewById(R.id.tv_condition_desc);
        mTvXRayNum = (TextView) findViewById(R.id.tv_image_num);
        mTvRemark = (TextView)findViewById(R.id.tv_patient_remark);

        // A missing "uin" extra yields 0, and every later lookup and request then uses 0.
        mUin = getIntent().getLongExtra("uin", 0);
        int nMode = getIntent().getIntExtra(PARAM_MODE, 0);

        RelativeLayout rlBtnSendMsg = (RelativeLayout) findViewById(R.id.rl_btn_send_msg);
        mButton = (Button) findViewById(R.id.button);
        mBtnMsgChat = (Button) findViewById(R.id.btn_msg_chat);
        // Add-contact mode keeps the send-message row hidden and clears mBtnMsgChat, so
        // runUpdateServiceGroupInfo skips its button check; mButton keeps this activity as click
        // listener and initViews may later change its text.
        if (nMode == MODE_ADD_CONTACT)
        {
            mBtnMsgChat = null;
            rlBtnSendMsg.setVisibility(View.GONE);
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(this);
        }
        else
        {
            // Chat mode starts with both controls hidden and clears mButton, so initViews leaves
            // it alone; checkShowMsgButton may then reveal the send row.
            rlBtnSendMsg.setVisibility(View.GONE);
            mButton.setVisibility(View.GONE);
            mButton = null;
            mBtnMsgChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The name is read from the cache at click time and stays empty when the user
                    // is not cached.
                    User user = mChatStorage.getUserInCache(mUin);
                    String strName = "";
                    if (user != null)
                    {
                        strName = user.getNotNullNickName();
                    }
                    startChat(mUin, strName);
                }
            });

            // mOpenId is still null at this point, so only the friend and service-group checks can
            // succeed; runUpdateServiceGroupInfo repeats the check once the openid arrives.
            checkShowMsgButton(rlBtnSendMsg, mUin);
        }

        llGroupLayout = (LinearLayout) findViewById(R.id.ll_group_label);
        llGroupLayout.setVisibility(View.GONE);
        tvGroupName = (TextView) findViewById(R.id.tv_group_name);

        mVgNotify = (ViewGroup) findViewById(R.id.ll_notify);
        mTvNotify = (TextView) findViewById(R.id.tv_toast);

        // Looks up the openid for this uin in the current team; the reply is stored and the
        // group-info runnable is handed to runOnUiThread before any view is touched.
        NetManagerWrapper.instance().queryOpenidByUinTeamid(mUin, SupperAppDoctorUtils.getTeamId(), new NetManagerResponseHandler()
        {
            @Override
            public void onQueryOpenidByUinTeamid(long lID, int nRet, String openid, long uin)
            {
                super.onQueryOpenidByUinTeamid(lID, nRet, openid, uin);
                mOpenId = openid;
                PatientDetailActivity.this.runOnUiThread(runUpdateServiceGroupInfo);
            }
        });


        // Everything in this block needs a cached User; without one the remark, phone and
        // avatar-tap handling are not set up here, and initViews fetches the user instead.
        mChatStorage = ChatStorage.instance();
        mUser = mChatStorage.getUserInCache(mUin);
        if (mUser != null)
        {
            UserCompany company = mUser.getUserCompany();
            if (company != null)
            {
                String strRemark = company.getRemark(SupperAppDoctorUtils.getTeamId());
                // A null or empty remark shows the placeholder text but keeps mRemark empty, so
                // the placeholder never reaches the edit dialog.
                if (strRemark == null || strRemark.equals(""))
                {
                    strRemark = "添加备注";
                    mRemark = "";
                }
                else
                {
                    mRemark = strRemark;
                }
                mTvDetail.setText(strRemark);

                final String strPhone = company.getPhone();
                // The phone row appears only for a non-empty phone; its button starts ACTION_CALL
                // with a "tel:" URI, which Android allows only when the call-phone permission is
                // granted.
                if (strPhone != null && !strPhone.equals(""))
                {
                    LinearLayout llPhone = (LinearLayout) findViewById(R.id.ll_patient_phone);
                    llPhone.setVisibility(View.VISIBLE);
                    TextView tvPhone = (TextView)findViewById(R.id.tv_patient_phone);
                    tvPhone.setText(strPhone);
                    ImageButton ibPhone = (ImageButton) findViewById(R.id.ib_phone);
                    ibPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent inte = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strPhone));
                            startActivity(inte);
                        }
                    });
                }
            }
            else
            {
                // Without company data the same placeholder rule applies as for an empty remark.
                mTvDetail.setText("添加备注");
                mRemark = "";
            }

            mIvAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBigPicture(mUin);
                }
            });
        }

        // Order matters: addPatients needs mInflater, initViews sets up the toolbar and name, and
        // initNetListener then registers for remark updates.
        addPatients();
        initViews();
        initNetListener();
    }

    /**
     * Runs on the UI thread after the openid reply and returns at once when the openid is null or
     * empty. In chat mode it re-evaluates the send row, now that the fan-group lookup can succeed.
     * It shows the group label only when the fan user is known and its group name is non-empty.
     */
    Runnable runUpdateServiceGroupInfo = new Runnable() {
        @Override
        public void run() {
            if (mOpenId == null || mOpenId.equals("")) {
                return;
            }

            if (mBtnMsgChat != null) {
                checkShowMsgButton((RelativeLayout) findViewById(R.id.rl_btn_send_msg), mUin);
            }

            CFunsUser user = FunsGroupDataManager.getInstance().getFunsUser(mOpenId);
            if (user != null) {
                int nGroup = user.getmGroupId();
                String strName = FunsGroupDataManager.getInstance().getFunsGroupName(nGroup);

                if (strName != null && !strName.equals("")) {
                    llGroupLayout.setVisibility(View.VISIBLE);
                    tvGroupName.setText(strName);
                }
            }
        }
    };

    private LayoutInflater mInflater;
    /**
     * The single archive item created by addPatientItem; it stays null for the assistant uin, and
     * setPatientItemData then does nothing with it.
     */
    private View            mPatientView;

    private void showBigPicture(long uin_) {
        BigPictureViewerActivity.showBigUserHeadIcon(this, uin_, false);
    }

    /**
     * Binds the toolbar to this activity, routes its left button to onBackPressed and sets the
     * title; initViews calls it on each run.
     */
    private void initToolBar()
    {
        this.mRigthTextToolBar.setContext(this);
        this.mRigthTextToolBar.initViewControl();
        this.mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PatientDetailActivity.this.onBackPressed();
            }
        });
        this.mRigthTextToolBar.setTitle(R.string.patient_detail);
    }

    /**
     * Each time the screen comes back, name, sex icon and age are refreshed from the local archive
     * cache, so archive values saved while another screen was on top appear here; the visibility
     * of the sex icon and age is left as it was.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        PatientArchives patientArchives = ChatStorage.instance().getPatientArchivesByUin(SupperAppDoctorUtils.getTeamId(), mUin);
        if (patientArchives != null)
        {
            setPatientItemData(mPatientView, patientArchives.getName(), patientArchives.getSex(), patientArchives.getBirthday());
        }
    }

    /**
     * Builds a remark editor dialog with a live character counter, installs the input filters
     * chosen by nFilterBit, and on confirm writes the text into tvOut and sends it to the server.
     * Null title or text are treated as empty strings.
     */
    private void editTextDialog(String strTile, String strCurText, int nFilterBit, final TextView tvOut)
    {
        if (strCurText == null)
        {
            strCurText = "";
        }

        if (strTile == null)
        {
            strTile = "";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strTile);
        View view = getLayoutInflater().inflate(R.layout.fragment_dialog_edit, null);
        final EditText etEditText = (EditText) view.findViewById(R.id.text_to_edit);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.statistics_layout);
        layout.setVisibility(View.VISIBLE);
        TextView tvMaxLength = (TextView) view.findViewById(R.id.max_length);
        // 30 is both the limit shown to the user and the size given to the length filter; the
        // counter starts at the current text length.
        final int nMaxSize = 30;
        tvMaxLength.setText(Integer.toString(nMaxSize));
        final TextView tvCurrentLength = (TextView) view.findViewById(R.id.current_length);
        tvCurrentLength.setText(Integer.toString(strCurText.length()));

        // The set bits are counted first so the filter array has exactly the right size; for
        // example 0x03 gives two slots with the length filter first, and 0 gives an empty array,
        // which leaves the field with no filters.
        int nFilterNum = 0;

        if ((nFilterBit & FILTER_BIT_LENGTH) > 0)
        {
            nFilterNum++;
        }

        if ((nFilterBit & FILTER_BIT_NUMBER) > 0)
        {
            nFilterNum++;
        }

        InputFilter[] FilterArray = new InputFilter[nFilterNum];

        nFilterNum = 0;

        if ((nFilterBit & FILTER_BIT_LENGTH) > 0)
        {
            FilterArray[nFilterNum] = new InputFilter.LengthFilter(nMaxSize);
            nFilterNum++;
        }

        if ((nFilterBit & FILTER_BIT_NUMBER) > 0)
        {
            // Returns null, which accepts the change as typed, when every inserted character is a
            // digit, and "" to drop the whole insertion when any is not; pasting "12a" therefore
            // inserts nothing.
            FilterArray[nFilterNum] = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    CharSequence cs = null;

                    for (int i = start; i < end; i++)
                    {
                        if (!Character.isDigit(source.charAt(i)))
                        {
                            cs = "";
                        }
                    }
                    return cs;
                }
            };
        }

        etEditText.setFilters(FilterArray );
        etEditText.setText(strCurText);

        // The cursor goes to the end of the text, capped at 30, so it stays inside the field when
        // the length filter has cut a longer remark down to 30 characters.
        int nPos;
        if(strCurText.length() > nMaxSize)
        {
            nPos = nMaxSize;
        }
        else
        {
            nPos = strCurText.length();
        }
        etEditText.setSelection(nPos);

        etEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            // The counter follows every edit, including characters removed or rejected by the
            // filters.
            @Override
            public void afterTextChanged(Editable s) {
                tvCurrentLength.setText(Integer.toString(s.length()));
            }
        });

        builder.setView(view);
        builder.setNegativeButton("取消", null);

        // The positive button gets no listener here and is rewired in onShow, because the default
        // handling would close the dialog even on empty input.
        builder.setPositiveButton("确定", null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Non-empty input updates tvOut, starts the server update, stores
                            // mRemark and closes the dialog; empty input, or a null tvOut, shows a
                            // toast and leaves the dialog open.
                            String strRemark = etEditText.getText().toString();
                            if (strRemark.length() > 0 && tvOut != null)
                            {
                                tvOut.setText(strRemark);
                                updateUserRemark(mUin, strRemark);
                                mRemark = strRemark;
                                alertDialog.dismiss();
                            }
                            else
                            {
                                Toast to = Toast.makeText(PatientDetailActivity.this, getString(R.string.empty_input), Toast.LENGTH_SHORT);
                                to.show();
                            }
                        }
                    });
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Writes a team remark to the server in three chained requests. It first sends the cached
     * timestamps (left unset when the user is not cached) to get the latest info for lUin. It then
     * builds the company record, sets this team's remark on it and uploads it. On success it
     * requests a fresh update.
     */
    private void updateUserRemark(final long lUin, final String strRemark)
    {
        List<UpdateTimeStamp> listTimeStamp = new ArrayList<UpdateTimeStamp>();
        UpdateTimeStamp uts = new UpdateTimeStamp();
        uts.setUin(lUin);
        User usr = ChatStorage.instance().getUserInCache(lUin);
        if (usr != null) {
            uts.setBaseTimeStamp(usr.getBaseTimeStamp());
            uts.setAddressTimeStamp(usr.getAddressTimeStamp());
            uts.setPicTimeStamp(usr.getPicTimeStamp());
            uts.setCompanyTimeStamp(usr.getCompanyTimeStamp());
            uts.setInfoTimeStamp(usr.getInfoTimeStamp());
            uts.setTimeStamp(usr.getTimeStamp());
        }
        listTimeStamp.add(uts);

        NetManagerWrapper.instance().getUserInfoUpdate(listTimeStamp, new NetManagerResponseHandler() {
            @Override
            public void onGetUserInfoUpdate(long lID,
                                            int nResult,
                                            List<UserInfoUpdate> userInfoUpdate) {
                super.onGetUserInfoUpdate(lID, nResult, userInfoUpdate);
                // Continues only when the request succeeded and returned at least one entry; the
                // first entry is used because only one uin was requested.
                if (!ErrorCode.isResultFailed(nResult) && !userInfoUpdate.isEmpty()) {
                    UserCompany company = null;
                    UserInfoUpdate uiu = userInfoUpdate.get(0);
                    // The company record comes from the reply when it reports a company change,
                    // otherwise from the cached user, otherwise a new empty one; the remark for
                    // the current team is set on whichever is chosen.
                    if (uiu.isCompanyUpdated()) {
                        company = new UserCompany(uiu.getCompanyData());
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
                    NetManagerWrapper.instance().updateOtherUserCompany(
                            lUin,
                            company,
                            new NetManagerResponseHandler() {
                                @Override
                                public void onUpdateOtherUserCompany(long lID, int nResult, long lUpdateTime) {
                                    super.onUpdateOtherUserCompany(lID, nResult, lUpdateTime);
                                    if (!ErrorCode.isResultFailed(nResult))
                                    {
                                        // The timestamps are rebuilt from the cache after the
                                        // upload. No callback is passed, so this screen relies on
                                        // mNetHandler to refresh its remark text when the
                                        // resulting update for this uin reaches it.
                                        List<UpdateTimeStamp> listTimeStamp = new ArrayList<UpdateTimeStamp>();
                                        UpdateTimeStamp uts = new UpdateTimeStamp();
                                        uts.setUin(lUin);
                                        User usr = ChatStorage.instance().getUserInCache(lUin);
                                        if (usr != null)
                                        {
                                            uts.setBaseTimeStamp(usr.getBaseTimeStamp());
                                            uts.setAddressTimeStamp(usr.getAddressTimeStamp());
                                            uts.setPicTimeStamp(usr.getPicTimeStamp());
                                            uts.setCompanyTimeStamp(usr.getCompanyTimeStamp());
                                            uts.setInfoTimeStamp(usr.getInfoTimeStamp());
                                            uts.setTimeStamp(usr.getTimeStamp());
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
     * Creates the shared update handler once and registers it on every call. On a successful
     * update whose list includes mUin, it re-reads the cached user and applies the same remark and
     * placeholder rules as onCreate.
     */
    private void initNetListener()
    {
        if (mNetHandler == null)
        {
            mNetHandler = new NetManagerResponseHandler() {
                @Override
                public void onGetUserInfoUpdate(long lID, int nRet, List<UserInfoUpdate> listUpdate)
                {
                    if (!ErrorCode.isResultFailed(nRet))
                    {
                        boolean bExist = false;
                        for (UserInfoUpdate u : listUpdate)
                        {
                            if (u.getUin() == mUin)
                            {
                                bExist = true;
                                break;
                            }
                        }
                        if (bExist)
                        {
                            User user = ChatStorage.instance().getUserInCache(mUin);
                            if (user != null)
                            {
                                UserCompany company = user.getUserCompany();
                                if (company != null)
                                {
                                    String strRemark = company.getRemark(SupperAppDoctorUtils.getTeamId());
                                    if (strRemark == null || strRemark.equals(""))
                                    {
                                        strRemark = "添加备注";
                                        mRemark = "";
                                    }
                                    else
                                    {
                                        mRemark = strRemark;
                                    }
                                    mTvDetail.setText(strRemark);
                                }
                                else
                                {
                                    mTvDetail.setText("添加备注");
                                    mRemark = "";
                                }
                            }
                        }
                    }
                }
            };
        }
        NetManagerWrapper.instance().addNetManagerResponseHandler(mNetHandler);
    }

    /**
     * Called from onDestroy so NetManagerWrapper stops delivering updates to this activity's
     * handler once the activity is destroyed.
     */
    private void unInitNetListener()
    {
        if (mNetHandler != null)
        {
            NetManagerWrapper.instance().removeNetManagerResponseHandler(mNetHandler);
        }
    }

    /**
     * Returns the first cached service group whose member map contains uin_. It returns null when
     * the service-group list is null or empty or nothing matches, and groups missing from the
     * cache are skipped.
     */
    private Group findUserInServiceGroup(long uin_)
    {
        List<Long> listGroup = ChatStorage.instance().getServiceGroup();
        Group group = null;
        if (listGroup == null || listGroup.isEmpty())
        {
            return group;
        }

        //属于组内人
        for (Long groupID : listGroup)
        {
            Group gp = ChatStorage.instance().getGroupInCache(groupID);
            if (gp != null)
            {
                if (gp.getMembers().containsKey(uin_))
                {
                    group = gp;
                    break;
                }
            }
        }
        return group;
    }

    /**
     * The send row is shown for a contact, then for a member of a service group, then for a fan
     * user with a non-zero group id; in every other case it is hidden. The fan check depends on
     * mOpenId, so it fails until the openid reply has arrived.
     */
    private void checkShowMsgButton(RelativeLayout rrBtn, long dstId)
    {
        if (isMyFriend(dstId))
        {
            rrBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            Group group = findUserInServiceGroup(dstId);
            if (group != null)
            {
                rrBtn.setVisibility(View.VISIBLE);
            }
            else
            {
                CFunsUser user = FunsGroupDataManager.getInstance().getFunsUser(mOpenId);
                if (user != null) {
                    int nGroup = user.getmGroupId();
                    if (nGroup != 0) {
                        rrBtn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        rrBtn.setVisibility(View.GONE);
                    }
                }
                else
                {
                    rrBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Picks the chat target. A service-group member gets a type 5 broadcast with the group's id
     * and name. A fan user with a non-zero group first joins that group, and the join callback
     * broadcasts type 5 on success or a type 1 direct chat on failure. Every other case, including
     * a join call that fails at once, broadcasts a type 1 direct chat with dstId and nickName.
     */
    private void startChat(final long dstId, final String nickName)
    {
        boolean bFailed = false;

        Intent intentSend = new Intent("main_activity.broadcast.action");

        Group group = null;
        //属于组内人
        group = findUserInServiceGroup(dstId);
        if (group != null)
        {
            intentSend.putExtra("type", 5);
            intentSend.putExtra("uin", group.getId());
            intentSend.putExtra("name", group.getName());
        }
        else
        {
            CFunsUser user = FunsGroupDataManager.getInstance().getFunsUser(mOpenId);
            if (user != null)
            {
                final int nGroup = user.getmGroupId();
                final String strName = FunsGroupDataManager.getInstance().getFunsGroupName(nGroup);
                if (nGroup != 0)
                {
                    if (ErrorCode.isReturnFailed(NetManagerWrapper.instance().joinGroup(nGroup, new NetManagerResponseHandler() {
                        @Override
                        public void onJoinGroup(long lID, int nResult) {
                            super.onJoinGroup(lID, nResult);

                            if (ErrorCode.isResultSuccess(nResult)) {
                                Intent intent = new Intent("main_activity.broadcast.action");
                                intent.putExtra("type", 5);
                                // The int group id is sent as a long, so "uin" has the same extra
                                // type as in the other broadcasts built here.
                                intent.putExtra("uin", (long) nGroup);
                                intent.putExtra("name", strName);
                                sendBroadcast(intent);
                            } else {
                                Intent intent = new Intent("main_activity.broadcast.action");
                                intent.putExtra("type", 1);
                                intent.putExtra("uin", dstId);
                                intent.putExtra("name", nickName);
                                sendBroadcast(intent);
                            }
                        }
                    })))
                    {
                        bFailed = true;
                    }
                }
                else
                {
                    bFailed = true;
                }
            }
            else
            {
                bFailed = true;
            }
        }

        if (bFailed)
        {
            intentSend.putExtra("type", 1);
            intentSend.putExtra("uin", dstId);
            intentSend.putExtra("name", nickName);
        }
        // Nothing is sent here while a join is pending; in that case only the join callback
        // broadcasts.
        if (group != null || bFailed)
        {
            sendBroadcast(intentSend);
        }
    }

    /**
     * Scans the contact set one by one; a null set counts as not a contact.
     */
    private boolean isMyFriend(long lUin)
    {
        Set<Long> setFriend = ContactsManager.getInstance().getContacts();

        if (setFriend != null) {
            for (long lTmp : setFriend) {
                if (lTmp == lUin) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The assistant account gets no archive item: the patient title and name rows are hidden, a
     * group text is shown instead, and mPatientView stays null.
     */
    private void addPatients()
    {
        if (mUin == Constant.SUPERAPP_ASSIST_UIN)
        {
            LinearLayout llPatientTitle = (LinearLayout) findViewById(R.id.ll_patient_title);
            llPatientTitle.setVisibility(View.GONE);
            LinearLayout llNameSet = (LinearLayout)findViewById(R.id.ll_name_set);
            llNameSet.setVisibility(View.GONE);
            TextView tvSuperApp = (TextView)findViewById(R.id.tv_superapp_group);
            tvSuperApp.setVisibility(View.VISIBLE);
            return;
        }

        LinearLayout lPatientList = (LinearLayout) findViewById(R.id.ll_patientlist);
        addPatientItem(lPatientList, mUin);
    }

    /**
     * Inflates the archive item, wires its click, fills it from the cache, adds it to the list,
     * and then asks the server for the archive list to update or reveal it.
     */
    private void addPatientItem(final LinearLayout lPatientList, final long lUin)
    {
        mPatientView = mInflater.inflate(R.layout.patient_item, lPatientList, false);

        LinearLayout llItem = (LinearLayout)mPatientView.findViewById(R.id.ll_patientlist_item);

        llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap opens the medical record when the archive is cached. Otherwise it queries
                // the server: a null result or object id 0 opens AddPatientInfoActivity for a
                // result without a server query, and any other id opens the record. A failed query
                // does nothing.
                PatientArchives patientArchives = ChatStorage.instance().getPatientArchivesByUin(SupperAppDoctorUtils.getTeamId(), lUin);
                if (patientArchives != null)
                {
                    Intent intent = new Intent(PatientDetailActivity.this, MedicalRecordActivity.class);
                    intent.putExtra("archive_id", patientArchives.getAbstract().getObjectID());
                    intent.putExtra("uin", lUin);
                    startActivity(intent);
                }
                else
                {
                    NetManagerWrapper.instance().queryPatientArchivesList(
                            SupperAppDoctorUtils.getTeamId(),
                            lUin,
                            "",
                            2,
                            0,
                            Long.MAX_VALUE,
                            new NetManagerResponseHandler() {

                                @Override
                                public void onQueryPatientArchivesList(long lID,
                                                                       int nResult,
                                                                       PatientArchives.Abstract archivesList) {
                                    if (!ErrorCode.isResultFailed(nResult))
                                    {
                                        if (archivesList == null || archivesList.getObjectID() == 0)
                                        {
                                            Intent intent = new Intent(PatientDetailActivity.this, AddPatientInfoActivity.class);
                                            intent.putExtra("uin", lUin);
                                            intent.putExtra("queryserver", false);
                                            startActivityForResult(intent, REQUEST_CODE_ADDPATIENTINFO);
                                        }
                                        else {
                                            Intent intent = new Intent(PatientDetailActivity.this, MedicalRecordActivity.class);
                                            intent.putExtra("archive_id", archivesList.getObjectID());
                                            intent.putExtra("uin", lUin);
                                            startActivity(intent);
                                        }
                                    }
                                }
                            });
                }
            }
        });

        PatientArchives patientArchives = ChatStorage.instance().getPatientArchivesByUin(SupperAppDoctorUtils.getTeamId(), lUin);

        // With a cached archive, the sex icon shows for any non-zero sex and the age shows for a
        // usable birthday. Without one, the item gets the placeholder name, hides both and stays
        // hidden until the server replies.
        if (patientArchives != null)
        {
            setPatientItemVisible(mPatientView, patientArchives.getSex() != 0, isBirthdayVisible(patientArchives.getBirthday()));
            setPatientItemData(mPatientView, patientArchives.getName(), patientArchives.getSex(), patientArchives.getBirthday());
        }
        else
        {
            String strName = "填写患者资料";
            setPatientItemVisible(mPatientView, false, false);
            setPatientItemData(mPatientView, strName, 0, null);
            mPatientView.setVisibility(View.GONE);
        }

        lPatientList.addView(mPatientView);

        // Every reply path below ends with the item visible: a failed list query, a null abstract,
        // a failed detail query, a null record and a loaded record. Only a loaded record also
        // updates the cache and the item's contents.
        NetManagerWrapper.instance().queryPatientArchivesList(
                SupperAppDoctorUtils.getTeamId(),
                lUin,
                "",
                2,
                0,
                Long.MAX_VALUE,
                new NetManagerResponseHandler() {

                    @Override
                    public void onQueryPatientArchivesList(long lID,
                                                           int nResult,
                                                           PatientArchives.Abstract abs) {
                        if (!ErrorCode.isResultFailed(nResult))
                        {
                            if (abs == null)
                            {
                                mPatientView.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                NetManagerWrapper.instance().queryPatientArchives(abs.getObjectID(), new NetManagerResponseHandler(){
                                    @Override
                                    public void onQueryPatientArchives(long lID, int nResult, PatientArchives data){
                                        if (!ErrorCode.isResultFailed(nResult))
                                        {
                                            if (data == null)
                                            {
                                                mPatientView.setVisibility(View.VISIBLE);
                                            }
                                            else
                                            {
                                                // A record whose patient uin is 0 gets this screen's
                                                // uin before it is saved, so the stored record
                                                // carries the uin that onResume and the click
                                                // handler look it up by.
                                                if (data.getAbstract().getPatientUin() == 0)
                                                {
                                                    data.getAbstract().setPatientUin(lUin);
                                                }
                                                ChatStorage.instance().savePatientArchives(data);


                                                setPatientItemData(mPatientView, data.getName(), data.getSex(), data.getBirthday());
                                                setPatientItemVisible(mPatientView, data.getSex() != 0, isBirthdayVisible(data.getBirthday()));
                                                mPatientView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        else
                                        {
                                            mPatientView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }
                        else
                        {
                            mPatientView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * A birthday counts as usable unless it is null, empty or "0"; only the visibility of the age
     * fields depends on this check.
     */
    private boolean isBirthdayVisible(String strBirthday)
    {
        if (strBirthday != null && !strBirthday.equals("") && !strBirthday.equals("0"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden sex and age fields take no space in the row.
     */
    void setPatientItemVisible(View view, boolean bSex, boolean bAge)
    {
        ImageView ivSex = (ImageView) view.findViewById(R.id.iv_patient_detail_sex);
        TextView textView = (TextView) view.findViewById(R.id.tv_patient_detail_age);
        TextView textViewUnit = (TextView) view.findViewById(R.id.tv_patient_detail_age_unit);
        if (bSex)
        {
            ivSex.setVisibility(View.VISIBLE);
        }
        else
        {
            ivSex.setVisibility(View.GONE);
        }

        if (bAge){
            textView.setVisibility(View.VISIBLE);
            textViewUnit.setVisibility(View.VISIBLE);
        }
        else
        {
            textView.setVisibility(View.GONE);
            textViewUnit.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the name, sex icon and age of an item and does nothing for a null view. Sex 1 shows
     * the male icon, 2 the female one, and any other value the unknown icon.
     */
    private void setPatientItemData(View view, String strName, int nSex, String strBirth)
    {
        if (view != null)
        {
            TextView patient = (TextView)view.findViewById(R.id.tv_patient_name2);
            ImageView ivSex = (ImageView) view.findViewById(R.id.iv_patient_detail_sex);
            TextView textView = (TextView) view.findViewById(R.id.tv_patient_detail_age);
            TextView textViewUnit = (TextView) view.findViewById(R.id.tv_patient_detail_age_unit);

            if (nSex == 1)
            {
                ivSex.setImageDrawable(getResources().getDrawable(R.drawable.contacts_info_male));
            }
            else if (nSex == 2)
            {
                ivSex.setImageDrawable(getResources().getDrawable(R.drawable.contacts_famale));
            }
            else
            {
                ivSex.setImageDrawable(getResources().getDrawable(R.drawable.unknown));
            }

            if (strBirth != null)
            {
                // The pattern is yyyy.MM.dd. Parsing with a ParsePosition returns null instead of
                // throwing when the text does not match, for example with dashes, and getAge turns
                // null into age 0.
                SimpleDateFormat time = new SimpleDateFormat("yyyy.MM.dd");
                Date birthDay = time.parse(strBirth, new ParsePosition(0));
                // A null birthday leaves the age text unchanged, and a null or empty name keeps
                // the name shown before.
                textView.setText("" + getAge(birthDay));
            }

            if (strName != null && !strName.equals(""))
            {
                patient.setText(strName);
            }
        }
    }

    /**
     * Whole years between dateOfBirth and now. A null date or a date in the future gives 0. One
     * year is taken off while today's month and day are still before the birth month and day. With
     * a 30-year difference, today on May 30 and birthday on July 19, the result is 29.
     */
    private int getAge(Date dateOfBirth) {

        int age = 0;

        Calendar born = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        if (dateOfBirth != null) {
            now.setTime(new Date());
            born.setTime(dateOfBirth);
            if (born.after(now)) {
                return age;
            }
            age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            int nowMonth = now.get(Calendar.MONTH);
            int bornMonth = born.get(Calendar.MONTH);
            // Both months come from Calendar.MONTH, so its zero-based numbering cancels out in the
            // comparison.
            if (nowMonth < bornMonth || (nowMonth == bornMonth
                    && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
                age -= 1;
            }
        }
        return age;
    }

    /**
     * The slide-out animation is applied every time the activity finishes, including after the
     * toolbar back button.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * With a cached user, sets the avatar when a logo file exists, the nickname (or the numeric id
     * when the nickname is empty), the diagnosis history, an x-ray count of 0 and the contact
     * flag. Without one, it requests the user info and calls itself again on the main thread once
     * that task completes.
     */
    private void initViews() {
        initToolBar();
        if (mUser != null) {
            if (User.isLogoExist(mUin)) {
                mIvAvatar.setImageURI(User.getLogoUri(mUin));
            }
            String nickName = mUser.getNickname();
            if (TextUtils.isEmpty(nickName)) {
                nickName = mUser.getId() + "";
            }
            mTvName.setText(nickName);
            // The diagnosis line is first formatted with an empty value, so it shows even when
            // there is no company data to fill it.
            mTvHistoryDiagnose.setText(getString(R.string.history_diagnose, ""));
            UserCompany company = mUser.getUserCompany();
            if (company != null) {
                mTvHistoryDiagnose.setText(getString(R.string.history_diagnose, company.getPatientDisease()));
            }
            mTvCondition.setText("");
            // The contact flag comes from a set lookup on the user id; onClick uses it to choose
            // between chat and add request.
            mAddToContact = ContactsManager.getInstance().getContacts().contains(mUser.getId());
            mTvXRayNum.setText(getString(R.string.x_ray_number, 0));

        }else {
            UserInfoManager.getInstance().postGetUserInfoTask(mUin, new UserInfoManager.IUserManagerTaskListener() {
                @Override
                public void onTaskComplete(int nTaskId, long userId) {
                    mUser = ChatStorageWrapper.instance().getUserInCache(mUin);
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            initViews();
                        }
                    });
                }

                @Override
                public void onListTaskComplete(int nTaskId, List<Long> userList) {

                }
            });
        }

        // Only add-contact mode reaches this, because chat mode has set mButton to null.
        if(mAddToContact)
        {
            if (mButton != null) {
                mButton.setText(R.string.start_chat);
            }
        }
    }

    /**
     * Opens EditTextActivity in verification mode, prefilled with reason; the edited text returns
     * to onActivityResult under REQUEST_GET_REASON_INFO_CODE and is passed to sendAddRequest.
     */
    private void startVifiInfo(String reason){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setClass(this, EditTextActivity.class);
        bundle.putString("KEY_BACK", "");
        bundle.putString("KEY_TITLE", "朋友验证");
        bundle.putString("KEY_CONTENT",reason);
        bundle.putBoolean("KEY_VIFY_TYPE", true);
        intent.putExtras(bundle);
        startActivityForResult(intent, Constant.EditActivityRequest.REQUEST_GET_REASON_INFO_CODE);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }

    /**
     * Sends a contact request for mUser with the verification text and shows a toast for success
     * or failure; it needs mUser to be set.
     */
    private void sendAddRequest(String strReason){
            ContactsManager.getInstance().addContacts(mUser.getId(), strReason, new ContactsManager.OnOptContactsListener() {
                @Override
                public void OnOptContacts(int result) {
                    if (result == ContactsManager.RESULT_SUCCESS) {
                        Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }

    /**
     * Handles two results, each only with RESULT_OK and non-null data: a returned verification
     * text is sent as a contact request, and a created archive updates the item and opens its
     * medical record.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if((resultCode==RESULT_OK)&&(requestCode==Constant.EditActivityRequest.REQUEST_GET_REASON_INFO_CODE)&&(data != null)) {
            String info = data.getStringExtra("KEY_CONTENT");
            sendAddRequest(info);
        }
        else if ((resultCode==RESULT_OK)&&(requestCode==REQUEST_CODE_ADDPATIENTINFO)&&(data != null))
        {
            String strName = data.getStringExtra("name");
            int nSex = data.getIntExtra("sex", 0);
            String strBirthday = data.getStringExtra("birthday");
            long lArchiveID = data.getLongExtra("archiveid", 0);
            long lUin = data.getLongExtra("uin", 0);

            // The item is filled from the returned extras rather than the cache. A "birthday"
            // extra that is missing or "0" hides the age, and sex 0 hides the icon.
            setPatientItemVisible(mPatientView, nSex != 0, isBirthdayVisible(strBirthday));
            setPatientItemData(mPatientView, strName, nSex, strBirthday);

            Intent intent = new Intent(this, MedicalRecordActivity.class);
            intent.putExtra("archive_id", lArchiveID);
            intent.putExtra("uin", lUin);
            startActivity(intent);
        }
    }

    /**
     * Only R.id.button is handled. A contact gets a direct-chat broadcast (type 1). Anyone else
     * opens the verification editor, prefilled with a self-introduction phrase plus the stored
     * nickname, or left empty when no nickname is stored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                if (mAddToContact) {
                    Intent intent = new Intent("main_activity.broadcast.action");
                    intent.putExtra("type", 1);
                    intent.putExtra("uin", mUser.getId());
                    intent.putExtra("name", mUser.getNickname());
                    sendBroadcast(intent);
                } else {
                    String nick_name = LocalStorage.getCoreData("nickname");
                    if (nick_name == null) {
                        nick_name = "";
                    } else {
                        nick_name = "我是" + nick_name;
                    }
                    startVifiInfo(nick_name);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is removed here so NetManagerWrapper stops calling into this destroyed
        // activity.
        unInitNetListener();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    public String getActiveShortName() {
        return "pd_act";
    }
}
