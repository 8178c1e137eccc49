/*
 * Shows one picture full screen, zoomable, and closes on a single tap. onCreate reads a load URL,
 * a small preview path, a drawable resource id and a type from the Intent. init then shows either
 * the resource, a cached full image or the preview. For the network type, onResume starts a
 * one-time load: http URLs are downloaded on a background thread, and other values are shown
 * directly as local files, with the preview as fallback. The preview goes into one ZoomImageView
 * and the final picture into a second one, shown after the first is hidden.
 */
package com.lannozo.superapp4doctor.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.utils.FileUtils;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.model.CacheManager;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.utils.image.ImageHelper;
import com.lannozo.superapp4doctor.views.CustomFrameLayout;
import com.lannozo.superapp4doctor.views.ZoomImageView;

import java.io.File;

public class BigPictureViewerActivity extends Activity implements CustomFrameLayout.OnSingleTapUpListener {
	public static final String PARAM_INIT_PICTURE_PATH = "init_picture_path";
	public static final String PARAM_LOAD_PICTURE_URL = "load_picture_url";
	public static final String PARAM_PICTURE_RESOURCE_ID = "picture_id";
	public static final String PARAM_URI_TYPE = "uri_type";
	/**
	 * Request code that showBigUserHeadIcon passes to startActivityForResult.
	 */
	public static final int RESQUEST_CODE_FOR_BIG_PICTURE = 20000;
	public static final int URI_TYPE_RESOURCE_ID = 1;
	public static final int URI_TYPE_NETWORK = 2;
	private CustomFrameLayout mPicLayout;
	private ZoomImageView mZoomImageView;
	private ZoomImageView mZoomLoadCompleteView;
	private String mInitImgPath = "";
	private String mLoadUrl;
	private int mResourceId = 0;
	private int mType = URI_TYPE_NETWORK;
	ImageLoadingDialog mImageLoadingDialog;
	/**
	 * Set on the first onResume, so returning to the activity does not start another load.
	 */
	private boolean mDoNetwork = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_big_picture_viewer);
		Intent intent = getIntent();
		if (intent != null) {
			mLoadUrl = intent.getStringExtra(PARAM_LOAD_PICTURE_URL);
			mInitImgPath = intent.getStringExtra(PARAM_INIT_PICTURE_PATH);
			mResourceId = intent.getIntExtra(PARAM_PICTURE_RESOURCE_ID, 0);
			// Missing extras leave the URL and preview path null, the resource id 0 and the type
			// network.
			mType = intent.getIntExtra(PARAM_URI_TYPE, URI_TYPE_NETWORK);
		}
		Log.e("bigpic", "loadUri:" + mLoadUrl + "initPath:" + mInitImgPath + "mType:" + mType);
		findView();
		init();
	}

	@Override
	protected void onDestroy() {
		// Closing the dialog here keeps it from outliving the activity window.
		dismissDialog();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs from onResume, after init has already shown the preview. The flag is set before the
		// load starts, so later resumes skip it.
		if (isDoNetwork()) {
			mDoNetwork = true;
			doNetwork();
		}
	}

	private boolean isDoNetwork() {
		return (mType == URI_TYPE_NETWORK && !mDoNetwork);
	}

	private void findView() {
		mPicLayout = (CustomFrameLayout) findViewById(R.id.content_pic_layout);
		mZoomImageView = (ZoomImageView) findViewById(R.id.zv_zoom_image);
		mZoomLoadCompleteView = (ZoomImageView) findViewById(R.id.zv_loadcomplete_zoom_image);
	}

	private boolean isShowResource() {
		// A resource type with id 0 is not shown as a resource; init falls through to the cache
		// and preview path instead.
		return (mType == URI_TYPE_RESOURCE_ID && mResourceId != 0);
	}

	private void setImageResource() {
		mZoomLoadCompleteView.setImageResource(mResourceId);
	}

	private void init() {
		mPicLayout.setSingleTapUpListener(this);
		if (isShowResource()) {
			setImageResource();
		} else {
			// A cached full image takes priority over the preview and returns early. A cache entry
			// whose file is gone falls back to the preview.
			if (isExistCache()) {
				String cachePath = CacheManager.getInstance().getImageCache(mLoadUrl);
				if (FileUtils.isExist(cachePath)) {
					setCompleteFitScreenPicture(cachePath);
					return;
				}
			}
			if (FileUtils.isExist(mInitImgPath)){
				setFitScreenPicture(mInitImgPath);
			}
		}
	}

	private void showDialog() {
		// Created and shown only once; calls made while a dialog exists do nothing.
		if (mImageLoadingDialog == null) {
			mImageLoadingDialog = new ImageLoadingDialog(BigPictureViewerActivity.this);
			mImageLoadingDialog.setCanceledOnTouchOutside(false);
			mImageLoadingDialog.show();
		}
	}

	private void doNetwork() {
		showDialog();

		// Any string starting with "http" (so https too) is treated as remote. Anything else,
		// including null, is tried as a local file path.
		if (isNetworkUrl(mLoadUrl)){
			AppCore.postToBackgroundThread(new Runnable() {
				@Override
				public void run() {
					downloadBigImage();
				}
			});
		}else{
			//判断是否是本地图片
			if (FileUtils.isExist(mLoadUrl)){
				setCompleteFitScreenPicture(mLoadUrl);
			}else{
				setCompleteFitScreenPicture(mInitImgPath);
			}

			dismissDialog();
		}
	}

	private boolean isNetworkUrl(String url){
		return url != null && url.startsWith("http");
	}

	private void dismissDialog(){
		if (mImageLoadingDialog != null){
			// Posted to the main thread because it is also reached from the download callback and
			// from the background download call.
			ThreadUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					mImageLoadingDialog.dismiss();
				}
			});
		}
	}


	/**
	 * Runs on the background thread posted by doNetwork. On success it shows the downloaded file
	 * and records it in the image cache under the URL, so init can use it next time. On failure it
	 * shows the preview in the completed view.
	 */
	void downloadBigImage() {
		long lRet = NetManagerWrapper.instance().downloadFile(mLoadUrl, new NetManagerResponseHandler(){
			@Override
			public void onDownloadFile(long lID, int nRet,String strFile){
				super.onDownloadFile(lID, nRet, strFile);
				dismissDialog();
				Log.e("downbigimg", "path:" + strFile);
				if (ErrorCode.isResultSuccess(nRet)){
					setCompleteFitScreenPicture(strFile);
					CacheManager.getInstance().updateImageCache(mLoadUrl,strFile);
				}else{
					setCompleteFitScreenPicture(mInitImgPath);
				}
			}
		});
		// Handles a download that the manager reports as failed at once: the dialog is closed and
		// the preview is shown here.
		if (ErrorCode.isReturnFailed(lRet)){
			dismissDialog();
			setCompleteFitScreenPicture(mInitImgPath);
		}
	}

	private boolean isExistCache() {
		return CacheManager.getInstance().isInImageCache(mLoadUrl);
	}

	private void setFitScreenPicture(final String picPath) {
		// Paths that do not exist are ignored, leaving the view as it was.
		if (FileUtils.isExist(picPath)) {
			ThreadUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					mZoomImageView.setImageURI(Uri.parse(picPath));
				}
			});
		}
	}

	private void setCompleteFitScreenPicture(final String picPath) {
		if (FileUtils.isExist(picPath)) {
			ThreadUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Hides the preview view so only the completed picture remains visible.
					mZoomImageView.setVisibility(View.INVISIBLE);
					mZoomLoadCompleteView.setImageURI(Uri.parse(picPath));
				}
			});
		}
	}

	@Override
	public void onSingleTapUp() {
		finish();
	}

	/**
	 * Uses the locally known small avatar as the preview and the big avatar URL as the load
	 * target. If the logo is not marked as existing or the small file is missing, it clears the
	 * preview path and switches to the resource type. isDoctor then picks which default head
	 * drawable to show. Does nothing for a null activity or a uin of 0.
	 */
	public static void showBigUserHeadIcon(Activity context, long uin, boolean isDoctor) {
		if (context != null && uin != 0) {
			String smallPath = ImageHelper.getFrescoPath(uin);
			if (TextUtils.isEmpty(smallPath)){
				smallPath = User.getLogoPath(uin);
			}
			int type = URI_TYPE_NETWORK;
			Intent intent = new Intent(context, BigPictureViewerActivity.class);
			intent.putExtra(PARAM_LOAD_PICTURE_URL, User.getBigLogoUrl(uin));
			if (!(User.isLogoExist(uin))||!new File(smallPath).exists()) {
				smallPath = "";
				type = URI_TYPE_RESOURCE_ID;
				if (isDoctor){
					intent.putExtra(PARAM_PICTURE_RESOURCE_ID, R.drawable.default_head_large);
				}else{
					intent.putExtra(PARAM_PICTURE_RESOURCE_ID, R.drawable.default_patient_head);
				}
			}
			intent.putExtra(PARAM_INIT_PICTURE_PATH, smallPath);
			intent.putExtra(PARAM_URI_TYPE, type);
			context.startActivityForResult(intent,RESQUEST_CODE_FOR_BIG_PICTURE);
		}
	}

}
