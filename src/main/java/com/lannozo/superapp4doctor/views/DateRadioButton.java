/*
 * Radio button drawn as a day-of-month number above a weekday name, in place of the usual check
 * mark and label. setTimeMillis sets both strings from a timestamp. onMeasure sizes the view
 * around them and computes the circle radius that onDraw reuses, so drawing depends on measurement
 * having run. When checked, the number is white inside a filled circle and the weekday takes the
 * circle's colour; otherwise the number is black and the weekday gray.
 */
package com.lannozo.superapp4doctor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.lannozo.superapp4doctor.R;

import java.util.Calendar;

public class DateRadioButton extends RadioButton {
    private Paint mPaint;
    private Calendar mCalendar;

    private float mDateTextSize = getResources().getDimension(R.dimen.appointment_date_button_text_size);
    private float mWeekTextSize = getResources().getDimension(R.dimen.contact_name_font_size);
    private float mDatePadding = getResources().getDimension(R.dimen.appointment_date_bg_padding);
    /**
     * Pixel gap between the date circle and the weekday text, used when measuring.
     */
    private float mInnerPadding = 5f;

    private float mDateRadius;
    private int mDateCircleColor = getResources().getColor(R.color.text_blue);

    /**
     * Placeholder texts shown until setTimeMillis is called.
     */
    private String mDate = "22";
    private String mWeek = "Monday";

    private Rect mRect;

    public DateRadioButton(Context context) {
        super(context);
        init();
    }

    public DateRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mRect = new Rect();
        mCalendar = Calendar.getInstance();
    }

    public void setTimeMillis(long timeMillis) {
        mCalendar.setTimeInMillis(timeMillis);
        String[] weekArr = getResources().getStringArray(R.array.week_name);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so R.array.week_name must list
        // Sunday first; Wednesday gives 4, which is index 3. If the array is shorter, the previous
        // weekday text is kept.
        int weekIndex = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        if(weekIndex >= 0 && weekIndex < weekArr.length ) {
            mWeek = weekArr[weekIndex];
        }
        mDate = String.valueOf(mCalendar.get(Calendar.DATE));
    }

    public long getTimeMillis() {
        return mCalendar.getTimeInMillis();
    }

    public String getDate() {
        return mDate;
    }

    public String getWeekDay() {
        return mWeek;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width, height;

        mPaint.setTextSize(mDateTextSize);
        mPaint.getTextBounds(mDate, 0, mDate.length(), mRect);
        // The radius is half the larger of the number's width and height, plus padding. Text 30 px
        // wide and 24 px high with 10 px padding gives 25, a 50 px circle. The value is stored for
        // onDraw.
        mDateRadius = Math.max(mPaint.measureText(mDate), mRect.height() )/2 + mDatePadding;

        mPaint.setTextSize(mWeekTextSize);
        mPaint.getTextBounds(mWeek, 0, mWeek.length(), mRect);
        // The width fits the wider of the circle and the weekday. The height stacks the circle, a
        // 5 px gap and the weekday height, plus padding on each side; resolveSize then applies the
        // parent's constraints.
        width = (int)Math.max(mDateRadius * 2, mPaint.measureText(mWeek)) + getPaddingLeft() + getPaddingRight();
        height = (int)(mDateRadius * 2 + mInnerPadding + mRect.height() + getPaddingTop() + getPaddingBottom());

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clears the text size left by onMeasure; each branch sets its own.
        mPaint.reset();

        if(isChecked()) {
            mPaint.setColor(mDateCircleColor);
            mPaint.setStyle(Paint.Style.FILL);

            float x, y;
            x = (getPaddingLeft()
                    + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2);
            y = (getPaddingTop() + mDateRadius);
            canvas.drawCircle(x, y, mDateRadius, mPaint);

            mPaint.reset();
            mPaint.setTextSize(mDateTextSize);
            mPaint.getTextBounds(mDate, 0, mDate.length(), mRect);

            x -= (mPaint.measureText(mDate) / 2);
            // Moving the baseline down by half the text's bound height centres the number
            // vertically on the circle, and subtracting half its width centres it horizontally.
            y += mRect.height() / 2;

            mPaint.setColor(Color.WHITE);
            mPaint.setTypeface(Typeface.SANS_SERIF);
            mPaint.setAntiAlias(true);
            canvas.drawText(mDate, x, y, mPaint);

            mPaint.reset();
            mPaint.setColor(mDateCircleColor);
            mPaint.setTextSize(mWeekTextSize);
            x = (getWidth() - mPaint.measureText(mWeek))/2;
            // The weekday baseline sits 5 px above the bottom padding in both states.
            y = (getHeight() - getPaddingBottom() - 5);
            canvas.drawText(mWeek, x, y, mPaint);
        } else {
            mPaint.setTextSize(mDateTextSize);
            mPaint.setColor(Color.BLACK);
            mPaint.getTextBounds(mDate, 0, mDate.length(), mRect);
            float x, y;
            x = (getPaddingLeft()
                    + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2);
            x -= mPaint.measureText(mDate) / 2;
            y = (getPaddingTop() + mDateRadius + mRect.height()/2);
            canvas.drawText(mDate, x, y, mPaint);

            mPaint.reset();
            mPaint.setTextSize(mWeekTextSize);
            mPaint.setColor(Color.GRAY);
            x = (getWidth() - mPaint.measureText(mWeek))/2;
            y = (getHeight() - getPaddingBottom() - 5);
            canvas.drawText(mWeek, x, y, mPaint);
        }
    }
}
