package com.tencent.qhcommlib.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over its own copy of the rows; a subclass only implements getView. Setting or
 * clearing the data refreshes the list, so both must be called on the main thread.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context mContext;

    private final List<T> mDataSource = new ArrayList<T>();

    public BaseListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the rows with a copy of the list, so later changes to the caller's list are not
     * seen until the next call. A null list leaves the adapter empty.
     */
    public void setDataSource(List<? extends T> dataSource) {
        mDataSource.clear();
        if (dataSource != null) {
            mDataSource.addAll(dataSource);
        }
        notifyDataSetChanged();
    }

    public void clearDataSource() {
        mDataSource.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    /**
     * Returns null for a position outside the rows.
     */
    @Override
    public T getItem(int position) {
        if (position < 0 || position >= mDataSource.size()) {
            return null;
        }
        return mDataSource.get(position);
    }

    /**
     * The row's id is its position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
