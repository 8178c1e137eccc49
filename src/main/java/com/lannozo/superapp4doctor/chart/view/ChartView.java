/*
 * Draws a line chart with grid lines, per-point circles and x labels, and moves a tip view and
 * marker image to the touched point. Callers set paints, the value range and spacing first, then
 * call addData, which derives the pixels-per-value scale and places each ChartEntry through
 * calcXY; show posts a redraw. onDraw draws grid, segments and labels, then circles, recording
 * each circle centre in a list. The touch listener searches that list for the nearest point, then
 * repositions the tip and marker views and requests a layout.
 */
package com.lannozo.superapp4doctor.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannozo.superapp4doctor.chart.model.ChartSet;
import com.lannozo.superapp4doctor.utils.CommonMethod;

import java.util.ArrayList;
import java.util.List;

public class ChartView extends RelativeLayout {
    private static final String TAG = ChartView.class.getSimpleName();

    /**
     * One entry per data point, indexed by entry position in onDraw and in the touch handler.
     */
    private PointPaint[] pointPaints;
    private XLabelPaint[] xLabelPaints;
    private int mRow = 6;
    /**
     * Index of the last column. It sets the measured width and triggers the edge adjustments for
     * the last point and the last two tip positions.
     */
    private int mColumn = 0;
    /**
     * Extra height below the grid for x labels.
     */
    private float yFillSize = CommonMethod.fromDpToPx(30);
    private float xSpace = CommonMethod.fromDpToPx(66);
    private float ySpace = CommonMethod.fromDpToPx(30);
    /**
     * Top offset of the grid; xBase below is the x of column 0.
     */
    private float yBase = CommonMethod.fromDpToPx(5);
    private float xBase = CommonMethod.fromDpToPx(51);
    /**
     * The label's x is the point x minus labelXBase; its baseline sits labelYBase below the bottom
     * grid line.
     */
    private float labelXBase = CommonMethod.fromDpToPx(23);
    private float labelYBase = CommonMethod.fromDpToPx(25);
    /**
     * Extra width to the right of the last column.
     */
    private float xFillSize = CommonMethod.fromDpToPx(46);
    private float maxValue;
    private float minValue;
    /**
     * Pixels per value unit, computed in addData.
     */
    private float perfYSpace;

    /**
     * Left shifts applied to the tip when the last or second-last column is selected.
     */
    private float mLastColumnAdjust = CommonMethod.fromDpToPx(50);
    private float mSecondLastColumnAdjust = CommonMethod.fromDpToPx(20);

    private Paint mLinePaint;
    private Paint mAreaPaint;
    private Paint mGridLinePaint;
    private Paint mAxisLinePaint;

    private boolean showVerticalLine = true;
    private boolean showLastVerticalLine = false;
    private boolean showHorizontalLine = true;
    private boolean showLastHorizontalLine = false;
    private boolean showFirstHorizontalLine = false;
    private boolean enableOnTouch = true;
    private int mTipResId;
    private TextView mTvTip;
    private int mSpecialPointResId;
    private ImageView mIvSpecialPoint;
    /**
     * Centre of the selected circle, used to place both the tip and the marker.
     */
    private float mSelectedX;
    private float mSelectedY;

    ChartSet data;
    /**
     * Rebuilt on every onDraw with one record per drawn circle ring.
     */
    private List<CoordinateAndDataRelation> mCoordinateAndDataRelationList;

    /**
     * Parallel lists: ring k is drawn with paints[k] at radius radii[k] in dp. Extra items in the
     * longer list are ignored.
     */
    public static class PointPaint {
        public List<Paint> paints;
        public List<Float> radii;
    }

    public static class XLabelPaint {
        public Paint paint;
    }

