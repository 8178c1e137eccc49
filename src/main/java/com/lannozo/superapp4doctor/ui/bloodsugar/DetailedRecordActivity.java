/*
 * Shows one patient's blood sugar history as a list of days, newest first, with seven time-of-day
 * cells per day, plus a header with the patient's details and normal, high and low counts.
 * onCreate reads open_id and object_id from the intent and attaches itself as the controller's
 * channel. It then asks the controller for the patient's info and records, and pre-builds 30 empty
 * day rows starting at mCurrentTime. The controller callbacks fill the header and the count
 * summary, and drop each record into the day row found from its distance to mCurrentTime, growing
 * the list for older days. ListViewAdapter renders each row straight from mListViewDatas, the
 * state shared by the callbacks and the adapter.
 */
package com.lannozo.superapp4doctor.ui.bloodsugar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.controller.DetailedRecordController;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.plugins.SugarRecord.CTdfSugarRecordData;
import com.lannozo.superapp4doctor.plugins.SugarRecord.CTdfSugarTotalInfo;
import com.lannozo.superapp4doctor.plugins.SugarRecord.RecordData;
import com.lannozo.superapp4doctor.ui.MedicalRecord.MedicalRecordActivity;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.DateTimeUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DetailedRecordActivity extends BaseActivity implements DetailedRecordController.Channel{

    /**
     * Possible row view types. getItemViewType returns only TYPE_TABLE_ROW, and BaseAdapter
     * requires every returned type to stay below MAX_TYPE_COUNT.
     */
    private static final int TYPE_SUMMARY = 0;
    private static final int TYPE_TABLE_HEADER = 1;
    private static final int TYPE_TABLE_ROW = 2;
    private static final int TYPE_LOADING = 3;
    private static final int MAX_TYPE_COUNT = 4;

    private static final int TABLE_START_POSITION = 2;


    /**
     * Built in the constructor with a right-text layout, wired in initToolBar, and given the
     * patient's name as its title once the archive arrives.
     */
    CToolBarHelper mRigthTextToolBar;

    private ListViewAdapter mAdapter = new ListViewAdapter();
    /**
     * One entry per day: index 0 holds mCurrentTime and each later index is exactly 24 * 3600
     * seconds earlier, which is the rule onBloodSugarRecordUpdate relies on to turn a time gap
     * into an index.
     */
    private List<ListViewData> mListViewDatas = new ArrayList<ListViewData>();
    private LayoutInflater mInflater;

    /**
     * Kept in seconds: getDateString multiplies by 1000, and record times are divided by 1000
     * before being compared with it.
     */
    private long mCurrentTime;
    private ListView mListView;
    private TextView mTvNormalCount;
    private TextView mTvHighCount;
    private TextView mTvLowCount;
    private TextView mTvName;
    private TextView mTvAge;
    private ImageView mIvGender;
    private TextView mTvDisease;
    private ImageView mIvLogo;
    private RelativeLayout mPatientInfoLayout;

    /**
     * Stays 0 when the intent has no object_id; it is used both to load the patient info and as
     * archive_id when the header is tapped.
     */
    private long mObjectId = 0;
    private String mOpenId;
    private DetailedRecordController mController;

    public DetailedRecordActivity() {
        mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_record);

        mOpenId = getIntent().getStringExtra("open_id");
        mObjectId = getIntent().getLongExtra("object_id",0);

        mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        mListView = (ListView)findViewById(R.id.content);
        mListView.setAdapter(mAdapter);

        mTvNormalCount = (TextView) findViewById(R.id.normal_count);
        mTvHighCount = (TextView) findViewById(R.id.high_count);
        mTvLowCount = (TextView) findViewById(R.id.low_count);
        mTvName = (TextView) findViewById(R.id.name);
        mTvAge = (TextView) findViewById(R.id.age);
        mTvDisease = (TextView) findViewById(R.id.disease);
        mIvGender = (ImageView) findViewById(R.id.gender_logo);
        mIvLogo = (ImageView) findViewById(R.id.patient_logo);
        initToolBar();
        mPatientInfoLayout = (RelativeLayout) findViewById(R.id.patient_info);
        // Tapping the patient header opens MedicalRecordActivity for the same archive and openid,
        // with uin fixed at 0 and from set to 1.
        mPatientInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DetailedRecordActivity.this, MedicalRecordActivity.class);

                intent.putExtra("archive_id", mObjectId);
                intent.putExtra("uin", 0);
                intent.putExtra("openid", mOpenId);
                intent.putExtra("from", 1);

                startActivity(intent);
            }
        });

        mController = new DetailedRecordController();
        mController.attachChannel(this);

        Log.e("SUGAR", mOpenId);
        // The dialog stays up until onBloodSugarRecordUpdate or onUpdateFailed dismisses it;
        // onPatientInfoUpdate does not close it.
        showNormalProgressDlg("数据加载中...", true);
        // 读取患者信息
        mController.loadPatientInfo(mObjectId);
        // 读取血糖记录信息
        mController.loadData(mOpenId);

        // 构建初始界面
        long currentTime = System.currentTimeMillis();
        currentTime = CommonMethod.nomalyDayTime(currentTime, true);
        // mCurrentTime must be set before enlargeListData, because an empty list takes its first
        // row's date from it.
        mCurrentTime = currentTime;
        enlargeListData(30);
    }

    private void initToolBar() {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar
                .setLeftButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
    }


    @Override
    public String getActiveShortName() {
        return "d_rec_act";
    }

    /**
     * Meal-period indices 0 to 6, shared by the inner lists of ListViewData.mRecords and the cell
     * arrays in getView; a record's getmTdfTimeRange() is used directly as one of these indices.
     */
    public static final int BEFORE_BREAKFAST = 0;
    public static final int AFTER_BREAKFAST = 1;
    public static final int BEFORE_LUNCH = 2;
    public static final int AFTER_LUNCH = 3;
    public static final int BEFORE_DINNER = 4;
    public static final int AFTER_DINNER = 5;
    public static final int BEDTIME = 6;

    // 根据血糖等级设置文字颜色
    private static final int[] TABLE_CELL_TEXT_COLORS = new int[] {
            R.color.records_table_textcolor_normal,
            R.color.records_table_textcolor_normal,
            R.color.records_table_textcolor_low,
            R.color.records_table_textcolor_low,
            R.color.records_table_textcolor_high,
            R.color.records_table_textcolor_high
    };

    // 根据血糖等级设置文字背景颜色
    private static final int[] TABLE_CELL_BACKGROUND_COLORS = new int[] {
            R.color.records_table_bg_normal,
            R.color.records_table_bg_normal,
            R.color.records_table_bg_low,
            R.color.records_table_bg_low,
            R.color.records_table_bg_high,
            R.color.records_table_bg_high
    };


    // Controller数据回调函数
    @Override
    public void onBloodSugarRecordSummary(CTdfSugarTotalInfo cTdfSugarTotalInfo) {
        // The two-character label puts the count at index 2 and "次" last, so the span from 2 to
        // length - 1 covers only the digits; for 12 normal readings the text "正常12次" has length 5
        // and the span [2, 4) enlarges and colors "12".
        SpannableString nomalCountString = new SpannableString("正常"+Integer.toString(cTdfSugarTotalInfo.getNormalCounts())+"次");
        nomalCountString.setSpan(new RelativeSizeSpan(1.5f),2,nomalCountString.length()-1, 0);
        nomalCountString.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.bloodsugar_text_normal_color)),
                2,nomalCountString.length()-1, 0);
        mTvNormalCount.setText(nomalCountString);

        // Same layout as the normal count, so the same span bounds isolate the number.
        SpannableString highCountString = new SpannableString("偏高"+Integer.toString(cTdfSugarTotalInfo.getHighLevelCounts())+"次");
        highCountString.setSpan(new RelativeSizeSpan(1.5f),2,highCountString.length()-1, 0);
        highCountString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bloodsugar_text_high_color)),
                2,highCountString.length()-1, 0);
        mTvHighCount.setText(highCountString);

        SpannableString lowCountString = new SpannableString("偏低"+Integer.toString(cTdfSugarTotalInfo.getLowLevelCounts())+"次");
        lowCountString.setSpan(new RelativeSizeSpan(1.5f),2,lowCountString.length()-1, 0);
        lowCountString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bloodsugar_text_low_color)),
                2,lowCountString.length()-1, 0);
        mTvLowCount.setText(lowCountString);
    }

    @Override
    public void onBloodSugarRecordUpdate(List<CTdfSugarRecordData> recordDatas) {
        // The dialog is closed as soon as records arrive, even when the list is empty.
        dissmisNormalProgressDlg();
        for(CTdfSugarRecordData data: recordDatas) {
            for(int i=0;i<data.getRecordList().size();i++) {
                RecordData record = data.getRecordList().get(i);
                // The parsed date is divided by 1000 to match the seconds scale of mCurrentTime.
                long timestamp = DateTimeUtil.dateStringToTime(record.getmDate())/1000;
                // Whole days back from mCurrentTime, truncated; a gap of 90000 s gives 90000 /
                // 86400 = 1, yesterday's row, and a gap under 86400 s gives row 0.
                int index = (int) ((mCurrentTime - timestamp) / (24 * 3600));
                // Appends exactly enough older days to make index valid; with 30 rows and index 34
                // it adds 34 - 30 + 1 = 5 rows, covering indices 30 to 34.
                if (index >= mListViewDatas.size()) {
                    enlargeListData(index - mListViewDatas.size() + 1);
                }
                ListViewData listViewData = mListViewDatas.get(index);
                // Records for the same day and period pile up in one inner list, but getView shows
                // only the first.
                listViewData.mRecords.get(record.getmTdfTimeRange()).add(record);
            }
        }
        // A single refresh after all records are placed, not one per record.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUpdateFailed(String errCode) {
        dissmisNormalProgressDlg();
        // errCode is not shown; every failure gives the same toast.
        showToastText("数据加载失败");
    }

    @Override
    public void onPatientInfoUpdate(PatientArchives patientArchives) {
        // A null archive leaves the header as laid out.
        if (patientArchives !=null) {
            mTvName.setText(patientArchives.getName());
            mRigthTextToolBar.setTitle(patientArchives.getName());

            // Sex 2 gets the female icons, 1 the male ones, and any other value the unknown gender
            // icon with the male avatar.
            if(patientArchives.getSex() == 2) {
                mIvGender.setImageResource(R.drawable.contacts_famale);
                mIvLogo.setImageResource(R.drawable.old_woman);
            } else if(patientArchives.getSex() == 1) {
                mIvGender.setImageResource(R.drawable.contacts_info_male);
                mIvLogo.setImageResource(R.drawable.old_man);
            } else{
                mIvGender.setImageResource(R.drawable.unknown);
                mIvLogo.setImageResource(R.drawable.old_man);
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
            // With a ParsePosition, SimpleDateFormat returns null instead of throwing when the
            // text does not match yyyy.MM.dd, and that null is passed to getAge unchanged.
            Date birthday = format.parse(patientArchives.getBirthday(),new ParsePosition(0));
            int age = DateTimeUtil.getAge( birthday);
            if(age != 0) {
                mTvAge.setText(age + "岁");
            } else {
                // INVISIBLE hides an age of 0 but keeps its space in the layout.
                mTvAge.setVisibility(View.INVISIBLE);
            }
            mTvDisease.setText(patientArchives.getmSugarDisease());
        }
    }

    /**
     * Appends increaseSize older days, starting one day before the last row, or at mCurrentTime
     * when the list is empty. From empty, a call with 30 yields mCurrentTime, mCurrentTime -
     * 86400, and so on down to mCurrentTime - 29 * 86400.
     */
    private void enlargeListData(int increaseSize) {
        long nextDate;
        if (mListViewDatas.isEmpty()) {
            nextDate = mCurrentTime;
        } else {
            nextDate = mListViewDatas.get(mListViewDatas.size() - 1).mDate - 24 * 3600;
        }
        for (int i = 0; i < increaseSize; i++) {
            ListViewData data = new ListViewData();
            data.mDate = nextDate;
            data.mRecords = new ArrayList<>();
            // j runs from 0 to BEDTIME inclusive, giving seven empty buckets, one per period
            // constant.
            for (int j = 0; j <= BEDTIME; j++) {
                data.mRecords.add(new ArrayList<RecordData>());
            }
            mListViewDatas.add(data);
            nextDate -= 24 * 3600;
        }
    }

    @SuppressLint("DefaultLocale")
    private static String getDateString(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date * 1000);
        return String.format("%02d/%02d",
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A day row: mDate in seconds and seven record lists indexed by period.
     */
    static class ListViewData {
        long mDate;
        List<List<RecordData>> mRecords;
    }

    /**
     * Every position is a table row, so the other type constants never reach getView.
     */
    class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mListViewDatas.size();
        }

        @Override
        public int getViewTypeCount() {
            return MAX_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_TABLE_ROW;
        }

        @Override
        public Object getItem(int i) {
            return mListViewDatas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == TYPE_TABLE_ROW) {
                ListViewData listViewData = mListViewDatas.get(position);
                // Rows are recycled, so every cell below is fully reset on each bind. Otherwise a
                // recycled row would keep the previous day's values and colors.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.layout_records_table_row, parent, false);
                }

                TextView dateTextView =
                        (TextView) convertView.findViewById(R.id.date);
                dateTextView.setText(getDateString(listViewData.mDate));

                // Both arrays are sized 7 and indexed by the period constants, matching the seven
                // buckets each ListViewData holds.
                TextView[] recordTextViews = new TextView[7];
                recordTextViews[BEFORE_BREAKFAST] = (TextView) convertView.findViewById(R.id.value_before_breakfast);
                recordTextViews[AFTER_BREAKFAST] = (TextView) convertView.findViewById(R.id.value_after_breakfast);
                recordTextViews[BEFORE_LUNCH] = (TextView) convertView.findViewById(R.id.value_before_lunch);
                recordTextViews[AFTER_LUNCH] = (TextView) convertView.findViewById(R.id.value_after_lunch);
                recordTextViews[BEFORE_DINNER] = (TextView) convertView.findViewById(R.id.value_before_dinner);
                recordTextViews[AFTER_DINNER] = (TextView) convertView.findViewById(R.id.value_after_dinner);
                recordTextViews[BEDTIME] = (TextView) convertView.findViewById(R.id.value_bedtime);

                ImageView[] multiFlags = new ImageView[7];
                multiFlags[BEFORE_BREAKFAST] = (ImageView) convertView.findViewById(R.id.before_breakfast_multi_flag);
                multiFlags[AFTER_BREAKFAST] = (ImageView) convertView.findViewById(R.id.after_breakfast_multi_flag);
                multiFlags[BEFORE_LUNCH] = (ImageView) convertView.findViewById(R.id.before_lunch_multi_flag);
                multiFlags[AFTER_LUNCH] = (ImageView) convertView.findViewById(R.id.after_lunch_multi_flag);
                multiFlags[BEFORE_DINNER] = (ImageView) convertView.findViewById(R.id.before_dinner_multi_flag);
                multiFlags[AFTER_DINNER] = (ImageView) convertView.findViewById(R.id.after_dinner_multi_flag);
                multiFlags[BEDTIME] = (ImageView) convertView.findViewById(R.id.bedtime_multi_flag);

                for (int i = 0; i < recordTextViews.length; i++) {
                    TextView textView = recordTextViews[i];
                    textView.setClickable(false);
                    // Multi-record flags are hidden on every bind, even when a bucket holds
                    // several records.
                    multiFlags[i].setVisibility(View.GONE);
                    if (!listViewData.mRecords.get(i).isEmpty()) {
                        RecordData record = listViewData.mRecords.get(i).get(0);
                        textView.setText(RecordData.getMmolLString(record.getmTdfResult()));
                        // getmTdfLevel() indexes the six-entry color arrays: levels 0 and 1 get
                        // normal colors, 2 and 3 low, 4 and 5 high; any level outside 0 to 5
                        // throws.
                        textView.setBackgroundColor(getResources().getColor(TABLE_CELL_BACKGROUND_COLORS[record.getmTdfLevel()]));
                        textView.setTextColor(getResources().getColor(TABLE_CELL_TEXT_COLORS[record.getmTdfLevel()]));
                    } else {
                        // An empty period gets a blank white cell with gray text.
                        textView.setText("");
                        textView.setBackgroundColor(getResources().getColor(R.color.white));
                        textView.setTextColor(getResources().getColor(R.color.records_table_bg_gray));
                    }
                }
            }
            return convertView;
        }
    }

}
