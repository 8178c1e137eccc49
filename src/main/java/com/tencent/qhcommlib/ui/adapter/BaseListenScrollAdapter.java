/*
 * Adapter base that remembers the list's scroll state, so subclasses can skip costly work such as
 * image loading while scrolling and do it once the list settles.
 */
package com.tencent.qhcommlib.ui.adapter;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * 增加列表滚动状态的监听，方便adapter中对于图片的加载。
 *
 */
public abstract class BaseListenScrollAdapter extends BaseAdapter {

    private int mScrollState;

    public void setScrollState(final AbsListView view, final int scrollState) {
        // 当ScrollState发生变化的时候，进行判断是否要启动加载图片等任务
        mScrollState = scrollState;
        // Invalidating the views on reaching idle makes the list rebind the visible rows, giving
        // getView a pass in which isScrolling is false.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            view.invalidateViews();
        }
    }

    protected boolean isScrolling(){
        // True for both touch scrolling and flinging. False before any state is set, since the
        // default 0 equals SCROLL_STATE_IDLE.
        return mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    }


}
