/*
 * Shows the signed-in doctor's profile and lets the user edit each field through separate screens
 * whose results come back in onActivityResult. onCreate binds the views, creates a
 * UserInfoController for the current account, starts an asynchronous detail load and fills the
 * views from whatever user the controller already holds. onUserDetalInfoLoaded fills them again on
 * the main thread once loading finishes. Each edit result updates the TextView, the in-memory
 * User, UserCompany and RegistrationDoctorInfo, then sends the change through NetManagerWrapper.
 * An avatar change goes from capture or gallery to a crop screen, then to a two-stage upload,
 * after which the local logo file is replaced and a user-info-changed broadcast is sent.
 */
package com.lannozo.superapp4doctor.ui.Settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.controller.UserInfoController;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.RegistrationDoctorInfo;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.ui.common.BigPictureViewerActivity;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.ui.common.EditTextActivity;
import com.lannozo.superapp4doctor.ui.common.SelectListActivity;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registered as a listener on its own UserInfoController so it hears when the account's detail
 * finishes loading.
 */
public class AccountSettingActivity extends BaseActivity implements UserInfoController.OnUserInfoListener {

    /**
     * Name of the file the crop screen writes into the DCIM folder; the REQUEST_CODE_CHANGE_AVATAR
     * branch uploads it, and it is deleted after a successful upload.
     */
    private static final String CROP_IMAGE_NAME = "cropImage.jpg";
    /**
     * Name of the file the camera writes into the DCIM folder; the crop screen reads it, and it is
     * deleted after a successful upload.
     */
    private static final String IMAGE_FILE_NAME = "faceImage.jpg";
    // 请求识别码
    private static final int REQUEST_CODE_CHANGE_AVATAR = 0;
    /**
     * Request codes must stay distinct because onActivityResult switches on them; code 0 marks the
     * crop result, not the avatar dialog itself.
     */
    private static final int REQUEST_CODE_CHANGE_NAME = 1;
    private static final int REQUEST_CODE_CHANGE_GENDER = 2;

    private static final int REQUEST_CODE_CHANGE_AGE = 3;
    private static final int REQUEST_CODE_CHANGE_HOSPITAL = 4;
    private static final int REQUEST_CODE_CHANGE_DEPARTMENT = 5;
    private static final int REQUEST_CODE_CHANGE_TITLE = 6;

    /**
     * Camera and gallery results lead to cropping rather than straight to an upload.
     */
    private static final int REQUEST_CODE_CAMERA = 7;
    private static final int REQUEST_CODE_SELECT_IMG = 8;
    /**
     * The specialty editor uses this code; onActivityResult maps it to the specialty fields.
     */
    private static final int REQUEST_CODE_EDIT_FIELD = 9;
    private static final int REQUEST_CODE_EDIT_EXPERIENCE = 10;
    private static final int REQUEST_CODE_EDIT_HONOR = 11;

