package com.tencent.qhcommlib.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base page of the tab and list screens. A subclass names its layout in getViewLayoutId and sets
 * up its views in onLaunch, which runs as soon as the layout is inflated, still inside
 * onCreateView; findViewById already works there.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The host activity, set when the fragment is attached and kept after it is detached.
     */
    protected Context mContext;

    private View mRootView;

    /**
     * The layout inflated as this page's root view.
     */
    public abstract int getViewLayoutId();

    /**
     * Called once per created view, right after inflation. The default does nothing.
     */
    public void onLaunch() {
    }

    /**
     * Called by the host each time this page becomes the visible one. The default does nothing.
     */
    public void onPageShow() {
    }

    /**
     * Called by the host once the current team's configuration is known (team id set, cloud
     * configuration loaded). The default does nothing.
     */
    public void onTeamConfigReady() {
    }

    /**
     * Gives the page the back key first. Returning true means it handled back itself; the default
     * returns false, so the host pops the page.
     */
    public boolean onBackPress() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getViewLayoutId(), container, false);
        onLaunch();
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRootView = null;
    }

    /**
     * Looks the id up in this page's root view. Returns null before onCreateView, after
     * onDestroyView, or when no such view exists.
     */
    public View findViewById(int id) {
        return mRootView == null ? null : mRootView.findViewById(id);
    }

    /**
     * The application context, or null before the fragment was first attached.
     */
    public Context getApplicationContext() {
        return mContext == null ? null : mContext.getApplicationContext();
    }
}
