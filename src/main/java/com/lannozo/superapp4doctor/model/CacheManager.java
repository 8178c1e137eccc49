/*
 * Keeps an in-memory map from an image key to a local file path, with every map access under the
 * map's lock; empty keys or paths are rejected rather than stored.
 */
package com.lannozo.superapp4doctor.model;

import android.text.TextUtils;

import java.util.HashMap;

public class CacheManager {
	private static CacheManager INSTANCE = new CacheManager();
	public static CacheManager getInstance() {
		return INSTANCE;
	}
	HashMap<String, String> mImageCacheMap = new HashMap<String, String>();
	
	public CacheManager() {
		
	}
	public void clear() {
		synchronized (mImageCacheMap) {
			mImageCacheMap.clear();
		}
	}

	/**
	 * Storing an existing key replaces its previous path.
	 */
	public boolean updateImageCache(String key, String localPath) {
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(localPath)) {
			return false;
		}
		synchronized (mImageCacheMap) {
			mImageCacheMap.put(key, localPath);
			return true;
		}
	}
	/**
	 * An empty key yields an empty string, while an unknown key yields null.
	 */
	public String getImageCache(String key) {
		if (TextUtils.isEmpty(key)) {
			return "";
		}
		synchronized (mImageCacheMap) {
			return mImageCacheMap.get(key);
		}
	}
	
	public boolean isInImageCache(String key) {
		if (TextUtils.isEmpty(key)) {
			return false;
		} else {
			synchronized (mImageCacheMap) {
				return mImageCacheMap.containsKey(key);
			}
		}
	}
}
