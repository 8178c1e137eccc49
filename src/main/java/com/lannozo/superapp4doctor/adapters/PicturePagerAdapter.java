/*
 * Pages a list of PictureFragments in a ViewPager. setFragments removes the old fragments from the
 * FragmentManager in one committed transaction, runs it immediately, then swaps in the new list
 * and notifies. Because getItemPosition always returns POSITION_NONE, the pager drops every
 * current page and rebuilds them from the new list.
 */
package com.lannozo.superapp4doctor.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.lannozo.superapp4doctor.fragments.PictureFragment;

import java.util.List;

public class PicturePagerAdapter extends FragmentPagerAdapter {
	
	FragmentManager mfm;
	
    private List<PictureFragment> mFragmentList;

    public PicturePagerAdapter(FragmentManager fm, List<PictureFragment> fragmentList) {
        super(fm);
        mfm = fm;
        mFragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return (mFragmentList != null) ? mFragmentList.size() : 0;
    }

    public void setFragments(List<PictureFragment> fragments) {
    	if (mFragmentList != null) {
    		FragmentTransaction ft = mfm.beginTransaction();
    		for (Fragment f : mFragmentList) {
    			ft.remove(f);
    		}
    		ft.commit();
    		// Forces the removal to finish before notifying. Otherwise FragmentPagerAdapter, which
    		// looks up existing fragments by a position-based tag, could reattach an old fragment
    		// instead of calling getItem.
    		mfm.executePendingTransactions();
    	}
    	
        mFragmentList = fragments;
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
