/*
 * Serves the pages of a ViewPager from a CTabInfoManager, which supplies both the fragment for
 * each index and the page count. Each page title combines the tab's title text with its drawable
 * id, separated by an underscore.
 */
package com.lannozo.superapp4doctor.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lannozo.superapp4doctor.activities.CTabInfoManager;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = ViewPagerAdapter.class.getSimpleName();
    private CTabInfoManager    fragmentMgrs;
    private Context context;

    public ViewPagerAdapter(FragmentManager fm, CTabInfoManager fragmentMgrs,Context context) {
        super(fm);
        this.fragmentMgrs = fragmentMgrs;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentMgrs.getFragmentByIndex(position);
    }

    @Override
    public int getCount() {
        return fragmentMgrs.getSize();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        CTabInfoManager.CTabInfo tabInfo = fragmentMgrs.getTabInfoByIndex(position);
        // For a tab titled "Chat" with drawable id 7, this returns "Chat_7". An index with no tab
        // info yields a null title.
        return tabInfo != null ? context.getString(tabInfo.mTitleId) + "_" + Integer.toString(tabInfo.mTabDrawableId) : null;
    }
}
