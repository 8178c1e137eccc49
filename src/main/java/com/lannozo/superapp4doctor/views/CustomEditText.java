package com.lannozo.superapp4doctor.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Search field. A tap that starts and ends on the left or right compound drawable (the search
 * icon) is reported through OnSearchClickListener.onSearchClick and consumed, so no click follows.
 * Focus changes are reported through OnSearchClickListener.onFocusChange. When the layout sets no
 * compound drawable, a search icon is put on the left.
 */
public class CustomEditText extends EditText {

    private static final int NO_ICON = 0;
    private static final int LEFT_ICON = 1;
    private static final int RIGHT_ICON = 2;

    private OnSearchClickListener mOnSearchClickListener;
    /** Which icon the current gesture went down on, or NO_ICON. */
    private int mPressedIcon = NO_ICON;

    public interface OnSearchClickListener {
        void onSearchClick(View view);

        void onFocusChange(boolean hasFocus);
    }

    public CustomEditText(Context context) {
        super(context);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (!hasCompoundDrawable(getCompoundDrawables())
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                || !hasCompoundDrawable(getCompoundDrawablesRelative()))) {
            Drawable icon = getResources().getDrawable(android.R.drawable.ic_menu_search);
            if (icon != null) {
                // Sized to the text so it does not stretch a single-line field.
                int size = (int) (getTextSize() * 1.4f);
                icon.setBounds(0, 0, size, size);
                setCompoundDrawables(icon, null, null, null);
                setCompoundDrawablePadding(size / 4);
            }
        }
    }

    private static boolean hasCompoundDrawable(Drawable[] drawables) {
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                return true;
            }
        }
        return false;
    }

    public void setOnSearchClickListener(OnSearchClickListener listener) {
        mOnSearchClickListener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (mOnSearchClickListener != null) {
            mOnSearchClickListener.onFocusChange(focused);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnSearchClickListener != null) {
            int icon = findIconAt(event.getX(), event.getY());
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mPressedIcon = icon;
                    if (icon != NO_ICON) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mPressedIcon != NO_ICON) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mPressedIcon != NO_ICON) {
                        boolean sameIcon = (icon == mPressedIcon);
                        mPressedIcon = NO_ICON;
                        if (sameIcon) {
                            mOnSearchClickListener.onSearchClick(this);
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (mPressedIcon != NO_ICON) {
                        mPressedIcon = NO_ICON;
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * The left icon area runs from the left edge to the start of the text, the right one from the
     * end of the text to the right edge. Each counts only when that drawable is set.
     */
    private int findIconAt(float x, float y) {
        if (y < 0 || y > getHeight()) {
            return NO_ICON;
        }
        Drawable[] drawables = getCompoundDrawables();
        if (drawables[0] != null && x >= 0 && x <= getCompoundPaddingLeft()) {
            return LEFT_ICON;
        }
        if (drawables[2] != null && x >= getWidth() - getCompoundPaddingRight() && x <= getWidth()) {
            return RIGHT_ICON;
        }
        return NO_ICON;
    }
}
