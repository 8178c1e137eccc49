/*
 * Shows one patient's self-check results for a chosen month as a line chart with a three-icon Y
 * axis, along with a list of doctor comments and a button that opens the screen for writing a new
 * one. onCreate reads the patient id from the "uin" intent extra and finishes when it is zero.
 * Otherwise it builds the toolbar, the views and the chart, registers with SelfCheckDataManager,
 * and loads the comments. Chart data always goes through OnFeelingDataChange: it reads the month
 * held in curTimeMillis and rebuilds the chart in dealSelfTestResult, both on start and after a
 * date-picker confirm. Comments come back asynchronously from NetManagerWrapper.queryComment and
 * are reloaded after a comment is sent successfully.
 */
package com.lannozo.superapp4doctor.ui.selfcheck;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.CompareUtils;
import com.lannozo.superapp4doctor.HardCodeConfig;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.chart.model.ChartSet;
import com.lannozo.superapp4doctor.chart.view.ChartView;
import com.lannozo.superapp4doctor.chart.view.ChartYAxisView;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.Comment;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.SelfCheckDataManager;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.ui.selfcheck.adapter.DoctorCommetListAdapter;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.ImageLoaderInner;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;
import com.lannozo.superapp4doctor.views.CustomDatePickerDialog;
import com.lannozo.superapp4doctor.views.ListViewForScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 用户自测信息
 */
public class SelfCheckDetailActivity extends BaseActivity implements SelfCheckDataManager.OnFeelingDataChangeListener {
    /**
     * Request code for DoctorMakeCommetActivity; onActivityResult reloads comments only for this
     * code together with RESULT_OK.
     */
    private final int REQUEST_CODE_DEAL_WITH_SEND_COMMET = 1;
    /**
     * Patient id from the "uin" extra; the default 0 means no patient, and onCreate then finishes
     * without building any views.
     */
    private long mUserId = 0;
    private FrescoImageView mUserLogo;
    private TextView mUserName;
    private ListViewForScrollView mDoctorCommetList;//评论列表

    private Button mBtnCallSendCommet;//发表医生评论按钮
    private DoctorCommetListAdapter mCommetAdapter = new DoctorCommetListAdapter(this);

