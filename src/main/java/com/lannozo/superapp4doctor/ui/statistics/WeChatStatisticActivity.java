/*
 * Displays three independent monthly line charts, one for each StatisticType (FOLLOWER, VISITOR
 * and CONSULTING), each with its own Y axis view, month picker, total count and failure
 * placeholder. onCreate sets every selected month to the current month and configures all three
 * charts. It then calls loadData for each type, and WeChatStatisticDetailController answers
 * through the Channel callbacks onStatisticsUpdate or onStatisticsUpdateFailed. processStatistic
 * turns the returned list into one value per day, carrying the last known number forward over
 * missing days, and scales the Y range to the list's smallest and largest numbers. Selected months
 * are held in milliseconds, while request bounds and statistic dates are in seconds.
 */
package com.lannozo.superapp4doctor.ui.statistics;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Shader.TileMode;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.chart.model.ChartSet;
import com.lannozo.superapp4doctor.chart.view.ChartView;
import com.lannozo.superapp4doctor.chart.view.ChartView.PointPaint;
import com.lannozo.superapp4doctor.chart.view.ChartView.XLabelPaint;
import com.lannozo.superapp4doctor.chart.view.ChartYAxisView;
import com.lannozo.superapp4doctor.chart.view.ChartYAxisView.LabelPaint;
import com.lannozo.superapp4doctor.controller.WeChatStatisticDetailController;
import com.lannozo.superapp4doctor.data.LocalStorageUser;
import com.lannozo.superapp4doctor.data.WeChatDetailStatistic;
import com.lannozo.superapp4doctor.data.WeChatDetailStatistic.StatisticType;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper.ToolBarType;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.NumberFormatter;
import com.lannozo.superapp4doctor.views.CustomDatePickerDialog;
import com.lannozo.superapp4doctor.views.CustomDatePickerDialog.ClickListenerInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the controller's Channel so that results for every type come back here. All chart
 * state is kept as parallel field triples, one per StatisticType, and each type-dependent method
 * switches on the type to pick its triple.
 */
