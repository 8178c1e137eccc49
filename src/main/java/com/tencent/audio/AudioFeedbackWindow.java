/*
 * Shows a floating volume indicator as a system-alert window whose image switches among seven
 * preloaded level drawables. createWindow must run first, since it sets up the params, inflates
 * the view, loads each drawable into mDrawableList and adds the view. update maps a volume to one
 * drawable and refreshes the layout. dismiss empties the list and removes the view; after that,
 * update returns early until createWindow runs again.
 */
package com.tencent.audio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.List;

public class AudioFeedbackWindow
{
  private Context mContext;
  private View mContentView; 
  
  private WindowManager mWindowManager;
  private WindowManager.LayoutParams mParams;
  private LayoutInflater mInflater;
  
  private ImageView mImage;
  
  private int[] mDrawables = new int[] {
      R.drawable.vol_0, R.drawable.vol_1,
      R.drawable.vol_2, R.drawable.vol_3,
      R.drawable.vol_4, R.drawable.vol_5,
      R.drawable.vol_6
  };
  /**
   * This is the highest valid index into mDrawableList (6), and it is used to clamp the selection
   * in update.
   */
  private final int DRAWABLE_SIZE = mDrawables.length - 1;
  private List<Drawable> mDrawableList;
  
  private static final float WINDOW_WIDTH = 180.0f;
  private static final float WINDOW_HEIGHT = 180.0f;
  
  public AudioFeedbackWindow(Context context){
    mContext = context;
  }
  
  /**
   * Uses the system display density, so with a density of 2.0, 180 dp becomes 360 px.
   */
  public static float fromDpToPx(float dp){  
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    return (dp * displayMetrics.density);  
  }
  
  
  public void createWindow(){
    Log.d("tencent", "createWindow");
    mWindowManager = (WindowManager)mContext.getApplicationContext().getSystemService("window");
    mParams = new WindowManager.LayoutParams();
    mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    // Not focusable, so key input keeps going to the windows behind the indicator.
    mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    
    mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    mParams.format = PixelFormat.RGBA_8888;
    
    mInflater = LayoutInflater.from(mContext);
    
    mContentView = mInflater.inflate(R.layout.volume_feedback, null, false);

    mImage = (ImageView) mContentView.findViewById(R.id.volume_image);
    mDrawableList = new LinkedList<Drawable>();
    for(int res : mDrawables){

      mDrawableList.add(mContext.getResources().getDrawable(res));
    }

    mWindowManager.addView(mContentView, mParams);
  }
  
  public void update(int vol){
    if(mDrawableList == null || mDrawableList.isEmpty()){
      return ;
    }
    // Buckets of 7: vol below 49 gives sel under 7 and shows level 0; otherwise 5 is subtracted,
    // so vol 49 gives 2, vol 70 gives 5, and vol 77 or more is clamped to 6. Negative volumes also
    // show level 0.
    int sel = vol / 7;
    if(sel < 7){
      sel = 0;
    }else{
      sel = sel - 5;
    }
    Log.d("tencent", "vol="+ vol+" sel=" + sel);
    if(mImage != null){
      mImage.setImageDrawable(mDrawableList.get(sel >= DRAWABLE_SIZE ? DRAWABLE_SIZE : sel));
    }
    if(mWindowManager != null){
      mWindowManager.updateViewLayout(mContentView, mParams);
    }
  }
  
  public void dismiss() {
    Log.d("tencent", "dimiss");
    if(mDrawableList != null){
      mDrawableList.clear();
    }
    // The view is removed only if it was added and is still held; nulling both fields afterwards
    // makes a second dismiss skip removeView.
    if(mContentView != null && mWindowManager != null){
      mWindowManager.removeView(mContentView);
    }
    mWindowManager = null;
    mContentView = null;
  }

}
