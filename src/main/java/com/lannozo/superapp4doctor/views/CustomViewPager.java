/*
 * ViewPager whose paging can be switched on and off, or decided per touch by a listener. Without
 * an intercept listener, swiping works only after enableScroll, since the flag starts false. Once
 * a listener is set, it alone gates interception and the enable flag is ignored. A second listener
 * can replace the check for whether a child view can scroll horizontally.
 */
package com.lannozo.superapp4doctor.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CustomViewPager extends ViewPager {
    private boolean mEnableScroll;

    private OnViewPagerInterceptTouchEventListener mListener;
    private OnCanChildViewScrollListener mCanChildViewScrollListener;

    public interface OnViewPagerInterceptTouchEventListener {
        boolean onViewPagerInterceptTouchEvent(MotionEvent ev);
    }

    public interface OnCanChildViewScrollListener {
        boolean onCanChildViewScroll(int direction);
    }

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void disableScroll() {
        mEnableScroll = false;
    }

    public void enableScroll() {
        mEnableScroll = true;
    }

    public void setOnViewPagerInterceptTouchEventListener(OnViewPagerInterceptTouchEventListener listener) {
        mListener = listener;
    }

    public void setOnCanChildViewScrollListener(OnCanChildViewScrollListener listener) {
        mCanChildViewScrollListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a listener, a disabled pager returns false and leaves the event unhandled. With
        // a listener, touches always reach ViewPager, because interception has already been
        // filtered.
        if (mListener == null) {
            if (!mEnableScroll) {
                return false;
            }
            return super.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mListener == null) {
            return mEnableScroll && super.onInterceptTouchEvent(ev);
        } else {
            if (mListener.onViewPagerInterceptTouchEvent(ev)) {
                return super.onInterceptTouchEvent(ev);
            } else {
                return false;
            }
        }
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // ViewPager calls canScroll to ask whether a child under the finger can scroll by dx.
        // Returning true lets that child keep the drag instead of the pager turning pages.
        if (mCanChildViewScrollListener != null) {
            return mCanChildViewScrollListener.onCanChildViewScroll(dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
