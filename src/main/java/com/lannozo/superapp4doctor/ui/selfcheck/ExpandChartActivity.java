/*
 * Draws an enlarged, horizontally scrollable chart of per-day values passed in the "labels" and
 * "values" intent extras. onCreate first builds one point paint and one label paint per value,
 * with point colours picked by bands scaled by valueWeight. It then sets up the gradient line and
 * area, the grid and axis paints, and the row, range and column settings on ChartView, and only
 * after that calls show(). A Y-axis view reuses the axis paint and shows three images. For the
 * current month the scroll view jumps to its right end after a delay.
 */
package com.lannozo.superapp4doctor.ui.selfcheck;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.chart.model.ChartSet;
import com.lannozo.superapp4doctor.chart.view.ChartView;
import com.lannozo.superapp4doctor.chart.view.ChartYAxisView;
import com.lannozo.superapp4doctor.utils.CommonMethod;

import java.util.ArrayList;
import java.util.List;

public class ExpandChartActivity extends BaseActivity {
    private ChartView mChartView;
    private ChartSet mChartSet;
    private ChartYAxisView mYAxisView;
    private String[] mLabels;
    private float[] mValues;
    private ChartView.PointPaint[] mPointPaints;
    private ChartView.XLabelPaint[] mXLabelPaints;
    private ImageButton mBtnClose;
    /**
     * Time that picks the month shown, defaulting to now; it drives the column count and the
     * delayed scroll.
     */
    private long currentTimeMillis;
    private HorizontalScrollView mChartScrollView;
    /**
     * Scale for the colour bands and the Y maximum; 1.0 when the extra is missing.
     */
    private float valueWeight;

