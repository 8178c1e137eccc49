/*
 * Shows a pageable grid of emotions with a row of dots under it, one dot per page, and darkens the
 * dot of the current page. A caller must call setEmotionType and setListener before the view is
 * created, because onViewCreated passes the type, the emotion list and the listener into
 * EmotionPagerAdapter. Type 1 picks the classic list and type 2 the recent list. If the type stays
 * 0, the layout is inflated but no adapter or dots are set up. Each page change recolours the dots
 * by index.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.ui.chatting.adapter.EmotionGridAdapter;
import com.lannozo.superapp4doctor.ui.chatting.adapter.EmotionPagerAdapter;
import com.lannozo.superapp4doctor.utils.EmotionManager;

import java.util.ArrayList;

public class EmotionFragment extends Fragment
{
    private EmotionGridAdapter.SelectEmotionListener mListener;

    private int type = 0;
    /**
     * The list is loaded when this is called, not when the view is built. Any value other than 1
     * or 2 leaves emoList as it was, which is null if it was never set.
     */
    public void setEmotionType(int EmotionType){type = EmotionType;
        if(type == 1){
            emoList = EmotionManager.GetClassicEmotions();
        }
        else if(type == 2){
            emoList = EmotionManager.GetRecentEmotions();
        }
    }
    private ArrayList<String> emoList;

    public void setListener(EmotionGridAdapter.SelectEmotionListener Listener) {
        mListener = Listener;
    }

    @Nullable
    @Override

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emotion, container, false);
    }
    private ArrayList<ImageView> mImageViewList;//存放点的集合
    private ViewPager mEmotionPager;
    private LinearLayout mPageIndicator;//点布局

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A type of 0 means setEmotionType was never called with a known type, so the pager keeps
        // no adapter and the indicator stays empty.
        if(type != 0) {
            mPageIndicator = (LinearLayout) view.findViewById(R.id.pager_indicator);
            //每个页面的数据
            EmotionPagerAdapter pager = new EmotionPagerAdapter(getActivity(),type,emoList,mListener);
            //加点


            //初始化点的集合
            mImageViewList = new ArrayList<ImageView>();
            // A single page gets no dots, so mImageViewList stays empty and the loop in
            // onPageSelected does nothing. With 3 pages, 3 dots are added and only the first
            // starts black.
            if (pager.getCount() > 1) {
                for (int i = 0; i < pager.getCount(); i++) {
                    //初始化点
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
                    params.setMargins(8, 0, 8, 0);

                    ImageView imgView = new ImageView(getActivity());
                    imgView.setLayoutParams(params);
                    if (i == 0)
                        imgView.setBackgroundResource(R.drawable.black_dot);
                    else
                        imgView.setBackgroundResource(R.drawable.gray_dot);
                    //点的集合
                    mImageViewList.add(imgView);
                    //添加到控件上
                    mPageIndicator.addView(imgView);
                }
            }

            //设置适配器
            mEmotionPager = (ViewPager) view.findViewById(R.id.EmotionPager);
            mEmotionPager.setAdapter(pager);
            mEmotionPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Dots were added in page order, so list index i matches page i. Only the dot
                    // at position turns black and all others go gray.
                    for (int i = 0; i < mImageViewList.size(); i++) {
                        if (i == position)
                            mImageViewList.get(i).setBackgroundResource(R.drawable.black_dot);
                        else
                            mImageViewList.get(i).setBackgroundResource(R.drawable.gray_dot);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

}
