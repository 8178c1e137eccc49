package com.lannozo.superapp4doctor.ui;

import android.view.LayoutInflater;

import com.lannozo.superapp4doctor.launch.AppCore;

/**
 * Untyped list adapter for rows built without an Activity at hand (the date picker wheels): it
 * works on the application, so AppCore.init must have run before one is created. Rows come from
 * setDataSource as in the library adapter.
 */
public abstract class BaseListAdapter extends com.tencent.qhcommlib.ui.adapter.BaseListAdapter<Object> {

    private final LayoutInflater mInflater;

    public BaseListAdapter() {
        super(AppCore.getApplication());
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Inflater on the application context; views it makes carry the application's theme, not an
     * Activity's.
     */
    public LayoutInflater getInflater() {
        return mInflater;
    }
}
