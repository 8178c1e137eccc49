/*
 * Shows one appointment registration, found by the ID passed in the intent within the list
 * AppointmentPreLoader already holds, and fills in the patient's details and image thumbnails. A
 * registration whose status is none also shows ignore and accept buttons. Accept opens a dialog
 * where the doctor picks one of five weekdays in the coming week and one of eight hour periods;
 * periods that overlap an already accepted appointment are disabled. Ignore or confirm changes
 * mRegInfo's status and sends it through NetManagerWrapper, and mResponseHandler returns the
 * result and closes the screen. The date must be chosen before a period, because only then are
 * mStartTime and mEndTime set and the confirm button enabled.
 */
package com.lannozo.superapp4doctor.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.adapters.AppointmentAdapter;
import com.lannozo.superapp4doctor.adapters.PatientImageAdapter;
import com.lannozo.superapp4doctor.data.AppointmentPreLoader;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.RegistrationInfo;
import com.lannozo.superapp4doctor.data.RegistrationPatientInfo;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.chatting.ShowImageActivity;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.BitmapCache;
import com.lannozo.superapp4doctor.utils.Utils;
import com.lannozo.superapp4doctor.views.DateRadioButton;
import com.lannozo.superapp4doctor.views.LabelView;
import com.lannozo.superapp4doctor.views.PeriodRadioButton;

import de.hdodenhof.circleimageview.CircleImageView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The activity is the click listener for its buttons and dialog controls, and the item click
 * listener for the thumbnail strip.
 */