    private ChatStorage mChatStorage;
    private HorizontalScrollView mChartScrollView;
    private LinearLayout mTimeSelectLayout;
    // 日期标题
    private TextView mDateView;
    private ChartView mChartView;
    private ChartYAxisView mYAxisView;
    private ChartSet mChartSet;
    /**
     * The labels and values arrays are rebuilt with one entry per day of the shown month in
     * dealSelfTestResult, and they are handed to ExpandChartActivity when the chart is clicked.
     */
    private String mLabels[] = null;
    private float mValues[] = null;
    /**
     * Per-day point and x-label styles, filled in the same loop as mLabels and mValues and kept
     * index-aligned with them.
     */
    private ChartView.PointPaint mPointPaints[] = null;
    private ChartView.XLabelPaint mXLabelPaints[] = null;
    /**
     * A millisecond instant inside the month being shown; it starts at the current time and is
     * replaced by the date picker's choice.
     */
    private long curTimeMillis;
    /**
     * Holds this activity so the anonymous listeners can use it as a Context.
     */
    private SelfCheckDetailActivity mInstance = null;
    private ScrollView mScrollView;
    /**
     * Comments collected from queryComment; the response handler appends to it, so it must be
     * cleared before a fresh load to avoid duplicates.
     */
    private List<Comment> mListComment = new ArrayList<>();
    /**
     * Loading dialog shown when a new month is confirmed; OnFeelingDataChange dismisses it once
     * the chart is rebuilt.
     */
    private ProgressDialog mSubmitLoading = null;
    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    /**
     * Only forwarded as an extra to ExpandChartActivity.
     */
    private final float valueWeight = 10.0f;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mInstance = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_self_check_detail);


        // The chat storage is fetched only when the "uin" core data exists; otherwise mChatStorage
        // stays null and the nickname lookup in init is skipped.
        String appid = LocalStorage.getCoreData("uin");
        if (appid != null) {
            Long.valueOf(appid);
            mChatStorage = ChatStorage.instance();
        }
        Intent intent = getIntent();
        if (intent != null) {
            mUserId = intent.getLongExtra("uin", 0);
        }

        // A zero id ends the activity here; the overridden finish also applies its exit animation
        // in this case.
        if(0 == CompareUtils.compareLong(mUserId,0)){
            finish();
        }else{
            initToolBar();

            findView();

            init();
        }
    }

    private void initToolBar(){

        mRigthTextToolBar.setContext(this);

        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mRigthTextToolBar.setTitle("患者自测结果");

    }

    private void findView(){
        mUserLogo = (FrescoImageView) findViewById(R.id.user_logo);
        mUserName = (TextView) findViewById(R.id.user_name);

        mTimeSelectLayout = (LinearLayout)findViewById(R.id.chart_title_layout);
        mDateView = (TextView)findViewById(R.id.tv_date);
        mDoctorCommetList = (ListViewForScrollView)findViewById(R.id.lv_self_commet_data);
        mScrollView = (ScrollView)findViewById(R.id.scrool_view_detail);
        mBtnCallSendCommet = (Button)findViewById(R.id.make_commet);
    }

    private void init(){

        // Registration is undone in onDestroy; data changes then arrive through
        // OnFeelingDataChange.
        SelfCheckDataManager.instance().addFeelingDataListener(this);

        mTimeSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is preset to the year and month of curTimeMillis; Calendar.MONTH is
                // zero-based, so March is passed as 2.
                final CustomDatePickerDialog dp = new CustomDatePickerDialog(mInstance,
                        "时间选择", "确认", "取消");
                Calendar currentDate = Calendar.getInstance();
                currentDate.setTimeInMillis(curTimeMillis);

                int year = currentDate.get(Calendar.YEAR);
                int month = currentDate.get(Calendar.MONTH);
                dp.setSelectData(year,month);
                dp.show();
                dp.setClicklistener(new CustomDatePickerDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        // While the new month loads, the loading dialog is shown and the chart
                        // hidden; dealSelfTestResult makes the chart visible again.
                        mSubmitLoading = new ProgressDialog(mInstance);
                        mSubmitLoading.setMessage("正在加载自测数据");
                        mSubmitLoading.setCancelable(true);
                        mSubmitLoading.show();
                        mChartView.setVisibility(View.GONE);

                        dp.dismiss();

                        mDateView.setText(dp.getChooseDate());
                        // The picker reports its choice in seconds, so it is multiplied by 1000 to
                        // match curTimeMillis.
                        curTimeMillis = dp.getChooseTime() * 1000L;

                        OnFeelingDataChange();
                    }

                    @Override
                    public void doCancel() {
                        dp.dismiss();
                    }
                });
            }
        });

        curTimeMillis = System.currentTimeMillis();


        mChartView = (ChartView) findViewById(R.id.self_test_chart);

        // An empty set with -1 as its no-value marker lets the chart be configured and drawn
        // before any data arrives.
        mChartSet = new ChartSet(-1.0f);
        mChartView.addData(mChartSet);

        // For the current month the column count is today's day-of-month minus one, with a floor
        // of 4; for example, the 10th gives 9 and the 3rd gives 4. Any other month uses its length
        // minus one, so a 30-day month gives 29.
        mChartView.setColumn(CommonMethod.isCurrentMonth(curTimeMillis) ?
                (CommonMethod.getDayOfMonth(System.currentTimeMillis()) - 1 > 4 ?
                        CommonMethod.getDayOfMonth(System.currentTimeMillis()) - 1 : 4) :
                CommonMethod.getDaysOfMonth(curTimeMillis) - 1);
        // Six rows over 0 to 60 make each row 10 units, which puts the level values 10, 30 and 50
        // halfway between grid lines.
        mChartView.setRow(6);
        mChartView.setMaxValue(60);
        mChartView.setMinValue(0);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        // The gradient runs vertically from the first grid row down to row count times row height.
        // The last two stops share one color, so the bottom fifth of the line stays a single
        // color.
        paint.setShader(new LinearGradient(0, mChartView.getYSpace(), 0, mChartView.getRow() * mChartView.getYSpace(),
                new int[]{
                        Color.parseColor("#ffdf6f"),
                        Color.parseColor("#fccf34"),
                        Color.parseColor("#ace5ff"),
                        Color.parseColor("#ace5ff")
                }, new float[]{0F, 0.4F, 0.8F, 1F}, Shader.TileMode.MIRROR));
        mChartView.setLinePaint(paint);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // An alpha of 76 out of 255 (about 30%) keeps the filled area under the line faint.
        paint.setAlpha(76);
        paint.setShader(new LinearGradient(0, mChartView.getYSpace(), 0, mChartView.getRow() * mChartView.getYSpace(),
                new int[]{
                        Color.parseColor("#ffdf6f"),
                        Color.parseColor("#ace5ff")
                }, null, Shader.TileMode.MIRROR));
        mChartView.setAreaPaint(paint);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.parseColor("#eaeaea"));
        mChartView.setGridLinePaint(paint);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.parseColor("#a5a5a5"));
        mChartView.setAxisLinePaint(paint);

        // Touch handling is turned off, so taps reach the click listener below, which opens the
        // expanded chart.
        mChartView.enableOnTouch(false);

        mChartView.show();

        mChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mInstance, ExpandChartActivity.class);
                intent.putExtra("labels", mLabels)
                        .putExtra("values", mValues)
                        .putExtra("currentTimeMillis", curTimeMillis)
                        .putExtra("valueWeight", valueWeight);
                startActivity(intent);
            }
        });

        mYAxisView = (ChartYAxisView) findViewById(R.id.y_axis);
        // At this point paint still holds the gray axis-line settings, so the Y axis matches the
        // chart's axis.
        mYAxisView.setAxisLinePaint(paint);
        mYAxisView.setLabelType(1);
        // The icons are ordered good, normal, bad, matching levels 0, 1 and 2 in getSuitableValue.
        Bitmap[] bitmaps = new Bitmap[3];
        bitmaps[0]=BitmapFactory.decodeResource(getResources(), R.drawable.chart_good);
        bitmaps[1]=BitmapFactory.decodeResource(getResources(), R.drawable.chart_normal);
        bitmaps[2]=BitmapFactory.decodeResource(getResources(), R.drawable.chart_bad);
        mYAxisView.setBitmaps(bitmaps);
        mYAxisView.show();
        mChartScrollView = (HorizontalScrollView) findViewById(R.id.chart_scroll_view);
        // Scrolling is posted so it runs after layout, when the full chart width is known. That
        // way the latest days of the current month are visible.
        if(CommonMethod.isCurrentMonth(curTimeMillis)
                && CommonMethod.getDayOfMonth(curTimeMillis) > 2)
            mChartScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mChartScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });

        //获取该病人昵称
        User userChat = null != mChatStorage ? mChatStorage.getUserInCache(mUserId) : null;
        String userName = "";
        if(null != userChat)
            userName = userChat.getNickname();
        String groupNick = HardCodeConfig.getHardCodeGroupNick(mUserId);
        if(!TextUtils.isEmpty(groupNick)){
            //若是在写死的数组内,使用写死的昵称
            userName = groupNick;
        }
        if(TextUtils.isEmpty(userName)){//无昵称时使用id
            userName = mUserId + "";
        }

        // The resolved name is shown only when the patient is in the chat cache; otherwise the
        // name view is cleared, even if a hard-coded nickname exists.
        if(null != userChat){
            mUserName.setText(userName);
        }else{
            mUserName.setText("");
        }

        // Without a stored logo, the view keeps whatever image the layout gives it.
        if(User.isLogoExist(mUserId)){
            mUserLogo.setImageURI(User.getLogoUri(mUserId));
        }

        mDoctorCommetList.setAdapter(mCommetAdapter);

        // Called directly for the first load; on the UI thread runOnUiThread runs the chart build
        // at once, so mLabels and mValues are filled before the chart can be clicked.
        OnFeelingDataChange();
        mScrollView.smoothScrollTo(0,0);

        mBtnCallSendCommet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mInstance,DoctorMakeCommetActivity.class);
                intent.putExtra("uin",mUserId);
                // The patient id is passed as "uin"; the result comes back to onActivityResult
                // under REQUEST_CODE_DEAL_WITH_SEND_COMMET.
                mInstance.startActivityForResult(intent,REQUEST_CODE_DEAL_WITH_SEND_COMMET);
            }
        });

        if(isShowCommet()){
            mBtnCallSendCommet.setVisibility(View.VISIBLE);
        }else{
            mBtnCallSendCommet.setVisibility(View.GONE);
        }

        LoadCommentData();

    }

    private boolean isShowCommet(){//是否显示评论功能

        return true;
    }

    /**
     * 发送完评语后重新下载医生评语
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (resultCode == RESULT_OK){
            switch(requestCode){
                case REQUEST_CODE_DEAL_WITH_SEND_COMMET:
                    // Both the stored comments and the adapter are emptied before reloading,
                    // because the query handler appends to mListComment instead of replacing it.
                    mListComment.clear();
                    mCommetAdapter.setListData(new ArrayList<DoctorCommetListAdapter.CommetInfo>());
                    mCommetAdapter.notifyDataSetChanged();
                    //需clear()
                    LoadCommentData();
                    mScrollView.smoothScrollTo(0,0);
                    break;
            }
        }
    }
    private void LoadCommentData(){//下载医生评论

        NetManagerWrapper mNetManager = NetManagerWrapper.instance();

        List<String> listObjectID = new ArrayList<>();
        // Comments are looked up under one object id made of the "ZC_" prefix and the patient id,
        // filtered by a status list holding only 0.
        listObjectID.add("ZC_" + mUserId);//患者id
        Integer[] status = {0};
        List<Integer> listStatus = new ArrayList<>(Arrays.asList(status));

        mNetManager.queryComment(listObjectID, 0, 20, 0, listStatus, new NetManagerResponseHandler() {
            @Override
            public void onQueryComment(long lID, int nRet, List<Comment> listComment) {
                // A failed or empty response leaves the current list untouched.
                if(nRet == 0 && listComment != null){
                    mListComment.addAll(listComment);

                    List<DoctorCommetListAdapter.CommetInfo> maList = new ArrayList<>();
                    // The adapter list is rebuilt from all of mListComment each time, not just
                    // from the new page.
                    for(int i = 0 ; i < mListComment.size() ; i ++){
                        DoctorCommetListAdapter.CommetInfo commetInfo = new DoctorCommetListAdapter.CommetInfo();
                        commetInfo.commetText = mListComment.get(i).getContent();
                        // Comment times arrive in seconds and are multiplied by 1000 for the
                        // adapter, which expects milliseconds.
                        commetInfo.milllTime = mListComment.get(i).getUpdateTime() * 1000L;//转换成毫秒
                        String uniqueKey = mListComment.get(i).getUniqueKey();
                        if(!TextUtils.isEmpty(uniqueKey)){
                            // Long.valueOf needs a decimal string here; a non-numeric key throws
                            // NumberFormatException.
                            commetInfo.doctorUin = Long.valueOf(uniqueKey);
                        }
                        maList .add(commetInfo);
                    }
                    mCommetAdapter.setListData(maList);
                    mCommetAdapter.notifyDataSetChanged();

                }
            }
        });

    }

    /**
     * input:  lID -- 用户id
     * return: Drawable  --- 头像图片
     * 如果获取不到图片，则会返回默认头像ico
     */
    private Drawable getUserLogo(long lID){
        // Builds the patient's avatar from the stored logo file when it exists and is non-empty.
        // If decoding runs out of memory, the error is swallowed, and both cases fall back to the
        // default logo.
        Drawable userLogo = null;
        String logPath = User.getLogoPath(lID);


        File logoFile = new File(logPath);
        if (!logoFile.exists() || logoFile.length() == 0) { // no
            // logo.bmp
        } else {
            try {
                final Drawable logo = CommonMethod.getStanderLogo(logPath);
                userLogo = logo;
            } catch (java.lang.OutOfMemoryError e) {
                // when logo is too great and no enough memory to
                // create the image, which is rare
                // we just ignore, as it will use defalt logo instead
            }
        }

        if(null == userLogo){
            userLogo = ImageLoaderInner.getInstance().getDefaultLogo();
        }

        return userLogo;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_self_check_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private String getMonth(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        // Turns Calendar's zero-based month into a two-digit, 1-based string, so March becomes
        // "03".
        return getDoubleDigit(calendar.get(Calendar.MONTH) + 1);
    }
    private int getDay(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    private String getDoubleDigit(int num) {
        // Pads single digits with a leading zero: 7 gives "07" and 12 gives "12".
        return num >= 10 ? num + "" : "0" + num;
    }

    /**
     * 50正常 30一般 10不好
     *
     * @param level 0正常 1一般 2不好
     *
     * @return level 对应的图表数值,其他值返回-1
     */
    float getSuitableValue(int level) {
        // Values outside 0 to 2 return -1, the same value the ChartSet uses to mean no data.
        return 0 == level ? 50f :
                1 == level ? 30f :
                        2 == level ? 10f : -1;
    }

    /**
     * Builds one label, value, point style and x-label style per day of the month in
     * curTimeMillis. Index i of listStatus is taken as day i+1. For example, a 30-day March with
     * 12 statuses gives labels "03.01" through "03.30", and days 13 to 30 get the no-value marker.
     */
    private void dealSelfTestResult(List<Integer> listStatus) {
        String month = getMonth(curTimeMillis);
        int days = CommonMethod.getDaysOfMonth(curTimeMillis);
        month += ".";
        mChartSet = new ChartSet(-1.0f);

        mLabels = new String[days];
        mValues = new float[days];

        mPointPaints = new ChartView.PointPaint[days];
        mXLabelPaints = new ChartView.XLabelPaint[days];
        for(int i=0;i<days;i++){
            mLabels[i] = month + getDoubleDigit(i + 1);

            if (listStatus != null && i <listStatus.size() )
            {
                mValues[i] = getSuitableValue(listStatus.get(i));
            }
            else
            {
                mValues[i] = mChartSet.getNonValue();
            }

            float value = mValues[i];

            ChartView.PointPaint pointPaint = new ChartView.PointPaint();
            ChartView.XLabelPaint xLabelPaint = new ChartView.XLabelPaint();
            xLabelPaint.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Both branches use the same text size; only days without data get alpha 76, which
            // dims their label.
            if(value < 0){
                xLabelPaint.paint.setTextSize(CommonMethod.fromDpToPx(20));
                xLabelPaint.paint.setAlpha(76);
            }
            else
                xLabelPaint.paint.setTextSize(CommonMethod.fromDpToPx(20));

            List<Paint> paints = new ArrayList<>();
            List<Float> radii = new ArrayList<>();
            // Each point is two circles: an outer colored one of radius 5 and an inner white one
            // of radius 3. Level values map 10, 30 and 50 to the three colors, and days without
            // data get radius 0 for both circles, so nothing is drawn.
            for(int j=0;j<2;j++){
                Paint paint = new Paint();
                float radiu = 5;
                if(j==0){
                    //无数据时不显示圆点
                    if(value >= 0 && value < 20){
                        paint.setColor(Color.parseColor("#ace5ff"));
                    }else if(value >= 20 && value < 40){
                        paint.setColor(Color.parseColor("#fccf34"));
                    }else if(value  > 40){
                        paint.setColor(Color.parseColor("#ffdf6f"));
                    }else{
                        paint.setColor(Color.parseColor("#FFFFFF"));
                        radiu = 0;
                    }
                }else{
                    paint.setColor(Color.parseColor("#FFFFFF"));
                    if(value < 0){
                        radiu = 0;
                    }
                    else
                        radiu = 3;
                }

                paints.add(paint);
                radii.add(radiu);
            }
            pointPaint.paints = paints;
            pointPaint.radii = radii;

            mPointPaints[i] = pointPaint;
            mXLabelPaints[i] = xLabelPaint;
        }

        // The freshly built ChartSet and styles are pushed to the chart before the column count is
        // recomputed for the possibly new month.
        mChartSet.addData(mLabels, mValues);
        mChartView.setPointPaints(mPointPaints);
        mChartView.setXLabelPaints(mXLabelPaints);
        mChartView.setMaxValue(60);
        mChartView.setMinValue(0);
        mChartView.addData(mChartSet);
        // Same column rule as in init, recomputed because curTimeMillis may now point to another
        // month.
        mChartView.setColumn(CommonMethod.isCurrentMonth(curTimeMillis) ?
                (CommonMethod.getDayOfMonth(System.currentTimeMillis()) - 1 > 4 ?
                        CommonMethod.getDayOfMonth(System.currentTimeMillis()) - 1 : 4 ) :
                CommonMethod.getDaysOfMonth(curTimeMillis) - 1);

        mChartView.requestLayout();

        mChartView.show();

        if(CommonMethod.isCurrentMonth(curTimeMillis)
                && CommonMethod.getDayOfMonth(curTimeMillis) > 2)
            mChartScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mChartScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });

        // Undoes the hiding done in the date picker's confirm handler.
        mChartView.setVisibility(View.VISIBLE);

    }

    private String time2String(long mills){
        //时间转换
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mills);

        // Calendar.MONTH is zero-based, hence +1. The result is the year, then 年, then the month
        // without padding, so March gives 3.
        int month = calendar.get(Calendar.MONTH)+1;
        return calendar.get(Calendar.YEAR) + "年" + month;
    }

    /**
     * 按当前选择的月份刷新患者自测数据图表
     */
    @Override
    public void OnFeelingDataChange() {

        // The body is posted to the UI thread because it touches views; when already on the UI
        // thread it runs immediately.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Feelings are fetched for the month containing curTimeMillis, normalized through
                // CommonMethod.nomalyMonthTime with true.
                dealSelfTestResult(SelfCheckDataManager.instance().getMonthFeelingData(mUserId, CommonMethod.nomalyMonthTime(curTimeMillis, true)));
                mDateView.setText(time2String(curTimeMillis));

                // Dismisses the loading dialog started by a date-picker confirm; on the first load
                // it is null and skipped.
                if (mSubmitLoading != null && mSubmitLoading.isShowing()) {
                    mSubmitLoading.dismiss();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Unregisters so the data manager stops calling back into a destroyed activity.
        SelfCheckDataManager.instance().removeFeelingDataListener(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the exit animation on every finish, including the early finish for a missing
        // patient id.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    public String getActiveShortName() {
        return "scd_act";
    }
}
