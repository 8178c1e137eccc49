/*
 * Lets a doctor create a new diagnosis entry in a patient's medical record or edit a stored one,
 * then publish it to the server. initData either loads the record from ChatStorage by object ID or
 * builds a new one from Intent extras, and initContent copies its fields into the views. Row
 * clicks open dialogs or child activities, and onActivityResult writes their results back into the
 * views. On publish, retriveContent copies the views back into the record, local photos are
 * uploaded one after another through one shared handler, and uploadRecord adds or updates the
 * record, saves it locally and returns it through finishActivity. The photo list keeps an
 * add-photo tile as its last element, and addPhotoItem, retriveContent and getPictureList all
 * depend on that.
 */
package com.lannozo.superapp4doctor.ui.MedicalRecord;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.multi_image_selector.MultiImageSelectorActivity;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.MedicalRecord;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.chatting.MentionMemberActivity;
import com.lannozo.superapp4doctor.ui.chatting.adapter.SimpleImageWithTextAdapter;
import com.lannozo.superapp4doctor.ui.common.PictureListViewerActivity;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;
import com.lannozo.superapp4doctor.views.CustomGridView;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the click listener for the four editable rows, which initContent registers with this and
 * onClick dispatches by view ID.
 */
public class AddDiagnosesInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys shared by the incoming Intent and the result Intent from finishActivity, so a
     * caller can read a result with the same keys it used to open the screen; the text and
     * photo-list keys are read on input only when a new record is built.
     */
    public static final String PARAM_DIAGNOSES_TEXT = "diag_text";
    public static final String PARAM_DIAGNOSES_TYPE = "diag_type";
    public static final String PARAM_DIAGNOSES_TIME = "diag_time";
    public static final String PARAM_DIAGNOSES_DIAGNOSES = "diag_diag";
    public static final String PARAM_DIAGNOSES_PHOTO_LIST = "diag_photo_list";
    /**
     * A nonzero object ID means edit the stored record with that ID; 0 or a missing extra means
     * create a new one.
     */
    public static final String PARAM_OBJECT_ID = "object_id";
    public static final String PARAM_OBJECT_TIMESTAMP = "object_timestamp";
    public static final String PARAM_ARCHIVE_ID = "archive_id";
    public static final String PARAM_PUBLISHER_UIN = "publisher_uin";
    public static final String PARAM_CREATOR_UIN = "creator_uin";

    /**
     * Own request codes for child activities, checked in onActivityResult next to the photo picker
     * and viewer codes from Constant.
     */
    public static final int REQUEST_CODE_SELECT_DOCTOR = 1;
    public static final int REQUEST_CODE_EDIT_DIAGNOSES = 2;

    private static final int MAX_LENGTH = 20;  //弹出对话框中，对文字的限制

    /**
     * Bit flags for editTextDialog's nFilterBit: each set bit adds one InputFilter, so 0x03 gives
     * a length filter followed by a digits-only filter.
     */
    private static final int FILTER_BIT_LENTH = 0x01;
    private static final int FILTER_BIT_NUMBER = 0x02;

    private static final int PHOTO_WIDTH = 45;
    private static final int PHOTO_HEIGHT = 45;

    //HEAD成员变量定义
    private TextView mTvDiagnosesTime;
    private TextView mTvDiagnosesType;
    private TextView mTvDiagnoses;
    private TextView mTvDoctorName;
    private FrescoImageView mIvDoctorIcon;
    private TextView mtvDiagnosesText;

    private SimpleImageWithTextAdapter mDiagnosesPhotoAdapter;
    /**
     * Backing list of the photo adapter, shared by reference, so every change must be followed by
     * notifyDataSetChanged; photos come first in display order and the add-photo tile is last.
     */
    private LinkedList<SimpleImageWithTextAdapter.Item> mListPhotos = new LinkedList<SimpleImageWithTextAdapter.Item>();
    /**
     * Created lazily only when local photos must be uploaded, so callbacks in uploadRecord check
     * it for null before dismissing.
     */
    private ProgressDialog mWaitDialog;

    /**
     * Single pattern for both formatting and parsing record dates: four-digit year, then two-digit
     * month and day separated by dots, which formatDate reproduces for picker results.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * Kept in a field because the upload callback passes this same handler to each following
     * uploadFile call to continue the chain.
     */
    private NetManagerResponseHandler mHandler;

    /**
     * The record being edited; it stays null only when a nonzero object ID is not found in
     * storage, and then initContent and uploadMedicalRecord return at once.
     */
    MedicalRecord mRedord;
    private String mDoctorName;
    /**
     * The doctor shown in the doctor row; it starts from the extra or the current user and is
     * replaced by the doctor picker result.
     */
    private long mPublisherUin;

    private long mArchiveID;

    private long mCreatorUin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_diagnoses);
        initData();
        initTitle();
        initContent();
    }

    private void initData() {
        Intent intent = getIntent();

        // Missing extras read as 0, which the checks below treat as "not given".
        long lObjectID = intent.getLongExtra(PARAM_OBJECT_ID, 0);

        mArchiveID = intent.getLongExtra(PARAM_ARCHIVE_ID, 0);
        mPublisherUin = intent.getLongExtra(PARAM_PUBLISHER_UIN, 0);
        // With no publisher given, the logged-in user from NetManagerWrapper becomes the
        // publisher; the creator below falls back the same way.
        if (mPublisherUin == 0) {
            mPublisherUin = NetManagerWrapper.instance().getUin();
        }
        mCreatorUin = intent.getLongExtra(PARAM_CREATOR_UIN, 0);
        if (mCreatorUin == 0) {
            mCreatorUin = NetManagerWrapper.instance().getUin();
        }
        // Editing: the stored record is reused and its abstract is marked as updated before any
        // view is filled.
        if (lObjectID != 0) {
            mRedord = ChatStorage.instance().getMedicalRecord(lObjectID);
            if (mRedord != null) {
                mRedord.getAbstract().setStatus(MedicalRecord.Abstract.STATUS_UPDATE);
            }
        } else {
            // New record: its abstract's object ID is what uploadRecord later tests against 0 to
            // choose the add request instead of the update request.
            mRedord = new MedicalRecord();
            mRedord.setPublisherUin(mPublisherUin);
            mRedord.setCreatorUin(mCreatorUin);
            mRedord.getAbstract().setArchivesID(mArchiveID);
            mRedord.setDiagnosesType("初诊"); //默认类型为初诊
            mRedord.setDiagnosesText(intent.getStringExtra(PARAM_DIAGNOSES_TEXT));

            // A new record is dated today in timeFormat, and the diagnosis row shows that date
            // until the user picks another.
            Date date = new Date();
            String strTime = timeFormat.format(date);
            mRedord.setTime(strTime);

            // May be null when the caller passed no photo list; initContent checks for null before
            // adding photos.
            ArrayList<String> listPic = getIntent().getStringArrayListExtra(PARAM_DIAGNOSES_PHOTO_LIST);

            mRedord.setDiagnosesPhotoList(listPic);
        }
    }

    private void initTitle() {
        TextView goBack = (TextView) findViewById(R.id.go_back);
        // Back reports RESULT_CANCELED, so the caller receives no record data.
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                onBackPressed();
            }
        });
        TextView titleText = (TextView) findViewById(R.id.toolbar_title);
        titleText.setText(getResources().getText(R.string.fill_diagnoses_info));
        TextView publish = (TextView) findViewById(R.id.tv_publish);
        // Publish starts the upload chain; the activity closes only from a success callback inside
        // uploadRecord.
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadMedicalRecord();
            }
        });
    }

    @Override
    public String getActiveShortName() {
        return "adi_act";
    }

    private void initContent() {
        // Nothing is bound when the stored record was not found, so the form stays empty and its
        // rows have no click listeners.
        if (mRedord == null) {
            return;
        }

        TextView tvSignType = (TextView) findViewById(R.id.tv_diagnoses_sign_create);
        int nSignType = 0;

        if (nSignType == 0) {
            tvSignType.setText("创建");
        } else if (nSignType == 1) {
            tvSignType.setText("删除");
        } else {
            tvSignType.setText("修改");
        }

        // The signature line shows the record creator's nickname; for a new record with creator 0
        // it uses mCreatorUin, and a user not in the cache gets the generic doctor label.
        TextView tvSignDoctor = (TextView) findViewById(R.id.tv_diagnoses_sign_name);
        long lSignUin = mRedord.getCreatorUin();
        if (nSignType == 0 && lSignUin == 0) {//新增的需要判断
            lSignUin = mCreatorUin;
        }
        User user = ChatStorage.instance().getUserInCache(lSignUin);
        if (user != null) {
            tvSignDoctor.setText(user.getNickname());
        } else {
            tvSignDoctor.setText("医生");
        }

        TextView tvSignTime = (TextView) findViewById(R.id.tv_diagnoses_sign_time);
        // The history timestamp is in seconds, hence the multiplication by 1000 for Date; 0 means
        // no history yet, so today is shown.
        long lTime = mRedord.getAbstract().getLastModifyHistory().getTimeStamp();
        if (lTime != 0) {
            tvSignTime.setText(timeFormat.format(new Date(lTime * 1000)));
        } else {
            tvSignTime.setText(timeFormat.format(new Date()));
        }

        // These text views mirror the record fields and are read back by retriveContent on
        // publish, so whatever they show is what gets saved.
        mtvDiagnosesText = (TextView) findViewById(R.id.et_diagnoses_text);
        mtvDiagnosesText.setText(mRedord.getDiagnosesText());

        RelativeLayout rlDiagnosesTime = (RelativeLayout) findViewById(R.id.rl_diagnose_time);
        rlDiagnosesTime.setOnClickListener(this);
        mTvDiagnosesTime = (TextView) findViewById(R.id.tv_diagnoses_time);
        mTvDiagnosesTime.setText(mRedord.getTime());

        RelativeLayout rlDiagnosesType = (RelativeLayout) findViewById(R.id.rl_diagnoses_type);
        rlDiagnosesType.setOnClickListener(this);

        RelativeLayout rlDiagnoses = (RelativeLayout) findViewById(R.id.rl_diagnoses_dagnoses);
        rlDiagnoses.setOnClickListener(this);
        mTvDiagnoses = (TextView) findViewById(R.id.tv_diagnoses_diagnoses);
        mTvDiagnoses.setText(mRedord.getAbstractText());

        mTvDiagnosesType = (TextView) findViewById(R.id.tv_diagnoses_type);
        mTvDiagnosesType.setText(mRedord.getDiagnosesType());

        // The adapter holds mListPhotos itself; the default image is the add-photo drawable
        // addressed as a res: URI.
        mDiagnosesPhotoAdapter = new SimpleImageWithTextAdapter(this, mListPhotos);
        mDiagnosesPhotoAdapter.setDefaultImage(new Uri.Builder().scheme("res")
                .path(String.valueOf(R.drawable.add_photo)).build());
        CustomGridView gvPhotos = (CustomGridView) findViewById(R.id.cgv_photo);
        gvPhotos.setAdapter(mDiagnosesPhotoAdapter);
        // The add tile must be added before any photo, because addPhotoItem removes the last
        // element and inserts the photo in front of it.
        addAddPhotoItem();

        if (mRedord.getDiagnosesPhotos() != null) {
            for (String path : mRedord.getDiagnosesPhotos()) {
                addPhotoItem(path);
            }
        }
        mDiagnosesPhotoAdapter.notifyDataSetChanged();

        mTvDoctorName = (TextView) findViewById(R.id.tv_diagnoses_doctor);
        // Name falls back in steps: generic label, then cached nickname, then the user's ID when
        // the nickname is null or empty.
        mDoctorName = "医生";
        User userDoctor = ChatStorage.instance().getUserInCache(mPublisherUin);
        if (userDoctor != null) {
            mDoctorName = userDoctor.getNickname();
            if (mDoctorName == null || mDoctorName.equals("")) {//会出现昵称为空，后期查找原因
                mDoctorName = String.valueOf(userDoctor.getId());
            }
        }
        mTvDoctorName.setText(mDoctorName);

        mIvDoctorIcon = (FrescoImageView) findViewById(R.id.iv_doctor_icon);
        mIvDoctorIcon.setImageURI(User.getLogoUri(mPublisherUin));

        RelativeLayout rlDiagnosisDoctor = (RelativeLayout) findViewById(R.id.rl_diagnoses_doctor);
        rlDiagnosisDoctor.setOnClickListener(this);
    }

    /**
     * Expects a 1-based month and zero-pads month and day to match timeFormat; with month 3 and
     * day 7 the result ends in ".03.07", and with month 12 and day 25 it ends in ".12.25".
     */
    private String formatDate(int nYear, int nMonth, int nDay) {
        String strRet = "";
        strRet = strRet + nYear + "." + (nMonth < 10 ? "0" : "") + nMonth + "." + (nDay < 10 ? "0" : "")
                + nDay;
        return strRet;
    }


    /**
     * Builds the trailing add tile; clicking it opens the image picker with a slide-in animation.
     * It needs no check for an empty list because it only appends.
     */
    private void addAddPhotoItem() {
        SimpleImageWithTextAdapter.Item item = new SimpleImageWithTextAdapter.Item();
        item.setImageUri(new Uri.Builder().scheme("res")
                .path(String.valueOf(R.drawable.add_photo))
                .build());
        item.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMutiImageSelector();
                overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
            }
        });
        mListPhotos.add(item);
        mDiagnosesPhotoAdapter.notifyDataSetChanged();
    }

    /**
     * The picker is configured through these extra names; its chosen paths come back in
     * onActivityResult under REQUEST_CODE_PHOTO_MUTI_SELECTOR in the "select_result" list.
     */
    private void startMutiImageSelector() {
        boolean showCamera = false;

        int selectedMode = 0;

        Intent intent = new Intent(AddDiagnosesInfoActivity.this, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", showCamera);
        intent.putExtra("select_count_mode", selectedMode);
        startActivityForResult(intent, Constant.REQUEST_CODE_PHOTO_MUTI_SELECTOR);
    }

    /**
     * Shows a single-line edit dialog with a live length counter and writes non-empty input to
     * tvOut; null title or text become empty strings so the counter and cursor code can use
     * length().
     */
    private void editTextDialog(String strTile, String strCurText, int nFilterBit, final TextView tvOut) {
        if (strCurText == null) {
            strCurText = "";
        }
        if (strTile == null) {
            strTile = "";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strTile);
        View view = getLayoutInflater().inflate(R.layout.fragment_dialog_edit, null);
        final EditText etEditText = (EditText) view.findViewById(R.id.text_to_edit);
        RelativeLayout rlStatistics = (RelativeLayout) view.findViewById(R.id.statistics_layout);
        rlStatistics.setVisibility(View.VISIBLE);

        final TextView tvMaxLength = (TextView) view.findViewById(R.id.max_length);
        tvMaxLength.setText(Integer.toString(MAX_LENGTH));
        final TextView tvCurrentLength = (TextView) view.findViewById(R.id.current_length);
        tvCurrentLength.setText(Integer.toString(strCurText.length()));

        // The filter array is sized by a first pass over the bits and filled by a second pass, so
        // it holds exactly as many filters as bits set (0, 1 or 2).
        int nFilterNum = 0;
        if ((nFilterBit & FILTER_BIT_LENTH) > 0) {
            ++nFilterNum;
        }
        if ((nFilterBit & FILTER_BIT_NUMBER) > 0) {
            ++nFilterNum;
        }
        InputFilter[] filterArray = new InputFilter[nFilterNum];
        nFilterNum = 0;
        if ((nFilterBit & FILTER_BIT_LENTH) > 0) {
            filterArray[nFilterNum] = new InputFilter.LengthFilter(MAX_LENGTH);
            ++nFilterNum;
        }
        if ((nFilterBit & FILTER_BIT_NUMBER) > 0) {
            filterArray[nFilterNum] = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; ++i) {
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
                // Updates the counter after every change, including those trimmed by the length
                // filter, so it never shows more than MAX_LENGTH while that filter is active.
                tvCurrentLength.setText(Integer.toString(s.length()));
            }
        });
        builder.setView(view);
        builder.setNegativeButton("取消", null);
        // The positive button gets a null listener here and a real one in onShow, because a
        // listener set on the builder would always close the dialog, while the one set later can
        // keep it open on empty input.
        builder.setPositiveButton("确定", null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Empty input, or a null tvOut, shows a toast and leaves the dialog
                            // open.
                            if (etEditText.getText().toString().length() > 0 && tvOut != null) {
                                tvOut.setText(etEditText.getText().toString());
                                alertDialog.dismiss();
                            } else {
                                Toast toast = Toast.makeText(AddDiagnosesInfoActivity.this, getString(R.string.empty_input), Toast.LENGTH_SHORT);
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
    *uploadMedicalRecord
    * @brief 上传当前病历信息
     * 先处理图片，如果无需上传图片，则组装病历请求。
     * 处理给有图片需上传的，先处理图片，由图片上传成功的请求中再组装病历请求。
    * */
    private void uploadMedicalRecord() {
        // Without a record there is nothing to send, so publish does nothing.
        if (mRedord == null) {
            return;
        }
        // View contents are copied into the record first, so the photo list below holds file paths
        // or remote URLs rather than adapter items.
        retriveContent();
        final ArrayList<String> listTmp = new ArrayList<String>();
        final ArrayList<String> listFinish = new ArrayList<String>();
        // Strings with no URI scheme are local file paths that still need uploading; strings with
        // a scheme, such as http URLs, are already on the server and are kept as they are.
        for (String s : mRedord.getDiagnosesPhotos()) {    //可能有网络图片需要保留了，先处理本地图片
            if (Uri.parse(s).getScheme() == null) {
                listTmp.add(s);
            } else {
                listFinish.add(s);
            }
        }
        // With nothing to upload, the photo list is rebuilt from the kept URLs and the record is
        // sent at once; uploadRecord shows its own toast if the request cannot be sent.
        if (listTmp.size() == 0) {//没有需要上传的文件，直接组装请求包
            mRedord.getDiagnosesPhotos().clear();
            for (String s : listFinish) {
                mRedord.addDiagnosesPhoto(s);
            }
            if (uploadRecord(mRedord)) {

            }
            return;
        }

        //逐个上传图片，全部成功后再组装病历请求
        mHandler = null;
        if (mHandler == null) {
            // Chains uploads: each success appends the returned URL and starts the next local file
            // with this same handler, and when none remain the record gets the collected URLs and
            // is sent. With remote URL R and local files A and B the list becomes [R, url of A,
            // url of B], so kept URLs precede new uploads. A failure only dismisses the dialog,
            // which stops the chain.
            mHandler = new NetManagerResponseHandler() {
                @Override
                public void onUploadFile(long lID, int nRet, String strUrl) {
                    super.onUploadFile(lID, nRet, strUrl);
                    if (ErrorCode.isResultFailed(nRet)) {
                        mWaitDialog.dismiss();
                    } else {
                        listFinish.add(strUrl);
                        if (!listTmp.isEmpty()) {
                            String strFile = listTmp.remove(0);
                            if (ErrorCode.isReturnFailed(NetManagerWrapper.instance().uploadFile(strFile, "MEDICAL_PIC", 0, mHandler))) {
                                mWaitDialog.dismiss();
                            }
                        } else {
                            mRedord.getDiagnosesPhotos().clear();
                            for (String s : listFinish) {
                                mRedord.addDiagnosesPhoto(s);
                            }
                            if (!uploadRecord(mRedord)) {
                                mWaitDialog.dismiss();
                            }
                        }
                    }
                }
            };
        }
        // The dialog cannot be cancelled, so the form cannot be touched while uploads run; it is
        // dismissed on a failure and otherwise ends when finishActivity closes the screen.
        if (mWaitDialog == null) {
            mWaitDialog = new ProgressDialog(this);
        }
        mWaitDialog.setMessage("正在上传，请稍候");
        mWaitDialog.setCanceledOnTouchOutside(false);
        mWaitDialog.setCancelable(false);
        mWaitDialog.show();
        // Only the first file is started here; every later file is started from the callback after
        // the previous one succeeds.
        String strFile = listTmp.remove(0);
        if (ErrorCode.isReturnFailed(NetManagerWrapper.instance().uploadFile(strFile, "MEDICAL_PIC", 0, mHandler))) {
            mWaitDialog.dismiss();
        }
    }

    // 点击空白部分退出键盘
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches not consumed by a child view reach this method; the focus and window-token
        // checks keep hideSoftInputFromWindow from being called with nothing focused.
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                final InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns whether the add or update request could be sent, judged from the immediate return
     * code; the server's result arrives later in the callback, which either finishes the activity
     * or only dismisses the wait dialog.
     */
    private boolean uploadRecord(final MedicalRecord record) {
        if (record.getAbstract().getObjectID() == 0) {       // 无 objectID 是新增
            //组包上传，得到objectID
            long lRet = NetManagerWrapper.instance().addPatientMedicalRecord(mArchiveID, record, new NetManagerResponseHandler() {
                @Override
                public void onAddPatientMedicalRecord(long lID, int nRet, long lObjectID, long lTime) {
                    super.onAddPatientMedicalRecord(lID, nRet, lObjectID, lTime);
                    if (ErrorCode.isResultFailed(nRet)) {
                        if (mWaitDialog != null) {
                            mWaitDialog.dismiss();
                        }
                    } else {
                        // On success a create entry with the server time is added to the history
                        // and the status is sent to the server, whose reply is not acted on; the
                        // new ID and time are set on the record before saveMedicalRecord so the
                        // stored copy carries them.
                        record.getAbstract().addModifyHistory(record.getCreatorUin(), MedicalRecord.Abstract.STATUS_CREATE, lTime);
                        NetManagerWrapper.instance().modifyPatientMedicalRecordStatus(lObjectID, MedicalRecord.Abstract.STATUS_CREATE, record.getAbstract().getStatusObject(), new NetManagerResponseHandler() {
                            @Override
                            public void onModifyPatientMedicalRecordStatus(long lID, int nRet) {
                                super.onModifyPatientMedicalRecordStatus(lID, nRet);
                            }
                        });
                        record.getAbstract().setObjectTime(lTime);
                        record.getAbstract().setObjectID(lObjectID);
                        ChatStorage.instance().saveMedicalRecord(record);
                        // The result returns the server-assigned ID and time, which a caller can
                        // later pass back as PARAM_OBJECT_ID to edit this entry.
                        finishActivity(lObjectID, lTime);
                    }
                }
            });
            // Shows the network toast only when the request could not be sent at all.
            tryShowFailMessage(lRet);
            return (ErrorCode.isReturnSuccess(lRet));
        } else {
            // Update path: the record already has an ID, so it is updated in place and the result
            // keeps its existing object time.
            final long lObjectID = record.getAbstract().getObjectID();
            long lRet = NetManagerWrapper.instance().updatePatientMedicalRecord(lObjectID, record, new NetManagerResponseHandler() {
                @Override
                public void onUpdatePatientMedicalRecord(long lID, int nRet) {
                    super.onUpdatePatientMedicalRecord(lID, nRet);
                    if (ErrorCode.isResultFailed(nRet)) {
                        if (mWaitDialog != null) {
                            mWaitDialog.dismiss();
                        }
                    } else {
                        // The update history entry uses the local clock in seconds and the current
                        // user, while a create entry uses the server time and the record creator.
                        record.getAbstract().addModifyHistory(NetManagerWrapper.instance().getUin(), MedicalRecord.Abstract.STATUS_UPDATE, System.currentTimeMillis() / 1000);
                        NetManagerWrapper.instance().modifyPatientMedicalRecordStatus(lObjectID, MedicalRecord.Abstract.STATUS_UPDATE, record.getAbstract().getStatusObject(), new NetManagerResponseHandler() {
                            @Override
                            public void onModifyPatientMedicalRecordStatus(long lID, int nRet) {
                                super.onModifyPatientMedicalRecordStatus(lID, nRet);
                            }
                        });
                        ChatStorage.instance().saveMedicalRecord(record);
                        finishActivity(lObjectID, record.getAbstract().getObjectTime());
                    }
                }
            });
            tryShowFailMessage(lRet);
            return (ErrorCode.isReturnSuccess(lRet));
        }
    }

    /**
     * Reports only failures to send a request; failures reported in server callbacks just dismiss
     * the wait dialog without a message.
     */
    private void tryShowFailMessage(long lRet) {
        if (!ErrorCode.isReturnSuccess(lRet)) {
            Toast.makeText(this, "保存失败，请检查网络连接后重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies each field view and the publisher, creator and archive IDs back into the record, then
     * rebuilds the photo list from mListPhotos.
     */
    private void retriveContent() {
        mRedord.setDiagnosesText(mtvDiagnosesText.getText().toString());
        mRedord.setDiagnosesType(mTvDiagnosesType.getText().toString());
        mRedord.setTime(mTvDiagnosesTime.getText().toString());
        mRedord.setAbstractText(mTvDiagnoses.getText().toString());
        mRedord.getDiagnosesPhotos().clear();
        mRedord.getAbstract().setArchivesID(mArchiveID);
        mRedord.setPublisherUin(mPublisherUin);
        mRedord.setCreatorUin(mCreatorUin);
        // Each item URI becomes a string through getFilePath(Uri): file URIs become bare paths,
        // http URIs stay full URLs, and the tile's res URI becomes null.
        for (SimpleImageWithTextAdapter.Item item : mListPhotos) {
            mRedord.addDiagnosesPhoto(getFilePath(item.getImageUri()));
        }
        if (mRedord.getDiagnosesPhotos().size() > 0) {
            mRedord.getDiagnosesPhotos().remove(mRedord.getDiagnosesPhotos().size() - 1);
        }
    }

    /**
     * Returns the saved record to the caller as RESULT_OK extras under the same keys as the input;
     * after uploading, the photo list holds server URLs instead of local paths.
     */
    private void finishActivity(long lObjectID, long lTime) {
        Intent data = new Intent();
        data.putExtra(PARAM_DIAGNOSES_TEXT, mRedord.getDiagnosesText());
        data.putExtra(PARAM_DIAGNOSES_TYPE, mRedord.getDiagnosesType());
        data.putExtra(PARAM_DIAGNOSES_TIME, mRedord.getTime());
        data.putExtra(PARAM_DIAGNOSES_DIAGNOSES, mRedord.getAbstractText());
        data.putExtra(PARAM_OBJECT_ID, lObjectID);
        data.putExtra(PARAM_OBJECT_TIMESTAMP, lTime);
        data.putStringArrayListExtra(PARAM_DIAGNOSES_PHOTO_LIST, mRedord.getDiagnosesPhotos());
        data.putExtra(PARAM_ARCHIVE_ID, mArchiveID);
        data.putExtra(PARAM_PUBLISHER_UIN, mPublisherUin);
        data.putExtra(PARAM_CREATOR_UIN, mCreatorUin);
        setResult(RESULT_OK, data);
        finish();
    }

    private void updateTime() {
        // Parses the shown date; if the text does not match timeFormat, parse returns null and the
        // calendar keeps the current date.
        String strText = mTvDiagnosesTime.getText().toString();
        ParsePosition pos = new ParsePosition(0);
        Date strtodate = timeFormat.parse(strText, pos);
        Calendar calendar = Calendar.getInstance();
        if (strtodate != null) {
            calendar.setTime(strtodate);
        }
        int nYear = calendar.get(Calendar.YEAR);
        // Calendar and DatePicker count months from 0 while formatDate expects 1 to 12, so one is
        // added here and taken off for the picker; a parsed month index of 2 gives nMonth 3, the
        // picker gets 2, and picking it back gives ".03".
        int nMonth = calendar.get(Calendar.MONTH) + 1;
        int nDay = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dateTimeDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mTvDiagnosesTime.setText(formatDate(year, monthOfYear + 1, dayOfMonth));
            }
        }, nYear, nMonth - 1, nDay);
        dateTimeDialog.show();
    }

    /**
     * Shows the five diagnosis types as radio buttons; nType 1 to 5 chooses the preselected one in
     * the order of the switch below, with 3 for pre-operative and 4 for operation, and any other
     * value selects first visit.
     */
    private void updateType(int nType, final TextView tvOut) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("诊断类型");
        View view = getLayoutInflater().inflate(R.layout.dialog_select_diagnoses_type, null);
        final RadioButton buttonFirstVisit = (RadioButton) view.findViewById(R.id.radioButton_first_visit);
        final RadioButton buttonSecondVisit = (RadioButton) view.findViewById(R.id.radioButton_further_consultation);
        final RadioButton buttonOperation = (RadioButton) view.findViewById(R.id.radioButton_operation);
        final RadioButton buttonPreOperative = (RadioButton) view.findViewById(R.id.radioButton_preoperative);
        final RadioButton buttonPostOperative = (RadioButton) view.findViewById(R.id.radioButton_postoperative);
        switch (nType) {
            case 1:
                buttonFirstVisit.setChecked(true);
                break;
            case 2:
                buttonSecondVisit.setChecked(true);
                break;
            case 3:
                buttonPreOperative.setChecked(true);
                break;
            case 4:
                buttonOperation.setChecked(true);
                break;
            case 5:
                buttonPostOperative.setChecked(true);
                break;
            default:
                buttonFirstVisit.setChecked(true);
                break;
        }
        builder.setView(view);

        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    // Writes the string resource of the checked button into tvOut and always
                    // dismisses, so a null tvOut just closes the dialog.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (tvOut != null) {
                                if (buttonFirstVisit.isChecked()) {
                                    tvOut.setText(getResources().getString(R.string.diagnoses_type_first_visit));
                                } else if (buttonSecondVisit.isChecked()) {
                                    tvOut.setText(getResources().getString(R.string.diagnoses_type_further_consultation));
                                } else if (buttonPreOperative.isChecked()) {
                                    tvOut.setText(getResources().getString(R.string.diagnoses_type_preoperative));
                                } else if (buttonOperation.isChecked()) {
                                    tvOut.setText(getResources().getString(R.string.diagnoses_type_operation));
                                } else if (buttonPostOperative.isChecked()) {
                                    tvOut.setText(getResources().getString(R.string.diagnoses_type_postoperative));
                                }
                            }
                            alertDialog.dismiss();
                        }
                    });
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Sends the current abstract under "abstract", and the edited text comes back under the same
     * key in onActivityResult.
     */
    private void updateDiagnose(final TextView tvOut) {
        Intent intent = new Intent(this, EditDiagnosesActivity.class);
        if (tvOut != null) {
            intent.putExtra("abstract", tvOut.getText().toString());
        }
        this.startActivityForResult(intent, REQUEST_CODE_EDIT_DIAGNOSES);
    }

    /**
     * Opens the member picker in mention type 1; the chosen ID comes back as "mention_id" and
     * onActivityResult updates both the doctor name and icon.
     */
    private void updateDoctor(TextView tvName, FrescoImageView ivIcon) {
        Intent intent = new Intent();
        intent.setClass(this, MentionMemberActivity.class);
        intent.putExtra("mention_type", 1);
        this.startActivityForResult(intent, REQUEST_CODE_SELECT_DOCTOR);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_diagnose_time:
                updateTime();
                break;
            case R.id.rl_diagnoses_type:
                // The type dialog is opened with nType 1, so the first-visit button starts
                // checked.
                updateType(1, mTvDiagnosesType);
                break;
            case R.id.rl_diagnoses_dagnoses:
                updateDiagnose(mTvDiagnoses);
                break;
            case R.id.rl_diagnoses_doctor:
                updateDoctor(mTvDoctorName, mIvDoctorIcon);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as back presses in the child screens, are ignored and
        // leave the form unchanged.
        if (RESULT_OK == resultCode) {
            if (Constant.REQUEST_CODE_PHOTO_MUTI_SELECTOR == requestCode && data != null && data.getExtras() != null) {
                ArrayList<String> selectPaths = data.getStringArrayListExtra("select_result");
                for (int i = 0; selectPaths != null && i < selectPaths.size(); ++i) {
                    String filePath = selectPaths.get(i);
                    // Each picked image is compressed into the temp directory and the copy is
                    // shown; a null or empty result skips that image.
                    String finalPath = CommonMethod.compressExternalFileToTempDir(this.getApplicationContext(), filePath);
                    if (finalPath == null || finalPath.equals("")) {
                        continue;
                    }
                    finalPath = getFilePath(finalPath);
                    SimpleImageWithTextAdapter.Item item = new SimpleImageWithTextAdapter.Item();
                    item.setImageUri(Uri.parse("file://" + finalPath));
                    item.setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(AddDiagnosesInfoActivity.this, PictureListViewerActivity.class);
                            intent.putExtra("pic_list", getPictureList());
                            startActivityForResult(intent, Constant.REQUEST_CODE_VIEW_PICTURE_LIST);
                        }
                    });
                    // Inserted in front of the add tile; the adapter is notified once after the
                    // loop instead of once per image.
                    addPhotoItem(item);
                }
                mDiagnosesPhotoAdapter.notifyDataSetChanged();
            } else if (Constant.REQUEST_CODE_VIEW_PICTURE == requestCode && data != null && data.getAction() != null && data.getAction().equals("pic.del.action")) {
                String strPath = data.getStringExtra("logo_path");
                for (SimpleImageWithTextAdapter.Item item : mListPhotos) {
                    // Matches the returned path against either the full URI string or its path
                    // part; only the first match is removed, and breaking right after remove keeps
                    // the loop from continuing over a changed list.
                    if (item.getImageUri().toString().equals(strPath) || item.getImageUri().getPath().equals(strPath)) {
                        mListPhotos.remove(item);
                        break;
                    }
                }
                mDiagnosesPhotoAdapter.notifyDataSetChanged();
            } else if (Constant.REQUEST_CODE_VIEW_PICTURE_LIST == requestCode && data != null) {
                // Indexes match getPictureList, that is mListPhotos positions without the tile,
                // and status 1 marks a deleted picture. Items are collected first and removed
                // afterwards so indexes do not shift; status [0,1,1] removes the items at 1 and 2.
                ArrayList<Integer> statusList = data.getIntegerArrayListExtra("status_list");
                if (statusList != null) {
                    List<SimpleImageWithTextAdapter.Item> delItemList = new ArrayList<SimpleImageWithTextAdapter.Item>();
                    for (int i = 0; i < statusList.size(); i++) {
                        int status = statusList.get(i);
                        if (status == 1) {
                            delItemList.add(mListPhotos.get(i));
                        }
                    }
                    for (SimpleImageWithTextAdapter.Item item : delItemList) {
                        mListPhotos.remove(item);
                    }
                    mDiagnosesPhotoAdapter.notifyDataSetChanged();
                }
            } else if (REQUEST_CODE_SELECT_DOCTOR == requestCode && data != null) {
                // A missing extra keeps the current publisher; the name changes only for a cached
                // user, while the icon is always reloaded for the new uin.
                mPublisherUin = data.getLongExtra("mention_id", mPublisherUin);
                User u = ChatStorage.instance().getUserInCache(mPublisherUin);
                if (u != null) {
                    mDoctorName = u.getNickname();
                    if (mDoctorName == null || mDoctorName.equals("")) {//会出现昵称为空，后期查找原因
                        mDoctorName = String.valueOf(u.getId());
                    }
                    mTvDoctorName.setText(mDoctorName);
                }
                mIvDoctorIcon.setImageURI(User.getLogoUri(mPublisherUin));
            } else if (REQUEST_CODE_EDIT_DIAGNOSES == requestCode && data != null) {
                String strText = data.getStringExtra("abstract");
                mTvDiagnoses.setText(strText);
            }
        }


    }


    /**
     * A string without a path separator is taken as a bare file name in the temp directory, so
     * "a.jpg" becomes TEMP_STORAGE_PATH plus "a.jpg"; any string containing a separator is
     * returned unchanged.
     */
    private String getFilePath(String content) {
        int separatorIndex = content.lastIndexOf(File.separator);
        String strFile = content;
        if (0 > separatorIndex) {
            return com.lannozo.superapp4doctor.Constant.TEMP_STORAGE_PATH + content;
        }
        return strFile;
    }

    /**
     * Turns an item URI back into the string stored in the record: no scheme or file gives the
     * path, content is looked up in the MediaStore DATA column of the first row, http gives the
     * whole URI, and a null URI or any other scheme gives null.
     */
    private String getFilePath(Uri uri) {
        String data = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null) {
                data = uri.getPath();
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                data = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                // The cursor is closed whether or not a row or the DATA column was found.
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            data = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
            } else if (scheme.equals("http")) {
                data = uri.toString();
            }
        }
        return data;
    }

    /**
     * Removes the trailing tile, appends the item and puts the tile back, so the tile stays last.
     * The list must not be empty, since LinkedList.removeLast throws on an empty list. Callers
     * must notify the adapter themselves.
     */
    private void addPhotoItem(SimpleImageWithTextAdapter.Item item) {
        SimpleImageWithTextAdapter.Item last = mListPhotos.removeLast();
        mListPhotos.add(item);
        mListPhotos.add(last);
    }

    private void addPhotoItem(String strPath) {
        if (strPath == null) {
            return;
        }
        Uri uri;
        String scheme = Uri.parse(strPath).getScheme();
        if (scheme == null) {
            uri = Uri.parse("file://" + strPath);
        } else {
            uri = Uri.parse(strPath);
        }
        SimpleImageWithTextAdapter.Item item = new SimpleImageWithTextAdapter.Item();
        item.setImageUri(uri);
        item.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking any photo opens the viewer on the whole list rather than one picture;
                // deletions return through REQUEST_CODE_VIEW_PICTURE_LIST.
                Intent intent = new Intent(AddDiagnosesInfoActivity.this, PictureListViewerActivity.class);
                intent.putExtra("pic_list", getPictureList());
                startActivityForResult(intent, Constant.REQUEST_CODE_VIEW_PICTURE_LIST);
            }
        });
        addPhotoItem(item);
    }

    @Override
    public void finish() {
        // Plays the reverse slide animation after each finish, including the one from
        // finishActivity.
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * Collects photo URIs in list order, stopping before the last element to leave out the add
     * tile; onActivityResult relies on this order to map the viewer's status_list back onto
     * mListPhotos, and an empty list gives an empty result because the bound is -1.
     */
    private ArrayList<Uri> getPictureList() {
        ArrayList<Uri> arrayList = new ArrayList<>();
        if (mListPhotos != null) {
            for (int i = 0; i < mListPhotos.size() - 1; i++) {
                arrayList.add(mListPhotos.get(i).getImageUri());
            }
        }
        return arrayList;
    }
}