public class AppointmentInfoActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * The same key carries the registration ID in the starting intent and in the result intent
     * that is set on success.
     */
    public static final String KEY_REGISTRATION_ID = "KEY_REGISTRATION_ID";
    /**
     * This is 86,400,000 ms, which fits in an int, so multiples of it are computed in int
     * arithmetic; the multipliers used here are at most 5 (432,000,000), so they stay in range.
     */
    private static final int ONE_DAY_MILLIS = 24 * 3600 * 1000;
    private CircleImageView mIvAvatar;
    private TextView mTvName;
    private TextView mTvDetail;
    private TextView mTvHistoryDiagnose;
    private TextView mTvXRayNum;
    private TextView mTvRemark;
    private TextView mTvAppointmentTime;
    private ViewGroup mVgButton;
    private HListView mHlvImage;
    private PatientImageAdapter mImageAdapter;
    /**
     * Decoded thumbnails keyed by image MD5; showImage fills it and passes the same map to
     * PatientImageAdapter.
     */
    private Map<String, Bitmap> mMapBitmap = new HashMap<>();
    private Button mBtnStartChat;

    private LabelView mLabelViewDisease;

    private TextView mTvDetailedDesc;

    /**
     * The registration on show; it stays null when the ID is missing or not in the preloaded list,
     * and then the buttons and dialog skip their work.
     */
    private RegistrationInfo mRegInfo;

    private View mViewDialog;
    private Dialog mDialog;
    private TextView mTvAppTime;
    private ViewGroup mVgImageList;
    private ViewGroup mVgAppointmentTime;

    private RadioGroup mRgDate;
    private DateRadioButton[] mDrbDate;
    private PeriodRadioButton[] mPrbTime;
    private TextView mTvDialogAppointmentTime;
    private Button mBtnConfirm;

    private User mUser;
    /**
     * The chosen period as epoch milliseconds, set by onAppointmentTimeChanged and divided by 1000
     * when sent on confirm.
     */
    private long mStartTime;
    private long mEndTime;

    /**
     * These two lists run in parallel: index i holds the start and end, in seconds, of one
     * accepted appointment, and updatePrbEnableStatus uses them to block conflicting periods.
     */
    private List<Long> mListStartTime = new ArrayList<>();
    private List<Long> mListEndTime = new ArrayList<>();

    private NetManagerWrapper mNetManagerWrapper;
    private Date mDate = new Date();
    private Calendar mCalendar;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM月dd日", Locale.CHINA);
    /**
     * No time zone is set, so parsing uses the default zone: in UTC+8, "09:00" parses to 3,600,000
     * ms, that is, 01:00 UTC on 1 January 1970.
     */
    private SimpleDateFormat mHourFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);

    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_info);
        mIvAvatar = (CircleImageView) findViewById(R.id.iv_avatar);
        mTvName = (TextView) findViewById(R.id.tv_name);
        mTvDetail = (TextView) findViewById(R.id.tv_information);
        mTvHistoryDiagnose = (TextView) findViewById(R.id.tv_history_diagnose);
        mTvXRayNum = (TextView) findViewById(R.id.tv_image_num);
        mTvRemark = (TextView) findViewById(R.id.tv_patient_remark);
        mTvAppointmentTime = (TextView) findViewById(R.id.tv_modify_time);
        mVgButton = (ViewGroup) findViewById(R.id.ll_button);
        mHlvImage = (HListView) findViewById(R.id.hlv_images);
        mVgImageList = (ViewGroup) findViewById(R.id.ll_image_list);
        mBtnStartChat = (Button) findViewById(R.id.bt_start_chat);
        mLabelViewDisease = (LabelView) findViewById(R.id.labelView_disease);
        mTvDetailedDesc = (TextView) findViewById(R.id.tv_detailed_desc);
        mVgAppointmentTime = (ViewGroup) findViewById(R.id.ll_appointment_time);
        mTvAppTime = (TextView) findViewById(R.id.tv_appointment_time);
        mNetManagerWrapper = NetManagerWrapper.instance();
        mCalendar = Calendar.getInstance();
        // initViews runs last because it writes into every view found above and reads
        // mNetManagerWrapper's peers.
        initViews();
    }

    private void initViews() {
        initToolBar();

        Intent intent = getIntent();

        // Nothing is filled in when this list is null or the intent lacks the ID, so the screen
        // keeps its layout defaults.
        List<RegistrationInfo> mListReg = AppointmentPreLoader.getInstance().getRegistrationList();

        if (intent.hasExtra(KEY_REGISTRATION_ID) && mListReg != null) {
            long id = intent.getLongExtra(KEY_REGISTRATION_ID, 0);

            // The whole list is walked even after the match is found, because every passed
            // registration, this one included, is needed for the conflict check in the dialog.
            for (RegistrationInfo registrationInfo : mListReg) {
                if (registrationInfo.getID() == id) {
                    mRegInfo = registrationInfo;
                }
                if (registrationInfo.getStatus() == RegistrationInfo.STATUS_PASS) {
                    mListStartTime.add(registrationInfo.getStartTime());
                    mListEndTime.add(registrationInfo.getEndTime());
                }
            }

            if (mRegInfo != null) {
                // Only a still-pending registration shows the action buttons and the requested
                // half-day, where a date type of 1 means morning and any other value means
                // afternoon.
                if (mRegInfo.getStatus() == RegistrationInfo.STATUS_NONE) {
                    mVgButton.setVisibility(View.VISIBLE);
                    mVgAppointmentTime.setVisibility(View.VISIBLE);
                    mTvAppTime.setText(String.format("%s %s", mRegInfo.getDate(), mRegInfo.getDateType() == 1 ? "上午" : "下午"));
                } else if (mRegInfo.getStatus() == RegistrationInfo.STATUS_PASS) {
                    // 显示预约信息
                    mTvAppointmentTime.setVisibility(View.VISIBLE);

                    String info = getString(R.string.appointment_time);
                    info += String.format("%s %s", mRegInfo.getDate(), mRegInfo.getDateType() == 1 ? "上午" : "下午");
                    info += '\n' + getString(R.string.appointment_token) + mRegInfo.getToken();
                    mTvAppointmentTime.setText(info);
                }

                mTvHistoryDiagnose.setText(mRegInfo.getDisease());
                // The count shown is the number of image MD5s, not of URLs.
                mTvXRayNum.setText(getString(R.string.patient_image_number, mRegInfo.getImageMd5s().size()));
                mTvRemark.setText(mRegInfo.getRemark());
                mLabelViewDisease.setLabelList(mRegInfo.getTags(), false);
                mTvDetailedDesc.setText(mRegInfo.getDescription());

                showImage(mHlvImage, mRegInfo.getPicUrlList(), mRegInfo.getImageMd5s());

                long uin = mRegInfo.getPatientUin();

                // Both fields keep these defaults when the patient info or the cached user is
                // missing, giving an empty sex and age 0 in the detail line.
                String sex = "";
                int age = 0;
                RegistrationPatientInfo patientInfo = AppointmentPreLoader.getInstance().getPatientInfoByUin(uin, null);
                if (patientInfo != null) {
                    mTvName.setText(patientInfo.getName());
                    // A sex value of 0 gives the female label and any other value gives the male
                    // one.
                    if (patientInfo.getSex() == 0) {
                        sex = "女";
                    } else {
                        sex = "男";
                    }
                }

                String uinStr = LocalStorage.getCoreData("uin");
                // The cached user is looked up only when a "uin" core value is stored; the user is
                // looked up by the patient's uin, not by that value.
                if (uinStr != null) {
                    try {
                        ChatStorage chatStorage = ChatStorageWrapper.instance();
                        mUser = chatStorage.getUserInCache(uin);
                        if (mUser != null) {
                            age = mUser.getAge();
                            // The default avatar is kept unless the user's logo file exists on
                            // disk.
                            if (mUser.getLogoFile().exists()) {
                                mIvAvatar.setImageDrawable(mUser.getStanderLogo());
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // For example, a female patient aged 30 gives "女 30岁".
                mTvDetail.setText(String.format("%s %d岁", sex, age));
            }
        }
    }

    private void initToolBar() {
        // The helper needs the context before initViewControl can build its views.
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mRigthTextToolBar.setTitle("加号信息");
    }

    /**
     * The image row is shown only when both the URL and the MD5 lists are non-empty; otherwise it
     * is hidden.
     */
    private void showImage(HListView hListView, List<String> urlList, List<String> md5List) {
        if (md5List != null && md5List.size() > 0 && urlList != null && urlList.size() > 0) {
            mVgImageList.setVisibility(View.VISIBLE);
            mImageAdapter = new PatientImageAdapter(this, urlList, md5List, mMapBitmap);
            hListView.setAdapter(mImageAdapter);
            hListView.setOnItemClickListener(this);
            int imgWidth = (int) getResources().getDimension(R.dimen.appointment_image_thumbnail_width);
            int imgHeight = (int) getResources().getDimension(R.dimen.appointment_image_thumbnail_height);
            // Thumbnails are decoded only for MD5s not already in the map whose file exists at
            // AppointmentAdapter's path, sampled to the thumbnail dimension size; missing files
            // simply have no bitmap entry.
            for (String md5 : md5List) {
                if (!mMapBitmap.containsKey(md5)) {
                    File file = new File(AppointmentAdapter.genImagePath(md5));
                    if (file.exists()) {
                        mMapBitmap.put(md5, BitmapCache.decodeSampledBitmap(file.getAbsolutePath(), imgWidth, imgHeight));
                    }
                }
            }
        } else
            mVgImageList.setVisibility(View.GONE);
    }

    @Override
    public String getActiveShortName() {
        // A fixed short tag for this screen, returned to BaseActivity.
        return "ai_act";
    }

    private NetManagerResponseHandler mResponseHandler = new NetManagerResponseHandler() {
        @Override
        public void onChangeRegistrationStatus(long lID, int nResult) {
            // On success the caller gets RESULT_OK with the registration ID and the screen closes.
            // Otherwise the status goes back to none and the screen stays open.
            dissmisNormalProgressDlg();
            if (!ErrorCode.isResultSuccess(nResult)) {
                mRegInfo.setStatus(RegistrationInfo.STATUS_NONE);
                return;
            }
            // The dialog is dismissed before finish so its window is not left attached to a
            // finishing activity.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            Intent intent = new Intent();
            intent.putExtra(KEY_REGISTRATION_ID, mRegInfo.getID());
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                onBackPressed();
                break;
            case R.id.button_ignore:
                if (mRegInfo != null) {
                    // The status is changed locally before the request; on failure
                    // mResponseHandler resets it to none.
                    showNormalProgressDlg("请稍后");
                    mRegInfo.setStatus(RegistrationInfo.STATUS_IGNORE);
                    mNetManagerWrapper.changeRegistrationStatus(mRegInfo, mResponseHandler);
                }
                break;
            case R.id.button_accept:
                // The dialog and its content view are built once and reused on later taps. mDialog
                // is assigned before getDialogView runs, so initDateViews can replace this
                // placeholder title with the month of the coming Monday.
                if (mDialog == null) {
                    mDialog = new Dialog(this);
                    mDialog.setTitle(getString(R.string.appointment_time_title, 7));
                    mDialog.setContentView(getDialogView());
                }
                mDialog.show();
                break;
            case R.id.bt_start_chat:
                if (mUser == null) {
                }
                break;
            case R.id.btn_confirm:
                if (mRegInfo != null) {
                    // The registration is marked as passed with a fresh token, and the chosen
                    // times are converted to seconds, together with the operate time, before it is
                    // sent.
                    mRegInfo.setStatus(RegistrationInfo.STATUS_PASS);
                    mRegInfo.setToken(Utils.generateToken());
                    mRegInfo.setStartTime(mStartTime / 1000);
                    mRegInfo.setEndTime(mEndTime / 1000);
                    mRegInfo.setOperateTime(System.currentTimeMillis() / 1000);
                    mNetManagerWrapper.changeRegistrationStatus(mRegInfo, mResponseHandler);
                }
                break;
            case R.id.periodRadioButton0:
            case R.id.periodRadioButton1:
            case R.id.periodRadioButton2:
            case R.id.periodRadioButton3:
            case R.id.periodRadioButton4:
            case R.id.periodRadioButton5:
            case R.id.periodRadioButton6:
            case R.id.periodRadioButton7:
                // Only the clicked period stays checked. The time is worked out only when a date
                // is also checked, because getCheckedRadioButtonId returns -1 when none is.
                int mSelectedPeriodId = v.getId();
                unCheckPrb(mSelectedPeriodId);
                if (mRgDate != null && mRgDate.getCheckedRadioButtonId() != -1) {
                    onAppointmentTimeChanged(mRgDate.getCheckedRadioButtonId(), mSelectedPeriodId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped item is passed as a String extra. With NO_HISTORY, the viewer is not kept in
        // the back stack once the user leaves it.
        Intent intent = new Intent(view.getContext(), ShowImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("image_stream", (String) parent.getItemAtPosition(position));
        view.getContext().startActivity(intent);
    }

    /**
     * Inflates the time picker once and reuses it on later calls.
     */
    private View getDialogView() {
        if (mViewDialog == null) {
            mViewDialog = LayoutInflater.from(this).inflate(R.layout.appointment_time_picker, null);
            mRgDate = (RadioGroup) mViewDialog.findViewById(R.id.rg_date);
            // Changing the date recomputes which periods are free, clears any checked period,
            // disables confirm and clears the summary, so a period picked for another date can't
            // be confirmed.
            mRgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    updatePrbEnableStatus(checkedId);
                    unCheckPrb(-1);
                    mBtnConfirm.setEnabled(false);
                    mTvDialogAppointmentTime.setText("");
                }
            });

            mDrbDate = new DateRadioButton[5];
            mPrbTime = new PeriodRadioButton[8];

            mDrbDate[0] = (DateRadioButton) mViewDialog.findViewById(R.id.dateRadioButton0);
            mDrbDate[1] = (DateRadioButton) mViewDialog.findViewById(R.id.dateRadioButton1);
            mDrbDate[2] = (DateRadioButton) mViewDialog.findViewById(R.id.dateRadioButton2);
            mDrbDate[3] = (DateRadioButton) mViewDialog.findViewById(R.id.dateRadioButton3);
            mDrbDate[4] = (DateRadioButton) mViewDialog.findViewById(R.id.dateRadioButton4);

            mPrbTime[0] = (PeriodRadioButton) mViewDialog.findViewById(R.id.periodRadioButton0);
            mPrbTime[1] = (PeriodRadioButton) mViewDialog.findViewById(R.id.periodRadioButton1);
            mPrbTime[2] = (PeriodRadioButton) mViewDialog.findViewById(R.id.periodRadioButton2);
            mPrbTime[3] = (PeriodRadioButton) mViewDialog.findViewById(R.id.periodRadioButton3);
            mPrbTime[4] = (PeriodRadioButton) mViewDialog.findViewById(R.id.periodRadioButton4);
            mPrbTime[5] = (PeriodRadioButton) mViewDialog.findViewById(R.id.periodRadioButton5);
            mPrbTime[6] = (PeriodRadioButton) mViewDialog.findViewById(R.id.periodRadioButton6);
            mPrbTime[7] = (PeriodRadioButton) mViewDialog.findViewById(R.id.periodRadioButton7);

            mTvDialogAppointmentTime = (TextView) mViewDialog.findViewById(R.id.tv_modify_time);
            mBtnConfirm = (Button) mViewDialog.findViewById(R.id.btn_confirm);
            // Confirm stays disabled until both a date and a period are chosen.
            mBtnConfirm.setEnabled(false);
            initDateViews();
            initPeriodViews();
        }
        // A view can have only one parent, so it is detached from any earlier container before
        // being handed to setContentView again.
        if (mViewDialog.getParent() != null) {
            ((ViewGroup) mViewDialog.getParent()).removeView(mViewDialog);
        }
        return mViewDialog;
    }

    /**
     * Returns the period button with this view ID, or null when the dialog hasn't been built or no
     * button matches.
     */
    private PeriodRadioButton getPrbById(int id) {
        if (mPrbTime != null) {
            for (PeriodRadioButton prb : mPrbTime) {
                if (prb.getId() == id) {
                    return prb;
                }
            }
        }
        return null;
    }

    private DateRadioButton getDrbById(int id) {
        if (mDrbDate != null) {
            for (DateRadioButton drb : mDrbDate) {
                if (drb.getId() == id) {
                    return drb;
                }
            }
        }
        return null;
    }

    /**
     * Pass -1 to clear every period button; view IDs are never -1.
     */
    private void unCheckPrb(int skipId) {
        if (mPrbTime != null) {
            for (PeriodRadioButton prb : mPrbTime) {
                if (prb.getId() != skipId)
                    prb.setChecked(false);
            }
        }
    }

    /**
     * Enables each period on the chosen date unless it clashes with an accepted appointment; it
     * does nothing when the ID matches no date button.
     */
    private void updatePrbEnableStatus(int selectedDateId) {
        DateRadioButton dateRadioButton = getDrbById(selectedDateId);
        if (dateRadioButton != null) {
            // Shifts the button's time by the local zone offset and rounds it down to a whole
            // multiple of one day since the epoch. For
            // example, 1,700,000,000,000 / 86,400,000 = 19,675 days, which gives
            // 1,699,920,000,000. Each period's time of day is added to this base.
            long baseTime = getDayBase(dateRadioButton.getTimeMillis());
            for (PeriodRadioButton prb : mPrbTime) {
                // The modulo keeps only the in-day part of the parsed clock time, and the division
                // gives seconds to match mListStartTime and mListEndTime.
                long startTime = (prb.getStartTimeMillis() % ONE_DAY_MILLIS + baseTime) / 1000;
                long endTime = (prb.getEndTimeMillis() % ONE_DAY_MILLIS + baseTime) / 1000;
                boolean isEnabled = true;
                for (int i = 0; i < mListStartTime.size(); i++) {
                    // A period is blocked when its start lies in [start, end) or its end lies in
                    // (start, end] of any accepted slot. For example, with a slot from 36,000 to
                    // 43,200 s, a period from 32,400 to 36,000 s stays enabled, since its end only
                    // touches the slot's start.
                    if (((startTime >= mListStartTime.get(i)) && (startTime < mListEndTime.get(i))) || ((endTime > mListStartTime.get(i)) && (endTime <= mListEndTime.get(i)))) {
                        isEnabled = false;
                    }
                }
                prb.setEnabled(isEnabled);
            }
        }
    }

    private void onAppointmentTimeChanged(int dateId, int periodId) {
        DateRadioButton dateRadioButton = getDrbById(dateId);
        PeriodRadioButton periodRadioButton = getPrbById(periodId);
        if (dateRadioButton != null && periodRadioButton != null) {
            long baseTime = getDayBase(dateRadioButton.getTimeMillis());
            // The same date-plus-time sum as in updatePrbEnableStatus, kept here in milliseconds.
            mStartTime = periodRadioButton.getStartTimeMillis() % ONE_DAY_MILLIS + baseTime;
            mEndTime = periodRadioButton.getEndTimeMillis() % ONE_DAY_MILLIS + baseTime;
            mCalendar.setTimeInMillis(dateRadioButton.getTimeMillis());
            // Calendar.MONTH is zero-based, hence the +1 (March gives 3). The day, weekday and
            // period text come from the buttons themselves.
            mTvDialogAppointmentTime.setText(String.format("%d月%s日 %s %s", mCalendar.get(Calendar.MONTH) + 1, dateRadioButton.getDate(), dateRadioButton.getWeekDay(), periodRadioButton.getPeriodText()));
            mBtnConfirm.setEnabled(true);
        }
    }

    /**
     * Adds the zone offset at that instant and floors to a whole day, giving the UTC midnight that
     * carries the local calendar date.
     */
    private long getDayBase(long timeMillis) {
        long localMillis = timeMillis + TimeZone.getDefault().getOffset(timeMillis);
        return localMillis / ONE_DAY_MILLIS * ONE_DAY_MILLIS;
    }

    private void initDateViews() {
        // Works out the coming Monday at the current time of day, starting from now.
        long nextMondayTime = System.currentTimeMillis();

        mCalendar.setTimeInMillis(System.currentTimeMillis());
        int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
        // For Monday to Friday (2 to 6) it adds 9 − dayOfWeek days; for example, Wednesday (4)
        // adds 5 days. Sunday adds 1 day and Saturday adds 2.
        if (dayOfWeek > Calendar.SUNDAY && dayOfWeek < Calendar.SATURDAY) {
            nextMondayTime = nextMondayTime + ((Calendar.SATURDAY + 2 - dayOfWeek) * ONE_DAY_MILLIS);
        } else if (dayOfWeek == Calendar.SUNDAY) {
            nextMondayTime += ONE_DAY_MILLIS;
        } else if (dayOfWeek == Calendar.SATURDAY) {
            nextMondayTime += 2 * ONE_DAY_MILLIS;
        }
        if (mDrbDate != null) {
            // The five date buttons get Monday to Friday of that week, one day apart.
            for (int i = 0; i < mDrbDate.length; i++) {
                mDrbDate[i].setTimeMillis(nextMondayTime + i * ONE_DAY_MILLIS);
            }
        }
        // The title shows the month of the coming Monday, so a week that starts in the next month
        // shows that month.
        if (mDialog != null) {
            mCalendar.setTimeInMillis(nextMondayTime);
            mDialog.setTitle(getString(R.string.appointment_time_title, mCalendar.get(Calendar.MONTH) + 1));
        }
    }

    /**
     * Eight start–end pairs, one per period button in the same order; the 10:00 slot lasts two
     * hours and there is no 12:00–13:00 slot.
     */
    private final String[][] mPeriodTable = {{"08:00", "09:00"}, {"09:00", "10:00"},
            {"10:00", "12:00"}, {"13:00", "14:00"}, {"14:00", "15:00"}, {"15:00", "16:00"}, {"16:00", "17:00"}, {"17:00", "18:00"}};

    private void initPeriodViews() {
        // The table is applied only when it has exactly one pair per period button.
        if (mPrbTime != null && mPeriodTable != null && mPrbTime.length > 0 && mPrbTime.length == mPeriodTable.length && mPeriodTable[0].length == 2) {
            for (int i = 0; i < mPrbTime.length; i++) {
                try {
                    mPrbTime[i].setTimeMillis(mHourFormat.parse(mPeriodTable[i][0]).getTime(), mHourFormat.parse(mPeriodTable[i][1]).getTime());
                    // Each period starts disabled; it is enabled only when a date is chosen and
                    // updatePrbEnableStatus finds no clash.
                    mPrbTime[i].setEnabled(false);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
