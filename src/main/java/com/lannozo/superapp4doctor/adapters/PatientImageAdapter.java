/*
 * Binds a list of image URLs to rows, caching each image on disk under a file named by the digest
 * of its URL. On bind, a cached file is shown straight away. Otherwise the URL is written into the
 * image view's tag and a download starts through NetManagerWrapper. The download callback copies
 * the result into the cache path and sets the image only if the view's tag still holds that URL,
 * so a recycled view never shows another row's picture.
 */
package com.lannozo.superapp4doctor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tencent.qhcommlib.utils.FileUtils;
import com.tencent.qhcommlib.utils.SecurityUtils;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.io.File;
import java.util.List;
import java.util.Map;

public class PatientImageAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private List<String> mList;
	private List<String> mMd5List;
	private Map<String, Bitmap> map;

	public PatientImageAdapter(Context context, List<String> list, List<String> md5List, Map<String, Bitmap> map) {
		mLayoutInflater = LayoutInflater.from(context);
		mList = list;
		mMd5List = md5List;
		this.map = map;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int index) {
		return mList.get(index);
	}

	public long getItemId(int id) {
		// The item id is simply the position.
		return id;
	}

	public View getView(int index, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.patient_image_hlistview_item, viewGroup, false);
			viewHolder.mIvImage = (FrescoImageView) convertView.findViewById(R.id.iv_ImgContent);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final String url = mList.get(index);
		// The cache name depends only on the URL, so rows with the same URL share one cached file.
		final String md5 = SecurityUtils.digest(url);
		final ViewHolder fViewHolder = viewHolder;
		File file = new File(genImagePath(md5));
		if (file.exists()) {
			fViewHolder.mIvImage.setImageURI(getUri(md5));
			// Clearing the tag cancels interest in any earlier pending download for this recycled
			// view, so that download's callback no longer matches.
			fViewHolder.mIvImage.setTag("");
		} else {
			// The tag records which URL this view is waiting for, and the download callback
			// compares against it.
			fViewHolder.mIvImage.setTag(url);
			NetManagerWrapper.instance().downloadFile(url,
					new NetManagerResponseHandler() {

						@Override
						public void onDownloadFile(long lID, int nRet, String strFile) {
							super.onDownloadFile(lID, nRet, strFile);

							// Only a successful result with a downloaded file path is copied into
							// the cache.
							if (ErrorCode.isResultSuccess(nRet) && strFile != null) {
								String strCacheDir = genImagePath(md5);
								FileUtils.mkdirs(new File(strCacheDir));
								CommonMethod.copyFile(new File(strFile), new File(strCacheDir), true);
								// The file is cached even when the view has since been rebound, so
								// the next bind of that URL finds it on disk.
								if (url.equals(fViewHolder.mIvImage.getTag())) {
									fViewHolder.mIvImage.setImageURI(getUri(md5));
									fViewHolder.mIvImage.setTag("");
								}
							}
						}
					});
		}

		return convertView;
	}

	class ViewHolder {
		FrescoImageView mIvImage;
	}
	
	/**
	 * Builds the cache path as TEMP_STORAGE_PATH plus the digest plus ".jpg", for example digest
	 * "ab12" gives TEMP_STORAGE_PATH + "ab12.jpg".
	 */
	public static String genImagePath(String md5) {
		return Constant.TEMP_STORAGE_PATH + md5 + ".jpg";
	}

	public static Uri getUri(String md5) {
		return Uri.parse("file://" + genImagePath(md5));
	}
}
