/*
 * Lays out a list of strings as wrapped TextView labels and, in check mode, lets each label be
 * toggled by touch. setLabelList builds the children and one hit rectangle per child. onMeasure
 * and onLayout run the same line-wrapping walk, so the measured size and the child positions
 * agree, and onLayout also fills the hit rectangles that dispatchTouchEvent tests on ACTION_UP.
 * The toggled state lives in mMapCheck, keyed by child index, and onDraw recolours each child from
 * it after invalidate. Children must carry MarginLayoutParams, which the overridden
 * generateLayoutParams methods supply as FrameLayout.LayoutParams.
 */
package com.lannozo.superapp4doctor.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelView extends ViewGroup {

    private Context mContext;
    /**
     * Checked state per child index; an absent key reads as unchecked, so an empty map means
     * nothing is selected.
     */
    private Map<Integer, Boolean> mMapCheck = new HashMap<>();
    /**
     * Bounds of each child in this view's coordinates, filled by onLayout; it is only populated in
     * check mode, so while it is empty touches never toggle anything.
     */
    private List<RectF> mListRectF = new ArrayList<>();
    /**
     * Tallest height of each wrapped line, reused across layouts and only reallocated when there
     * are more children than slots.
     */
    private int[] mTempIntArray;
    private boolean mIsCheckMode;
    private int mCheckedColor = getResources().getColor(R.color.text_blue);

    public LabelView(Context context) {
        this(context, null);
    }

    public LabelView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public LabelView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        mContext = context;

        // 设置为可点击, 使ACTION_DOWN被消费, 后续的ACTION_UP才能分发到dispatchTouchEvent
        this.setClickable(true);
        // A ViewGroup skips onDraw unless told otherwise, and onDraw paints the labels' states.
        setWillNotDraw(false);
    }

    /**
     * Replaces all labels and resets the checked state without notifying the listener. With an
     * empty list the view ends with no children and measures to its padding or minimum size.
     */
    public void setLabelList(List<String> listTexts, boolean isCheckMode) {
        // 在添加之前,清除之前所有的View
        removeAllViews();
        mMapCheck.clear();
        mListRectF.clear();
        mIsCheckMode = isCheckMode;
        for (String textViewName : listTexts) {
            TextView textView = new TextView(mContext);
            // 设置margin属性的时候,需要设置LayoutParams
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are 5dp horizontally and 3dp vertically, which is 15px and 9px at 480 dpi;
            // the same values are then reused as padding inside the grey background.
            int leftMargin = (int) (convertDpToPixel(5, mContext));
            int topMargin = (int) (convertDpToPixel(3, mContext));
            params.setMargins(leftMargin, topMargin, leftMargin, topMargin);
            textView.setLayoutParams(params);
            textView.setText(textViewName);
            textView.setTextSize(13);
            textView.setTextColor(Color.BLACK);
            textView.setBackgroundResource(R.drawable.bg_round_rectangle_solid_gray);
            leftMargin = (int) (convertDpToPixel(5, mContext));
            topMargin = (int) (convertDpToPixel(3, mContext));
            textView.setPadding(leftMargin, topMargin, leftMargin, topMargin);
            addView(textView);
            if (mIsCheckMode) {
                // One RectF is added per child in child order, so index i in mListRectF, mMapCheck
                // and getChildAt(i) all refer to the same label.
                mListRectF.add(new RectF());
            }
        }
    }

    /**
     * px = dp * (dpi /160)
     */
    private float convertDpToPixel(float dp, Context context) {
        // Scales by densityDpi, e.g. 5dp at 320 dpi gives 5 * 2 = 10px; callers truncate the
        // result to int.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    // 以下方法都重写自ViewGroup, 使子View使用FrameLayout.LayoutParams
    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FrameLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new FrameLayout.LayoutParams(layoutParams);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof FrameLayout.LayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Walks the children the same way onLayout does, summing line heights and tracking the
        // widest line, so the reported size matches where onLayout later places the children.
        int count = getChildCount();
        int widthMeasure = MeasureSpec.getSize(widthMeasureSpec);
        int realWidth = widthMeasure - getPaddingLeft() - getPaddingRight();
        int totalHeight = 0;
        int lineWidth = 0;
        int lineMaxHeight = 0;
        int totalWidth = 0;
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            MarginLayoutParams layoutParams = (MarginLayoutParams) childView.getLayoutParams();
            if (childView.getVisibility() != GONE) {
                // Each child is measured against the full parent spec with nothing marked as used,
                // so a single label can take up to the whole width.
                measureChildWithMargins(childView, widthMeasureSpec, 0,
                        heightMeasureSpec, 0);
                int width = childView.getMeasuredWidth();
                int height = childView.getMeasuredHeight();
                int withLeftWidth = layoutParams.leftMargin + width
                        + layoutParams.rightMargin;
                int withLeftHeight = layoutParams.topMargin + height
                        + layoutParams.bottomMargin;
                // 根据width进行换行判断.
                if (lineWidth + withLeftWidth > realWidth
                        && ((lineWidth + withLeftWidth - layoutParams.rightMargin) <= realWidth)) {
                    withLeftWidth -= layoutParams.rightMargin;
                } else if (lineWidth + withLeftWidth > realWidth) {
                    // Closing a line records its width and adds its tallest label to the running
                    // height before the next line starts from zero.
                    totalWidth = Math.max(totalWidth, lineWidth);
                    totalHeight += lineMaxHeight;
                    lineWidth = 0;
                    lineMaxHeight = 0;
                }
                lineWidth += withLeftWidth;
                // 记录最大高度
                lineMaxHeight = Math.max(lineMaxHeight, withLeftHeight);
            }
        }
        // 与width一样取其中最大值,高度是累加上去的.
        totalWidth = Math.max(totalWidth, lineWidth);
        totalHeight += lineMaxHeight;
        totalWidth += getPaddingLeft() + getPaddingRight();
        totalHeight += getPaddingBottom() + getPaddingTop();
        // 取height和suggestedHeight(最小高度)中最大值
        totalHeight = Math.max(totalHeight, getSuggestedMinimumHeight());
        totalWidth = Math.max(totalWidth, getSuggestedMinimumWidth());
        // 把params值和View提供的值综合考虑,给出最终的量测结果.
        setMeasuredDimension(resolveSize(totalWidth, widthMeasureSpec),
                resolveSize(totalHeight, heightMeasureSpec));
    }

    /**
     * left, top, right 和 bottom 是这个view相对于父View的位置.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // The wrap width comes from the final bounds rather than the measure spec, so line breaks
        // match onMeasure only when the laid-out width equals the measured one.
        int realWidth = r - l - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineMaxHeight = 0;
        int index = 0;
        // 这个int[]用来记录每一行的最大高度, 用于行内的垂直对齐
        if ((mTempIntArray == null && count > 0) ||
                mTempIntArray != null && mTempIntArray.length < count) {
            mTempIntArray = new int[count];
        } else if (mTempIntArray != null) {
            for (int i = 0; i < mTempIntArray.length; i++) {
                mTempIntArray[i] = 0;
            }
        }
        int totalHeight = 0;
        // First pass applies the same wrap rule as onMeasure and stores each line's tallest label
        // in mTempIntArray[index], which the second pass uses to align labels within their line.
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            MarginLayoutParams layoutParams = (MarginLayoutParams) childView.getLayoutParams();
            if (childView.getVisibility() != View.GONE) {
                int width = childView.getMeasuredWidth();
                int height = childView.getMeasuredHeight();
                int withLeftWidth = layoutParams.leftMargin + width + layoutParams.rightMargin;
                int withLeftHeight = layoutParams.topMargin + height + layoutParams.bottomMargin;
                if (lineWidth + withLeftWidth > realWidth && (lineWidth + withLeftWidth - layoutParams.rightMargin <= realWidth)) {
                    withLeftWidth -= layoutParams.rightMargin;
                } else if (lineWidth + withLeftWidth > realWidth) {
                    totalHeight += lineMaxHeight;
                    mTempIntArray[index] = lineMaxHeight;
                    index++;
                    lineWidth = 0;
                    lineMaxHeight = 0;
                }
                lineWidth += withLeftWidth;
                lineMaxHeight = Math.max(lineMaxHeight, withLeftHeight);
            }
            // The last line never triggers a wrap, so its height is stored when the loop reaches
            // the final child, whether that child is visible or not.
            if (i == count - 1) {
                mTempIntArray[index] = lineMaxHeight;
            }
        }
        // Second pass repeats the walk from the start, now placing each label at the running x
        // offset and at the top of its line.
        lineWidth = 0;
        lineMaxHeight = 0;
        totalHeight = 0;
        index = 0;
        // 给每一个view进行布局
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            MarginLayoutParams layoutParams = (MarginLayoutParams) childView.getLayoutParams();
            if (childView.getVisibility() == View.GONE)
                continue;
            int width = childView.getMeasuredWidth();
            int height = childView.getMeasuredHeight();
            int withLeftWidth = layoutParams.leftMargin + width + layoutParams.rightMargin;
            int withLeftHeight = layoutParams.topMargin + height + layoutParams.bottomMargin;
            if (lineWidth + withLeftWidth > realWidth && (lineWidth + withLeftWidth - layoutParams.rightMargin <= realWidth)) {
                withLeftWidth -= layoutParams.rightMargin;
            } else if (lineWidth + withLeftWidth > realWidth) {
                totalHeight += lineMaxHeight;
                index++;
                lineWidth = 0;
                lineMaxHeight = 0;
            }
            // childLeft和childTop是相对于自己的父亲的左和上距离.
            int childLeft = getPaddingLeft() + lineWidth + layoutParams.leftMargin;
            int childTop = getPaddingTop() + totalHeight + layoutParams.topMargin;
            lineWidth += withLeftWidth;
            lineMaxHeight = Math.max(lineMaxHeight, withLeftHeight);
            //Gravity属性获取
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                int gravity = ((FrameLayout.LayoutParams) layoutParams).gravity;
                // -1 means no gravity was set, which is what the LayoutParams built in
                // setLabelList carry, so those labels default to vertical centring.
                if (gravity == -1) {
                    gravity = Gravity.CENTER_VERTICAL;
                }
                int realGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
                switch (realGravity) {
                    case Gravity.BOTTOM:
                        // Offsets use the stored line height: in a 40px line, a label 30px tall
                        // including margins gets 10px added for BOTTOM and 5px for
                        // CENTER_VERTICAL.
                        childTop += (mTempIntArray[index] - withLeftHeight);
                        break;
                    case Gravity.CENTER_VERTICAL:
                        childTop += (mTempIntArray[index] - withLeftHeight) / 2;
                        break;
                    default:
                        break;
                }
            }
            childView.layout(childLeft, childTop,
                    childLeft + width,
                    childTop + height);
            // The hit rectangle is the child's bounds without margins, so a tap in the gap between
            // labels selects nothing; GONE children are skipped and keep their old rectangle.
            if (mIsCheckMode) {
                RectF rectF = mListRectF.get(i);
                rectF.left = childLeft;
                rectF.top = childTop;
                rectF.right = childLeft + width;
                rectF.bottom = childTop + height;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            // Every child is cast to TextView and restyled on each draw, with white text and the
            // blue stroke background when checked and black text otherwise.
            boolean isChecked = (mMapCheck.containsKey(i) && mMapCheck.get(i)) ? true: false;
            ((TextView)childView).setTextColor(isChecked ? Color.WHITE : Color.BLACK);
            childView.setBackgroundResource(isChecked ?
                    R.drawable.bg_round_rectangle_stroke_blue :
                    R.drawable.bg_round_rectangle_stroke_black);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();
        // Only ACTION_UP is tested, against rectangles with inclusive bounds, and only the first
        // rectangle containing the point is toggled.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            for (int i = 0; i < mListRectF.size(); i++) {
                RectF rectF = mListRectF.get(i);
                // 判断事件落在哪个childView上
                if (rectF.left <= x && rectF.right >= x &&
                        rectF.top <= y && rectF.bottom >= y) {
                    // A label that was never touched or is unchecked becomes checked, and a
                    // checked one becomes unchecked; the listener then receives the new state.
                    if (mMapCheck.containsKey(i) && mMapCheck.get(i)) {
                        mMapCheck.put(i, false);
                    } else {
                        mMapCheck.put(i, true);
                    }
                    if (onCheckChangeListener != null) {
                        onCheckChangeListener.onCheckChanged(i, mMapCheck.get(i));
                    }
                    // invalidate makes onDraw repaint the labels from the updated map, and
                    // returning true stops this ACTION_UP from reaching the child.
                    LabelView.this.invalidate();
                    return true;
                }
            }
        }
        // All non-UP events, and taps outside every label, go through normal dispatch; being
        // clickable keeps the rest of the gesture arriving here.
        return super.dispatchTouchEvent(ev);
    }

    private OnCheckChangeListener onCheckChangeListener;

    public interface OnCheckChangeListener {
        void onCheckChanged(int position, boolean isChecked);
    }

    public void setOnCheckChangeListener(OnCheckChangeListener onCheckChangeListener) {
        this.onCheckChangeListener = onCheckChangeListener;
    }
}
