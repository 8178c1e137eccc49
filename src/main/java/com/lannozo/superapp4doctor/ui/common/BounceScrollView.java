/*
 * A ScrollView that stretches a header view when pulled down and shifts it for a parallax effect.
 * On the first measure, the header is looked up by the id from setViewToRoomResId and given the
 * height from setViewToZoomHeight, so both setters must be called before measuring. Dragging down
 * while at the top grows the header by a quarter of the drag and holds scrolling at 0; lifting or
 * cancelling restores the stored height. During normal scrolling the header is moved down by two
 * thirds of the scroll offset.
 */
package com.lannozo.superapp4doctor.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class BounceScrollView extends ScrollView {

	private ViewGroup mViewToZoom;
	private int mCurrentOffset = 0;
	private int mViewToZoomHeight;
	private int mViewToRoomResId;	
	
	private float mMoveDistance = 0;
	private float mYAxisAtTouch = 0;
	private boolean mFirstTime = true;
	private boolean mFirstTouch = true;
	private boolean mIsZooming = false;	
	
	public BounceScrollView(Context context) {
		super(context);
		init(context, null);
	}

	public BounceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public BounceScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public int getViewToZoomHeight() {
		return mViewToZoomHeight;
	}

	public void setViewToZoomHeight(int mViewToZoomHeight) {
		this.mViewToZoomHeight = mViewToZoomHeight;
	}

	public int getViewToRoomResId() {
		return mViewToRoomResId;
	}

	public void setViewToRoomResId(int mViewToRoomResId) {
		this.mViewToRoomResId = mViewToRoomResId;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Lookup and sizing happen once; later changes to the id or height are not applied here.
		if (mFirstTime){
			mViewToZoom = (ViewGroup)findViewById(mViewToRoomResId);
			mViewToZoom.getLayoutParams().height = mViewToZoomHeight;
			mFirstTime = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int yDistance = 0;
		switch (ev.getAction()){
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsZooming){
				reset();
				mIsZooming = false;
			}
			mFirstTouch = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCurrentOffset <= 0){
				// ACTION_DOWN is not handled, so the first move of a gesture records the start Y.
				// mFirstTouch is reset on up or cancel.
				if (mFirstTouch){
					mYAxisAtTouch = ev.getY();
					mFirstTouch = false;
				}
				
				mMoveDistance = ev.getY() - mYAxisAtTouch;
				if (mMoveDistance > 0){
					mIsZooming = true;
					scrollTo(0,0);
					
					// A 200 px pull gives yDistance -50, so the header becomes mViewToZoomHeight +
					// 50 px tall.
					yDistance = (int)-mMoveDistance/4;
					if (yDistance < 0){
						mViewToZoom.getLayoutParams().height = mViewToZoomHeight - yDistance;
						mViewToZoom.requestLayout();
					}
				}
			}		
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		mCurrentOffset = t;
		// The parallax shift applies only while the offset lies within the header's height: at t =
		// 90 the header moves down 60 px.
		if (t <= mViewToZoomHeight && t >= 0 && !mIsZooming){
			mViewToZoom.setTranslationY(t / 1.5f);
		}
		// While stretching, any scroll is undone so the content stays at the top.
		if (mIsZooming){
			scrollTo(0,0);
		}
	}
	
	private void init(Context context, AttributeSet attrs){
		// Turns off the platform over-scroll effect, so only the header stretch shows when pulling
		// past the top.
		setOverScrollMode(OVER_SCROLL_NEVER);
	}
	
	private void reset(){
		mViewToZoom.getLayoutParams().height = mViewToZoomHeight;
		mViewToZoom.requestLayout();
	}

}