public class WeChatStatisticActivity extends BaseActivity implements
		WeChatStatisticDetailController.Channel  {

	/**
	 * Size in dp of every day label on the X axis. processStatistic and preparePoint convert it
	 * with fromDpToPx.
	 */
	private static final int X_LABEL_SIZE = 16;
	/**
	 * Y label size in dp on displays whose xdpi is at least X_DPI_HIGH. Below that threshold,
	 * Y_LABEL_SIZE_LOW (14) is used instead.
	 */
	private static final int Y_LABEL_SIZE = 16;
	private static final int Y_LABEL_SIZE_LOW = 14;
	/**
	 * Passed unchanged to setYLabelSize on each ChartView.
	 */
	private static final float XY_LABEL_SIZE = 71f;
	/**
	 * Number of horizontal grid rows. The line and area gradients end at getRow() times
	 * getYSpace().
	 */
	private static final int CHART_ROW_NUMBER = 5;
	private static final float VIEW_TOP_MARGIN = 15f;
	private static final float MARGIN_RIGHT = 19f;
	/**
	 * The one colour used for the chart line, the top of the area gradient and every visible data
	 * dot.
	 */
	private static final String LINE_COLOR = "#428bef";
	/**
	 * The Y axis shows only two labels, the maximum and the minimum, so one row is enough.
	 */
	private static final int Y_LABEL_ROW_NUMBER = 1;
	private static final float YVIEW_TOP_MARGIN = 15f;
	/**
	 * Digit limit passed to formatNumberToNumberWithUnit when the Y labels are built.
	 */
	private static final int MAX_Y_AXIS_DIGIT = 7;
	/**
	 * In the current month the column count never drops below MIN_COLUMN - 1. For example, on day
	 * 3, day - 1 = 2, which is less than 6, so 6 columns are used.
	 */
	private static final int MIN_COLUMN = 7;
	/**
	 * Horizontal density threshold that picks between the two Y label sizes.
	 */
	private static final int X_DPI_HIGH = 300;

	private ChartView mFollowerChartView;
	private ChartView mVisitorChartView;
	private ChartView mConsultingChartView;
	private ChartYAxisView mFollowerYAxisView;
	private ChartYAxisView mVisitorYAxisView;
	private ChartYAxisView mConsultingYAxisView;
	private HorizontalScrollView mFollowerChartScrollView;
	private HorizontalScrollView mVisitorChartScrollView;
	private HorizontalScrollView mConsultingChartScrollView;
	private ChartSet mFollowerChartSet;
	private ChartSet mVisitorChartSet;
	private ChartSet mConsultingChartSet;
	/**
	 * Number of days in the selected month, taken from getDaysOfMonth. It sets the length of the
	 * per-day arrays.
	 */
	private int mFollowerDayOfSelectedMonth;
	private int mVisitorDayOfSelectedMonth;
	private int mConsultingDayOfSelectedMonth;
	/**
	 * Start of the selected month in milliseconds. It comes from nomalyMonthTime or the picker's
	 * getChooseTime, both multiplied by 1000, and loadData divides it back to seconds.
	 */
	private long mFollowerSelectedMonth;
	private long mVisitorSelectedMonth;
	private long mConsultingSelectedMonth;
	/**
	 * The per-day arrays stay null until the first successful update. After that, each update
	 * replaces them with one entry per day of the selected month.
	 */
	private String[] mFollowerLabels = null;
	private float[] mFollowerValues = null;
	private PointPaint[] mFollowerPointPaints = null;
	private XLabelPaint[] mFollowerXLabelPaints = null;
	private String[] mVisitorLabels = null;
	private float[] mVisitorValues = null;
	private PointPaint[] mVisitorPointPaints = null;
	private XLabelPaint[] mVisitorXLabelPaints = null;
	private String[] mConsultingLabels = null;
	private float[] mConsultingValues = null;
	private PointPaint[] mConsultingPointPaints = null;
	private XLabelPaint[] mConsultingXLabelPaints = null;
	private TextView mTvFollowerCount;
	private TextView mTvVisitorCount;
	private TextView mTvConsultingCount;
	private TextView mTvFollowerDate;
	private TextView mTvVisitorDate;
	private TextView mTvConsultingDate;
	/**
	 * Failure placeholders, always shown or hidden opposite to the matching scroll view and Y
	 * axis.
	 */
	private ImageView mIvFollowerFailed;
	private ImageView mIvVisitorFailed;
	private ImageView mIvConsultingFailed;
	private TextView mTvFollowerFailed;
	private TextView mTvVisitorFailed;
	private TextView mTvConsultingFailed;
	private WeChatStatisticDetailController mController;
	/**
	 * Created on each date confirm and dismissed by either callback. It stays null until the first
	 * confirm, so the three loads started in onCreate show no dialog.
	 */
	private ProgressDialog mSubmitLoading = null;
	
    /**
     * Toolbar helper with a right-hand text slot, wired up in initToolBar.
     */
    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(ToolBarType.RIGHT_TEXT);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be inflated first, because initToolBar and each init*Chart method look
		// up their views with findViewById.
		setContentView(R.layout.activity_wechat_statistic);
		
		initToolBar();
		
		long currentTime = System.currentTimeMillis();
		// nomalyMonthTime's result is multiplied by 1000, so it is in seconds and is stored here
		// in milliseconds.
		mFollowerSelectedMonth = CommonMethod.nomalyMonthTime(currentTime, true)
				* 1000L;
		mFollowerDayOfSelectedMonth = CommonMethod
				.getDaysOfMonth(currentTime);
		// All three types start on the same month and only diverge when a picker confirm changes
		// one of them.
		mVisitorSelectedMonth = mFollowerSelectedMonth;
		mVisitorDayOfSelectedMonth = mFollowerDayOfSelectedMonth;
		mConsultingSelectedMonth = mFollowerSelectedMonth;
		mConsultingDayOfSelectedMonth = mFollowerDayOfSelectedMonth;
		// The selected months must already be set here, because each init method reads its own for
		// the initial scroll and the date label. The charts must also exist before any controller
		// callback touches them.
		initFollowerChart();
		initVisitorChart();
		initConsultingChart();

		// The channel is attached before the three loadData calls, so every result has a receiver.
		mController = new WeChatStatisticDetailController(this);
		mController.attachChannel(this);
		loadData(StatisticType.FOLLOWER);
		loadData(StatisticType.VISITOR);
		loadData(StatisticType.CONSULTING);
		
		// The stored total defaults to 0 when it is absent, and 0 is shown as "N/A". Any other
		// value is formatted with decimal separators. The same rule applies to all three counts.
		int followerCount = LocalStorageUser.getIntegerValue(
				"follower_count", 0);
		if (followerCount == 0) {
			mTvFollowerCount.setText("N/A");
		} else {
			mTvFollowerCount.setText(NumberFormatter
					.formatNumberWithDecimalSeparator(followerCount));
		}
		
		int visitorCount = LocalStorageUser.getIntegerValue(
				"visitor_count", 0);
		if (visitorCount == 0) {
			mTvVisitorCount.setText("N/A");
		} else {
			mTvVisitorCount.setText(NumberFormatter
					.formatNumberWithDecimalSeparator(visitorCount));
		}
		
		int consultingCount = LocalStorageUser.getIntegerValue(
				"consulting_count", 0);
		if (consultingCount == 0) {
			mTvConsultingCount.setText("N/A");
		} else {
			mTvConsultingCount.setText(NumberFormatter
					.formatNumberWithDecimalSeparator(consultingCount));
		}
	}

	/**
	 * Binds the toolbar helper to this activity, makes its left button behave like the back key
	 * and sets a fixed title.
	 */
	private void initToolBar() {
		mRigthTextToolBar.setContext(this);
		mRigthTextToolBar.initViewControl();
     	mRigthTextToolBar.setLeftButtonClickListener(new OnClickListener(){

    		@Override
    		public void onClick(View v) {
    			onBackPressed();
    		}
        	
        });
        mRigthTextToolBar.setTitle("数据分析");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	@Override
	public String getActiveShortName(){
		return "wcs_act";
	}
	
	@Override
	public void onStatisticsUpdate(
			List<WeChatDetailStatistic> weChatDetailStatisticList,
			StatisticType type) {
		if (mSubmitLoading != null) {
			mSubmitLoading.dismiss();
		}
		if (weChatDetailStatisticList.isEmpty()) {
			onStatisticsUpdateFailed(type);
		} else {
			processStatistic(weChatDetailStatisticList, type);
		}
	}

	@Override
	public void onStatisticsUpdateFailed(StatisticType type) {
		if (mSubmitLoading != null) {
			mSubmitLoading.dismiss();
		}
		switch (type) {
		case FOLLOWER:
			mFollowerChartScrollView.setVisibility(View.INVISIBLE);
			mFollowerYAxisView.setVisibility(View.INVISIBLE);
			mIvFollowerFailed.setVisibility(View.VISIBLE);
			mTvFollowerFailed.setVisibility(View.VISIBLE);
			break;
		case VISITOR:
			mVisitorChartScrollView.setVisibility(View.INVISIBLE);
			mVisitorYAxisView.setVisibility(View.INVISIBLE);
			mIvVisitorFailed.setVisibility(View.VISIBLE);
			mTvVisitorFailed.setVisibility(View.VISIBLE);
			break;
		case CONSULTING:
			mConsultingChartScrollView.setVisibility(View.INVISIBLE);
			mConsultingYAxisView.setVisibility(View.INVISIBLE);
			mIvConsultingFailed.setVisibility(View.VISIBLE);
			mTvConsultingFailed.setVisibility(View.VISIBLE);
		default:
			break;
		}

	}

	/**
	 * Sets up the follower chart before any data arrives: an empty ChartSet, the column count,
	 * grid flags, paints, the Y axis view, the initial scroll, the month label and the picker
	 * triggers. initVisitorChart and initConsultingChart repeat this same setup for their own
	 * views, so all three must be changed together.
	 */
	private void initFollowerChart() {
		long currentTime = System.currentTimeMillis();
		mFollowerChartView = (ChartView) findViewById(R.id.follow_chart);
		mFollowerChartView.setTipResId(R.id.follow_tip_text);
		mFollowerChartView.setSpecialPointResId(R.id.follow_special_point);
		// Placeholder set so the view has data to hold. processStatistic replaces it with a fresh
		// ChartSet on every update.
		mFollowerChartSet = new ChartSet(-1);
		mFollowerChartView.addData(mFollowerChartSet);
		// The current month uses one column fewer than today's day number, never fewer than 6; for
		// example, day 20 gives 19. Any other month uses its day count minus one.
		mFollowerChartView.setColumn(CommonMethod.isCurrentMonth(currentTime) ? 
				(CommonMethod.getDayOfMonth(currentTime) - 1 > (MIN_COLUMN - 1) ? 
						CommonMethod.getDayOfMonth(currentTime) - 1 : (MIN_COLUMN - 1)) : 
							(CommonMethod.getDaysOfMonth(currentTime) - 1));
		mFollowerChartView.setShowVerticalLine(false);
		mFollowerChartView.setShowHorizontalLine(true);
		mFollowerChartView.setShowLastVerticalLine(false);
		mFollowerChartView.setShowLastHorizontalLine(false);
		mFollowerChartView.setShowFirstHorizontalLine(false);
		mFollowerChartView.setRow(CHART_ROW_NUMBER);
		mFollowerChartView.setXSpace(45);
		mFollowerChartView.setRightMargin(MARGIN_RIGHT);
		Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeWidth(5);
		// 固定色
		linePaint.setShader(new LinearGradient(0, mFollowerChartView.getYSpace(), 0, mFollowerChartView.getRow()
				* mFollowerChartView.getYSpace(), new int[] {
				Color.parseColor(LINE_COLOR), Color.parseColor(LINE_COLOR) }, null,
				TileMode.MIRROR));
		mFollowerChartView.setLinePaint(linePaint);
		// The fill fades from LINE_COLOR at the first grid row to white at the bottom row, and
		// Alpha 76 lets the grid show through. MIRROR repeats the fade outside that span.
		Paint areaPaint = new Paint();
		areaPaint.setStyle(Style.FILL);
		areaPaint.setAlpha(76);
		areaPaint.setShader(new LinearGradient(0, mFollowerChartView.getYSpace(), 0, mFollowerChartView.getRow()
				* mFollowerChartView.getYSpace(), new int[] {
				Color.parseColor(LINE_COLOR), Color.WHITE }, null, TileMode.MIRROR));
		mFollowerChartView.setAreaPaint(areaPaint);
		Paint gridLinePaint = new Paint();
		gridLinePaint.setStyle(Style.STROKE);
		gridLinePaint.setStrokeWidth(1);
		gridLinePaint.setColor(getResources()
				.getColor(R.color.stat_grid_line));
		mFollowerChartView.setGridLinePaint(gridLinePaint);
		// This paint is shared between the chart's axis and the separate Y axis view, so both draw
		// in the same colour.
		Paint axisLinePaint = new Paint();
		axisLinePaint.setStyle(Style.STROKE);
		axisLinePaint.setStrokeWidth(1);
		axisLinePaint.setColor(getResources()
				.getColor(R.color.stat_grid_line));
		mFollowerChartView.setAxisLinePaint(axisLinePaint);
		mFollowerChartView.setXLabelMoveLeft(10);
		mFollowerChartView.setTopMargin(VIEW_TOP_MARGIN);
		mFollowerChartView.setYLabelSize(XY_LABEL_SIZE);
		mFollowerYAxisView = (ChartYAxisView) findViewById(R.id.follow_chart_y_axis);
		mFollowerYAxisView.setAxisLinePaint(axisLinePaint);
		mFollowerYAxisView
				.setLabelType(2);
		// These Y axis geometry values are fixed pixel-style numbers applied the same way to all
		// three axes. The labels themselves are only supplied later, by processStatistic.
		mFollowerYAxisView.setYSpace(150);
		mFollowerYAxisView.setSegmentLength(0);
		mFollowerYAxisView.setRow(Y_LABEL_ROW_NUMBER);
		mFollowerYAxisView.setLabelTopMargin(20);
		mFollowerYAxisView.setYAxisTopMargin(YVIEW_TOP_MARGIN);
		mFollowerYAxisView.setLabelSpace(145);
		mFollowerYAxisView.setLabelLeftMargin(5);
		mFollowerYAxisView.setYAxisPosition(70);
		mFollowerChartScrollView = (HorizontalScrollView) findViewById(R.id.follow_chart_scroll_view);
		// Posting defers fullScroll until after layout, so the scroll view knows its content width
		// and can jump to the right end, where the most recent days are.
		if (CommonMethod.isCurrentMonth(mFollowerSelectedMonth)
				&& CommonMethod.getDayOfMonth(mFollowerSelectedMonth) > 2) {
			mFollowerChartScrollView.post(new Runnable() {

				@Override
				public void run() {
					mFollowerChartScrollView
							.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				}

			});
		}
		mTvFollowerCount = (TextView) findViewById(R.id.tv_follow_chart_number);
		mTvFollowerDate = (TextView) findViewById(R.id.tv_follow_chart_date);
		// One listener serves both the date text and its arrow, so a tap on either opens the same
		// picker for FOLLOWER.
		DateChooseAction action = new DateChooseAction(StatisticType.FOLLOWER);
		mTvFollowerDate.setOnClickListener(action);
		ImageView ivArrow = (ImageView) findViewById(R.id.iv_follow_chart_arrow);
		ivArrow.setOnClickListener(action);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mFollowerSelectedMonth);
		// Calendar.MONTH counts from 0, so 1 is added. A MONTH value of 0 gives the label suffix
		// "1月".
		int month = calendar.get(Calendar.MONTH) + 1;
		mTvFollowerDate.setText(calendar.get(Calendar.YEAR) + "年"
				+ month + "月");
		mIvFollowerFailed = (ImageView) findViewById(R.id.iv_follow_failed);
		mTvFollowerFailed = (TextView) findViewById(R.id.tv_follow_failed);
	}

	/**
	 * Same setup as initFollowerChart, applied to the VISITOR views and fields.
	 */
	private void initVisitorChart() {
		long currentTime = System.currentTimeMillis();
		mVisitorChartView = (ChartView) findViewById(R.id.visitor_chart);
		mVisitorChartView.setTipResId(R.id.visitor_tip_text);
		mVisitorChartView.setSpecialPointResId(R.id.visitor_special_point);
		mVisitorChartSet = new ChartSet(-1);
		mVisitorChartView.addData(mVisitorChartSet);
		mVisitorChartView.setColumn(CommonMethod.isCurrentMonth(currentTime) ? 
				(CommonMethod.getDayOfMonth(currentTime) - 1 > (MIN_COLUMN - 1) ? 
						CommonMethod.getDayOfMonth(currentTime) - 1 : (MIN_COLUMN - 1)) : 
							(CommonMethod.getDaysOfMonth(currentTime) - 1));
		mVisitorChartView.setShowVerticalLine(false);
		mVisitorChartView.setShowHorizontalLine(true);
		mVisitorChartView.setShowLastVerticalLine(false);
		mVisitorChartView.setShowLastHorizontalLine(false);
		mVisitorChartView.setShowFirstHorizontalLine(false);
		mVisitorChartView.setRow(CHART_ROW_NUMBER);
		mVisitorChartView.setXSpace(45);
		mVisitorChartView.setRightMargin(MARGIN_RIGHT);
		Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeWidth(5);
		// 固定色
		linePaint.setShader(new LinearGradient(0, mVisitorChartView.getYSpace(), 0, mVisitorChartView.getRow()
				* mVisitorChartView.getYSpace(), new int[] {
				Color.parseColor(LINE_COLOR), Color.parseColor(LINE_COLOR) }, null,
				TileMode.MIRROR));
		mVisitorChartView.setLinePaint(linePaint);
		Paint areaPaint = new Paint();
		areaPaint.setStyle(Style.FILL);
		areaPaint.setAlpha(76);
		areaPaint.setShader(new LinearGradient(0, mVisitorChartView.getYSpace(), 0, mVisitorChartView.getRow()
				* mVisitorChartView.getYSpace(), new int[] {
				Color.parseColor(LINE_COLOR), Color.WHITE }, null, TileMode.MIRROR));
		mVisitorChartView.setAreaPaint(areaPaint);
		Paint gridLinePaint = new Paint();
		gridLinePaint.setStyle(Style.STROKE);
		gridLinePaint.setStrokeWidth(1);
		gridLinePaint.setColor(getResources()
				.getColor(R.color.stat_grid_line));
		mVisitorChartView.setGridLinePaint(gridLinePaint);
		Paint axisLinePaint = new Paint();
		axisLinePaint.setStyle(Style.STROKE);
		axisLinePaint.setStrokeWidth(1);
		axisLinePaint.setColor(getResources()
				.getColor(R.color.stat_grid_line));
		mVisitorChartView.setAxisLinePaint(axisLinePaint);
		mVisitorChartView.setXLabelMoveLeft(10);
		mVisitorChartView.setTopMargin(VIEW_TOP_MARGIN);
		mVisitorChartView.setYLabelSize(XY_LABEL_SIZE);
		mVisitorYAxisView = (ChartYAxisView) findViewById(R.id.visitor_chart_y_axis);
		mVisitorYAxisView.setAxisLinePaint(axisLinePaint);
		mVisitorYAxisView
				.setLabelType(2);
		mVisitorYAxisView.setYSpace(150);
		mVisitorYAxisView.setSegmentLength(0);
		mVisitorYAxisView.setRow(Y_LABEL_ROW_NUMBER);
		mVisitorYAxisView.setLabelTopMargin(20);
		mVisitorYAxisView.setYAxisTopMargin(YVIEW_TOP_MARGIN);
		mVisitorYAxisView.setLabelSpace(145);
		mVisitorYAxisView.setLabelLeftMargin(5);
		mVisitorYAxisView.setYAxisPosition(70);
		mVisitorChartScrollView = (HorizontalScrollView) findViewById(R.id.visitor_chart_scroll_view);
		if (CommonMethod.isCurrentMonth(mVisitorSelectedMonth)
				&& CommonMethod.getDayOfMonth(mVisitorSelectedMonth) > 2) {
			mVisitorChartScrollView.post(new Runnable() {

				@Override
				public void run() {
					mVisitorChartScrollView
							.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				}

			});
		}
		mTvVisitorCount = (TextView) findViewById(R.id.tv_visitor_chart_number);
		mTvVisitorDate = (TextView) findViewById(R.id.tv_visitor_chart_date);
		DateChooseAction action = new DateChooseAction(StatisticType.VISITOR);
		mTvVisitorDate.setOnClickListener(action);
		ImageView ivArrow = (ImageView) findViewById(R.id.iv_visitor_chart_arrow);
		ivArrow.setOnClickListener(action);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mVisitorSelectedMonth);
		int month = calendar.get(Calendar.MONTH) + 1;
		mTvVisitorDate.setText(calendar.get(Calendar.YEAR) + "年"
				+ month + "月");
		mIvVisitorFailed = (ImageView) findViewById(R.id.iv_visitor_failed);
		mTvVisitorFailed = (TextView) findViewById(R.id.tv_visitor_failed);
	}

	/**
	 * Same setup as initFollowerChart, applied to the CONSULTING views and fields.
	 */
	private void initConsultingChart() {
		long currentTime = System.currentTimeMillis();
		mConsultingChartView = (ChartView) findViewById(R.id.consulting_chart);
		mConsultingChartView.setTipResId(R.id.consulting_tip_text);
		mConsultingChartView
				.setSpecialPointResId(R.id.consulting_special_point);
		mConsultingChartSet = new ChartSet(-1);
		mConsultingChartView.addData(mConsultingChartSet);
		mConsultingChartView.setColumn(CommonMethod.isCurrentMonth(currentTime) ? 
				(CommonMethod.getDayOfMonth(currentTime) - 1 > (MIN_COLUMN - 1) ? 
						CommonMethod.getDayOfMonth(currentTime) - 1 : (MIN_COLUMN - 1)) : 
							(CommonMethod.getDaysOfMonth(currentTime) - 1));
		mConsultingChartView.setShowVerticalLine(false);
		mConsultingChartView.setShowHorizontalLine(true);
		mConsultingChartView.setShowLastVerticalLine(false);
		mConsultingChartView.setShowLastHorizontalLine(false);
		mConsultingChartView.setShowFirstHorizontalLine(false);
		mConsultingChartView.setRow(CHART_ROW_NUMBER);
		mConsultingChartView.setXSpace(45);
		mConsultingChartView.setRightMargin(MARGIN_RIGHT);
		Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeWidth(5);
		// 固定色
		linePaint
				.setShader(new LinearGradient(0, mConsultingChartView.getYSpace(), 0,
						mConsultingChartView.getRow()
								* mConsultingChartView.getYSpace(), new int[] {
								Color.parseColor(LINE_COLOR),
								Color.parseColor(LINE_COLOR) }, null,
						TileMode.MIRROR));
		mConsultingChartView.setLinePaint(linePaint);
		Paint areaPaint = new Paint();
		areaPaint.setStyle(Style.FILL);
		areaPaint.setAlpha(76);
		areaPaint.setShader(new LinearGradient(0, mConsultingChartView.getYSpace(), 0,
				mConsultingChartView.getRow() * mConsultingChartView.getYSpace(),
				new int[] { Color.parseColor(LINE_COLOR), Color.WHITE },
				null, TileMode.MIRROR));
		mConsultingChartView.setAreaPaint(areaPaint);
		Paint gridLinePaint = new Paint();
		gridLinePaint.setStyle(Style.STROKE);
		gridLinePaint.setStrokeWidth(1);
		gridLinePaint.setColor(getResources().getColor(
				R.color.stat_grid_line));
		mConsultingChartView.setGridLinePaint(gridLinePaint);
		Paint axisLinePaint = new Paint();
		axisLinePaint.setStyle(Style.STROKE);
		axisLinePaint.setStrokeWidth(1);
		axisLinePaint.setColor(getResources().getColor(
				R.color.stat_grid_line));
		mConsultingChartView.setAxisLinePaint(axisLinePaint);
		mConsultingChartView.setXLabelMoveLeft(10);
		mConsultingChartView.setTopMargin(VIEW_TOP_MARGIN);
		mConsultingChartView.setYLabelSize(XY_LABEL_SIZE);
		mConsultingYAxisView = (ChartYAxisView) findViewById(R.id.consulting_chart_y_axis);
		mConsultingYAxisView.setAxisLinePaint(axisLinePaint);
		mConsultingYAxisView
				.setLabelType(2);
		mConsultingYAxisView.setYSpace(150);
		mConsultingYAxisView.setSegmentLength(0);
		mConsultingYAxisView.setRow(Y_LABEL_ROW_NUMBER);
		mConsultingYAxisView.setLabelTopMargin(20);
		mConsultingYAxisView.setYAxisTopMargin(YVIEW_TOP_MARGIN);
		mConsultingYAxisView.setLabelSpace(145);
		mConsultingYAxisView.setLabelLeftMargin(5);
		mConsultingYAxisView.setYAxisPosition(70);
		mConsultingChartScrollView = (HorizontalScrollView) findViewById(R.id.consulting_chart_scroll_view);
		if (CommonMethod.isCurrentMonth(mConsultingSelectedMonth) && CommonMethod.getDayOfMonth(mConsultingSelectedMonth) > 2) {
			mConsultingChartScrollView.post(new Runnable() {

				@Override
				public void run() {
					mConsultingChartScrollView
							.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				}

			});
		}
		mTvConsultingCount = (TextView) findViewById(R.id.tv_consulting_chart_number);
		mTvConsultingDate = (TextView) findViewById(R.id.tv_consulting_chart_date);
		DateChooseAction action = new DateChooseAction(StatisticType.CONSULTING);
		mTvConsultingDate.setOnClickListener(action);
		ImageView ivArrow = (ImageView) findViewById(R.id.iv_consulting_chart_arrow);
		ivArrow.setOnClickListener(action);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mConsultingSelectedMonth);
		int month = calendar.get(Calendar.MONTH) + 1;
		mTvConsultingDate.setText(calendar.get(Calendar.YEAR) + "年"
				+ month + "月");
		mIvConsultingFailed = (ImageView) findViewById(R.id.iv_consulting_failed);
		mTvConsultingFailed = (TextView) findViewById(R.id.tv_consulting_failed);
	}

	/**
	 * Rebuilds one type's chart from a non-empty list. It resets every day to an empty slot,
	 * places each entry on its day and carries the previous number across gaps and up to today or
	 * the month's end. It then sets a two-label Y range from the list's minimum and maximum and
	 * scrolls to the newest day in the current month.
	 */
	private void processStatistic(
			List<WeChatDetailStatistic> weChatDetailStatisticList, StatisticType type) {
		if (!weChatDetailStatisticList.isEmpty()) {
			ChartSet chartSet = null;
			String[] labels = null;
			float[] values = null;
			ChartView chartView = null;
			ChartYAxisView chartYAxisView = null;
			HorizontalScrollView horizontalScrollView = null;
			PointPaint[] pointPaints = null;
			XLabelPaint[] xLabelPaints = null;
			long daysOfMonth = 0;
			long selectedMonth = 0;
			// Besides choosing the working arrays and views, each case reallocates that type's
			// arrays and shows its chart again in place of the failure placeholder.
			switch (type) {
			case FOLLOWER:
				// The field is in milliseconds, as getDaysOfMonth takes. The label, value
				// and paint arrays are re-created at this length on every update, so a shorter
				// month leaves no stale days behind.
				mFollowerDayOfSelectedMonth = CommonMethod
						.getDaysOfMonth(mFollowerSelectedMonth);
				mFollowerChartSet = new ChartSet(-1);
				mFollowerLabels = new String[mFollowerDayOfSelectedMonth];
				// Temporary value; the final column count is set after the data is attached.
				mFollowerChartView.setColumn(mFollowerDayOfSelectedMonth);
				mFollowerValues = new float[mFollowerDayOfSelectedMonth];
				mFollowerPointPaints = new PointPaint[mFollowerDayOfSelectedMonth];
				mFollowerXLabelPaints = new XLabelPaint[mFollowerDayOfSelectedMonth];
				chartSet = mFollowerChartSet;
				pointPaints = mFollowerPointPaints;
				xLabelPaints = mFollowerXLabelPaints;
				labels = mFollowerLabels;
				values = mFollowerValues;
				chartView = mFollowerChartView;
				chartYAxisView = mFollowerYAxisView;
				horizontalScrollView = mFollowerChartScrollView;
				daysOfMonth = mFollowerDayOfSelectedMonth;
				selectedMonth = mFollowerSelectedMonth;
				mFollowerChartScrollView.setVisibility(View.VISIBLE);
				mFollowerYAxisView.setVisibility(View.VISIBLE);
				mIvFollowerFailed.setVisibility(View.INVISIBLE);
				mTvFollowerFailed.setVisibility(View.INVISIBLE);
				break;
			case VISITOR:
				mVisitorDayOfSelectedMonth = CommonMethod
						.getDaysOfMonth(mVisitorSelectedMonth);
				mVisitorChartSet = new ChartSet(-1);
				mVisitorLabels = new String[mVisitorDayOfSelectedMonth];
				mVisitorChartView.setColumn(mVisitorDayOfSelectedMonth);
				mVisitorValues = new float[mVisitorDayOfSelectedMonth];
				mVisitorPointPaints = new PointPaint[mVisitorDayOfSelectedMonth];
				mVisitorXLabelPaints = new XLabelPaint[mVisitorDayOfSelectedMonth];
				chartSet = mVisitorChartSet;
				pointPaints = mVisitorPointPaints;
				xLabelPaints = mVisitorXLabelPaints;
				labels = mVisitorLabels;
				values = mVisitorValues;
				chartView = mVisitorChartView;
				chartYAxisView = mVisitorYAxisView;
				horizontalScrollView = mVisitorChartScrollView;
				daysOfMonth = mVisitorDayOfSelectedMonth;
				selectedMonth = mVisitorSelectedMonth;
				mVisitorChartScrollView.setVisibility(View.VISIBLE);
				mVisitorYAxisView.setVisibility(View.VISIBLE);
				mIvVisitorFailed.setVisibility(View.INVISIBLE);
				mTvVisitorFailed.setVisibility(View.INVISIBLE);
				break;
			case CONSULTING:
				mConsultingDayOfSelectedMonth = CommonMethod
						.getDaysOfMonth(mConsultingSelectedMonth);
				mConsultingChartSet = new ChartSet(-1);
				mConsultingLabels = new String[mConsultingDayOfSelectedMonth];
				mConsultingChartView.setColumn(mConsultingDayOfSelectedMonth);
				mConsultingValues = new float[mConsultingDayOfSelectedMonth];
				mConsultingPointPaints = new PointPaint[mConsultingDayOfSelectedMonth];
				mConsultingXLabelPaints = new XLabelPaint[mConsultingDayOfSelectedMonth];
				chartSet = mConsultingChartSet;
				pointPaints = mConsultingPointPaints;
				xLabelPaints = mConsultingXLabelPaints;
				labels = mConsultingLabels;
				values = mConsultingValues;
				chartView = mConsultingChartView;
				chartYAxisView = mConsultingYAxisView;
				horizontalScrollView = mConsultingChartScrollView;
				daysOfMonth = mConsultingDayOfSelectedMonth;
				selectedMonth = mConsultingSelectedMonth;
				mConsultingChartScrollView.setVisibility(View.VISIBLE);
				mConsultingYAxisView.setVisibility(View.VISIBLE);
				mIvConsultingFailed.setVisibility(View.INVISIBLE);
				mTvConsultingFailed.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
			// Every day starts as the no-value marker, with a transparent zero-radius point and a
			// label dimmed to alpha 76. Days that no entry or carry-forward reaches, such as those
			// before the first entry, keep this look.
			for (int i = 0; i < daysOfMonth; i++) {
				labels[i] = getDoubleDigit(i + 1);
				values[i] = chartSet.getNonValue();
				PointPaint pointPaint = new PointPaint();
				XLabelPaint xLabelPaint = new XLabelPaint();
				xLabelPaint.paint = new Paint(
						Paint.ANTI_ALIAS_FLAG);
				xLabelPaint.paint
						.setTextSize(CommonMethod.fromDpToPx(X_LABEL_SIZE));
				xLabelPaint.paint.setAlpha(76);
				Paint paint = new Paint(
						Paint.ANTI_ALIAS_FLAG);
				List<Paint> paints = new ArrayList<Paint>();
				List<Float> radii = new ArrayList<Float>();
				paint.setColor(Color.TRANSPARENT);
				float radius = 0F;
				paints.add(paint);
				radii.add(radius);
				pointPaint.paints = paints;
				pointPaint.radii = radii;
				pointPaints[i] = pointPaint;
				xLabelPaints[i] = xLabelPaint;
			}
			// Min starts at Long.MAX_VALUE so the first entry always lowers it. Max starts at 0,
			// so it is never below 0. Entries that fall outside the month still count towards
			// both.
			long maxNumber = 0;
			long minNumber = Long.MAX_VALUE;
			// -1 in both means nothing has been placed yet. If no entry lands in the month, the
			// trailing fill writes -1 from day 0, and preparePoint dims those labels.
			long prevNumber = -1;
			int prevValidIndex = -1;
			long currentTime = System.currentTimeMillis();
			for (int i = 0; i < weChatDetailStatisticList.size(); i++) {
				WeChatDetailStatistic weChatDetailStatistic = weChatDetailStatisticList
						.get(i);
				if (weChatDetailStatistic.getNumber() > maxNumber) {
					maxNumber = weChatDetailStatistic.getNumber();
				}
				if (weChatDetailStatistic.getNumber() < minNumber) {
					minNumber = weChatDetailStatistic.getNumber();
				}
				// The entry date in seconds minus the month start in seconds, divided by a day of
				// 86400 seconds, gives a 0-based day. For example, a start of S and a date of S +
				// 2 × 86400 + 100 give index 2, which is labelled "03".
				int index = (int) ((weChatDetailStatistic.getDate() - selectedMonth
						/ 1000L) / 86400L);
				// Entries whose day falls past the array are left off the chart, but their numbers
				// were already counted in max and min.
				if (index < values.length) {
					// This fills skipped days with the last number. For example, prevValidIndex 2
					// with number 10 followed by index 5 gives days 3 and 4 the value 10 before
					// day 5 gets its own. The fill only runs forward, so the loop does nothing
					// when an index is not past prevValidIndex.
					if ((index != prevValidIndex + 1) && (prevValidIndex != -1)) {
						for (int j = prevValidIndex + 1; j < index; j++) {
							preparePoint(j, prevNumber, values, pointPaints,
									xLabelPaints);
						}
					}
					preparePoint(index, weChatDetailStatistic.getNumber(),
							values, pointPaints, xLabelPaints);
					prevValidIndex = index;
					prevNumber = weChatDetailStatistic.getNumber();
				}
			}
			// In the current month the last number is carried up to today's index, which is the
			// day number minus one. For example, on day 15 with the last entry at index 10,
			// indexes 11 to 14 are filled. Later days stay empty.
			if (CommonMethod.isCurrentMonth(selectedMonth)) {
				if (prevValidIndex < CommonMethod
						.getDayOfMonth(currentTime) - 1) {
					for (int k = prevValidIndex + 1; k < CommonMethod
							.getDayOfMonth(currentTime); k++) {
						preparePoint(k, prevNumber, values, pointPaints,
								xLabelPaints);
					}
				}
			} else {
				// For any other month the last number is carried to the final day.
				if (prevValidIndex < daysOfMonth - 1) {
					for (int k = prevValidIndex + 1; k < daysOfMonth; k++) {
						preparePoint(k, prevNumber, values, pointPaints,
								xLabelPaints);
					}
				}
			}
			// When every number is equal, the lower label becomes 0 so the range is not
			// zero-height. For example, numbers 5, 8 and 12 give labels 12 and 5, while all-7 data
			// gives labels 7 and 0.
			long maxYValue = maxNumber;
			long minYValue = 0;
			if (maxNumber != minNumber) {
				minYValue = minNumber;
			}
			long[] yLabelValue = new long[] { maxYValue, minYValue };
			String[] yLabel = new String[yLabelValue.length];
			LabelPaint[] yLabelPaint = new LabelPaint[yLabelValue.length];
			for (int i = 0; i < yLabelValue.length; i++) {
				yLabel[i] = NumberFormatter.formatNumberToNumberWithUnit(
						yLabelValue[i], MAX_Y_AXIS_DIGIT);
				yLabelPaint[i] = new LabelPaint();
				yLabelPaint[i].paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				// Reads the system display metrics. Screens below X_DPI_HIGH get the smaller 14 dp
				// Y labels.
				float xDpi = Resources.getSystem().getDisplayMetrics().xdpi;
				yLabelPaint[i].paint
						.setTextSize(CommonMethod.fromDpToPx((xDpi < X_DPI_HIGH) ? Y_LABEL_SIZE_LOW
								: Y_LABEL_SIZE));
				yLabelPaint[i].paint.setColor(Color.BLACK);
			}
			chartYAxisView.setStrings(yLabel);
			chartYAxisView.setLabelPaints(yLabelPaint);
			chartYAxisView.show();
			// The chart view receives the fresh ChartSet, which now holds the rebuilt label and
			// value arrays, together with the new paints and the Y range computed above.
			chartSet.addData(labels, values);
			chartView.setPointPaints(pointPaints);
			chartView.setXLabelPaints(xLabelPaints);
			chartView.setMaxValue(maxYValue);
			chartView.setMinValue(minYValue);
			chartView.addData(chartSet);
			// Final column count, using the same rule as the init methods. For example, a past
			// 30-day month gets 29 columns.
			chartView.setColumn(CommonMethod.isCurrentMonth(selectedMonth) ? 
					(CommonMethod.getDayOfMonth(currentTime) - 1 > (MIN_COLUMN - 1) ? 
							CommonMethod.getDayOfMonth(currentTime) - 1 : (MIN_COLUMN - 1)) : 
								(CommonMethod.getDaysOfMonth(selectedMonth) - 1));
			chartView.requestLayout();
			chartView.show();
			// horizontalScrollView is assigned in several switch cases, so a final copy is needed
			// before the anonymous Runnable can capture it.
			final HorizontalScrollView finalHorizontalScrollView = horizontalScrollView;
			// Unlike the init methods, this test uses today's day number from currentTime rather
			// than a day taken from the selected month.
			if (CommonMethod.isCurrentMonth(selectedMonth)
					&& CommonMethod.getDayOfMonth(currentTime) > 2) {
				horizontalScrollView.post(new Runnable() {

					@Override
					public void run() {

						finalHorizontalScrollView
								.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
					}

				});
			}
			chartView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Zero-pads day numbers below 10. For example, 7 becomes "07" and 12 stays "12".
	 */
	private String getDoubleDigit(final int index) {
		return index < 10 ? "0" + index : "" + index;
	}

	/**
	 * Writes one day's value and replaces its paints. The point becomes a visible LINE_COLOR dot
	 * of radius 3, and the label keeps full opacity unless the number is negative. The only
	 * negative number that reaches here is the initial -1 carried when nothing has been placed
	 * yet.
	 */
	private void preparePoint(int index, long number, float[] values,
			PointPaint[] pointPaints, XLabelPaint[] xLabelPaints) {
		values[index] = number;
		PointPaint pointPaint = new PointPaint();
		XLabelPaint xLabelPaint = new XLabelPaint();
		xLabelPaint.paint = new Paint(
				Paint.ANTI_ALIAS_FLAG);
		if (number < 0) {
			xLabelPaint.paint
					.setTextSize(CommonMethod.fromDpToPx(X_LABEL_SIZE));
			xLabelPaint.paint.setAlpha(76); // 0.3 * 255 = 76.5
		} else {
			xLabelPaint.paint
					.setTextSize(CommonMethod.fromDpToPx(X_LABEL_SIZE));
		}
		List<Paint> paints = new ArrayList<Paint>();
		List<Float> radii = new ArrayList<Float>();
		Paint paint = new Paint();
		paint.setColor(Color.parseColor(LINE_COLOR));
		float radius = 3F;
		paints.add(paint);
		radii.add(Float.valueOf(radius));
		pointPaint.paints = paints;
		pointPaint.radii = radii;
		pointPaints[index] = pointPaint;
		xLabelPaints[index] = xLabelPaint;
	}

	/**
	 * Requests one type's data for its selected month. The result comes back through
	 * onStatisticsUpdate or onStatisticsUpdateFailed for that same type.
	 */
	private void loadData(StatisticType type) {
		long selectedMonth = 0;
		switch (type) {
		case FOLLOWER:
			selectedMonth = mFollowerSelectedMonth;
			break;
		case VISITOR:
			selectedMonth = mVisitorSelectedMonth;
			break;
		case CONSULTING:
			selectedMonth = mConsultingSelectedMonth;
			break;
		default:
			break;
		}
		// Converts the stored milliseconds back to seconds, the unit that the request bounds and
		// statistic dates use.
		long startTime = selectedMonth / 1000L;
		// One day of 86400 seconds before the next month's start. For a 30-day month starting at S
		// whose next-month start is S + 30 × 86400, endTime is S + 29 × 86400, the start of the
		// last day.
		long endTime = CommonMethod.nomalyNextMonthTime(selectedMonth, true) - 86400L;
		mController.loadData(startTime, endTime, type);

	}

	/**
	 * Click handler bound to one StatisticType. It opens a month picker seeded with that type's
	 * current month and, on confirm, changes and reloads only that type.
	 */
	private class DateChooseAction implements OnClickListener {

		private StatisticType mStatisticType;

		public DateChooseAction(StatisticType type) {
			mStatisticType = type;
		}

		@Override
		public void onClick(View v) {
			// The titles and button texts passed here are fixed strings.
			final CustomDatePickerDialog datePicker = new CustomDatePickerDialog(
					WeChatStatisticActivity.this, "时间选择", "确认", "取消");
			Calendar calendar = Calendar.getInstance();
			long selectedMonth = 0;
			switch (mStatisticType) {
			case FOLLOWER:
				selectedMonth = mFollowerSelectedMonth;
				break;
			case VISITOR:
				selectedMonth = mVisitorSelectedMonth;
				break;
			case CONSULTING:
				selectedMonth = mConsultingSelectedMonth;
				break;
			// For any other type the method returns before show, so no picker appears.
			default:
				return;
			}
			calendar.setTimeInMillis(selectedMonth);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			// The picker is passed the 0-based Calendar month directly, without the + 1 used for
			// the date labels.
			datePicker.setSelectData(year, month);
			datePicker.show();
			datePicker.setClicklistener(new ClickListenerInterface() {

				@Override
				public void doConfirm() {
					// The dialog is shown before the reload starts and is dismissed by whichever
					// callback answers. Because it is cancelable, the user can close it early; the
					// result is still applied when it arrives.
					mSubmitLoading = new ProgressDialog(WeChatStatisticActivity.this);
					mSubmitLoading.setMessage("正在加载数据");
					mSubmitLoading.setCancelable(true);
					mSubmitLoading.show();
					datePicker.dismiss();
					switch (mStatisticType) {
					case FOLLOWER:
						// The label is built from the picker's own string plus the month suffix,
						// not from the Calendar formatting used in the init methods.
						mTvFollowerDate.setText(datePicker.getChooseDate() + "月");
						// getChooseTime is multiplied by 1000 here, just as nomalyMonthTime is in
						// onCreate, so the stored value stays in milliseconds.
						mFollowerSelectedMonth = datePicker.getChooseTime() * 1000L;
						break;
					case VISITOR:
						mTvVisitorDate.setText(datePicker.getChooseDate() + "月");
						mVisitorSelectedMonth = datePicker.getChooseTime() * 1000L;
						break;
					case CONSULTING:
						mTvConsultingDate.setText(datePicker.getChooseDate() + "月");
						mConsultingSelectedMonth = datePicker.getChooseTime() * 1000L;
						break;
					default:
						break;
					}
					// Only the chosen type is reloaded; the other two charts keep their data.
					loadData(mStatisticType);
				}

				@Override
				public void doCancel() {
					datePicker.dismiss();
				}
			});
		}

	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}
}
