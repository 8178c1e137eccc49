/*
 * Draws a radio button as a time-range label, with "HH:mm-HH:mm" text centred inside a rounded
 * outline instead of the standard radio drawing. setTimeMillis stores the two times and formats
 * the text. onMeasure sizes the view from that text plus fixed padding, and onDraw paints the text
 * and outline in a colour chosen from the enabled and checked state. Until setTimeMillis is
 * called, the text is the fixed default range.
 */
package com.lannozo.superapp4doctor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.lannozo.superapp4doctor.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PeriodRadioButton extends RadioButton {

    private Paint mPaint;
    private Rect mRect;
    private RectF mRectF;
    private float mTextSize = getResources().getDimension(R.dimen.appointment_period_button_text_size);
    private long mStartTime;
    private long mEndTime;
    private float mRadius = 3f;
    private int mVerPadding = (int) getResources().getDimension(R.dimen.appointment_period_bg_padding);
    private int mHorPadding = (int) getResources().getDimension(R.dimen.appointment_period_bg_padding);
    private int mStrokeWidth = 2;
    private int mHighlightColor = getResources().getColor(R.color.text_blue);
    private String mText = "09:00-10:00";
    private SimpleDateFormat mTimeFormat;

    public PeriodRadioButton(Context context) {
        super(context);
        init();
    }

    public PeriodRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PeriodRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mRect = new Rect();
        mRectF = new RectF();
        // Formats hours in 24-hour form with minutes in the default time zone, so times at nine
        // and ten local give "09:00-10:00".
        mTimeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
    }

    public void setTimeMillis(long startTimeMillis, long endTimeMillis) {
        mStartTime = startTimeMillis;
        mEndTime = endTimeMillis;
        mText = String.format("%s-%s", mTimeFormat.format(new Date(startTimeMillis)),
                mTimeFormat.format(new Date(endTimeMillis)));
    }

    public long getStartTimeMillis() {
        return mStartTime;
    }

    public long getEndTimeMillis() {
        return mEndTime;
    }

    public String getPeriodText() {
        return mText;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sets the standard size first, which is then replaced by the text size plus
        // mHorPadding on both sides, mVerPadding above and below, and the view's own padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mPaint.setTextSize(mTextSize);
        mPaint.getTextBounds(mText, 0, mText.length(), mRect);
        int width = (int) mPaint.measureText(mText); // 获取文字宽度
        int height = mRect.height(); // 获取文字高度
        width += mHorPadding * 2;
        width += getPaddingLeft();
        width += getPaddingRight();
        height += mVerPadding * 2;
        height += getPaddingTop();
        height += getPaddingBottom();

        // resolveSize lets an exact spec, or a smaller AT_MOST limit, override the text-based
        // size.
        height = resolveSize(height, heightMeasureSpec);
        width = resolveSize(width, widthMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so only this text and outline appear; the paint is reset so
        // no style from the outline pass carries into the text.
        mPaint.reset();
        // Disabled takes precedence over checked: a disabled button is light grey, an enabled and
        // checked one uses the highlight colour, and any other is grey.
        mPaint.setColor(isEnabled() ? (isChecked() ? mHighlightColor : Color.GRAY) : Color.LTGRAY);
        mPaint.setTextSize(mTextSize);
        float textWidth = mPaint.measureText(mText); // 获取文字宽度
        mPaint.getTextBounds(mText, 0, mText.length(), mRect);
        // x centres the text horizontally: a width of 200 with no padding and text 80 wide gives
        // 100 - 40 = 60. y is the baseline, half the text-bounds height below the centre, so the
        // glyphs sit about centred vertically.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 - textWidth / 2; // 以PeriodRadioButton中点为基准点，x向左移动一半字符串长度
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2 + (mRect.height() / 2);
        canvas.drawText(mText, x, y, mPaint);

        mPaint.reset();
        mPaint.setColor(isEnabled() ? (isChecked() ? mHighlightColor : Color.GRAY) : Color.LTGRAY);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        // The outline surrounds the text bounds by the padding on each side and is pulled inward
        // by the stroke width, so the stroke stays inside the padded area.
        mRectF.left = x - mHorPadding + mStrokeWidth;
        mRectF.top = y - mRect.height() - mVerPadding + mStrokeWidth;
        mRectF.right = x + textWidth + mHorPadding - mStrokeWidth;
        mRectF.bottom = y + mVerPadding - mStrokeWidth;
        canvas.drawRoundRect(mRectF, mRadius, mRadius, mPaint);
    }
}
