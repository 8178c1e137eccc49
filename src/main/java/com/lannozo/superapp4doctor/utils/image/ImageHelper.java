/*
 * Rewrites image URLs to ask for a given size by replacing their last path segment, and finds
 * where Fresco's main disk cache keeps a user's logo. taslateUrl only rewrites URLs that carry the
 * BYB_PIC_FETURE marker, while translateWxUrl rewrites any non-empty URL.
 */
package com.lannozo.superapp4doctor.utils.image;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.lannozo.superapp4doctor.data.User;

import java.io.File;

public final class ImageHelper {

	public enum UrlType {
		ORIGINAL,
		SIZE_160,
		SIZE_120,
	}

    /* 微信Url转换类型 */
    public enum WxUrlType {
        ORIGINAL,
        SIZE_46,
        SIZE_64,
        SIZE_96,
        SIZE_132,
    }

	private static final String BYB_PIC_FETURE = "byb_pic";

	/**
	 * True for non-empty URLs that contain the marker anywhere.
	 */
	public static final boolean isBybServerUrl(String url){
		return !TextUtils.isEmpty(url) && url.contains(BYB_PIC_FETURE);
	}

	public static final String taslateUrl(String url, UrlType type){
		// For marker URLs with a sized type, everything after the last '/' is replaced, e.g.
		// a/byb_pic/x becomes a/byb_pic/160; other URLs, ORIGINAL, and URLs without '/' come back
		// unchanged.
		if (isBybServerUrl(url) && !type.equals(UrlType.ORIGINAL)){
			if (type.equals(UrlType.SIZE_160)){
				int nIndex = url.lastIndexOf('/');
				if (nIndex != -1){
					url = url.substring(0, nIndex) + "/160";
				}
			}else if (type.equals(UrlType.SIZE_120)){
				int nIndex = url.lastIndexOf('/');
				if (nIndex != -1){
					url = url.substring(0, nIndex) + "/120";
				}
			}
		}
		return url;
	}

    /* 微信Url转换 将最后一段替换为指定的尺寸 */
    public static final String translateWxUrl(String url, WxUrlType type) {
        // WxUrlType.ORIGINAL matches none of the branches below, so it comes back unchanged, as do
        // empty URLs and URLs without '/'; e.g. a/b/0 with SIZE_96 becomes a/b/96.
        if (!TextUtils.isEmpty(url) && !type.equals(UrlType.ORIGINAL)) {
            if (type.equals(WxUrlType.SIZE_46)) {
                int nIndex = url.lastIndexOf('/');
                if (nIndex != -1) {
                    url = url.substring(0, nIndex) + "/46";
                }
            } else if (type.equals(WxUrlType.SIZE_64)) {
                int nIndex = url.lastIndexOf('/');
                if (nIndex != -1) {
                    url = url.substring(0, nIndex) + "/64";
                }
            } else if (type.equals(WxUrlType.SIZE_96)) {
                int nIndex = url.lastIndexOf('/');
                if (nIndex != -1) {
                    url = url.substring(0, nIndex) + "/96";
                }
            } else if (type.equals(WxUrlType.SIZE_132)) {
                int nIndex = url.lastIndexOf('/');
                if (nIndex != -1) {
                    url = url.substring(0, nIndex) + "/132";
                }
            }
        }
        return url;
    }

    /**
     * Looks up, in the main disk cache, the encoded-image cache key Fresco derives for the user's
     * logo URI, and returns the cached file's absolute path, or an empty string when nothing is
     * cached there.
     */
    public static String getFrescoPath(long uin) {
        Uri imageUri = User.getLogoUri(uin);
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.BITMAP_MEMORY_CACHE).build();
        CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest);
        BinaryResource resource = ImagePipelineFactory.getInstance().getMainDiskStorageCache().getResource(cacheKey);

        String strLocalPath = "";

        if (resource != null) {
            // The cast assumes the disk cache returns file-backed resources.
            File fileCache = ((FileBinaryResource) resource).getFile();
            if (fileCache != null) {
                strLocalPath = fileCache.getAbsolutePath();
            }
        }

        return strLocalPath;
    }
}
