/*
 * Shows one patient's archive (name, sex, age, area, phone and disease text) and that patient's
 * medical records, newest first, and lets the user add, open or delete records. onCreate reads an
 * archive id, patient uin, openid and a source flag from the intent, binds the views, then
 * loadArchives shows any cached archive at once and asks the server for a fresh one, either
 * directly by id or by first resolving the archive from uin and openid. Once a real archive
 * arrives, loadRecord fills mListRecords from local storage and then fetches from the server only
 * the records whose id or timestamps differ from the local copies. mListRecords is the list the
 * adapter draws, so each change to it is followed by sortRecords, checkShowNoRecordText and
 * notifyDataSetChanged. Replies from the patient editor and the diagnosis editor come back through
 * onActivityResult and update the archive or the list in place.
 */
package com.lannozo.superapp4doctor.ui.MedicalRecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.MedicalRecord;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.data.UpdateTimeStamp;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserInfoUpdate;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.plugins.TodoPluginManager;
import com.lannozo.superapp4doctor.ui.MedicalRecord.adapters.MedicalRecordAdapter;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Implements the adapter's listener, so row taps and delete requests arrive here as positions into
 * mListRecords.
 */
public class MedicalRecordActivity extends BaseActivity implements MedicalRecordAdapter.OnMedicalRecordAdapterListener {
    private final String TAG = MedicalRecordActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate; a missing long extra reads as 0 and a missing openid as
     * null, which loadArchives treats as not given.
     */
    public static final String PARAM_ARCHIVE_ID = "archive_id";
    public static final String PARAM_UIN = "uin";
    public static final String PARAM_OPENID = "openid";
    public static final String PARAM_FROM = "from";
    /**
     * Value of the PARAM_FROM extra that makes the screen read-only: the add button is hidden, row
     * taps do nothing, and both the empty-list text and the history title stay hidden.
     */
    public final int FROM_DOCTOR_VISIT = 1;

