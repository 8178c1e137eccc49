/*
 * Adapter base that splits getView into creating and binding. newView builds a view only when
 * isNeedsNewView says so, and bindView always fills the resulting view for the row's position and
 * view type.
 */
package com.tencent.qhcommlib.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * 增强型的ListView用Adapter.
 * 如果需要自行设计Adapter的话，请继承此Adapter。
 *
 */
public abstract class SuperAdapter extends BaseAdapter {


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View bindView = convertView;
        int type = getItemViewType(position);
        if(isNeedsNewView(position, convertView, type)){
            bindView = newView(position, parent, type);
        }
        bindView(bindView, position, type);
        return bindView;
    }

    /**
     * The default builds a new view only when nothing is offered for recycling. Subclasses with
     * several layouts can override it to reject a recycled view of the wrong type.
     */
    protected boolean isNeedsNewView(int position, View curView, int type){
        return curView == null;
    }

    protected abstract View newView(int position, ViewGroup parent, int type);
    protected abstract void bindView(View curView, int position, int type);

    /** 在这里实现滑动的Listener */
    public abstract void setScrollState(AbsListView listView, int scrollState);
}
