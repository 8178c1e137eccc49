package com.lannozo.superapp4doctor.views.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel picker. Every adapter item gets a child view, stacked in adapter order, so
 * getChildAt(position) is the view of that position. All rows are as tall as the tallest one, and
 * VISIBLE_ITEMS rows show when the height is wrap_content. The selected row sits in the middle
 * between two lines.
 *
 * The wheel is dragged and flung with a finger and always comes to rest on a row; tapping a row
 * scrolls it to the middle. The row at rest becomes the selection and is reported to the
 * OnItemSelectedListener, as is a change made with setSelection. It suits short lists, such as
 * years or months, since no views are recycled.
 */
public class WheelView extends TosAdapterView<Adapter> {

    private static final int VISIBLE_ITEMS = 5;
    private static final int SNAP_DURATION_MS = 200;
    private static final int LINE_COLOR = 0xFFDDDDDD;

    private Adapter mAdapter;
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildChildren();
        }

        @Override
        public void onInvalidated() {
            rebuildChildren();
        }
    };

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private final Paint mLinePaint = new Paint();

    /** Height of every row, from the last measure. */
    private int mItemHeight;
    private float mDownY;
    private float mLastY;
    /** True while a finger moves the wheel, from the slop being crossed until it lifts. */
    private boolean mDragging;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mLinePaint.setColor(LINE_COLOR);
        mLinePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Builds the rows at once and selects the first one, unless a selection already exists that
     * still fits the new adapter.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        removeAllViewsInLayout();
        rebuildChildren();
    }

    @Override
    public void setSelection(int position) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        position = clampPosition(position);
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        if (mItemHeight > 0) {
            scrollTo(0, position * mItemHeight);
        }
        selectPosition(position);
        invalidate();
    }

    /**
     * Asks the adapter for every row again, offering each current child as the convert view of
     * its position, then keeps the selection within the new count.
     */
    private void rebuildChildren() {
        int count = getCount();
        List<View> views = new ArrayList<View>(count);
        for (int i = 0; i < count; i++) {
            View convertView = i < getChildCount() ? getChildAt(i) : null;
            views.add(mAdapter.getView(i, convertView, this));
        }
        removeAllViewsInLayout();
        for (View view : views) {
            LayoutParams params = view.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            }
            addViewInLayout(view, -1, params, true);
        }
        if (count == 0) {
            selectPosition(INVALID_POSITION);
        } else if (getSelectedItemPosition() == INVALID_POSITION) {
            selectPosition(0);
        } else if (getSelectedItemPosition() >= count) {
            selectPosition(count - 1);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            child.measure(getChildMeasureSpec(widthMeasureSpec, paddingH, lp.width),
                    getChildMeasureSpec(unspecified, 0, lp.height));
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        mItemHeight = maxHeight;
        int width = resolveSize(maxWidth + paddingH, widthMeasureSpec);
        int height = resolveSize(maxHeight * VISIBLE_ITEMS + paddingV, heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Every row spans the content width and gets the same height, so rows sit at fixed steps.
        int rowWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - paddingH), MeasureSpec.EXACTLY);
        int rowHeightSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(rowWidthSpec, rowHeightSpec);
        }
    }

    /**
     * Row i is laid out so that it is in the middle when scrollY is i * mItemHeight.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop() + getCenterOffset();
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childTop = top + i * mItemHeight;
            child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
        if (!mDragging && mScroller.isFinished() && getSelectedItemPosition() >= 0) {
            scrollTo(0, getSelectedItemPosition() * mItemHeight);
        }
    }

    /** Distance from the content top to the top of the middle row. */
    private int getCenterOffset() {
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        return (contentHeight - mItemHeight) / 2;
    }

    private int getMaxScrollY() {
        return Math.max(0, (getCount() - 1) * mItemHeight);
    }

    private int clampPosition(int position) {
        return Math.max(0, Math.min(position, getCount() - 1));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mItemHeight > 0 && getCount() > 0) {
            // The canvas is in scrolled coordinates; adding scrollY keeps the lines in place.
            float top = getScrollY() + getPaddingTop() + getCenterOffset();
            float bottom = top + mItemHeight;
            float left = getPaddingLeft();
            float right = getWidth() - getPaddingRight();
            canvas.drawLine(left, top, right, top, mLinePaint);
            canvas.drawLine(left, bottom, right, bottom, mLinePaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mLastY = mDownY;
                // A touch on a moving wheel stops it and belongs to the wheel.
                return !mScroller.isFinished();
            case MotionEvent.ACTION_MOVE:
                return Math.abs(ev.getY() - mDownY) > mTouchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCount() == 0 || mItemHeight <= 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    startDragging();
                }
                mDownY = y;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
                    startDragging();
                    mLastY = y;
                }
                if (mDragging) {
                    // Only whole pixels are consumed; the remainder carries over to the next move.
                    int delta = (int) (mLastY - y);
                    scrollTo(0, Math.max(0, Math.min(getScrollY() + delta, getMaxScrollY())));
                    mLastY -= delta;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocity = mVelocityTracker.getYVelocity();
                    mDragging = false;
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        fling((int) -velocity);
                    } else {
                        smoothScrollToPosition(getNearestPosition());
                    }
                } else {
                    int tapped = (int) Math.floor((y + getScrollY() - getPaddingTop() - getCenterOffset())
                            / (float) mItemHeight);
                    smoothScrollToPosition(clampPosition(tapped));
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                smoothScrollToPosition(getNearestPosition());
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        return true;
    }

    private void startDragging() {
        mDragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private int getNearestPosition() {
        if (mItemHeight <= 0) {
            return Math.max(0, getSelectedItemPosition());
        }
        return clampPosition(Math.round(getScrollY() / (float) mItemHeight));
    }

    /**
     * Flings, with the end moved to the nearest row so the wheel stops on one.
     */
    private void fling(int velocityY) {
        mScroller.fling(0, getScrollY(), 0, velocityY, 0, 0, 0, getMaxScrollY());
        int finalPosition = clampPosition(Math.round(mScroller.getFinalY() / (float) mItemHeight));
        mScroller.setFinalY(finalPosition * mItemHeight);
        invalidate();
    }

    private void smoothScrollToPosition(int position) {
        int dy = position * mItemHeight - getScrollY();
        if (dy == 0) {
            selectPosition(position);
            return;
        }
        mScroller.startScroll(0, getScrollY(), 0, dy, SNAP_DURATION_MS);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            if (mScroller.isFinished()) {
                int position = getNearestPosition();
                scrollTo(0, position * mItemHeight);
                selectPosition(position);
            } else {
                invalidate();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
            if (mItemHeight > 0) {
                int position = getNearestPosition();
                scrollTo(0, position * mItemHeight);
                selectPosition(position);
            }
        }
        recycleVelocityTracker();
    }
}