    // 性别常量
    public static final String[] ARRAY_GENDER = { "女", "男"};
    // 医院常量
    public static final String[] ARRAY_HOSPITAL = { "深圳市第二人民医院",
            "南山医院","深圳陆军总院","宝安中医院"};
    // 科室常量
    public static final String[] ARRAY_DEPARTMENT ={"神经内科","神经外科","功能神经科","运动医学科","皮肤科",
            "口腔科","眼科","呼吸内科","消化内科","心胸外科","儿科","中医","妇产科"};
    // 职称常量
    public static final String[] ARRAY_TITLE = {"主任医师","副主任医师","主治医师","住院医师","医生助理"};
    private FrescoImageView mIvAvatar;
    private TextView mTvName;
    private TextView mTvGender;
    private TextView mTvAge;
    private TextView mTvPhone;
    private TextView mTvHospital;
    private TextView mTvDepartment;
    private TextView mTvDocTitle;
    private TextView mTvMyExpert;
    private TextView mTvExperience;
    /**
     * Shared network wrapper used for every profile and name update sent from this screen.
     */
    private NetManagerWrapper mNetManager = NetManagerWrapper.instance();
    /**
     * Stays null when external storage is not mounted; every camera and crop path checks it,
     * because without it no output file can be set or found.
     */
    private File mDCIMDirectory;
    private UserInfoController mControl;
    private User mUser;
    /**
     * Set to true whenever a local logo file exists and is shown in mIvAvatar.
     */
    private boolean mSettingHeadImg = false;
    /**
     * The same object as this, assigned in onCreate and used to send the broadcast after a name
     * change.
     */
    private Context mThis;
    /**
     * Working copy of the company fields. It is replaced by an empty UserCompany when the user has
     * none, so the getters and setters below never act on null.
     */
    private UserCompany mUserCompany;
    /**
     * Mirrors each company edit and receives server data from pollDoctorProfile. It is created in
     * initViews, or in onActivityResult if still null.
     */
    private RegistrationDoctorInfo mDoctorInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);

        mThis = this;
        // The toolbar helper is built by a field initializer, so it already exists here; it must
        // get its context and views before initViews calls initToolBar on it.
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();

        mIvAvatar = (FrescoImageView) findViewById(R.id.iv_avatar);
        mTvName = (TextView) findViewById(R.id.tv_name);
        mTvPhone = (TextView) findViewById(R.id.tv_phone);
        mTvGender = (TextView) findViewById(R.id.tv_gender);
        mTvAge = (TextView) findViewById(R.id.tv_age);
        mTvHospital = (TextView) findViewById(R.id.tv_hospital);
        mTvDepartment = (TextView) findViewById(R.id.tv_department);
        mTvDocTitle = (TextView) findViewById(R.id.tv_doctor_title);
        mTvMyExpert = (TextView) findViewById(R.id.tv_my_expert);
        mTvExperience = (TextView) findViewById(R.id.tv_career_experience);

        // The DCIM folder is only resolved when external storage is mounted; otherwise
        // mDCIMDirectory stays null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mDCIMDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }

        mControl = new UserInfoController(SupperAppDoctorUtils.getAccountId());
        // The listener is added before the load starts so that the completion callback cannot be
        // missed.
        mControl.addListener(this);

        mControl.asynLoadMineDetail();
        // The load is asynchronous, so getUser may return a cached user or null at this point.
        // When it is null, initViews does nothing and onUserDetalInfoLoaded fills the views later.
        mUser = mControl.getUser();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Plays the same exit animation as finish, the reverse of the right-in/left-out used when
        // opening the editors.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * Created at construction, before onCreate runs, so onCreate can configure it right away.
     */
    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    /**
     * Only called from initViews when a user exists, so it runs again on every reload; it simply
     * sets the same listener and title again.
     */
    private void initToolBar(){
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mRigthTextToolBar.setTitle(R.string.account_setting_title);
    }

    private void showBigPicture(long uin) {
        BigPictureViewerActivity.showBigUserHeadIcon(this, uin, true);
    }

    /**
     * Only fills the views when mUser is non-null. Every call replaces mDoctorInfo with a fresh
     * empty object, which discards data an earlier pollDoctorProfile stored there.
     */
    private void initViews() {
        if (null != mUser) {
            initToolBar();
            if (User.isLogoExist(mUser.getId())) {
                mIvAvatar.setImageURI(User.getLogoUri(mUser.getId()));
                mSettingHeadImg = true;
            }
            mIvAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBigPicture(mUser.getId());
                }
            });
            mTvName.setText(mUser.getNickname());
            // The phone number comes from local core data, not from the User object.
            mTvPhone.setText(LocalStorage.getCoreData("phone_num"));
            // Sex code 1 shows the text at ARRAY_GENDER[1]; any other code shows ARRAY_GENDER[0].
            // This matches getSexValue, which stores position 1 as 1 and position 0 as 2.
            mTvGender.setText(mUser.getSex() == 1 ? "男" : "女");
            mTvAge.setText(String.valueOf(mUser.getAge()));

            mUserCompany = mUser.getUserCompany();
            // When the user has no company, an empty one is used so the five getters below and
            // later setters still work.
            if(null == mUserCompany)
            {
                mUserCompany = new UserCompany();
            }

            mTvHospital.setText(mUserCompany.getDoctorHospital());
            mTvDepartment.setText(mUserCompany.getDoctorOffice());
            mTvDocTitle.setText(mUserCompany.getDoctorTitle());
            mTvMyExpert.setText(mUserCompany.getDoctorSpecialty());
            mTvExperience.setText(mUserCompany.getDoctorExperience());
            mDoctorInfo = new RegistrationDoctorInfo();
        }
    }

    /**
     * Copies only specialty and experience from mDoctorInfo to the views; the hospital, office and
     * title kept there are not shown by this method.
     */
    private void reSetDoctorProfile() {
        if(null != mDoctorInfo)
        {
            mTvMyExpert.setText(mDoctorInfo.getDoctorSpeciality());
            mTvExperience.setText(mDoctorInfo.getDoctorExperience());
        }
    }

    /**
     * The response handler may run off the main thread. It copies the five fields into mDoctorInfo
     * there, then posts the view refresh to the main thread. This requires that mDoctorInfo was
     * already created by initViews or onActivityResult, and nothing is done unless the result is a
     * success with a non-null info.
     */
    protected void pollDoctorProfile()
    {
        NetManagerWrapper.instance().queryRegistrationDoctorInfo(SupperAppDoctorUtils.getAccountId(), new NetManagerResponseHandler(){
            @Override
            public void onQueryRegistrationDoctorInfo(long lID, int nResult,final RegistrationDoctorInfo info)
            {
                super.onQueryRegistrationDoctorInfo(lID,nResult,info);
                if (ErrorCode.isResultSuccess(nResult)&& info!= null)
                {
                    mDoctorInfo.setDoctorHospital(info.getDoctorHospital());
                    mDoctorInfo.setDoctorOffice(info.getDoctorOffice());
                    mDoctorInfo.setDoctorTitle(info.getDoctorTitle());
                    mDoctorInfo.setDoctorSpeciality(info.getDoctorSpeciality());
                    mDoctorInfo.setDoctorExperience(info.getDoctorExperience());

                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            reSetDoctorProfile();
                        }
                    });

                }
            }
        });

    }

    /**
     * Sends the current contents of mDoctorInfo for this account; the handler does nothing beyond
     * the base callback.
     */
    protected void pushDoctorProfile()
    {
        NetManagerWrapper.instance().updateDoctorProfileBaseInfo(SupperAppDoctorUtils.getAccountId(),
                mDoctorInfo, new NetManagerResponseHandler(){
                    @Override
                    public void onUpdateDoctorProfile(long lId, int nResult)
                    {
                        super.onUpdateDoctorProfile(lId,nResult);

                    }
                });

    }

    /**
     * Linear search for the displayed hospital text in ARRAY_HOSPITAL; for example "南山医院" gives 1.
     * It returns -1 when there is no exact match, such as for free text typed in the editor.
     */
    private int getHosptialIndex()
    {
        String hosptial = mTvHospital.getText().toString();
        for(int i = 0;i < ARRAY_HOSPITAL.length;++i)
        {
            if(hosptial.equals(ARRAY_HOSPITAL[i]))
                return i;
        }

        return -1;
    }
    /**
     * Same exact-text lookup against ARRAY_DEPARTMENT, returning -1 when there is no match.
     */
    private int getDepartmentIndex()
    {
        String department = mTvDepartment.getText().toString();
        for(int i = 0;i < ARRAY_DEPARTMENT.length;++i)
        {
            if(department.equals(ARRAY_DEPARTMENT[i]))
                return i;
        }

        return -1;
    }

    /**
     * Same exact-text lookup against ARRAY_TITLE, returning -1 when there is no match.
     */
    private int getDoctorTitleIndex()
    {
        String title = mTvDocTitle.getText().toString();
        for(int i = 0;i < ARRAY_TITLE.length;++i)
        {
            if(title.equals(ARRAY_TITLE[i]))
                return i;
        }

        return -1;
    }

    /**
     * Gives the list position to preselect in the gender picker; -1 when the shown text is neither
     * entry.
     */
    private int getSexIndex() {
        String sex = mTvGender.getText().toString();
        for (int i = 0; i < ARRAY_GENDER.length; i++) {
            if (sex.equals(ARRAY_GENDER[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns a picker position into the stored sex code: position 1 gives 1, and position 0 (or any
     * other value) gives 2.
     */
    private int getSexValue(int position) {
        return position == 1 ? 1 : 2;
    }

    /**
     * Dispatches on the clicked row's view id. Each row opens an editor with
     * startActivityForResult, so the change is applied in onActivityResult. The intent and bundle
     * are built fresh for every click and only filled in the branches that use them.
     */
    public void onClick(View view) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        switch (view.getId()) {
            case R.id.rl_item_avatar:
                showChangeAvatarDialog();
                break;
            case R.id.rl_item_name:
                intent.setClass(this, EditTextActivity.class);
                bundle.putString("KEY_TITLE", getString(R.string.name));
                bundle.putString("KEY_CONTENT", mTvName.getText().toString());

                // The editor is told to cap the name at 12 characters.
                bundle.putInt("KEY_MAX_LENGTH", 12);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_CHANGE_NAME);
                overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
                break;
            case R.id.rl_item_gender:
                intent.setClass(this, SelectListActivity.class);
                bundle.putString("KEY_TITLE", getString(R.string.gender));
                bundle.putStringArrayList("KEY_OPTION_LIST", new ArrayList<>(Arrays.asList(ARRAY_GENDER)));
                // Preselects the current gender; -1 is passed through when no entry matches.
                bundle.putInt("KEY_POSITION", getSexIndex());
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_CHANGE_GENDER);
                overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
                break;
            case R.id.rl_item_age:
                intent.setClass(this, EditTextActivity.class);
                bundle.putString("KEY_TITLE", getString(R.string.age));
                bundle.putString("KEY_CONTENT", mTvAge.getText().toString());
                // Asks the editor for numeric input, but onActivityResult still parses the
                // returned text and guards against bad numbers.
                bundle.putBoolean("KEY_INPUT_NUMBER", true);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_CHANGE_AGE);
                overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
                break;
            case R.id.rl_item_hospital:
               // Hospital, department and title use the free-text editor, so values outside the
               // constant arrays can be stored.
               showEditHosptial();
                break;
            case R.id.rl_item_department:
                showEditDepartment();
                break;
            case R.id.rl_item_title:
                showEditDoctorTitle();
                break;

            case R.id.rl_item_my_expert:
                showEditMyExpert();
                break;
            case R.id.rl_item_career_experience:
                showEditCareerExperience();
                break;


        }
    }

    /**
     * Always returns true; onClick ignores the result.
     */
    private boolean showEditHosptial() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setClass(this, EditTextActivity.class);
        // Passes the text the editor shows on its back control.
        bundle.putString("KEY_BACK", getString(R.string.my_bio));
        bundle.putString("KEY_TITLE", "医院");
        bundle.putString("KEY_CONTENT", mTvHospital.getText().toString());
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_CHANGE_HOSPITAL);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        return true;
    }

    private boolean showEditDepartment() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setClass(this, EditTextActivity.class);
        bundle.putString("KEY_BACK", getString(R.string.my_bio));
        bundle.putString("KEY_TITLE", "科室");
        bundle.putString("KEY_CONTENT", mTvDepartment.getText().toString());
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_CHANGE_DEPARTMENT);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        return true;
    }

    private boolean showEditDoctorTitle() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setClass(this, EditTextActivity.class);
        bundle.putString("KEY_BACK", getString(R.string.my_bio));
        bundle.putString("KEY_TITLE", "职称");
        bundle.putString("KEY_CONTENT", mTvDocTitle.getText().toString());
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_CHANGE_TITLE);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        return true;
    }


    private boolean showEditMyExpert() {
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        intent.setClass(this, EditTextActivity.class);
        bundle.putString("KEY_BACK", getString(R.string.my_bio));
        bundle.putString("KEY_TITLE", "我的擅长");
        bundle.putString("KEY_CONTENT", mTvMyExpert.getText().toString());
        intent.putExtras(bundle);
        // Uses REQUEST_CODE_EDIT_FIELD, which onActivityResult maps to the specialty fields.
        startActivityForResult(intent, REQUEST_CODE_EDIT_FIELD);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        return true;
    }

    public boolean showEditCareerExperience() {
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        intent.setClass(this, EditTextActivity.class);
        bundle.putString("KEY_BACK", getString(R.string.my_bio));
        bundle.putString("KEY_TITLE", "执业经历");
        bundle.putString("KEY_CONTENT", mTvExperience.getText().toString());
        intent.putExtras(bundle);
        // Uses REQUEST_CODE_EDIT_EXPERIENCE, which onActivityResult maps to the experience fields.
        startActivityForResult(intent, REQUEST_CODE_EDIT_EXPERIENCE);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        return true;
    }

    /**
     * Asks UserInfoManager to fetch the user again. The completion callback may run on a worker
     * thread, so mUser is reassigned there and the image update is posted to the main thread. That
     * update is skipped when the user, its logo file or the view is missing.
     */
    private void updateIconToView(long uin) {
        UserInfoManager.getInstance().postGetUserInfoTask(uin, new UserInfoManager.IUserManagerTaskListener() {
            @Override
            public void onTaskComplete(int taskType, final long userId) {
                // Replaces mUser with the cached entry, which can be null if the cache lacks the
                // user. In that case onActivityResult later fetches it again from the controller.
                mUser = ChatStorageWrapper.instance().getUserInCache(userId);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mUser != null && User.isLogoExist(mUser.getId()) && mIvAvatar != null) {
                            mIvAvatar.setImageURI(User.getLogoUri(mUser.getId()));
                            mSettingHeadImg = true;
                        }
                    }
                });
            }

            @Override
            public void onListTaskComplete(int taskType, List<Long> succedTaskIdlist) {

            }
        });
    }

    /**
     * Second upload stage. On success it shows the success toast, refreshes the avatar, copies the
     * crop into the user's logo file, deletes both temporary images and broadcasts the change. Any
     * failed result shows the failure toast instead.
     */
    private void updateUserIconNew(final File cropFile, final long uin) {
        long lRet = mNetManager.updateUserIconFile(uin, cropFile.getAbsolutePath(), new NetManagerResponseHandler() {
            @Override
            public void onUpdateUserIcon(long lID, int nResult, long lUpdateTime, String strUrl) {

                if (!ErrorCode.isResultSuccess(nResult)) {
                    modifyIconFailed();
                } else {
                    modifyIconSuc();
                    updateIconToView(uin);

                    // The copy must come before the delete because the crop file is the source.
                    CommonMethod.copyFile(cropFile, mUser.getLogoFile(), true);
                    cropFile.delete();
                    File faceImage = new File(mDCIMDirectory, IMAGE_FILE_NAME);
                    if (faceImage.exists()) {
                        faceImage.delete();
                    }

                    // Tells any receivers of this action that the user's info has changed.
                    Intent broadcastIntent = new Intent("INTENT_ACTION_USER_INFO_CHANGED");
                    sendBroadcast(broadcastIntent);

                }
            }
        });
        // A failed return value means the request was never started, so the callback will not come
        // and the progress dialog has to be closed here.
        if (ErrorCode.isReturnFailed(lRet)) {
            modifyIconFailed();
        }
    }

    /**
     * Closes the upload progress dialog opened in the REQUEST_CODE_CHANGE_AVATAR branch, then
     * shows the failure toast.
     */
    private void modifyIconFailed() {
        dissmisNormalProgressDlg();
        Toast.makeText(this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes the same progress dialog, then shows the success toast.
     */
    private void modifyIconSuc() {
        dissmisNormalProgressDlg();
        Toast.makeText(this, R.string.upload_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * First upload stage for the cropped file under the current account id. Only a successful
     * result chains to updateUserIconNew, so the two uploads run in order, and a failure at either
     * stage ends with the failure toast.
     */
    private void modifyUserIcon(final File cropFile) {
        final long uin = SupperAppDoctorUtils.getAccountId();

        long lRet = NetManagerWrapper.instance().updateUserIconOld(uin, cropFile.getAbsolutePath(), new NetManagerResponseHandler() {
            @Override
            public void onUpdateUserIcon(long lID, int nResult, long lUpdateTime, String strUrl) {
                if (ErrorCode.isResultFailed(nResult)) {
                    modifyIconFailed();
                }
                else {
                    updateUserIconNew(cropFile, uin);
                }
            }
        });
        // Same synchronous start check as in updateUserIconNew, so the dialog is not left open.
        if (ErrorCode.isReturnFailed(lRet)) {
            modifyIconFailed();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled editor, are ignored and leave every
        // view unchanged.
        if (resultCode == RESULT_OK) {
            // Defaults used when no result intent is returned: empty content and position 0.
            String content = "";
            int position = 0;
            if (null!=data) {
                content = data.getStringExtra("KEY_CONTENT");
                data.getStringExtra("KEY_CONTENT_SELECT");
                position = data.getIntExtra("KEY_POSITION", 0);
            }
            // Creates the three holders if they are missing, so every branch below can write to
            // them even when initViews never ran.
            if(null == mUserCompany) {
                mUserCompany = new UserCompany();
            }
            if(null == mDoctorInfo) {
                mDoctorInfo = new RegistrationDoctorInfo();
            }
            if(null == mUser) {
                mUser = mControl.getUser();
            }
            // Without a loaded user, no edit is applied.
            if(null == mUser) {
                return;
            }
            switch (requestCode) {
                // The camera returns no data URI, so the image is read from the fixed DCIM path
                // that the dialog set as the camera's output.
                case REQUEST_CODE_CAMERA:
                    if (mDCIMDirectory != null) {
                        startPhotoZoom(Uri.fromFile(new File(mDCIMDirectory, IMAGE_FILE_NAME)));
                    } else {
                        Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
                    }
                    break;
                // A gallery pick returns the chosen image's URI in the intent data.
                case REQUEST_CODE_SELECT_IMG:
                    if (data != null) {
                        startPhotoZoom(data.getData());
                    }
                    break;
                // This is the crop result. The upload only starts when the crop file exists in the
                // DCIM folder.
                case REQUEST_CODE_CHANGE_AVATAR:
                    if (mDCIMDirectory != null) {
                        File cropImgFile = new File(mDCIMDirectory, CROP_IMAGE_NAME);
                        if (cropImgFile.exists()) {
                            // The progress dialog is closed by modifyIconFailed or modifyIconSuc.
                            showNormalProgressDlg("正在上传头像...");
                            modifyUserIcon(cropImgFile);
                        }
                    }
                    break;
                case REQUEST_CODE_CHANGE_NAME:
                    mTvName.setText(content);
                    mUser.setNickname(content);
                    // The name update sends name, age and sex together; its response is only
                    // logged.
                    mNetManager.updateUserName(mUser.getId(), mUser.getNickname(), mUser.getAge(), mUser.getSex(), new NetManagerResponseHandler() {

                        @Override
                        public void onUpdateUserName(long lID, int nResult, long lUpdateTime) {
                            Log.e("update", "nResult:" + nResult);
                        }
                    });

                    // Saves the nickname to local core data and to the shared helper so other
                    // screens see the new name, then broadcasts the change.
                    LocalStorage.insertCoreData("nickname", mUser.getNickname());
                    LocalStorage.saveCoreData(getApplicationContext());
                    SupperAppDoctorUtils.setNickName(content);

                    Intent broadcastIntent = new Intent("INTENT_ACTION_USER_INFO_CHANGED");
                    mThis.sendBroadcast(broadcastIntent);
                    break;
                case REQUEST_CODE_CHANGE_GENDER:
                    // For example, position 1 shows ARRAY_GENDER[1] and stores sex 1; without a
                    // result intent, position stays 0, which stores 2.
                    mTvGender.setText(ARRAY_GENDER[position]);
                    mUser.setSex(getSexValue(position));
                    // Sends the same name/age/sex update, without a response handler.
                    mNetManager.updateUserName(mUser.getId(), mUser.getNickname(), mUser.getAge(), mUser.getSex());
                    break;
                case REQUEST_CODE_CHANGE_AGE:
                    try {
                        // Empty or non-numeric text throws here before anything changes, so the
                        // view and user keep the old age; for example "35" stores 35.
                        int iAge = Integer.parseInt(content);
                        mTvAge.setText(content);
                        mUser.setAge(iAge);
                        mNetManager.updateUserName(mUser.getId(), mUser.getNickname(), mUser.getAge(), mUser.getSex());
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                // Each company edit updates four places (the view, mUserCompany, mUser and
                // mDoctorInfo); only mUserCompany is sent, with a null handler.
                case REQUEST_CODE_CHANGE_HOSPITAL:
                    mTvHospital.setText(content);
                    mUserCompany.setDoctorHospital(content);
                    mUser.setUserCompany(mUserCompany);
                    mDoctorInfo.setDoctorHospital(content);
                    mNetManager.updateUserCompany(mUser.getId(), mUserCompany, null);
                    break;
                case REQUEST_CODE_CHANGE_DEPARTMENT:
                    mTvDepartment.setText(content);
                    mUserCompany.setDoctorOffice(content);
                    mUser.setUserCompany(mUserCompany);
                    mDoctorInfo.setDoctorOffice(content);
                    mNetManager.updateUserCompany(mUser.getId(), mUserCompany, null);
                    break;
                case REQUEST_CODE_CHANGE_TITLE:
                    mTvDocTitle.setText(content);
                    mUserCompany.setDoctorTitle(content);
                    mUser.setUserCompany(mUserCompany);
                    mDoctorInfo.setDoctorTitle(content);
                    mNetManager.updateUserCompany(mUser.getId(), mUserCompany, null);
                    break;
                // Experience follows the same four-place update as the hospital branch.
                case REQUEST_CODE_EDIT_EXPERIENCE:
                    mTvExperience.setText(content);
                    mUserCompany.setDoctorExperience(content);
                    mDoctorInfo.setDoctorExperience(content);
                    mUser.setUserCompany(mUserCompany);
                    mNetManager.updateUserCompany(mUser.getId(), mUserCompany, null);
                    break;
                // The specialty result arrives under REQUEST_CODE_EDIT_FIELD and follows the same
                // four-place update.
                case REQUEST_CODE_EDIT_FIELD:
                    mTvMyExpert.setText(content);
                    mUserCompany.setDoctorSpecialty(content);
                    mDoctorInfo.setDoctorSpeciality(content);
                    mUser.setUserCompany(mUserCompany);
                    mNetManager.updateUserCompany(mUser.getId(), mUserCompany, null);
                    break;

            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read() returns 0 or -1. The streams are closed whether or
     * not the copy throws.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            // The output is opened inside the outer try, so the input stream is still closed if
            // opening dst throws.
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Offers two avatar sources from a resource array: item 0 starts the camera and item 1 opens
     * the gallery. Both results return to onActivityResult, which sends them to the crop screen.
     */
    private void showChangeAvatarDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.change_avatar)
                .setItems(R.array.avatar_source, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // 判断存储卡是否可以用，可用进行存储
                                if (mDCIMDirectory != null) {
                                    // Without a DCIM folder no output file is set; the camera
                                    // branch of onActivityResult then shows the no-storage toast.
                                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(new File(mDCIMDirectory, IMAGE_FILE_NAME)));
                                }
                                startActivityForResult(intentFromCapture, REQUEST_CODE_CAMERA);
                                break;
                            case 1:
                                Intent intentFromGallery = new Intent();
                                // 设置文件类型
                                intentFromGallery.setType("image/*");
                                intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(intentFromGallery, REQUEST_CODE_SELECT_IMG);
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                }).show();
    }

    /**
     * Only starts cropping when an activity resolves the crop action; otherwise nothing happens
     * and no upload follows. It asks for a square 1:1 crop at 120 by 120 pixels.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        int size = list.size();
        if (size > 0) {
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 120);
            intent.putExtra("outputY", 120);
            // With return-data false, the result comes back as the CROP_IMAGE_NAME file, which the
            // REQUEST_CODE_CHANGE_AVATAR branch reads.
            intent.putExtra("return-data", false);
            if (mDCIMDirectory != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(mDCIMDirectory, CROP_IMAGE_NAME)));
            }
            startActivityForResult(intent, REQUEST_CODE_CHANGE_AVATAR);
        }
    }


    @Override
    public String getActiveShortName() {
        return "as_act";
    }

    @Override
    public void onUserDetalInfoLoaded(long uin) {
        mUser = mControl.getUser();

        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                initViews();
            }
        });
    }
}
