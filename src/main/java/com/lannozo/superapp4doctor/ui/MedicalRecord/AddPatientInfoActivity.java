/*
 * Sets up the patient form in a fixed order: initData reads the intent and picks the archive, the
 * views are bound and filled, and only then an optional server load runs. Network requests go
 * through NetManagerWrapper. Each one is handled twice: its immediate return value is checked at
 * once, and its handler callback is checked later. Both paths end in the same failure or success
 * helpers, which close the progress dialog. mArchives is the one shared model: loading replaces
 * it, and saving copies the form into it before sending it. mSaving stops a second save while one
 * is in flight.
 */
package com.lannozo.superapp4doctor.ui.MedicalRecord;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.data.ZoneItem;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.plugins.TodoPluginManager;
import com.lannozo.superapp4doctor.ui.common.EditTextActivity;
import com.lannozo.superapp4doctor.ui.common.ZoneActivity;
import com.lannozo.superapp4doctor.utils.DbgLog;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.ZoneManager;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Creates or edits a patient archive: name, sex, birthday, phone, area and nation id.
 *
 * With an archive id the form starts from the cached archive and saving sends
 * updatePatientArchives; without one saving sends addPatientArchives. "queryserver" (or an archive
 * id that is not cached) fetches the archive from the server first. On success the archive is
 * cached and the screen returns RESULT_OK with the extras every caller reads.
 */
