/*
 * Pager viewer for the pictures in the "pic_list" extra. Each picture gets a PicStatus whose id is
 * its original index and whose status starts at 0. Deleting sets the current picture's status to 1
 * and rebuilds the pager fragments from the pictures not yet deleted. finish always returns
 * "status_list", one status per original picture in original order, so the caller can tell which
 * were deleted. The title shows position/total, a single tap toggles the toolbar, and
 * TYPE_ONLY_VIEW hides the delete text.
 */
package com.lannozo.superapp4doctor.ui.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.adapters.PicturePagerAdapter;
import com.lannozo.superapp4doctor.fragments.PictureFragment;
import com.lannozo.superapp4doctor.views.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片查看器
 */
public class PictureListViewerActivity extends ActionBarActivity implements View.OnClickListener,CustomViewPager.OnCanChildViewScrollListener,PictureFragment.OnSingleTapPictureListener{

	public static final int TYPE_DEFAULT = 0; //默认类型 有删除功能
	public static final int TYPE_ONLY_VIEW = 1; //快速查看, 不能删除

	private TextView mTVTitle;
	private TextView mTVDelete;
	private CustomViewPager mViewPager;
	private List<PictureFragment> mFragmentList;
	private PicturePagerAdapter mAdapter;
	private View mToolbarLayout;
	/**
	 * Holds every original picture and never shrinks, while mFragmentList holds only those not
	 * deleted, so pager positions and ids can differ.
	 */
	private List<PicStatus> mPicStatusList = new ArrayList<>();

	private class PicStatus {
		public Uri pic;
		public int status; // 0 正常 ／ 1删除
		public long id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_list_viewer);

		// findViews must come first, since initToolbar hides mTVDelete and init uses the pager and
		// title.
		findViews();
		initToolbar();
		init();
	}

	private List<Uri> getArgsPicList() {
		// The caller must supply this list; initPicStatusList reads its size directly.
		return getIntent().getParcelableArrayListExtra("pic_list");
	}

	private int getArgsType() {
		return getIntent().getIntExtra("type", TYPE_DEFAULT);
	}

	private  void initToolbar(){
		ImageButton btnGoBack = (ImageButton) findViewById(R.id.go_back);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onBackPressed();
            }
        });
		TextView tvToolbarTitle =(TextView)findViewById(R.id.toolbar_title);
		tvToolbarTitle.setText(getResources().getString(R.string.radiograph));

		if (getArgsType() == TYPE_ONLY_VIEW) {
			mTVDelete.setVisibility(View.GONE);
		}
	}


	private void findViews() {
		mTVTitle = (TextView)findViewById(R.id.toolbar_title);
		mTVDelete = (TextView)findViewById(R.id.toolbar_right);
		mViewPager = (CustomViewPager)findViewById(R.id.viewPager);
		mToolbarLayout = findViewById(R.id.toolbar);
	}

	private void initPicStatusList(List<Uri> picList) {
		for (int i=0; i<picList.size(); i++) {
			PicStatus picStatus = new PicStatus();
			picStatus.pic = picList.get(i);
			// id is the original index; fragments carry it so a pager position can be mapped back
			// to this list.
			picStatus.id = i;
			picStatus.status = 0;
			mPicStatusList.add(picStatus);
		}
	}

	private void init() {
		initPicStatusList(getArgsPicList());
		mFragmentList = createPictureFragmentList(mPicStatusList);
		updateTitle();
		mAdapter = new PicturePagerAdapter(getSupportFragmentManager(), mFragmentList);
		mViewPager.setAdapter(mAdapter);
		mViewPager.enableScroll();
		mViewPager.setOnCanChildViewScrollListener(this);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				PictureListViewerActivity.this.onPictureSelected(position);
			}
		});

		mTVDelete.setOnClickListener(this);
	}

	private void updateTitle() {
		// Pager index is 0-based, so the first of 3 pictures shows "1/3".
		int i = mViewPager.getCurrentItem() + 1;
		String title = String.format("%s/%s", i, mFragmentList.size());
		mTVTitle.setText(title);
	}

	private List<PictureFragment> createPictureFragmentList(List<PicStatus> picStatusList) {
		List<PictureFragment> fragmentList = new ArrayList<>();
		for(PicStatus picStatus : picStatusList) {
			if (picStatus.status != 1) {
				PictureFragment fragment = PictureFragment.newInstance(picStatus.pic, picStatus.id);
				fragmentList.add(fragment);
			}
		}
		return fragmentList;
	}

	private void onClickPicture() {
		if (mToolbarLayout.getVisibility() == View.VISIBLE) {
			mToolbarLayout.setVisibility(View.GONE);
		} else {
			mToolbarLayout.setVisibility(View.VISIBLE);
		}
	}

	private void onPictureSelected(int position) {
		updateTitle();
	}

	private void setPictureStatusDeleted(long id) {
		for (PicStatus picStatus : mPicStatusList) {
			if (picStatus.id == id) {
				picStatus.status = 1;
				break;
			}
		}
	}

	private void onDeletePicture() {
		int i = mViewPager.getCurrentItem();
		// Position is mapped to the original entry through the fragment's id. With pictures A, B,
		// C, deleting B at position 1 gives statuses [0,1,0] and a pager holding A and C.
		PictureFragment fragment = mFragmentList.get(i);
		setPictureStatusDeleted(fragment.getArgsPictureID());
		List<PictureFragment> fragments = createPictureFragmentList(mPicStatusList);

		// Deleting the last remaining picture closes the viewer, and finish still returns the
		// statuses.
		if (fragments.size() == 0) {
			finish();
		} else {
			mAdapter.setFragments(fragments);
			mFragmentList = fragments;
		}
		updateTitle();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toolbar_right:
			onDeletePicture();
			break;
		}
	}

	public void setResult() {
		Intent intentData = new Intent();
		// With the example above the caller receives [0,1,0].
		intentData.putExtra("status_list", getStatusList());
		setResult(RESULT_OK, intentData);
	}

	private ArrayList<Integer> getStatusList() {
		ArrayList<Integer> statusList = new ArrayList<>();
		for (PicStatus picStatus : mPicStatusList) {
			statusList.add(picStatus.status);
		}
		return statusList;
	}

	@Override
	public void finish() {
		// The back button also goes through finish, so every exit returns RESULT_OK with the
		// status list.
		setResult();
		super.finish();
	}

	@Override
	public boolean onCanChildViewScroll(int dx) {
		int i = mViewPager.getCurrentItem();
		PictureFragment currFragment = mFragmentList.get(i);
		return currFragment.isCanMovePicture(dx);
	}

	@Override
	public void onSingleTapPictureListener() {
		this.onClickPicture();
	}

}