    public ChartView(Context context) {
        super(context);

        init();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setLinePaint(Paint linePaint) {
        mLinePaint = linePaint;
    }

    public void setAreaPaint(Paint areaPaint) {
        mAreaPaint = areaPaint;
    }

    public void setGridLinePaint(Paint gridLinePaint) {
        mGridLinePaint = gridLinePaint;
    }

    public void setAxisLinePaint(Paint axisLinePaint) {
        mAxisLinePaint = axisLinePaint;
    }

    public void setPointPaints(PointPaint[] lst) {
        pointPaints = lst;
    }

    public void setXLabelPaints(XLabelPaint[] xLabelPaints) {
        this.xLabelPaints = xLabelPaints;
    }

    public void setLastColumnAdjust(float lastColumnAdjust) {
        mLastColumnAdjust = lastColumnAdjust;
    }

    public void setSecondLastColumnAdjust(float secondLastColumnAdjust) {
        mSecondLastColumnAdjust = secondLastColumnAdjust;
    }

    public void addData(ChartSet data){
        // Example: maxValue 100, minValue 40, six rows of 30dp give 180dp / 60 = 3dp per unit. A
        // range of 0.001 or less sets the scale to 0, which puts every non-missing point on the
        // top grid line. Call setMaxValue, setMinValue, setRow and the spacing setters before this
        // method, because their values are read here and in calcXY.
        if(Math.abs(maxValue - minValue) > 0.001f) {
            perfYSpace = (mRow * ySpace) / (maxValue - minValue);
        } else {
            perfYSpace = 0;
        }
        this.data = data;
        // The old marker position no longer matches the new coordinates.
        if (mIvSpecialPoint != null) {
            mIvSpecialPoint.setVisibility(View.GONE);
        }
        calcXY();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setShowVerticalLine(boolean showVerticalLine) {
        this.showVerticalLine = showVerticalLine;
    }

    public void setShowHorizontalLine(boolean showHorizontalLine) {
        this.showHorizontalLine = showHorizontalLine;
    }

    public void setShowLastVerticalLine(boolean showLastVerticalLine) {
        this.showLastVerticalLine = showLastVerticalLine;
    }

    public void setShowLastHorizontalLine(boolean showLastHorizontalLine) {
        this.showLastHorizontalLine = showLastHorizontalLine;
    }

    public void setShowFirstHorizontalLine(boolean showFirstHorizontalLine) {
        this.showFirstHorizontalLine = showFirstHorizontalLine;
    }

    public void setYSpace(float dpValue) {
        this.ySpace = CommonMethod.fromDpToPx(dpValue);
    }

    public float getYSpace() {
        return ySpace;
    }

    public void setXSpace(float dpValue) {
        this.xSpace = CommonMethod.fromDpToPx(dpValue);
    }

    public void setXLabelSize(float dpValue) {
        this.yFillSize = CommonMethod.fromDpToPx(dpValue);
    }

    public void setXLabelTopMargin(float dpValue) {
        this.labelYBase = CommonMethod.fromDpToPx(dpValue);
    }

    public void setXLabelMoveLeft(float dpValue) {
        this.labelXBase = CommonMethod.fromDpToPx(dpValue);
    }

    public void setYLabelSize(float dpValue) {
        this.xBase = CommonMethod.fromDpToPx(dpValue);
    }

    public void setRightMargin(float dpValue) {
        this.xFillSize = CommonMethod.fromDpToPx(dpValue);
    }

    public void setTopMargin(float dpValue) {
        this.yBase = CommonMethod.fromDpToPx(dpValue);
    }

    public void enableOnTouch(boolean onTouch) {
        this.enableOnTouch = onTouch;
    }

    public int getTipResId() {
        return mTipResId;
    }

    public void setTipResId(int tipResId) {
        this.mTipResId = tipResId;
        // The lookup searches this layout's children, so the tip view must already be inside it.
        // Without a match mTvTip stays null and no tip is shown.
        mTvTip = (TextView) this.findViewById(mTipResId);
    }

    public int getSpecialPointResId() {
        return mSpecialPointResId;
    }

    public void setSpecialPointResId(int specialPointResId) {
        this.mSpecialPointResId = specialPointResId;
        mIvSpecialPoint = (ImageView) this.findViewById(mSpecialPointResId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d(TAG, "onMeasure:widthMeasureSpec=" + widthMeasureSpec + ", heightMeasureSpec=" + heightMeasureSpec);

        // The measure specs are ignored. Example with defaults and mColumn 6: width 6·66 + 46 + 51
        // = 493dp, height 6·30 + 30 + 5 = 215dp.
        int width = (int) (mColumn * xSpace + xFillSize + xBase);
        int height = (int) (mRow * ySpace + yFillSize + yBase);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first loop draws grid, segments and labels. Circles come in a second loop so they
        // sit on top of the lines.
        int length = data.size();
        mCoordinateAndDataRelationList = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            float x = data.getEntry(i).getX();
            float y = data.getEntry(i).getY();
            float value = data.getEntry(i).getValue();

            //***draw vertical grid line***
            //no vertical line at the first point
            if (showVerticalLine && i != 0) {
                Path verPath = new Path();
                verPath.moveTo(x, yBase);
                verPath.lineTo(x, mRow * ySpace + yBase);
                canvas.drawPath(verPath, mGridLinePaint);
            }
            // With showVerticalLine also on, this line repeats the one just drawn.
            if (showLastVerticalLine && i == mColumn) {
                Path verPath = new Path();
                verPath.moveTo(x, yBase);
                verPath.lineTo(x, mRow * ySpace + yBase);
                canvas.drawPath(verPath, mGridLinePaint);
            }


            // Grid pieces and segments run from each point to the next, so the last point starts
            // none.
            if (i != length - 1) {
                float nextX = data.getEntry(i + 1).getX();
                float nextY = data.getEntry(i + 1).getY();
                float nextValue = data.getEntry(i + 1).getValue();
                //***draw horizontal grid line***
                //draw horizontal line from this point's x to the next point's x
                //draw mRow+1 lines, last one use axis line

                if (showHorizontalLine) {
                    // j runs 0..mRow, giving mRow+1 lines. The bottom one uses the axis paint.
                    for (int j = 0; j <= mRow; j++) {
                        Path horPath = new Path();
                        Paint paint = mGridLinePaint;
                        if (j == mRow) {
                            paint = mAxisLinePaint;
                        }
                        horPath.moveTo(x, j * ySpace + yBase);
                        horPath.lineTo(nextX, j * ySpace + yBase);
                        canvas.drawPath(horPath, paint);
                    }
                }

                // The top and bottom lines can be drawn on their own, and are drawn a second time
                // when showHorizontalLine is also on.
                if (showFirstHorizontalLine) {
                    Path horPath = new Path();
                    Paint paint = mGridLinePaint;
                    horPath.moveTo(x, 0 * ySpace + yBase);
                    horPath.lineTo(nextX, 0 * ySpace + yBase);
                    canvas.drawPath(horPath, paint);
                }

                if (showLastHorizontalLine) {
                    Path horPath = new Path();
                    Paint paint = mAxisLinePaint;
                    horPath.moveTo(x, mRow * ySpace + yBase);
                    horPath.lineTo(nextX, mRow * ySpace + yBase);
                    canvas.drawPath(horPath, paint);
                }
                //***draw line chart***
                //draw line start from i point to next point if these two points are marked as significant data
                if ((Math.abs(value - data.getNonValue()) > 0.01f) && (Math.abs(nextValue - data.getNonValue()) > 0.01f)) {
                    Path path = new Path();
                    path.moveTo(x, y);
                    path.lineTo(nextX, nextY);
                    canvas.drawPath(path, mLinePaint);

                    if (mAreaPaint != null) {
                        // Closed quad from the segment down to the bottom grid line, filled with
                        // the area paint.
                        Path areaPath = new Path();
                        areaPath.moveTo(x, y);
                        areaPath.lineTo(nextX, nextY);
                        areaPath.lineTo(nextX, mRow * ySpace + yBase);
                        areaPath.lineTo(x, mRow * ySpace + yBase);
                        canvas.drawPath(areaPath, mAreaPaint);
                    }
                }
            }
            // xLabelPaints needs at least one element per entry.
            Paint textPaint = xLabelPaints[i].paint;
            canvas.drawText(data.getEntry(i).getLabel(), x - labelXBase, (yBase + ySpace * mRow) + labelYBase, textPaint);
        }

        for (int i = 0; i < length; i++) {
            float x = data.getEntry(i).getX();
            float y = data.getEntry(i).getY();
            float value = data.getEntry(i).getValue();
            //***draw display data point***
            //draw circles only for significant data
            if (Math.abs(value - data.getNonValue()) > 0.01f) {
                PointPaint pointPaint = pointPaints[i]; //get point paint by current position
                float r;
                // A point with no paints or radii draws nothing and records nothing.
                int size = Math.min(pointPaint.paints.size(), pointPaint.radii.size());
                // Shifts the circle inward by its first radius so it stays inside the grid. Radius
                // 3 moves column 0 right by 3dp and column mColumn left by 3dp. Only the drawn x
                // changes; the stored entry keeps its own x.
                if (size > 0) { //adjust x to make point entire in grid
                    r = pointPaint.radii.get(0); //use the first radius
                    if (i == 0) { //first column adjust
                        x += CommonMethod.fromDpToPx(r);
                    } else if (mColumn == i) { //last column adjust
                        x -= CommonMethod.fromDpToPx(r);
                    }
                }

                for (int k = 0; k < size; k++) {
                    Paint paint = pointPaint.paints.get(k);
                    r = pointPaint.radii.get(k);
                    canvas.drawCircle(x, y, CommonMethod.fromDpToPx(r), paint);

                    // Each ring gets a record with the same centre. The touch search's strict
                    // inequalities never match two equal x values, so duplicates only advance the
                    // pair.
                    CoordinateAndDataRelation coordinateAndDataRelation = new CoordinateAndDataRelation();
                    coordinateAndDataRelation.x = x;
                    coordinateAndDataRelation.y = y;
                    coordinateAndDataRelation.position = i;
                    mCoordinateAndDataRelationList.add(coordinateAndDataRelation);
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void calcXY(){
        // x = xBase + i·xSpace, for example column 2 → 51 + 132 = 183dp.
        for (int i=0; i<data.size(); i++){
            // i --> column index
            float value = data.getEntry(i).getValue();
            if (Math.abs(value - data.getNonValue()) < 0.001f) {
                // Missing points go six rows below yBase, which is the bottom grid line at the
                // default of six rows.
                data.getEntry(i).setX(xBase + i * xSpace).setY(yBase + ySpace * 6);
            } else {
                // Distance below the top line grows with distance from maxValue. Value 70 with max
                // 100 at 3px per unit lands 90px below yBase.
                data.getEntry(i).setX(xBase + i * xSpace).setY(yBase + Math.abs(value - maxValue)* perfYSpace);
            }
        }
    }

    public void show(){
        display();
    }

    private void display(){
        // postInvalidate queues an onDraw and can be called from threads other than the UI thread.
        postInvalidate();
    }

    private void init(){
        // ViewGroups skip onDraw by default; this enables it.
        setWillNotDraw(false);
        // An empty set lets onDraw run before addData.
        data = new ChartSet(-1);
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (enableOnTouch) {
                    int position = -1;
                    CoordinateAndDataRelation firstCoordinateAndDataRelation = null;
                    CoordinateAndDataRelation secondCoordinateAndDataRelation = null;
                    // Walks consecutive recorded centres as pairs and stops at the first pair
                    // whose x values strictly enclose the touch. Touches left of the first point,
                    // right of the last, or exactly on a point's x select nothing.
                    for (int i = 0; i < mCoordinateAndDataRelationList.size(); i++) {
                        CoordinateAndDataRelation coordinateAndDataRelation = mCoordinateAndDataRelationList.get(i);
                        if (firstCoordinateAndDataRelation == null) {
                            firstCoordinateAndDataRelation = coordinateAndDataRelation;
                            continue;
                        } else {
                            secondCoordinateAndDataRelation = coordinateAndDataRelation;
                        }
                        if (event.getX() > firstCoordinateAndDataRelation.x && event.getX() < secondCoordinateAndDataRelation.x) {
                            // The closer end wins and ties go to the left. Centres at 100 and 166
                            // with a touch at 140 compare 40 > 26 and pick the right one.
                            if (event.getX() - firstCoordinateAndDataRelation.x > secondCoordinateAndDataRelation.x - event.getX()) {
                                position = secondCoordinateAndDataRelation.position;
                            } else {
                                position = firstCoordinateAndDataRelation.position;
                            }
                            mSelectedX = (event.getX() - firstCoordinateAndDataRelation.x > secondCoordinateAndDataRelation.x - event.getX()) ? secondCoordinateAndDataRelation.x : firstCoordinateAndDataRelation.x;
                            mSelectedY = (event.getX() - firstCoordinateAndDataRelation.x > secondCoordinateAndDataRelation.x - event.getX()) ? secondCoordinateAndDataRelation.y : firstCoordinateAndDataRelation.y;
                            break;
                        } else {
                            firstCoordinateAndDataRelation = secondCoordinateAndDataRelation;
                        }
                    }
                    if (position != -1 && mTvTip != null) {
                        // The value is truncated, so 72.9 shows "72".
                        mTvTip.setText(Integer.toString((int) data.getEntry(position).getValue()));
                        int marginLeft = (int)mSelectedX;
                        if (position == mColumn) {
                            marginLeft = (int) (marginLeft - mLastColumnAdjust );
                        } else if (position == mColumn - 1) {
                            marginLeft = (int) (marginLeft - mSecondLastColumnAdjust );
                        }
                        // New params hold only a left margin, so any rules set for the tip in XML
                        // are replaced.
                        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(marginLeft, 0, 0, 0);
                        mTvTip.setLayoutParams(layoutParams);
                        mTvTip.setVisibility(View.VISIBLE);
                        if (mIvSpecialPoint != null) {
                            PointPaint pointPaint = pointPaints[position]; //get paints by position
                            int layoutMarginOffset = 0;
                            if (pointPaint.radii.size() > 0) {
                                // The first radius plus 1dp, in px: half the marker's size, so the
                                // marker is centred on the point. Radius 3 gives 4dp for the 8dp marker.
                                layoutMarginOffset = (int) CommonMethod.fromDpToPx(pointPaint.radii.get(0) + 1);
                            }
                            // The cast requires the marker's params to be RelativeLayout params,
                            // which holds when it is a direct child of this view.
                            LayoutParams specialPointLayoutParams = (LayoutParams) mIvSpecialPoint.getLayoutParams();
                            specialPointLayoutParams.setMargins((int)mSelectedX - layoutMarginOffset, (int)mSelectedY - layoutMarginOffset, 0, 0);
                            mIvSpecialPoint.setLayoutParams(specialPointLayoutParams);
                            mIvSpecialPoint.setVisibility(View.VISIBLE);
                        }
                        // New margins only take effect after a layout pass.
                        requestLayout();
                    }
                    // Returning true consumes the event, so later events of the same gesture also
                    // reach this listener.
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
    /**
     * Should be the last entry's index for the width and edge adjustments to line up with the
     * points.
     */
    public ChartView setColumn(int column){
        mColumn = column;
        return this;
    }
    /**
     * The grid and measured height read this at once, but the scale and coordinates only change on
     * the next addData.
     */
    public ChartView setRow(int row){
        mRow = row;
        return this;
    }
    public int getRow() {
        return mRow;
    }

    /**
     * Centre in px of one drawn circle ring and the index of its entry.
     */
    private class CoordinateAndDataRelation {
        public float x, y;
        public int position;
    }
}
