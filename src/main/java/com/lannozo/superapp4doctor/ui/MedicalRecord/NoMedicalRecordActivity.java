package com.lannozo.superapp4doctor.ui.MedicalRecord;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.ArrayList;

/**
 * Opened from the chat "add to medical record" action when the patient has no archive yet. It
 * shows what is to be added (photos from "photo_list", text from "text") and leads through the
 * same steps as the archived path: AddPatientInfoActivity creates the archive,
 * AddDiagnosesInfoActivity adds the record with the photos and text, and MedicalRecordActivity
 * then shows it (as GroupChatActivity does after request 1002).
 */
public class NoMedicalRecordActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = NoMedicalRecordActivity.class.getSimpleName();

    public static final String PARAM_UIN = "uin";
    public static final String PARAM_PHOTO_LIST = "photo_list";
    public static final String PARAM_TEXT = "text";

    public static final int REQUEST_CODE_ADDPATIENTINFO = 1;
    public static final int REQUEST_CODE_ADDDIAGNOSESINFO = 2;

    private static final int PHOTO_SIZE_DP = 64;
    private static final int PHOTO_MARGIN_DP = 8;

    private long mUin;
    private ArrayList<String> mPhotoList;
    private String mText;
    private long mArchiveID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_medical_record);

        Intent intent = getIntent();
        mUin = intent.getLongExtra(PARAM_UIN, 0);
        mPhotoList = intent.getStringArrayListExtra(PARAM_PHOTO_LIST);
        if (mPhotoList == null) {
            mPhotoList = new ArrayList<String>();
        }
        mText = intent.getStringExtra(PARAM_TEXT);

        findViewById(R.id.go_back).setOnClickListener(this);
        findViewById(R.id.btn_no_medical_record_create).setOnClickListener(this);
        initContent();
    }

    @Override
    public String getActiveShortName() {
        return "nmr_act";
    }

    private void initContent() {
        TextView tvText = (TextView) findViewById(R.id.tv_no_medical_record_text);
        if (TextUtils.isEmpty(mText)) {
            tvText.setVisibility(View.GONE);
        } else {
            tvText.setText(mText);
        }

        LinearLayout llPhotos = (LinearLayout) findViewById(R.id.ll_no_medical_record_photos);
        int nSize = dpToPx(PHOTO_SIZE_DP);
        int nMargin = dpToPx(PHOTO_MARGIN_DP);
        for (String strPhoto : mPhotoList) {
            if (TextUtils.isEmpty(strPhoto)) {
                continue;
            }
            // A bare path has no scheme; it is a local file, as in AddDiagnosesInfoActivity.
            Uri uri = Uri.parse(strPhoto);
            if (uri.getScheme() == null) {
                uri = Uri.parse("file://" + strPhoto);
            }
            FrescoImageView ivPhoto = new FrescoImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(nSize, nSize);
            params.rightMargin = nMargin;
            llPhotos.addView(ivPhoto, params);
            ivPhoto.setImageURI(uri);
        }
        if (llPhotos.getChildCount() == 0) {
            findViewById(R.id.hsv_no_medical_record_photos).setVisibility(View.GONE);
        }
        if (llPhotos.getChildCount() == 0 && TextUtils.isEmpty(mText)) {
            findViewById(R.id.ll_no_medical_record_content).setVisibility(View.GONE);
        }
    }

    private int dpToPx(int nDp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nDp, getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                onBackPressed();
                break;
            case R.id.btn_no_medical_record_create:
                startAddPatientInfo();
                break;
            default:
                break;
        }
    }

    /**
     * The caller has just found no archive on the server, so nothing is queried.
     */
    private void startAddPatientInfo() {
        Intent intent = new Intent(this, AddPatientInfoActivity.class);
        intent.putExtra(AddPatientInfoActivity.PARAM_UIN, mUin);
        intent.putExtra(AddPatientInfoActivity.PARAM_QUERY_SERVER, false);
        startActivityForResult(intent, REQUEST_CODE_ADDPATIENTINFO);
    }

    private void startAddDiagnosesInfo() {
        Intent intent = new Intent(this, AddDiagnosesInfoActivity.class);
        intent.putExtra(AddDiagnosesInfoActivity.PARAM_ARCHIVE_ID, mArchiveID);
        intent.putStringArrayListExtra(AddDiagnosesInfoActivity.PARAM_DIAGNOSES_PHOTO_LIST, mPhotoList);
        intent.putExtra(AddDiagnosesInfoActivity.PARAM_DIAGNOSES_TEXT, mText);
        startActivityForResult(intent, REQUEST_CODE_ADDDIAGNOSESINFO);
    }

    /**
     * A cancelled patient form keeps this screen. Once the archive exists this screen is done:
     * a saved record opens the medical record, a cancelled one just closes (the archive is cached,
     * so the chat action goes straight to the diagnosis editor next time).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ADDPATIENTINFO) {
            if (resultCode == RESULT_OK && data != null) {
                mArchiveID = data.getLongExtra(AddPatientInfoActivity.RESULT_ARCHIVE_ID, 0);
                long lUin = data.getLongExtra(AddPatientInfoActivity.RESULT_UIN, 0);
                if (lUin != 0) {
                    mUin = lUin;
                }
                if (mArchiveID != 0) {
                    startAddDiagnosesInfo();
                }
            }
        } else if (requestCode == REQUEST_CODE_ADDDIAGNOSESINFO) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    mArchiveID = data.getLongExtra(AddDiagnosesInfoActivity.PARAM_ARCHIVE_ID, mArchiveID);
                }
                Intent intent = new Intent(this, MedicalRecordActivity.class);
                intent.putExtra(MedicalRecordActivity.PARAM_ARCHIVE_ID, mArchiveID);
                intent.putExtra(MedicalRecordActivity.PARAM_UIN, mUin);
                startActivity(intent);
            }
            finish();
        }
    }
}
