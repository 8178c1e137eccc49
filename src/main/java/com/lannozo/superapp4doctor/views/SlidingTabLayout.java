package com.lannozo.superapp4doctor.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannozo.superapp4doctor.ui.BadgeView;

/**
 * Tab strip for a ViewPager. Each page title has the form "title_drawableId" (see
 * ViewPagerAdapter.getPageTitle): the tab shows the drawable above the title text. The part after
 * the last '_' must be a number; otherwise the whole title is shown as text with no icon. The
 * tabs share the width equally, and tapping one switches the pager to that page at once.
 *
 * The selected tab has its views in the selected state, so selector drawables work, and its title
 * in the highlight colour. Each tab carries a BadgeView at the top right of its icon for unread
 * counts.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TITLE_TEXT_SP = 11;
    private static final int TITLE_COLOR = 0xFF999999;
    private static final int TITLE_SELECTED_COLOR = 0xFF2E9BF0;
    private static final int ICON_SIZE_DIP = 26;
    private static final int TAB_PADDING_DIP = 4;
    private static final int BADGE_SIZE_DIP = 16;
    private static final int BADGE_TEXT_SP = 10;

    private final LinearLayout mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private final InternalPageChangeListener mInternalListener = new InternalPageChangeListener();
    /** Unread counts by tab index, kept so counts set before the tabs exist are not lost. */
    private final SparseArray<Long> mUnreadCounts = new SparseArray<Long>();
    private int mSelectedPosition = -1;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = new LinearLayout(context);
        mTabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabStrip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Receives the pager's page events after the strip has updated itself.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Builds one tab per page from the pager's adapter and selects the pager's current page.
     * Call it again if the adapter changes.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mInternalListener);
        }
        mViewPager = viewPager;
        mTabStrip.removeAllViews();
        mSelectedPosition = -1;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mInternalListener);
            populateTabStrip();
            selectTab(viewPager.getCurrentItem());
        }
    }

    /**
     * Shows count on the badge of tab tabIndex, or hides the badge when count is 0 or less. A
     * count above 99 shows as "...".
     */
    public void displayUnreadMessage(int tabIndex, long count) {
        mUnreadCounts.put(tabIndex, count);
        applyUnreadCount(tabIndex);
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = createTabView(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(position, false);
                    }
                }
            });
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            applyUnreadCount(i);
        }
    }

    private View createTabView(CharSequence pageTitle) {
        Context context = getContext();
        String title = pageTitle != null ? pageTitle.toString() : "";
        int drawableId = 0;
        int separator = title.lastIndexOf('_');
        if (separator >= 0) {
            try {
                drawableId = Integer.parseInt(title.substring(separator + 1));
                title = title.substring(0, separator);
            } catch (NumberFormatException e) {
                drawableId = 0;
            }
        }

        FrameLayout tab = new FrameLayout(context);
        tab.setClickable(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int padding = dip2px(TAB_PADDING_DIP);
        content.setPadding(0, padding, 0, padding);

        ImageView icon = new ImageView(context);
        icon.setDuplicateParentStateEnabled(true);
        if (drawableId != 0) {
            icon.setImageResource(drawableId);
        } else {
            icon.setVisibility(View.GONE);
        }
        int iconSize = dip2px(ICON_SIZE_DIP);
        content.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView text = new TextView(context);
        text.setDuplicateParentStateEnabled(true);
        text.setText(title);
        text.setSingleLine(true);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SP);
        text.setTextColor(TITLE_COLOR);
        content.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tab.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        BadgeView badge = new BadgeView(context);
        badge.setTextColor(0xFFFFFFFF);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, BADGE_TEXT_SP);
        badge.setGravity(Gravity.CENTER);
        badge.setIncludeFontPadding(false);
        badge.setBadgeText(0L);
        int badgeSize = dip2px(BADGE_SIZE_DIP);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(badgeSize, badgeSize,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // With CENTER_HORIZONTAL the left margin moves the badge right of the centre by that much,
        // which centres it on the icon's right edge.
        badgeParams.leftMargin = iconSize / 2;
        badgeParams.topMargin = padding / 2;
        tab.addView(badge, badgeParams);

        TabHolder holder = new TabHolder();
        holder.mTitle = text;
        holder.mBadge = badge;
        tab.setTag(holder);
        return tab;
    }

    private void applyUnreadCount(int tabIndex) {
        Long count = mUnreadCounts.get(tabIndex);
        if (count == null || tabIndex < 0 || tabIndex >= mTabStrip.getChildCount()) {
            return;
        }
        TabHolder holder = (TabHolder) mTabStrip.getChildAt(tabIndex).getTag();
        // BadgeView hides itself for 0; negative counts are hidden the same way.
        holder.mBadge.setBadgeText(count > 0 ? count : 0L);
    }

    private void selectTab(int position) {
        mSelectedPosition = position;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View tab = mTabStrip.getChildAt(i);
            boolean selected = (i == position);
            tab.setSelected(selected);
            ((TabHolder) tab.getTag()).mTitle.setTextColor(selected ? TITLE_SELECTED_COLOR : TITLE_COLOR);
        }
        scrollToTab(position);
    }

    /**
     * Only matters when the tabs are wider than the strip: keeps the selected tab in view.
     */
    private void scrollToTab(int position) {
        if (position < 0 || position >= mTabStrip.getChildCount()) {
            return;
        }
        View tab = mTabStrip.getChildAt(position);
        int target = tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
        scrollTo(Math.max(0, target), 0);
    }

    private int dip2px(float dip) {
        return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
    }

    private static class TabHolder {
        TextView mTitle;
        BadgeView mBadge;
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (position != mSelectedPosition) {
                selectTab(position);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