    /**
     * Request codes told apart in onActivityResult; only replies with RESULT_OK are applied.
     */
    public static final int REQUEST_CODE_ADDPATIENTINFO = 1;
    public static final int REQUEST_CODE_ADDDIAGNOSESINFO = 2;
    private MedicalRecordAdapter mMedicalRecordAdapter = null;
    private ImageView mIvSex;
    private TextView mTvName;
    private TextView mTvAge;
    private TextView mTvArea;
    private TextView mTvNoRecord;
    private LinearLayout mLlPhone;
    private TextView mTvPhone;
    private RelativeLayout mTdfDiseaseLayout;
    private TextView mDiseaseText;
    private PatientArchives mArchives;
    /**
     * Handed by reference to the adapter in initContent, so it is changed in place and never
     * reassigned; the adapter only redraws after notifyDataSetChanged.
     */
    private List<MedicalRecord> mListRecords = new ArrayList<>();
    private ListView mListView;
    /**
     * One dialog reused for the whole load; the callbacks of every branch dismiss it, including
     * each single-record fetch in loadRecord.
     */
    private ProgressDialog mWaitDialog;
    private LinearLayout mLlHistoryTitle;
    /**
     * Format of the archive's birthday string, for example "1990.06.10", used by
     * setViewPatientInfo.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * Created lazily by checkUpdateDoctorInfo and registered with the shared NetManagerWrapper;
     * onDestroy unregisters it.
     */
    private NetManagerResponseHandler mNetHandler;
    /**
     * Stays 0 when the extra is absent, which behaves like any value other than FROM_DOCTOR_VISIT.
     */
    private int mFrom = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_record);
        Intent intent = getIntent();
        final long lArchiveID = intent.getLongExtra(PARAM_ARCHIVE_ID, 0);
        final long lUin = intent.getLongExtra(PARAM_UIN, 0);
        final String strOpenID = intent.getStringExtra(PARAM_OPENID);
        // mFrom must be set before initTitle, which reads it to decide whether to show the add
        // button.
        mFrom = intent.getIntExtra(PARAM_FROM, 0);

        initTitle();
        // initContent binds the views and creates the adapter; loadArchives can call setContent
        // synchronously with a cached archive, which needs those views, so this order matters.
        initContent();
        loadArchives(lArchiveID, lUin, strOpenID);
    }

    /**
     * Builds a blank archive from the given ids only when mArchives is still null, so a cached
     * archive read earlier in loadArchives is kept even when the server query fails. The status is
     * CREATE when no archive id was supplied and UPDATE otherwise, e.g. id 0 gives CREATE and id
     * 15 gives UPDATE.
     */
    private void createNewArchives(long lArchiveID, long lUin, String strOpenID) {
        if (mArchives == null) {
            mArchives = new PatientArchives();
            mArchives.getAbstract().setPatientUin(lUin);
            mArchives.getAbstract().setOpenID(strOpenID);
            mArchives.getAbstract().setTeamID(SupperAppDoctorUtils.getTeamId());
            mArchives.getAbstract().setDoctorUin(TodoPluginManager.getInstance().getDoctorID());
            mArchives.getAbstract().setObjectID(lArchiveID);
            if (lArchiveID == 0) {
                mArchives.getAbstract().setStatus(PatientArchives.Abstract.STATUS_CREATE);
            } else {
                mArchives.getAbstract().setStatus(PatientArchives.Abstract.STATUS_UPDATE);
            }
        }
    }

    private void loadArchives(final long lArchiveID, final long lUin, final String strOpenID) {
        // With no archive id, no uin and no openid there is nothing to look up: a blank archive is
        // made locally and shown, and no dialog or request is started.
        if (lArchiveID == 0 && lUin == 0 && (strOpenID == null || strOpenID.equals(""))) {
            createNewArchives(lArchiveID, lUin, strOpenID);
            setContent();
        } else {
            if (mWaitDialog == null) {
                mWaitDialog = new ProgressDialog(this);
            }
            mWaitDialog.setMessage("加载患者信息...");
            mWaitDialog.setCanceledOnTouchOutside(false);
            mWaitDialog.setCancelable(false);
            mWaitDialog.show();

            // The cache is read by archive id when one is given, otherwise by team id, uin and
            // openid.
            if (lArchiveID != 0) {
                mArchives = ChatStorage.instance().getPatientArchives(lArchiveID);
            } else {
                mArchives = ChatStorage.instance().getPatientArchives(SupperAppDoctorUtils.getTeamId(), lUin, strOpenID);
            }
            // A cached copy is shown at once only when it has a non-zero object id; a later server
            // reply replaces it.
            if (mArchives != null && mArchives.getAbstract().getObjectID() != 0) {
                setContent();
            }

            // With an archive id one request is enough; without one, a list query first resolves
            // the archive from team, uin and openid, and a second request then fetches it by the
            // object id found.
            if (lArchiveID != 0) {
                long lRet = NetManagerWrapper.instance().queryPatientArchives(lArchiveID, new NetManagerResponseHandler() {
                    @Override
                    public void onQueryPatientArchives(long lID, int nRet, PatientArchives archives) {
                        super.onQueryPatientArchives(lID, nRet, archives);
                        // On a failed result or an archive with object id 0 the screen falls back
                        // to createNewArchives and stops waiting; records are only loaded after a
                        // real archive has arrived.
                        if (ErrorCode.isResultFailed(nRet)) {
                            createNewArchives(lArchiveID, lUin, strOpenID);
                            mWaitDialog.dismiss();
                        } else {
                            if (archives == null || archives.getAbstract().getObjectID() == 0) {
                                createNewArchives(lArchiveID, lUin, strOpenID);
                                mWaitDialog.dismiss();
                            } else {
                                // Patient uin precedence when the server archive has none: the uin
                                // from the intent, then the uin of the cached archive. For
                                // example, server 0 with intent 7 gives 7; server 0, intent 0 and
                                // cache 42 gives 42. The check at 149 only changes anything when
                                // lUin is 0.
                                if(archives.getAbstract().getPatientUin() == 0) {
                                    archives.getAbstract().setPatientUin(lUin);
                                }
                                // Read before mArchives is overwritten below, since the cached
                                // archive's uin is the last fallback.
                                long lOld = 0;
                                if (mArchives != null) {
                                    lOld = mArchives.getAbstract().getPatientUin();
                                }
                                mArchives = archives;
                                if (mArchives.getAbstract().getPatientUin() == 0) {
                                    if (lUin != 0) {
                                        mArchives.getAbstract().setPatientUin(lUin);
                                    } else if (lOld != 0) {
                                        mArchives.getAbstract().setPatientUin(lOld);
                                    }
                                }
                                ChatStorage.instance().savePatientArchives(mArchives);
                                // Marked UPDATE after saving, and before setContent and loadRecord
                                // run, because the archive now has a server object id.
                                mArchives.getAbstract().setStatus(PatientArchives.Abstract.STATUS_UPDATE);
                                setContent();

                                loadRecord();
                            }
                        }
                    }
                });
                // A failed value returned by the call itself, as opposed to a failed result passed
                // to the callback, is handled here: the dialog is closed and the failure toast
                // shown.
                if (ErrorCode.isReturnFailed(lRet)) {
                    mWaitDialog.dismiss();
                    tryShowFailMessage();
                }
            } else {
                if (lUin != 0 || ((strOpenID != null) && !strOpenID.equals(""))) {
                    // Lookup type sent with the list query: 3 when both uin and openid are given,
                    // 2 for uin only, 1 for openid only. For example, uin 42 with openid "" gives
                    // 2.
                    int nType = 0;
                    if (lUin != 0 && (strOpenID != null) && !strOpenID.equals("")) {
                        nType = 3;
                    } else {
                        if (lUin != 0) {
                            nType = 2;
                        } else {
                            if (strOpenID != null && !strOpenID.equals("")) {
                                nType = 1;
                            }
                        }
                    }

                    long lRetL = NetManagerWrapper.instance().queryPatientArchivesList(SupperAppDoctorUtils.getTeamId(),
                            lUin, strOpenID, nType, 0L, Long.MAX_VALUE, new NetManagerResponseHandler() {
                                @Override
                                public void onQueryPatientArchivesList(long lID, int nRet, PatientArchives.Abstract abs) {
                                    super.onQueryPatientArchivesList(lID, nRet, abs);
                                    if (ErrorCode.isResultFailed(nRet)) {
                                        createNewArchives(lArchiveID, lUin, strOpenID);
                                        mWaitDialog.dismiss();
                                    } else {
                                        if (abs == null || abs.getObjectID() == 0) {
                                            createNewArchives(lArchiveID, lUin, strOpenID);
                                            mWaitDialog.dismiss();
                                        } else {
                                            // Second request, by the object id from the list
                                            // reply; handling mirrors the by-id branch above,
                                            // except that only the intent's uin fills a missing
                                            // patient uin, with no cached fallback.
                                            long lRet = NetManagerWrapper.instance().queryPatientArchives(abs.getObjectID(), new NetManagerResponseHandler() {
                                                @Override
                                                public void onQueryPatientArchives(long lID, int nRet, PatientArchives archives) {
                                                    super.onQueryPatientArchives(lID, nRet, archives);
                                                    if (ErrorCode.isResultFailed(nRet)) {
                                                        createNewArchives(lArchiveID, lUin, strOpenID);
                                                        mWaitDialog.dismiss();
                                                    } else {
                                                        if (archives == null || archives.getAbstract().getObjectID() == 0) {
                                                            createNewArchives(lArchiveID, lUin, strOpenID);
                                                            mWaitDialog.dismiss();
                                                        } else {
                                                            if(archives.getAbstract().getPatientUin() == 0) {
                                                                archives.getAbstract().setPatientUin(lUin);
                                                            }
                                                            // Here the server copy is saved before it becomes
                                                            // mArchives, then marked UPDATE for later edits.
                                                            ChatStorage.instance().savePatientArchives(archives);
                                                            mArchives = archives;
                                                            mArchives.getAbstract().setStatus(PatientArchives.Abstract.STATUS_UPDATE);
                                                            setContent();

                                                            loadRecord();
                                                        }
                                                    }
                                                }
                                            });
                                            if (ErrorCode.isReturnFailed(lRet)) {
                                                mWaitDialog.dismiss();
                                                tryShowFailMessage();
                                            }
                                        }
                                    }
                                }
                            });
                    if (ErrorCode.isReturnFailed(lRetL)) {
                        mWaitDialog.dismiss();
                        tryShowFailMessage();
                    }
                }
            }
        }
    }

    private void loadRecord() {
        if (mArchives == null) {
            mWaitDialog.dismiss();
        } else {
            // Never raised in this method, so the server list is always requested from timestamp
            // 0.
            long lLastTimeStamp = 0;
            // Up to 1000 locally stored records for this archive, with Long.MAX_VALUE as the upper
            // bound, are shown before the network reply so the screen is filled while waiting;
            // records marked deleted are left out.
            List<MedicalRecord> listTmp = ChatStorage.instance().getMedicalRecords(
                    mArchives.getAbstract().getObjectID(), Long.MAX_VALUE, 1000);
            for (MedicalRecord record : listTmp) {
                if (record.getAbstract().getStatus() != MedicalRecord.Abstract.STATUS_DELETE) {
                    mListRecords.add(record);
                }
            }
            sortRecords();
            checkShowNoRecordText();
            mMedicalRecordAdapter.notifyDataSetChanged();

            // The server returns only record abstracts; full records are fetched one by one below
            // for those that differ locally.
            long lRetL = NetManagerWrapper.instance().queryPatientMedicalRecordList(
                    mArchives.getAbstract().getObjectID(), lLastTimeStamp, Long.MAX_VALUE, new NetManagerResponseHandler() {
                @Override
                public void onQueryPatientMedicalRecordList(long lID, int nRet,
                                                            List<MedicalRecord.Abstract> listRecordAbstract) {
                    super.onQueryPatientMedicalRecordList(lID, nRet, listRecordAbstract);
                    // A failed result or an empty server list just closes the dialog and keeps the
                    // locally shown records.
                    if (ErrorCode.isResultFailed(nRet)) {
                        mWaitDialog.dismiss();
                    } else {
                        if (listRecordAbstract == null || listRecordAbstract.isEmpty()) {
                            mWaitDialog.dismiss();
                        } else {
                            // Stays true only if every server abstract matches a local record;
                            // then nothing is fetched and the dialog is closed after the loop.
                            boolean bAllExist = true;
                            for (final MedicalRecord.Abstract ab : listRecordAbstract) {
                                boolean bExsit = false;
                                for (MedicalRecord r : mListRecords) {
                                    // A local record counts as current only when object id, status
                                    // time and object time all match; a changed status time alone,
                                    // for example after an edit or delete elsewhere, causes that
                                    // one record to be fetched again.
                                    if (r.getAbstract().getObjectID() == ab.getObjectID() && r.getAbstract().getStatusTime() == ab.getStatusTime() &&
                                            r.getAbstract().getObjectTime() == ab.getObjectTime()) {
                                        bExsit = true;
                                        break;
                                    }
                                }

                                if (!bExsit) {
                                    bAllExist = false;
                                    // One request per missing or changed record; each reply closes
                                    // the dialog, so it may close before the other fetches have
                                    // answered.
                                    long lRet = NetManagerWrapper.instance().queryPatientMedicalRecord(ab.getObjectID(), new NetManagerResponseHandler() {
                                        @Override
                                        public void onQueryPatientMedicalRecord(long lID, int nRet, MedicalRecord record) {
                                            super.onQueryPatientMedicalRecord(lID, nRet, record);
                                            if (ErrorCode.isResultFailed(nRet)) {
                                                mWaitDialog.dismiss();
                                            } else {
                                                // The fetched record is saved locally before the
                                                // list is touched, and any entry with the same
                                                // object id is removed first so the list never holds
                                                // two copies.
                                                ChatStorage.instance().saveMedicalRecord(record);
                                                for (MedicalRecord r : mListRecords) {
                                                    if (r.getAbstract().getObjectID() == record.getAbstract().getObjectID()) {
                                                        // The break right after remove is required:
                                                        // continuing a for-each loop after removing from the
                                                        // ArrayList would throw
                                                        // ConcurrentModificationException.
                                                        mListRecords.remove(r);
                                                        break;
                                                    }
                                                }

                                                // Status comes from the server abstract, not the
                                                // fetched record; a deleted record is still saved
                                                // and removed from the list but not added back.
                                                if (ab.getStatus() != MedicalRecord.Abstract.STATUS_DELETE) {
                                                    // Name and head come from the user cache when the
                                                    // publisher is cached; checkUpdateDoctorInfo then
                                                    // asks for fresher profile data that mNetHandler
                                                    // applies later.
                                                    User uNew = ChatStorage.instance().getUserInCache(record.getPublisherUin());
                                                    if (uNew != null) {
                                                        if (!TextUtils.isEmpty(uNew.getNickname())) {
                                                            record.setName(uNew.getNickname());
                                                        }
                                                        record.setHead(User.getLogoUri(record.getPublisherUin()));
                                                    }
                                                    mListRecords.add(record);
                                                    sortRecords();
                                                    checkShowNoRecordText();
                                                    checkUpdateDoctorInfo(record.getPublisherUin());

                                                    mMedicalRecordAdapter.notifyDataSetChanged();
                                                }
                                                mWaitDialog.dismiss();
                                            }
                                        }
                                    });
                                    if (ErrorCode.isReturnFailed(lRet)) {
                                        mWaitDialog.dismiss();
                                        tryShowFailMessage();
                                    }
                                }
                            }

                            // When any fetch was started, the dialog is instead closed by the
                            // fetch callbacks.
                            if (bAllExist) {
                                mWaitDialog.dismiss();
                                checkShowNoRecordText();
                                mMedicalRecordAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
            if (ErrorCode.isReturnFailed(lRetL)) {
                mWaitDialog.dismiss();
                tryShowFailMessage();
            }
        }
    }

    /**
     * Requests profile updates for one publisher uin. The first call creates and registers
     * mNetHandler, whose onGetUserInfoUpdate reapplies cached nicknames and avatars to every
     * record in mListRecords and redraws the list; later calls reuse it.
     */
    private void checkUpdateDoctorInfo(long lUin) {
        if (mNetHandler == null) {
            mNetHandler = new NetManagerResponseHandler() {
                @Override
                public void onGetUserInfoUpdate(long lID, int nRet, List<UserInfoUpdate> listUpdate) {
                    // Every record is refreshed, not only the one for lUin, since one reply may
                    // update several publishers.
                    if (!ErrorCode.isResultFailed(nRet) && mListRecords != null) {
                        for (MedicalRecord r : mListRecords) {
                            User uNew = ChatStorage.instance().getUserInCache(r.getPublisherUin());
                            if (uNew != null) {
                                if (!TextUtils.isEmpty(uNew.getNickname())) {
                                    r.setName(uNew.getNickname());
                                }
                                r.setHead(User.getLogoUri(r.getPublisherUin()));
                            }
                        }

                        if (mMedicalRecordAdapter != null) {
                            mMedicalRecordAdapter.notifyDataSetChanged();
                        }
                    }
                }
            };
            NetManagerWrapper.instance().addNetManagerResponseHandler(mNetHandler);
        }

        // The cached user's five timestamps go into the request; when the user is not cached the
        // UpdateTimeStamp carries only the uin.
        User user = ChatStorage.instance().getUserInCache(lUin);
        List<UpdateTimeStamp> listTimeStamp = new ArrayList<>();
        UpdateTimeStamp uts = new UpdateTimeStamp();
        uts.setUin(lUin);
        if (user != null) {
            uts.setInfoTimeStamp(user.getInfoTimeStamp());
            uts.setAddressTimeStamp(user.getAddressTimeStamp());
            uts.setBaseTimeStamp(user.getBaseTimeStamp());
            uts.setCompanyTimeStamp(user.getCompanyTimeStamp());
            uts.setTimeStamp(user.getTimeStamp());
        }
        listTimeStamp.add(uts);
        // Called with a null handler, so the reply is handled through the registered mNetHandler.
        NetManagerWrapper.instance().getUserInfoUpdate(listTimeStamp, null);
    }

    /**
     * Removes by position; nPos must be a valid index into mListRecords or remove throws
     * IndexOutOfBoundsException.
     */
    public void deleteRecord(int nPos) {
        mListRecords.remove(nPos);
        checkShowNoRecordText();
        if (mMedicalRecordAdapter != null)
            mMedicalRecordAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the handler so the shared NetManagerWrapper stops calling back into this
        // destroyed activity; clearing the field lets a new registration happen only through
        // checkUpdateDoctorInfo.
        if (mNetHandler != null) {
            NetManagerWrapper.instance().removeNetManagerResponseHandler(mNetHandler);
            mNetHandler = null;
        }
    }

    private void initTitle() {
        TextView tvBack = (TextView) findViewById(R.id.go_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView titleTextView = (TextView) findViewById(R.id.toolbar_title);
        titleTextView.setText(this.getResources().getText(R.string.patient_medical_record));

        // In read-only mode the add button is removed from the layout; otherwise it opens the
        // diagnosis editor with the current user as both publisher and creator, and the new record
        // comes back through onActivityResult.
        if (mFrom == FROM_DOCTOR_VISIT) {
            findViewById(R.id.ib_add).setVisibility(View.GONE);
        } else {
            ((ImageButton) findViewById(R.id.ib_add)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MedicalRecordActivity.this, AddDiagnosesInfoActivity.class);
                    // The archive_id extra is left out when no archive has loaded yet.
                    if (mArchives != null) {
                        intent.putExtra("archive_id", mArchives.getAbstract().getObjectID());
                    }
                    intent.putExtra("publisher_uin", NetManagerWrapper.instance().getUin());
                    intent.putExtra("creator_uin", NetManagerWrapper.instance().getUin());
                    startActivityForResult(intent, REQUEST_CODE_ADDDIAGNOSESINFO);
                }
            });
        }
    }

    private void initContent() {
        // The adapter gets mListRecords itself and this activity as its listener, so later changes
        // to the list need only notifyDataSetChanged.
        mMedicalRecordAdapter = new MedicalRecordAdapter(this, mListRecords, this);
        mListView = (ListView) findViewById(R.id.record_list_view);
        mListView.setAdapter(mMedicalRecordAdapter);
        if (!mListRecords.isEmpty()) {
            mMedicalRecordAdapter.notifyDataSetChanged();
        }

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_patent_info_layout);
        // Opens the patient editor only once an archive exists, passing its object id, patient uin
        // and queryserver false; the edited fields are merged in onActivityResult.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mArchives != null) {
                    Intent intent = new Intent(MedicalRecordActivity.this, AddPatientInfoActivity.class);
                    intent.putExtra("archiveid", mArchives.getAbstract().getObjectID());
                    intent.putExtra("uin", mArchives.getAbstract().getPatientUin());

                    intent.putExtra("queryserver", false);
                    startActivityForResult(intent, REQUEST_CODE_ADDPATIENTINFO);
                }
            }
        });


        mIvSex = (ImageView) findViewById(R.id.iv_patient_detail_sex);
        mTvName = (TextView) findViewById(R.id.tv_patient_detail_name);
        mTvAge = (TextView) findViewById(R.id.tv_patient_detail_age);
        mTvArea = (TextView) findViewById(R.id.tv_patient_detail_area);
        mTvNoRecord = (TextView) findViewById(R.id.tv_no_record_text);
        mLlPhone = (LinearLayout) findViewById(R.id.ll_patient_phone);
        mTvPhone = (TextView) findViewById(R.id.tv_patient_phone);
        mTdfDiseaseLayout = (RelativeLayout) findViewById(R.id.rl_patent_detail_disease_layout);
        mDiseaseText = (TextView) findViewById(R.id.tv_patient_detail_content);

        ImageButton ibPhone = (ImageButton) findViewById(R.id.ib_phone);
        ibPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mArchives != null) {
                    // ACTION_CALL places the call directly instead of opening the dialer, which
                    // Android allows only with the CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mArchives.getPhone()));
                    startActivity(intent);
                }
            }
        });

        mLlHistoryTitle = (LinearLayout) findViewById(R.id.ll_history_title);
        mListView.setFocusable(false);
    }

    /**
     * Refreshes the empty-list state and, when an archive is loaded, the patient header and
     * disease text; called for cached, blank and server archives alike.
     */
    private void setContent() {
        checkShowNoRecordText();
        if (mArchives != null) {
            setViewPatientInfo(mArchives.getName(), mArchives.getSex(), mArchives.getBirthday(), mArchives.getArea(), mArchives.getPhone());
            setDiseaseInfo(mArchives.getmSugarDisease());
        }
    }

    /**
     * Shows the disease block only for non-empty text; empty text leaves the block's visibility
     * and its last text unchanged.
     */
    private void setDiseaseInfo(String info) {
        if (!TextUtils.isEmpty(info)) {
            if (mDiseaseText != null) {
                mDiseaseText.setText(info);
            }
            if (mTdfDiseaseLayout != null) {
                mTdfDiseaseLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A non-empty list hides the no-record text and shows the history title, an empty one does the
     * reverse; read-only mode then hides both. Nothing happens until initContent has bound
     * mTvNoRecord.
     */
    private void checkShowNoRecordText() {
        if (mListRecords != null && mTvNoRecord != null) {
            if (!mListRecords.isEmpty()) {
                mTvNoRecord.setVisibility(View.GONE);
                mLlHistoryTitle.setVisibility(View.VISIBLE);
            } else {
                mTvNoRecord.setVisibility(View.VISIBLE);
                mLlHistoryTitle.setVisibility(View.GONE);
            }

            if (mFrom == FROM_DOCTOR_VISIT) {
                mTvNoRecord.setVisibility(View.GONE);
                mLlHistoryTitle.setVisibility(View.GONE);
            }
        }
    }

    private void setViewPatientInfo(String strName, int nSex, String strBirth, String strArea, String strPhone) {
        // Sex code 1 picks the male icon, 2 the female icon, and any other value, including the
        // default 0 that onActivityResult uses for a missing extra, the unknown icon.
        if (nSex == 1) {
            mIvSex.setImageDrawable(getResources().getDrawable(R.drawable.contacts_info_male));
        } else {
            if (nSex == 2) {
                mIvSex.setImageDrawable(getResources().getDrawable(R.drawable.contacts_famale));
            } else {
                mIvSex.setImageDrawable(getResources().getDrawable(R.drawable.unknown));
            }
        }
        if (strName != null) {
            mTvName.setText(strName);
        }
        if (strBirth != null) {
            // Parsing with a ParsePosition returns null instead of throwing when the text does not
            // match "yyyy.MM.dd", and getAge returns 0 for null. For example "1990.06.10" parses,
            // while "1990-06-10" shows age 0.
            Date date = timeFormat.parse(strBirth, new ParsePosition(0));
            mTvAge.setText("" + getAge(date));
        }
        if (strArea != null) {
            mTvArea.setText(strArea);
        }
        // A null phone hides the row and keeps the previous text; an empty phone clears the text
        // and hides the row.
        if (strPhone != null) {
            mTvPhone.setText(strPhone);
            if (!strPhone.equals("")) {
                mLlPhone.setVisibility(View.VISIBLE);
            } else {
                mLlPhone.setVisibility(View.GONE);
            }
        } else {
            mLlPhone.setVisibility(View.GONE);
        }
    }

    /**
     * Age is the difference in years, minus one if today's month and day come before the birth
     * month and day. For example, born 1990.06.10 and today 2024.03.01 gives 34 - 1 = 33. A birth date in
     * the future gives 0.
     */
    private int getAge(Date dateOfBirth) {
        // Also the result for a null date, which the parse above produces on malformed text.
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
                // Calendar.MONTH is zero-based for both dates, so comparing the two values
                // directly is still correct.
                if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                        || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                        && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
                    age -= 1;
                }
            }
        }
        return age;
    }

    @Override
    public String getActiveShortName() {
        return "mra_act";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled editors return without changes, so the screen keeps what it had.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_ADDPATIENTINFO && data != null) {
                // mArchives is non-null here because the patient editor is only opened once an
                // archive exists. A missing sex extra becomes 0, shown with the unknown icon.
                mArchives.setPhone(data.getStringExtra("phone"));
                mArchives.setName(data.getStringExtra("name"));
                mArchives.setArea(data.getStringExtra("area"));
                mArchives.setSex(data.getIntExtra("sex", 0));
                mArchives.setBirthday(data.getStringExtra("birthday"));
                mArchives.setNationID(data.getStringExtra("nationid"));
                setViewPatientInfo(mArchives.getName(), mArchives.getSex(),
                        mArchives.getBirthday(), mArchives.getArea(), mArchives.getPhone());
                setDiseaseInfo(mArchives.getmSugarDisease());
            } else if (requestCode == REQUEST_CODE_ADDDIAGNOSESINFO && data != null) {
                // The record is rebuilt from the editor's extras instead of being reloaded: status
                // CREATE, archive id from mArchives, publisher defaulting to the current uin,
                // creator, object time and object id defaulting to 0.
                MedicalRecord record = new MedicalRecord();
                record.setDiagnosesType(data.getStringExtra("diag_type"));
                record.setAbstractText(data.getStringExtra("diag_diag"));
                record.setDiagnosesText(data.getStringExtra("diag_text"));
                record.setPublisherUin(data.getLongExtra("publisher_uin", NetManagerWrapper.instance().getUin()));
                record.setCreatorUin(data.getLongExtra("creator_uin", 0));
                record.getAbstract().setObjectTime(data.getLongExtra("object_timestamp", 0));
                record.getAbstract().setObjectID(data.getLongExtra("object_id", 0));
                record.getAbstract().setStatus(MedicalRecord.Abstract.STATUS_CREATE);
                record.getAbstract().setArchivesID(mArchives.getAbstract().getObjectID());

                // When the publisher is not in the user cache, a profile update is requested and
                // mNetHandler fills in name and head once it replies.
                User userDoctor = ChatStorage.instance().getUserInCache(record.getPublisherUin());
                if (null != userDoctor) {
                    if (!TextUtils.isEmpty(userDoctor.getNickname())) {
                        record.setName(userDoctor.getNickname());
                    }
                    record.setHead(User.getLogoUri(record.getPublisherUin()));
                } else {
                    checkUpdateDoctorInfo(record.getPublisherUin());
                }

                record.setTime(data.getStringExtra("diag_time"));
                // The editor must send diag_photo_list, since the loop reads it directly and
                // getStringArrayListExtra returns null for an absent extra.
                ArrayList<String> listPhotos = data.getStringArrayListExtra("diag_photo_list");
                for (String strPhotoUri : listPhotos) {
                    record.addDiagnosesPhoto(strPhotoUri);
                }

                // An edited record replaces the entry with the same object id; the break right
                // after remove avoids ConcurrentModificationException.
                for (MedicalRecord r : mListRecords) {
                    if (r.getAbstract().getObjectID() == record.getAbstract().getObjectID()) {
                        mListRecords.remove(r);
                        break;
                    }
                }

                mListRecords.add(record);
                sortRecords();
                checkShowNoRecordText();
                mMedicalRecordAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Orders newest first by object time. For example times 100, 300 and 200 become 300, 200, 100;
     * ties keep their current order because Collections.sort is stable. Comparing instead of
     * subtracting the longs keeps the int result from overflowing.
     */
    private void sortRecords() {
        Collections.sort(mListRecords, new Comparator<MedicalRecord>() {
            @Override
            public int compare(MedicalRecord record1, MedicalRecord record2) {
                return (record1.getAbstract().getObjectTime() < record2.getAbstract().getObjectTime()) ? 1 :
                        ((record1.getAbstract().getObjectTime() > record2.getAbstract().getObjectTime()) ? -1 : 0);
            }
        });
    }

    @Override
    public void onClickMedicalRecordItem(int nPos) {
        // Read-only mode ignores taps; otherwise the record opens in the diagnosis editor with its
        // archive, publisher, object and creator ids, and the edited version comes back through
        // onActivityResult to replace the entry with the same object id.
        if (mFrom != FROM_DOCTOR_VISIT) {
            MedicalRecord record = mListRecords.get(nPos);
            if (record != null) {
                Intent intent = new Intent(this, AddDiagnosesInfoActivity.class);
                intent.putExtra("archive_id", record.getAbstract().getArchivesID());
                intent.putExtra("publisher_uin", record.getPublisherUin());
                intent.putExtra("object_id", record.getAbstract().getObjectID());
                intent.putExtra("creator_uin", record.getCreatorUin());
                startActivityForResult(intent, REQUEST_CODE_ADDDIAGNOSESINFO);
            }
        }
    }

    @Override
    public void onDeleteMedicalRecordItem(int nPos) {
        if (mListRecords != null) {
            // nPos must be a valid index into mListRecords, otherwise get throws before any dialog
            // is shown.
            final MedicalRecord medicalRecord = mListRecords.get(nPos);
            if (medicalRecord != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("删除");
                builder.setMessage("确认删除此病历项吗？");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing changes locally until the user confirms and the server accepts
                        // the status change.
                        final MedicalRecord.Abstract mra = medicalRecord.getAbstract();
                        if (mra != null) {
                            // First request marks the record deleted with a null status object;
                            // only when it succeeds is the record removed from the list, a history
                            // entry added, a second request sent with the record's status object
                            // and no handler, and the local copy deleted.
                            NetManagerWrapper.instance().modifyPatientMedicalRecordStatus(mra.getObjectID(), MedicalRecord.Abstract.STATUS_DELETE, null, new NetManagerResponseHandler() {
                                @Override
                                public void onModifyPatientMedicalRecordStatus(long lID, int nRet) {
                                    super.onModifyPatientMedicalRecordStatus(lID, nRet);
                                    if (ErrorCode.isResultSuccess(nRet)) {
                                        for (MedicalRecord r : mListRecords) {
                                            if (r.getAbstract().getObjectID() == mra.getObjectID()) {
                                                // Matched by object id, with a break right after
                                                // remove to avoid ConcurrentModificationException.
                                                mListRecords.remove(r);
                                                break;
                                            }
                                        }

                                        // The history time is in seconds: currentTimeMillis of
                                        // 5000 divided by 1000 gives 5.
                                        medicalRecord.getAbstract().addModifyHistory(NetManagerWrapper.instance().getUin(), MedicalRecord.Abstract.STATUS_DELETE, System.currentTimeMillis() / 1000);
                                        NetManagerWrapper.instance().modifyPatientMedicalRecordStatus(mra.getObjectID(), MedicalRecord.Abstract.STATUS_DELETE, medicalRecord.getAbstract().getStatusObject(), null);

                                        ChatStorage.instance().deleteMedicalRecord(mra.getObjectID());
                                        checkShowNoRecordText();
                                        mMedicalRecordAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Shown whenever a request call in loadArchives or loadRecord returns failure.
     */
    private void tryShowFailMessage() {
        Toast.makeText(this, "更新患者信息失败，请检查网络连接后重试", Toast.LENGTH_SHORT).show();
    }
}