public class AddPatientInfoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = AddPatientInfoActivity.class.getSimpleName();

    public static final String PARAM_UIN = "uin";
    public static final String PARAM_QUERY_SERVER = "queryserver";
    public static final String PARAM_OPENID = "openid";
    public static final String PARAM_ARCHIVE_ID = "archiveid";

    public static final String RESULT_NAME = "name";
    public static final String RESULT_SEX = "sex";
    public static final String RESULT_BIRTHDAY = "birthday";
    public static final String RESULT_ARCHIVE_ID = "archiveid";
    public static final String RESULT_UIN = "uin";
    public static final String RESULT_PHONE = "phone";
    public static final String RESULT_AREA = "area";
    public static final String RESULT_NATION_ID = "nationid";

    /**
     * Sex codes as the rest of the app reads them: 1 male, 2 female, 0 unknown.
     */
    public static final int SEX_UNKNOWN = 0;
    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 2;

    /**
     * Typed area, used only when the zone list cannot be loaded. The zone picker uses
     * Constant.REQUEST_CODE_LOCATION_ZONE.
     */
    private static final int REQUEST_CODE_EDIT_AREA = 1;

    private EditText mEtName;
    private EditText mEtPhone;
    private EditText mEtNationID;
    private RadioButton mRbMale;
    private RadioButton mRbFemale;
    private TextView mTvBirthday;
    private TextView mTvArea;

    /**
     * Never null after initData. It is either the cached archive, a server copy swapped in by
     * queryArchives, or a new archive carrying only the requested object id.
     */
    private PatientArchives mArchives;
    private long mUin;
    private String mOpenID;
    /**
     * Form state kept apart from the TextViews and copied into mArchives on save; an empty string
     * means no birthday or no area was chosen.
     */
    private String mBirthday = "";
    private String mArea = "";
    /**
     * Set from the intent, and forced to true by initData when an archive id is given but not
     * cached.
     */
    private boolean mNeedQuery;
    /**
     * Reset only by onSaveFailed; a successful save finishes the activity, so the flag never needs
     * clearing then.
     */
    private boolean mSaving;

    /**
     * Same pattern as MedicalRecordActivity and the patient rows, for example "1980.03.15".
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy.MM.dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_patient_info);
        // initData must run before setContent, because setContent reads mArchives, which initData
        // guarantees is non-null.
        initData();
        initTitle();
        initContent();
        setContent();
        // The load starts after setContent, so the cached or empty form shows under the progress
        // dialog until a server copy replaces it.
        if (mNeedQuery) {
            loadFromServer();
        }
    }

    @Override
    public String getActiveShortName() {
        return "api_act";
    }

    private void initData() {
        Intent intent = getIntent();
        // 0 stands for "no uin" in fillAbstract and loadFromServer.
        mUin = intent.getLongExtra(PARAM_UIN, 0);
        mOpenID = intent.getStringExtra(PARAM_OPENID);
        long lArchiveID = intent.getLongExtra(PARAM_ARCHIVE_ID, 0);
        mNeedQuery = intent.getBooleanExtra(PARAM_QUERY_SERVER, false);

        // An id of 0 skips the cache lookup, so the archive stays null and a new one is made
        // below.
        if (lArchiveID != 0) {
            mArchives = ChatStorage.instance().getPatientArchives(lArchiveID);
        }
        if (mArchives == null) {
            mArchives = new PatientArchives();
            // Keeps the requested id on the new archive, so loadFromServer can query it and a
            // later save sends an update instead of an add.
            mArchives.getAbstract().setObjectID(lArchiveID);
            // An archive that exists on the server but not in the cache is fetched, so an update
            // never overwrites it with an empty form.
            if (lArchiveID != 0) {
                mNeedQuery = true;
            }
        }
        // The ids are filled now so that a save works even when no server load happens.
        fillAbstract(mArchives);
    }

    /**
     * Fills the ids the add and update requests send, keeping any value the archive already has.
     */
    private void fillAbstract(PatientArchives archives) {
        PatientArchives.Abstract abs = archives.getAbstract();
        // Each id is set only when it is still 0 or empty, so values from a cached or server
        // archive win over the intent.
        if (abs.getPatientUin() == 0) {
            abs.setPatientUin(mUin);
        }
        if (TextUtils.isEmpty(abs.getOpenID())) {
            abs.setOpenID(mOpenID == null ? "" : mOpenID);
        }
        if (abs.getTeamID() == 0) {
            abs.setTeamID(SupperAppDoctorUtils.getTeamId());
        }
        if (abs.getDoctoruUin() == 0) {
            // The team's doctor, as MedicalRecordActivity uses; the current user when the team
            // config names none.
            long lDoctorUin = TodoPluginManager.getInstance().getDoctorID();
            if (lDoctorUin == 0) {
                lDoctorUin = NetManagerWrapper.instance().getUin();
            }
            abs.setDoctorUin(lDoctorUin);
        }
    }

    private void initTitle() {
        findViewById(R.id.go_back).setOnClickListener(this);
        findViewById(R.id.toolbar_right_text).setOnClickListener(this);
    }

    private void initContent() {
        mEtName = (EditText) findViewById(R.id.et_patient_info_name);
        mEtPhone = (EditText) findViewById(R.id.et_patient_info_phone);
        mEtNationID = (EditText) findViewById(R.id.et_patient_info_nation_id);
        mRbMale = (RadioButton) findViewById(R.id.rb_patient_info_male);
        mRbFemale = (RadioButton) findViewById(R.id.rb_patient_info_female);
        mTvBirthday = (TextView) findViewById(R.id.tv_patient_info_birthday);
        mTvArea = (TextView) findViewById(R.id.tv_patient_info_area);
        findViewById(R.id.ll_patient_info_birthday).setOnClickListener(this);
        findViewById(R.id.ll_patient_info_area).setOnClickListener(this);
    }

    /**
     * Shows mArchives in the form. A birthday of "0" is the server's empty value.
     */
    private void setContent() {
        // A null from the archive becomes an empty field, so the EditText never shows the text
        // "null".
        mEtName.setText(mArchives.getName() == null ? "" : mArchives.getName());
        // Puts the cursor after the name instead of at the start.
        mEtName.setSelection(mEtName.getText().length());
        mEtPhone.setText(mArchives.getPhone() == null ? "" : mArchives.getPhone());
        mEtNationID.setText(mArchives.getNationID() == null ? "" : mArchives.getNationID());
        // Sex 0, or any other code, leaves both buttons unchecked, and getSelectedSex turns that
        // back into SEX_UNKNOWN.
        mRbMale.setChecked(mArchives.getSex() == SEX_MALE);
        mRbFemale.setChecked(mArchives.getSex() == SEX_FEMALE);

        String strBirthday = mArchives.getBirthday();
        if (strBirthday == null || strBirthday.equals("0")) {
            strBirthday = "";
        }
        setBirthday(strBirthday);
        setArea(mArchives.getArea() == null ? "" : mArchives.getArea());
    }

    private void setBirthday(String strBirthday) {
        mBirthday = strBirthday;
        mTvBirthday.setText(strBirthday);
    }

    private void setArea(String strArea) {
        mArea = strArea;
        mTvArea.setText(strArea);
    }

    /**
     * By archive id when there is one, otherwise by uin and/or openid through the archive list
     * (nType 3 both, 2 uin only, 1 openid only, as MedicalRecordActivity does). No archive on the
     * server leaves the form empty; a failure leaves it as it is with a toast.
     */
    private void loadFromServer() {
        long lArchiveID = mArchives.getAbstract().getObjectID();
        boolean bHasOpenID = !TextUtils.isEmpty(mOpenID);
        // With no archive id, no uin and no openid there is nothing to search by, so no dialog is
        // shown.
        if (lArchiveID == 0 && mUin == 0 && !bHasOpenID) {
            return;
        }

        showNormalProgressDlg(getString(R.string.add_patient_info_loading));
        long lRet;
        if (lArchiveID != 0) {
            // The direct query's callback closes the dialog itself.
            lRet = queryArchives(lArchiveID);
        } else {
            // For example, uin 42 with openid "abc" gives 3; uin 42 with no openid gives 2; uin 0
            // with an openid gives 1.
            int nType = (mUin != 0 && bHasOpenID) ? 3 : (mUin != 0 ? 2 : 1);
            lRet = NetManagerWrapper.instance().queryPatientArchivesList(SupperAppDoctorUtils.getTeamId(),
                    mUin, bHasOpenID ? mOpenID : "", nType, 0L, Long.MAX_VALUE, new NetManagerResponseHandler() {
                        @Override
                        public void onQueryPatientArchivesList(long lID, int nRet, PatientArchives.Abstract abs) {
                            super.onQueryPatientArchivesList(lID, nRet, abs);
                            if (isFinishing()) {
                                return;
                            }
                            if (ErrorCode.isResultFailed(nRet)) {
                                onLoadFailed();
                            } else if (abs == null || abs.getObjectID() == 0) {
                                dissmisNormalProgressDlg();
                            } else if (ErrorCode.isReturnFailed(queryArchives(abs.getObjectID()))) {
                                onLoadFailed();
                            }
                        }
                    });
        }
        // Covers a failed immediate return from either branch. For the list branch, a failed
        // chained query inside the callback is handled there instead.
        if (ErrorCode.isReturnFailed(lRet)) {
            onLoadFailed();
        }
    }

    private long queryArchives(long lArchiveID) {
        return NetManagerWrapper.instance().queryPatientArchives(lArchiveID, new NetManagerResponseHandler() {
            @Override
            public void onQueryPatientArchives(long lID, int nRet, PatientArchives archives) {
                super.onQueryPatientArchives(lID, nRet, archives);
                // Once the activity is finishing its views are no longer updated; the dialog is
                // left alone.
                if (isFinishing()) {
                    return;
                }
                if (ErrorCode.isResultFailed(nRet)) {
                    onLoadFailed();
                    return;
                }
                dissmisNormalProgressDlg();
                // A reply without a real archive closes the dialog but keeps the current form and
                // model.
                if (archives != null && archives.getAbstract().getObjectID() != 0) {
                    // Ids missing from the server copy are filled before caching, so the cached
                    // archive can be saved again as is.
                    fillAbstract(archives);
                    mArchives = archives;
                    ChatStorage.instance().savePatientArchives(mArchives);
                    setContent();
                }
            }
        });
    }

    private void onLoadFailed() {
        DbgLog.e(TAG, "query patient archives failed");
        dissmisNormalProgressDlg();
        Toast.makeText(this, R.string.add_patient_info_load_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                onBackPressed();
                break;
            case R.id.toolbar_right_text:
                saveArchives();
                break;
            case R.id.ll_patient_info_birthday:
                chooseBirthday();
                break;
            case R.id.ll_patient_info_area:
                chooseArea();
                break;
            default:
                break;
        }
    }

    private void chooseBirthday() {
        Calendar calendar = Calendar.getInstance();
        // This parse overload returns null instead of throwing, so an empty or unparsable
        // mBirthday opens the picker on today's date.
        Date date = mTimeFormat.parse(mBirthday, new ParsePosition(0));
        if (date != null) {
            calendar.setTime(date);
        }
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                // Clearing drops the time of day that getInstance carries, so only the picked date
                // is set. For example, 1980, month 2 (zero-based), day 15 formats as "1980.03.15".
                picked.clear();
                picked.set(year, monthOfYear, dayOfMonth);
                setBirthday(mTimeFormat.format(picked.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Birthdays later than the moment the dialog opens cannot be picked.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    /**
     * The zone picker returns the chosen path, for example ["广东", "深圳"], which is stored as
     * "广东 深圳". Without the zone list (it is read from the region asset) the area is typed in
     * EditTextActivity instead.
     */
    private void chooseArea() {
        List<ZoneItem> zones = ZoneManager.instance().getCacheZoneItemList(this);
        Intent intent = new Intent();
        if (zones != null && !zones.isEmpty()) {
            intent.setClass(this, ZoneActivity.class);
            startActivityForResult(intent, Constant.REQUEST_CODE_LOCATION_ZONE);
        } else {
            intent.setClass(this, EditTextActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(EditTextActivity.KEY_TITLE, getString(R.string.add_patient_info_area));
            bundle.putString(EditTextActivity.KEY_CONTENT, mArea);
            // Limits typed areas to 50 characters.
            bundle.putInt(EditTextActivity.KEY_MAX_LEN, 50);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_EDIT_AREA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing result intent keeps the current area.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == Constant.REQUEST_CODE_LOCATION_ZONE) {
            ArrayList<String> zone = data.getStringArrayListExtra(Constant.INTENT_EXTRA_ZONE);
            if (zone != null && !zone.isEmpty()) {
                // An empty or missing path from the picker is ignored instead of clearing the
                // area.
                setArea(TextUtils.join(" ", zone));
            }
        } else if (requestCode == REQUEST_CODE_EDIT_AREA) {
            String strArea = data.getStringExtra(EditTextActivity.KEY_CONTENT);
            // A missing text clears the area; otherwise surrounding spaces are trimmed before it
            // is stored.
            setArea(strArea == null ? "" : strArea.trim());
        }
    }

    private int getSelectedSex() {
        // Male is checked first, so if both buttons were somehow checked the result would be
        // SEX_MALE.
        if (mRbMale.isChecked()) {
            return SEX_MALE;
        }
        if (mRbFemale.isChecked()) {
            return SEX_FEMALE;
        }
        return SEX_UNKNOWN;
    }

    /**
     * 15 digits, or 17 digits and a check character 0-9 or X.
     */
    private static boolean isNationIDValid(String strNationID) {
        // The whole string must match. "123456789012345" (15 digits) and "12345678901234567X"
        // pass; 16 digits or a trailing lowercase x would fail, but saveArchives upper-cases the
        // input first.
        return strNationID.matches("\\d{15}|\\d{17}[0-9X]");
    }

    /**
     * Only the name is required. The form is copied into mArchives, so fields the form does not
     * show (diabetes type, disease...) go back to the server unchanged. Object id 0 adds the
     * archive, any other id updates it.
     */
    private void saveArchives() {
        // A second tap on save while a request is pending is ignored.
        if (mSaving) {
            return;
        }
        String strName = mEtName.getText().toString().trim();
        if (TextUtils.isEmpty(strName)) {
            Toast.makeText(this, R.string.add_patient_info_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Upper-casing lets a typed lowercase x pass the check. An empty id is allowed and is
        // saved as an empty string.
        String strNationID = mEtNationID.getText().toString().trim().toUpperCase();
        if (!TextUtils.isEmpty(strNationID) && !isNationIDValid(strNationID)) {
            Toast.makeText(this, R.string.add_patient_info_nation_id_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only these fields are written, so every other field of mArchives keeps the value it was
        // loaded with.
        mArchives.setName(strName);
        mArchives.setSex(getSelectedSex());
        mArchives.setBirthday(mBirthday);
        mArchives.setPhone(mEtPhone.getText().toString().trim());
        mArchives.setArea(mArea);
        mArchives.setNationID(strNationID);
        // Runs again because a server load may have replaced mArchives after initData filled the
        // ids.
        fillAbstract(mArchives);

        // abs is the live abstract of mArchives, so ids set in the add callback also show in
        // onSaveSucceeded's result and in the cache.
        final PatientArchives.Abstract abs = mArchives.getAbstract();
        mSaving = true;
        showNormalProgressDlg(getString(R.string.add_patient_info_saving));
        long lRet;
        // A new archive, or a cached one whose id is still 0, is added; any known id is updated in
        // place.
        if (abs.getObjectID() == 0) {
            lRet = NetManagerWrapper.instance().addPatientArchives(abs.getTeamID(), abs.getOpenID(),
                    abs.getDoctoruUin(), abs.getPatientUin(), mArchives, new NetManagerResponseHandler() {
                        @Override
                        public void onAddPatientArchives(long lID, int nResult, long lObjectID, long lTime) {
                            super.onAddPatientArchives(lID, nResult, lObjectID, lTime);
                            if (isFinishing()) {
                                return;
                            }
                            // Without an object id the archive cannot be found again, so it
                            // counts as a failure.
                            if (ErrorCode.isResultFailed(nResult) || lObjectID == 0) {
                                onSaveFailed();
                            } else {
                                abs.setObjectID(lObjectID);
                                abs.setObjectTimeStamp(lTime);
                                // Marks the archive as newly created before it is cached in
                                // onSaveSucceeded.
                                abs.setStatus(PatientArchives.Abstract.STATUS_CREATE);
                                onSaveSucceeded();
                            }
                        }
                    });
        } else {
            lRet = NetManagerWrapper.instance().updatePatientArchives(abs.getObjectID(), mArchives, new NetManagerResponseHandler() {
                @Override
                public void onUpdatePatientArchives(long lID, int nRet) {
                    super.onUpdatePatientArchives(lID, nRet);
                    // A save answered after the activity started finishing is dropped, leaving
                    // mSaving set.
                    if (isFinishing()) {
                        return;
                    }
                    if (ErrorCode.isResultFailed(nRet)) {
                        onSaveFailed();
                    } else {
                        onSaveSucceeded();
                    }
                }
            });
        }
        // A failed immediate return is reported at once. onSaveFailed resets mSaving, so the user
        // can tap save again.
        if (ErrorCode.isReturnFailed(lRet)) {
            onSaveFailed();
        }
    }

    private void onSaveFailed() {
        DbgLog.e(TAG, "save patient archives failed");
        // Clearing the flag is what allows a retry after any failure path.
        mSaving = false;
        dissmisNormalProgressDlg();
        Toast.makeText(this, R.string.add_patient_info_save_failed, Toast.LENGTH_SHORT).show();
    }

    private void onSaveSucceeded() {
        // The archive is cached before the result is returned, so a caller that reads ChatStorage
        // by the returned id finds it.
        ChatStorage.instance().savePatientArchives(mArchives);
        dissmisNormalProgressDlg();

        Intent data = new Intent();
        data.putExtra(RESULT_NAME, mArchives.getName());
        data.putExtra(RESULT_SEX, mArchives.getSex());
        data.putExtra(RESULT_BIRTHDAY, mArchives.getBirthday());
        // After an add this is the id returned by the server, which is never 0 here because a zero
        // id fails the save.
        data.putExtra(RESULT_ARCHIVE_ID, mArchives.getAbstract().getObjectID());
        data.putExtra(RESULT_UIN, mArchives.getAbstract().getPatientUin());
        data.putExtra(RESULT_PHONE, mArchives.getPhone());
        data.putExtra(RESULT_AREA, mArchives.getArea());
        data.putExtra(RESULT_NATION_ID, mArchives.getNationID());
        // Only a successful save sets a result; leaving by the back button gives the caller the
        // default RESULT_CANCELED.
        setResult(RESULT_OK, data);
        finish();
    }
}
