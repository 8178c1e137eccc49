package com.lannozo.superapp4doctor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;

/**
 * ListView with pull-to-refresh and load-more.
 *
 * Pull-to-refresh: pulling down while the list is at its top reveals a header. Released past the
 * header's full height it calls OnRefreshListener.onRefresh and shows a spinner until
 * onRefreshComplete. Released earlier, it springs back.
 *
 * Load-more: when the list comes to rest with its last row (the footer) in view, or the footer is
 * tapped, OnLoadMoreListener.onLoadMore is called once and the footer shows a spinner until
 * onLoadMoreComplete.
 *
 * Both are on by default and switched with setCanRefresh and setCanLoadMore. The header and footer
 * are list rows, so adapter positions seen by item listeners are shifted by one.
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {

    /** Finger travel is divided by this, so the header follows at half speed. */
    private static final int PULL_RATIO = 2;
    private static final int TEXT_SIZE_SP = 14;
    private static final int TEXT_COLOR = 0xFF888888;
    private static final int ROW_PADDING_DIP = 12;

    private static final int STATE_DONE = 0;
    private static final int STATE_PULL_TO_REFRESH = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    private OnRefreshListener mOnRefreshListener;
    private OnLoadMoreListener mOnLoadMoreListener;
    private OnScrollListener mOnScrollListener;

    private boolean mCanRefresh = true;
    private boolean mCanLoadMore = true;
    private boolean mLoadingMore = false;

    private LinearLayout mHeaderView;
    private ImageView mHeaderArrow;
    private ProgressBar mHeaderProgress;
    private TextView mHeaderText;
    private int mHeaderHeight;
    private int mRefreshState = STATE_DONE;
    /** Whether the current gesture started a pull, and at which y. */
    private boolean mRecording = false;
    private float mStartY;

    private LinearLayout mFooterView;
    private View mFooterContent;
    private ProgressBar mFooterProgress;
    private TextView mFooterText;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public CustomListView(Context context) {
        super(context);
        init(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        initHeader(context);
        initFooter(context);
        super.setOnScrollListener(this);
    }

    private void initHeader(Context context) {
        int padding = dip2px(ROW_PADDING_DIP);
        mHeaderView = new LinearLayout(context);
        mHeaderView.setOrientation(LinearLayout.HORIZONTAL);
        mHeaderView.setGravity(Gravity.CENTER);

        mHeaderArrow = new ImageView(context);
        mHeaderArrow.setImageResource(android.R.drawable.arrow_down_float);
        mHeaderView.addView(mHeaderArrow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderProgress.setVisibility(View.GONE);
        mHeaderView.addView(mHeaderProgress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mHeaderText = createStateText(context);
        mHeaderView.addView(mHeaderText, createTextParams());

        // The content sits in the bottom of the header, so a partly pulled header shows its lower
        // part first.
        mHeaderView.setPadding(0, padding, 0, padding);
        mHeaderView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeaderHeight = mHeaderView.getMeasuredHeight();
        setHeaderState(STATE_DONE);
        addHeaderView(mHeaderView, null, false);
    }

    private void initFooter(Context context) {
        int padding = dip2px(ROW_PADDING_DIP);
        mFooterView = new LinearLayout(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(0, padding, 0, padding);

        mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mFooterProgress.setVisibility(View.GONE);
        content.addView(mFooterProgress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mFooterText = createStateText(context);
        mFooterText.setText(R.string.views_list_load_more);
        content.addView(mFooterText, createTextParams());

        mFooterContent = content;
        mFooterView.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(mFooterView, null, false);
        updateFooterVisibility();
    }

    private TextView createStateText(Context context) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        text.setTextColor(TEXT_COLOR);
        return text;
    }

    private LinearLayout.LayoutParams createTextParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dip2px(8);
        return params;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
        updateFooterVisibility();
    }

    /**
     * Turning it off while a refresh runs leaves that refresh to finish through onRefreshComplete.
     */
    public void setCanRefresh(boolean canRefresh) {
        mCanRefresh = canRefresh;
        if (!canRefresh && mRefreshState != STATE_REFRESHING) {
            setHeaderState(STATE_DONE);
        }
    }

    public void setCanLoadMore(boolean canLoadMore) {
        mCanLoadMore = canLoadMore;
        updateFooterVisibility();
    }

    /**
     * Ends a refresh started by the pull and hides the header. Safe to call when none runs.
     */
    public void onRefreshComplete() {
        setHeaderState(STATE_DONE);
    }

    /**
     * Ends a load-more and returns the footer to its idle text. Safe to call when none runs.
     */
    public void onLoadMoreComplete() {
        mLoadingMore = false;
        mFooterProgress.setVisibility(View.GONE);
        mFooterText.setText(R.string.views_list_load_more);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // The list listens to its own scrolling for load-more and passes the events on.
        mOnScrollListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        boolean hasRows = getCount() > getHeaderViewsCount() + getFooterViewsCount();
        if (scrollState == SCROLL_STATE_IDLE && hasRows && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mCanRefresh && mRefreshState != STATE_REFRESHING) {
            float y = ev.getY();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (isAtTop()) {
                        mRecording = true;
                        mStartY = y;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mRecording && isAtTop()) {
                        // The list reached its top during this gesture: start measuring here.
                        mRecording = true;
                        mStartY = y;
                    }
                    if (mRecording) {
                        int pulled = (int) ((y - mStartY) / PULL_RATIO);
                        if (pulled > 0) {
                            setHeaderState(pulled >= mHeaderHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH);
                            mHeaderView.setPadding(0, pulled - mHeaderHeight + dip2px(ROW_PADDING_DIP), 0,
                                    dip2px(ROW_PADDING_DIP));
                            setSelection(0);
                        } else if (mRefreshState != STATE_DONE) {
                            setHeaderState(STATE_DONE);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mRefreshState == STATE_RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        setHeaderState(STATE_REFRESHING);
                        if (mOnRefreshListener != null) {
                            mOnRefreshListener.onRefresh();
                        }
                    } else if (mRefreshState != STATE_DONE) {
                        setHeaderState(STATE_DONE);
                    }
                    mRecording = false;
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * True when the header row is the first row shown and its top is not above the list's top.
     */
    private boolean isAtTop() {
        if (getFirstVisiblePosition() != 0) {
            return false;
        }
        View first = getChildAt(0);
        return first == null || first.getTop() >= getListPaddingTop();
    }

    private void setHeaderState(int state) {
        int padding = dip2px(ROW_PADDING_DIP);
        switch (state) {
            case STATE_PULL_TO_REFRESH:
                mHeaderArrow.setVisibility(View.VISIBLE);
                mHeaderArrow.setImageResource(android.R.drawable.arrow_down_float);
                mHeaderProgress.setVisibility(View.GONE);
                mHeaderText.setText(R.string.views_list_pull_to_refresh);
                break;
            case STATE_RELEASE_TO_REFRESH:
                mHeaderArrow.setVisibility(View.VISIBLE);
                mHeaderArrow.setImageResource(android.R.drawable.arrow_up_float);
                mHeaderProgress.setVisibility(View.GONE);
                mHeaderText.setText(R.string.views_list_release_to_refresh);
                break;
            case STATE_REFRESHING:
                mHeaderArrow.setVisibility(View.GONE);
                mHeaderProgress.setVisibility(View.VISIBLE);
                mHeaderText.setText(R.string.views_list_refreshing);
                mHeaderView.setPadding(0, padding, 0, padding);
                break;
            case STATE_DONE:
            default:
                mHeaderArrow.setVisibility(View.VISIBLE);
                mHeaderArrow.setImageResource(android.R.drawable.arrow_down_float);
                mHeaderProgress.setVisibility(View.GONE);
                mHeaderText.setText(R.string.views_list_pull_to_refresh);
                // Pushed up by its own height, the header takes no room.
                mHeaderView.setPadding(0, padding - mHeaderHeight, 0, padding);
                break;
        }
        mRefreshState = state;
    }

    private void updateFooterVisibility() {
        boolean show = mCanLoadMore && mOnLoadMoreListener != null;
        mFooterContent.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void startLoadMore() {
        if (!mCanLoadMore || mOnLoadMoreListener == null || mLoadingMore
                || mRefreshState == STATE_REFRESHING) {
            return;
        }
        mLoadingMore = true;
        mFooterProgress.setVisibility(View.VISIBLE);
        mFooterText.setText(R.string.views_list_loading_more);
        mOnLoadMoreListener.onLoadMore();
    }

    private int dip2px(float dip) {
        return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
    }
}
