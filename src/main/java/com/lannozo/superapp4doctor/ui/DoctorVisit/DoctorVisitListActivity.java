/*
 * Lists patients for assistant follow-up. onCreate binds the views, registers as a
 * SugarDataManager listener and starts a background load; rows are built from the manager's
 * patient list plus locally stored patient archives for name, sex and age. A first pass keeps only
 * patients with a last visit time above 0, and onBloodDataLoaded adds every patient. Rows are
 * added one at a time on the main thread, skipped when already present and kept sorted. Tapping a
 * row opens MedicalRecordActivity for that patient's archive, and the listener is removed in
 * onDestroy.
 */
package com.lannozo.superapp4doctor.ui.DoctorVisit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.ui.adapter.BaseListenScrollAdapter;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.plugins.SugarRecord.CSugarUser;
import com.lannozo.superapp4doctor.plugins.SugarRecord.SugarDataManager;
import com.lannozo.superapp4doctor.ui.DoctorVisit.adapter.CVisitPatientItem;
import com.lannozo.superapp4doctor.ui.DoctorVisit.adapter.DoctorVisitPatientAdapter;
import com.lannozo.superapp4doctor.ui.MedicalRecord.MedicalRecordActivity;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DoctorVisitListActivity extends BaseActivity
        implements SugarDataManager.IDataTaskListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = DoctorVisitListActivity.class.getSimpleName();

    private TextView mTextViewToolbarTitle;
    private ImageButton mBtnRight;
    private ImageButton mBtnLeft;
    private ListView mListView;

    /**
     * Backing list of the adapter; it is only modified inside addToPatient's main-thread runnable
     * and is kept in the natural order of CVisitPatientItem.
     */
    private List<CVisitPatientItem> mPatients = new ArrayList<CVisitPatientItem>();
    private DoctorVisitPatientAdapter mAdapter;
    /**
     * Parses archive birthdays written as year.month.day, such as "1980.03.15".
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy.MM.dd");

    /**
     * Set to true once onBloodDataLoaded has been called.
     */
    private boolean mIsLoadComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctorvisit_list);

        findView();
        // Registration comes before init, which starts the background load, and is undone in
        // onDestroy.
        SugarDataManager.getInstance().addListener(this);
        init();
    }

    private void findView(){
        mTextViewToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mBtnRight=(ImageButton)findViewById(R.id.toolbar_right);
        mBtnLeft=(ImageButton)findViewById(R.id.go_back);
        mListView = (ListView)findViewById(R.id.ll_patients_list);
    }

    private void init() {
        initToolbar();
        initPatientData();
        ansyUpdatePatientUser();
    }

    /**
     * Runs on a background thread: it asks the manager to load, then builds a row for each patient
     * it already has and posts each row to the main thread through addToPatient.
     */
    private void ansyUpdatePatientUser() {
        AppCore.postToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                SugarDataManager.getInstance().ansyLoadData();

                List<CSugarUser> allUser = SugarDataManager.getInstance().getAllPatientList();
                for(CSugarUser userInfo : allUser) {
                    CVisitPatientItem patientItem = createPatientItem(userInfo);
                    // Patients with no recorded visit (time 0 or less) are not shown in this pass.
                    if( patientItem.getLastVistTime() > 0 )
                        addToPatient(patientItem);
                }

            }
        });
    }

    private void initToolbar() {
        mTextViewToolbarTitle.setText("医助随访");
        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mBtnRight.setVisibility(View.GONE);
    }

    private void initPatientData() {
        mAdapter = new DoctorVisitPatientAdapter(this, mPatients);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // The scroll listener passes scroll state changes on to the adapter.
        mListView.setOnScrollListener(mListViewScrollListener);
    }

    @Override
    public String getActiveShortName() {
        return "act_dv";
    }

    @Override
    public void finish () {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(!mIsLoadComplete) {
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before teardown stops further manager callbacks from reaching this
        // activity; decoded image caches are also cleared.
        SugarDataManager.getInstance().removeListener(this);
        Fresco.getImagePipeline().clearCaches();
        super.onDestroy();

        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * Counts whole years between dateOfBirth and now, one less if this year's birthday has not
     * come yet: born on day 20 of a month and checked on day 19 of the same month 34 years later
     * gives 34 - 1 = 33. A null or future date gives 0.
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
     * Copies the ids and last visit time from the manager's user; name, sex and age are filled
     * only when a local archive exists, and age only when its birthday text is not empty.
     */
    private CVisitPatientItem createPatientItem(CSugarUser userInfo) {
        CVisitPatientItem patientItem = new CVisitPatientItem();
        patientItem.setmObjectID(userInfo.getmObjectId());
        patientItem.setmOpenId(userInfo.getmOpenId());
        long lastVisitTime = userInfo.getmLastVisitTime();
        patientItem.setLastVistTime(lastVisitTime);

        PatientArchives patientArchives =
                ChatStorageWrapper.instance().getPatientArchives(userInfo.getmObjectId());

        if(null != patientArchives) {
            patientItem.setName(patientArchives.getName());
            patientItem.setSex(patientArchives.getSex());
            if(!TextUtils.isEmpty(patientArchives.getBirthday())) {
                // On text that does not match the format this parse returns null, and getAge then
                // gives 0.
                Date birthday = timeFormat.parse(patientArchives.getBirthday(), new ParsePosition(0));
                int age = getAge(birthday);
                patientItem.setAge(age);
            }
        }

        return patientItem;
    }

    /**
     * Called once per row from background loops; the check and the add run on the main thread, so
     * they never overlap. A row equal to one already listed is dropped; otherwise it is added, the
     * list is re-sorted and the adapter refreshed.
     */
    private void addToPatient(final CVisitPatientItem patientItem){
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                boolean isFind = false;
                for(int i=0; i<mPatients.size(); i++)
                {
                    if( mPatients.get(i).equals(patientItem) ) {
                        isFind = true;
                        break;
                    }
                }
                if( !isFind ) {
                    mPatients.add(patientItem);
                    Collections.sort(mPatients);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onCountDataLoaded() {

    }

    @Override
    public void onBloodDataLoaded(int nRet) {

        mIsLoadComplete = true;

        AppCore.postToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                List<CSugarUser> allUser = SugarDataManager.getInstance().getAllPatientList();
                for(CSugarUser userInfo : allUser) {
                    CVisitPatientItem patientItem = createPatientItem(userInfo);
                    addToPatient(patientItem);
                }
            }
        });

        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent();
        switch(adapterView.getId())
        {

            case R.id.ll_patients_list:
                CVisitPatientItem patientItem = (CVisitPatientItem) mAdapter.getItem(i);
                showPatientArchives(patientItem);
                break;
            default:
                break;
        }
    }

    /**
     * Looks the archive up by the row's object id; when no archive exists the tap does nothing.
     * Otherwise it passes the archive id, the row's openid, a uin of 0 and a from value of 1.
     */
    private void showPatientArchives(CVisitPatientItem patientItem) {
        PatientArchives patientArchives = ChatStorage.instance().getPatientArchives(patientItem.getmObjectID());
        if(null != patientArchives) {
            Intent intent = new Intent(this, MedicalRecordActivity.class);
            intent.putExtra("archive_id", patientArchives.getAbstract().getObjectID());
            intent.putExtra("uin", Long.valueOf(0));
            intent.putExtra("openid", patientItem.getmOpenId());
            intent.putExtra("from", 1);
            startActivity(intent);
        }
    }

    /**
     * Forwards scroll state only when the list's adapter is a BaseListenScrollAdapter; scroll
     * position changes are ignored.
     */
    private AbsListView.OnScrollListener mListViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (view != null && (view.getAdapter() instanceof BaseListenScrollAdapter)) {
                BaseListenScrollAdapter baseAdapter = (BaseListenScrollAdapter) view.getAdapter();
                baseAdapter.setScrollState(view, scrollState);
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

}
