package com.lannozo.superapp4doctor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that reports a long press and a single tap anywhere inside it. The gestures are read
 * in dispatchTouchEvent, so they are seen even when a child (for example a ZoomImageView) consumes
 * the touches. A long press is not also reported as a tap, and a gesture with a second finger is
 * neither.
 */
public class CustomFrameLayout extends FrameLayout {

    private GestureDetector mGestureDetector;
    private OnLongPressListener mLongPressListener;
    private OnSingleTapUpListener mSingleTapUpListener;

    public interface OnLongPressListener {
        void onLongPress();
    }

    public interface OnSingleTapUpListener {
        void onSingleTapUp();
    }

    public CustomFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mSingleTapUpListener != null) {
                    mSingleTapUpListener.onSingleTapUp();
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mLongPressListener != null) {
                    mLongPressListener.onLongPress();
                }
            }
        });
        // No double-tap listener, so a tap is reported at once instead of after the double-tap
        // timeout.
        mGestureDetector.setOnDoubleTapListener(null);
    }

    public void setLongPressListener(OnLongPressListener listener) {
        mLongPressListener = listener;
    }

    public void setSingleTapUpListener(OnSingleTapUpListener listener) {
        mSingleTapUpListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Keeps the rest of the gesture coming to this layout when no child takes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return true;
    }
}
