package com.lannozo.superapp4doctor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * Vertical index bar with the letters A to Z followed by "#". Touching or sliding over it reports
 * each newly touched letter once. "#" stands for every name that does not start with a letter,
 * which is how the contact adapters' getPositionForSection treat it.
 *
 * While touched, the bar darkens and, if the screen has a TextView with id tv_alphabet, shows the
 * letter in it; that view is hidden again when the finger lifts.
 */
public class QuickAlphabeticBar extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private static final int TEXT_SIZE_SP = 12;
    private static final int TEXT_COLOR = 0xFF666666;
    private static final int TOUCHED_TEXT_COLOR = 0xFF2E9BF0;
    private static final int TOUCHED_BACKGROUND_COLOR = 0x22000000;
    private static final String OVERLAY_ID_NAME = "tv_alphabet";

    private OnTouchingLetterChangedListener mOnTouchingLetterChangedListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mTextSize;
    /** Index of the letter under the finger, or -1 when the bar is not touched. */
    private int mChoose = -1;
    private Drawable mNormalBackground;
    private TextView mOverlay;

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public QuickAlphabeticBar(Context context) {
        super(context);
        init();
    }

    public QuickAlphabeticBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mOnTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wantedWidth = (int) (mTextSize * 1.8f) + getPaddingLeft() + getPaddingRight();
        int wantedHeight = (int) (mTextSize * 1.5f * LETTERS.length) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    private float getSlotHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = getSlotHeight();
        if (slot <= 0) {
            return;
        }
        // Letters shrink when the bar is too short for the normal size.
        mPaint.setTextSize(Math.min(mTextSize, slot * 0.9f));
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float baselineOffset = (slot - fm.ascent - fm.descent) / 2;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mChoose ? TOUCHED_TEXT_COLOR : TEXT_COLOR);
            canvas.drawText(LETTERS[i], x, getPaddingTop() + slot * i + baselineOffset, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mNormalBackground = getBackground();
                setBackgroundDrawable(new ColorDrawable(TOUCHED_BACKGROUND_COLOR));
                chooseLetterAt(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                chooseLetterAt(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundDrawable(mNormalBackground);
                mNormalBackground = null;
                mChoose = -1;
                showOverlay(null);
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Positions above the first letter count as the first letter and below the last as the last.
     */
    private void chooseLetterAt(float y) {
        float slot = getSlotHeight();
        if (slot <= 0) {
            return;
        }
        int index = (int) ((y - getPaddingTop()) / slot);
        if (index < 0) {
            index = 0;
        } else if (index >= LETTERS.length) {
            index = LETTERS.length - 1;
        }
        if (index != mChoose) {
            mChoose = index;
            showOverlay(LETTERS[index]);
            if (mOnTouchingLetterChangedListener != null) {
                mOnTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
            }
            invalidate();
        }
    }

    /**
     * Shows letter in the tv_alphabet view nearest up the parent chain, or hides it for null.
     */
    private void showOverlay(String letter) {
        TextView overlay = findOverlay();
        if (overlay == null) {
            return;
        }
        if (letter == null) {
            overlay.setVisibility(View.GONE);
        } else {
            overlay.setText(letter);
            overlay.setVisibility(View.VISIBLE);
        }
    }

    private TextView findOverlay() {
        if (mOverlay != null) {
            return mOverlay;
        }
        // Looked up by name, so the bar does not depend on which layout declares the id.
        int id = getResources().getIdentifier(OVERLAY_ID_NAME, "id", getContext().getPackageName());
        if (id == 0) {
            return null;
        }
        ViewParent parent = getParent();
        while (parent instanceof View) {
            View found = ((View) parent).findViewById(id);
            if (found instanceof TextView) {
                mOverlay = (TextView) found;
                return mOverlay;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mOverlay = null;
    }
}