    /**
     * Created during field initialisation on the main thread, so the delayed scroll runs there.
     */
    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expand_chart);
        Intent intent = getIntent();

        if (intent != null) {
            // 获取历史曲线数据
            mLabels = intent.getStringArrayExtra("labels");
            mValues = intent.getFloatArrayExtra("values");
            currentTimeMillis = intent.getLongExtra("currentTimeMillis", System.currentTimeMillis());
            valueWeight = intent.getFloatExtra("valueWeight", 1.0F);
        } else {
            currentTimeMillis = System.currentTimeMillis();
        }

        mChartView = (ChartView) findViewById(R.id.self_test_chart);

        mChartSet = new ChartSet(-1.0f);
        // Point and label paints are built only when both arrays arrived; otherwise both paint
        // arrays stay null and are passed to the chart as they are.
        if (mLabels != null && mValues != null) {
            // One point paint and one label paint per value, at the same index as in mValues.
            mPointPaints = new ChartView.PointPaint[mValues.length];
            mXLabelPaints = new ChartView.XLabelPaint[mValues.length];
            for (int i = 0; i < mValues.length; i++) {
                float data = mValues[i];
                ChartView.PointPaint pointPaint = new ChartView.PointPaint();
                ChartView.XLabelPaint xLabelPaint = new ChartView.XLabelPaint();

                xLabelPaint.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // A negative value gets a faded label (alpha 76 of 255); the text size is 20 dp
                // either way.
                if (data < 0) {
                    xLabelPaint.paint.setTextSize(CommonMethod.fromDpToPx(20.0f));
                    xLabelPaint.paint.setAlpha(76); // %30
                } else {
                    xLabelPaint.paint.setTextSize(CommonMethod.fromDpToPx(20.0f));
                }

                List<Paint> paints = new ArrayList<Paint>();
                List<Float> radii = new ArrayList<Float>();

                // Each point gets two paint/radius pairs: j == 0 is coloured with radius 5, j == 1
                // is white with radius 3. For example, valueWeight 1 and value 3 give amber at
                // radius 5, then white at radius 3.
                for(int j = 0; j < 2; j++) {
                    Paint paint = new Paint();
                    float radius;

                    if (j == 0) {
                        radius = 5f; // 一般
                        // With valueWeight 1, values in [0,2) are light blue, [2,4) amber and
                        // 4 and above yellow. With valueWeight 2 the bands become [0,4), [4,8) and
                        // 8 and above. Negative values get radius 0 and are not drawn.
                        if (data >= 0 * valueWeight && data <  2 * valueWeight) {
                            paint.setColor(Color.parseColor("#ace5ff")); // 很好
                        }  else if (data >= 2 * valueWeight && data < 4 * valueWeight) {
                            paint.setColor(Color.parseColor("#fccf34")); // 较好
                        } else if (data >= 4 * valueWeight) {
                            paint.setColor(Color.parseColor("#ffdf6f")); // 不好
                        } else {
                            paint.setColor(Color.parseColor("#FFFFFF")); // 默认透明
                            radius = 0f;
                        }
                    } else  {
                        paint.setColor(Color.parseColor("#FFFFFF"));
                        radius = 3f;
                        // For negative values both radii end up 0.
                        if (data < 0) {
                            radius = 0f;
                        }
                    }
                    paints.add(paint);
                    radii.add(radius);
                }
                pointPaint.paints =paints;
                pointPaint.radii = radii;
                mPointPaints[i] = pointPaint;
                mXLabelPaints[i] = xLabelPaint;
            }
            mChartSet.addData(mLabels, mValues); // 添加数据
        }
        mChartView.setRow(6); // 设置Y轴方向有几个格子
        // With 6 rows and a maximum of 6 × valueWeight, each row spans valueWeight units, so the
        // band edges at 2 and 4 × valueWeight fall on grid lines; valueWeight 2 gives a maximum of
        // 12.
        mChartView.setMaxValue(6.0f * valueWeight); // 设置最大值
        mChartView.setMinValue(0.0f); // 设置最小值
        Paint linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE); // 设置画笔
        linePaint.setStrokeWidth(5.0f); // 线宽
        // Both gradients run vertically from one row height (y) to the full grid height (y1); row
        // size is read after setRow(6), so that call must come first.
        float y = mChartView.getYSpace() * 1; // 一个格子的高度
        float y1 = mChartView.getYSpace() * mChartView.getRow(); // 最上面
        // Colour stops at 0, 0.4, 0.8 and 1 of that span go yellow, amber, then light blue for the
        // last fifth; MIRROR reflects the gradient outside y..y1.
        Shader shader = new LinearGradient(0f, y, 0f, y1,
                new int[] {Color.parseColor("#ffdf6f"), Color.parseColor("#fccf34"),
                        Color.parseColor("#ace5ff"), Color.parseColor("#ace5ff")},
                new float[] {0.0f, 0.4f, 0.8f, 1f}, Shader.TileMode.MIRROR); // Shader
        linePaint.setShader(shader);
        mChartView.setLinePaint(linePaint);
        Paint areaPaint = new Paint();
        areaPaint.setStyle(Paint.Style.FILL); // 设置画笔
        // Alpha 76 of 255, about 30%, makes the gradient fill translucent.
        areaPaint.setAlpha(76); // %30
        areaPaint.setShader(new LinearGradient(0f, y, 0f, y1,
                new int[] {Color.parseColor("#ffdf6f"), Color.parseColor("#ace5ff")},
                null, Shader.TileMode.MIRROR)); // Shader

        mChartView.setAreaPaint(areaPaint);
        Paint gridLinePaint = new Paint();
        gridLinePaint.setStyle(Paint.Style.STROKE); // 设置画笔
        gridLinePaint.setStrokeWidth(3.0f); // 线宽
        gridLinePaint.setColor(Color.parseColor("#eaeaea"));
        mChartView.setGridLinePaint(gridLinePaint);
        // Also handed to the Y-axis view below, so both axes share one stroke.
        Paint axisLinePaint = new Paint();
        axisLinePaint.setStyle(Paint.Style.STROKE); // 设置画笔
        axisLinePaint.setStrokeWidth(3.0f); // 线宽
        axisLinePaint.setColor(Color.parseColor("#a5a5a5"));
        mChartView.setAxisLinePaint(axisLinePaint);
        mChartView.setPointPaints(mPointPaints);
        mChartView.setXLabelPaints(mXLabelPaints);
        mChartView.addData(mChartSet); // 添加一个数据集
        // In the current month the column count is today's day number minus 1, with a floor of 8;
        // in any other month it is the month's length minus 1. For example, day 20 gives 19, day 5
        // gives 8, and a past 31-day month gives 30.
        mChartView.setColumn(CommonMethod.isCurrentMonth(currentTimeMillis) ?
                (CommonMethod.getDayOfMonth(System.currentTimeMillis()) - 1 > 8 ?
                        CommonMethod.getDayOfMonth(System.currentTimeMillis()) - 1 : 8) :
                CommonMethod.getDaysOfMonth(currentTimeMillis) - 1); // 设置X轴方向有几个点，把X轴平分几份
        // Renders only after every paint, range and data set above has been applied.
        mChartView.show(); // 立即渲染
        mYAxisView = (ChartYAxisView) findViewById(R.id.y_axis);
        mYAxisView.setAxisLinePaint(axisLinePaint);
        mYAxisView.setLabelType(1);
        Bitmap[] bitmaps = new Bitmap[] // Y轴要绘制的图片
                {
                        BitmapFactory.decodeResource(getResources(), R.drawable.chart_good),
                        BitmapFactory.decodeResource(getResources(), R.drawable.chart_normal),
                        BitmapFactory.decodeResource(getResources(), R.drawable.chart_bad), };
        mYAxisView.setBitmaps(bitmaps); // 设置图片
        mYAxisView.show(); // 立即渲染

        mBtnClose = (ImageButton) findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mChartScrollView = (HorizontalScrollView) findViewById(R.id.chart_scroll_view);

        // Runs once on the main thread 500 ms after onCreate; only in the current month after day
        // 2 does it move the scroll view to its right end.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CommonMethod.isCurrentMonth(currentTimeMillis) && CommonMethod.getDayOfMonth(currentTimeMillis) > 2) {
                    mChartScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }
        }, 500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action; every other item goes to the superclass.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public String getActiveShortName() {
		return "ec_act";
	}
}
