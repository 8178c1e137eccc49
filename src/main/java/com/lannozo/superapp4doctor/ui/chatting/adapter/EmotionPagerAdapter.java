package com.lannozo.superapp4doctor.ui.chatting.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.EmotionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of one emotion list (type 1 classic, 2 recent, as EmotionFragment sets it). The list
 * comes from EmotionManager already in pages, each ending with the delete key; every page is a
 * grid of PAGE_COLUMNS columns. A short page is filled up with blank cells before its delete key,
 * so the key always sits at the end of the last row.
 */
public class EmotionPagerAdapter extends PagerAdapter {

    private static final String TAG = EmotionPagerAdapter.class.getSimpleName();

    private static final int PAGE_COLUMNS = 7;
    private static final int PAGE_ROWS = 3;

    private final Activity mActivity;
    private final int mType;
    private final EmotionGridAdapter.SelectEmotionListener mListener;
    private final List<List<String>> mPages = new ArrayList<List<String>>();

    public EmotionPagerAdapter(Activity activity, int type, ArrayList<String> emotions,
                               EmotionGridAdapter.SelectEmotionListener listener) {
        mActivity = activity;
        mType = type;
        mListener = listener;
        splitPages(emotions);
        Log.d(TAG, "type " + mType + ": " + mPages.size() + " pages");
    }

    private void splitPages(List<String> emotions) {
        if (emotions == null) {
            return;
        }
        List<String> page = new ArrayList<String>();
        for (String emo : emotions) {
            if (EmotionManager.IsDelEmo(emo)) {
                while (page.size() < PAGE_COLUMNS * PAGE_ROWS - 1) {
                    page.add("");
                }
                page.add(emo);
                mPages.add(page);
                page = new ArrayList<String>();
            } else {
                page.add(emo);
            }
        }
        if (!page.isEmpty()) {
            mPages.add(page);
        }
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GridView grid = (GridView) LayoutInflater.from(mActivity).inflate(R.layout.item_emotion_page, container, false);
        grid.setNumColumns(PAGE_COLUMNS);
        grid.setAdapter(new EmotionGridAdapter(mActivity, mPages.get(position), mListener));
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
