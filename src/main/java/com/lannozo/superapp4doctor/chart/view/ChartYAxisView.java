/*
 * Draws a vertical axis line with tick marks and a column of labels, either bitmaps or strings.
 * Its defaults of 6 rows, 30dp spacing and a 5dp top margin are the same as ChartView's, so the
 * axis length and ticks line up with that grid. Setters convert dp to px and store the result;
 * show posts a redraw, and onMeasure sizes the view from the axis position and row count.
 */
package com.lannozo.superapp4doctor.chart.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lannozo.superapp4doctor.utils.CommonMethod;

public class ChartYAxisView extends RelativeLayout {
    private static final String TAG = ChartYAxisView.class.getSimpleName();

    /**
     * Selects which of bitmaps or strings onDraw renders.
     */
    public static final int LABEL_TYPE_BITMAP = 1;
    public static final int LABEL_TYPE_STRING = 2;

    /**
     * One paint per string label, indexed like strings.
     */
    private LabelPaint[] labelPaints;

    private int mRow = 6;
    private float ySpace = CommonMethod.fromDpToPx(30);
    private float yBase = CommonMethod.fromDpToPx(5);
    private float xBase =  CommonMethod.fromDpToPx(0);
    /**
     * x of the axis line, measured from xBase.
     */
    private float YAxisBase = CommonMethod.fromDpToPx(50);
    /**
     * Length of each tick, extending left from the axis.
     */
    private float YLabelSize = CommonMethod.fromDpToPx(5);
    /**
     * The first label sits at xBase + LabelXBase, LabelYBase. Each later one is LabelSpace lower,
     * independent of ySpace.
     */
    private float LabelXBase = CommonMethod.fromDpToPx(17);
    private float LabelYBase = CommonMethod.fromDpToPx(25);
    private float LabelSpace = CommonMethod.fromDpToPx(60);
    private Paint mAxisLinePaint;
    private int labelType = LABEL_TYPE_BITMAP;
    private Bitmap[] bitmaps;
    private String[] strings;
    Context mContext;

    public static class LabelPaint{
        public Paint paint;
    }

    public ChartYAxisView(Context context) {
        super(context);
        this.mContext = context;
        init(); }

    public ChartYAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public void setLabelPaints(LabelPaint[] labelPaints) {
        this.labelPaints = labelPaints;
    }

    public void setYSpace(float dpValue){this.ySpace = CommonMethod.fromDpToPx(dpValue);}

    public void setLabelType(int labelType) {
        this.labelType = labelType;
    }

    public void setBitmaps(Bitmap[] bitmaps) {
        this.bitmaps = bitmaps;
    }

    public void setStrings(String[] strings) {
        this.strings = strings;
    }

    public void setRow(int row){this.mRow = row;}

    public void setYAxisTopMargin(float dpValue){this.yBase = CommonMethod.fromDpToPx(dpValue);}

    public void setLabelTopMargin(float dpValue){this.LabelYBase = CommonMethod.fromDpToPx(dpValue);}

    public void setLabelLeftMargin(float dpValue) {
        this.LabelXBase = CommonMethod.fromDpToPx(dpValue);
    }

    public void setLabelSpace(float dpValue){this.LabelSpace = CommonMethod.fromDpToPx(dpValue);}

    public void setLeftMargin(float dpValue){this.xBase = CommonMethod.fromDpToPx(dpValue);}

    public void setYAxisPosition(float dpValue){
        this.YAxisBase = CommonMethod.fromDpToPx(dpValue);
    }

    public void setSegmentLength(float dpValue){this.YLabelSize = CommonMethod.fromDpToPx(dpValue);}

    public void setAxisLinePaint(Paint axisLinePaint) {this.mAxisLinePaint = axisLinePaint;}

    /**
     * ViewGroups skip onDraw by default; this enables it.
     */
    private void init(){setWillNotDraw(false);}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //draw Y axis
        Path axisPath = new Path();
        axisPath.moveTo(xBase + YAxisBase, yBase);
        axisPath.lineTo(xBase + YAxisBase, yBase + mRow * ySpace);
        canvas.drawPath(axisPath,mAxisLinePaint);
        //draw tick marks on every other row, starting from row 1
        for (int i = 1; i < mRow; i+=2) {
            Path labelPath = new Path();
            labelPath.moveTo(xBase + YAxisBase - YLabelSize,yBase + i * ySpace);
            labelPath.lineTo(xBase + YAxisBase,yBase + i * ySpace);
            canvas.drawPath(labelPath,mAxisLinePaint);
        }
        //draw Axis text
        if (LABEL_TYPE_BITMAP == labelType && bitmaps != null) {

            for (int i = 0; i < bitmaps.length; i++) {
                // Each bitmap's top-left corner goes at the label point, drawn with a null paint.
                canvas.drawBitmap(bitmaps[i],xBase + LabelXBase,LabelYBase + LabelSpace * i,null);
            }

        } else if (LABEL_TYPE_STRING == labelType && strings != null) {

            for (int i = 0; i < strings.length; i++) {
                // The y is the text baseline, and labelPaints needs at least strings.length
                // elements. A label type that matches neither branch, or a null array, draws no
                // labels.
                canvas.drawText(strings[i], xBase + LabelXBase, LabelYBase + LabelSpace * i, labelPaints[i].paint);
            }
        }
    }

    public void show(){display();}

    private void display(){
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is the axis x plus the stroke width, which counts as 0 when no axis paint is set.
        // With defaults that is 50dp plus the stroke.
        int width = (int) ((mAxisLinePaint==null?0:mAxisLinePaint.getStrokeWidth()) + (YAxisBase + xBase));
        // With defaults the height is 6·30 + 5 + 8 = 193dp. The measure specs are ignored.
        int height = (int) (mRow * ySpace + yBase + CommonMethod.fromDpToPx(8));

        setMeasuredDimension(width, height);
    }

}
