package com.lannozo.superapp4doctor.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.lannozo.superapp4doctor.launch.AppCore;
import com.tencent.qhcommlib.threadpool.ThreadUtils;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Avatars of one list, decoded off the main thread and kept in memory by file path.
 */
public class BitmapCache {

    /**
     * Memory cache size: an eighth of what the VM may use, in bytes.
     */
    private static final int CACHE_BYTES = (int) (Runtime.getRuntime().maxMemory() / 8);

    /**
     * Decode size for a view whose layout size is not fixed in pixels.
     */
    private static final int DEFAULT_SIZE_DP = 64;

    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    /**
     * The picture decoded at a reduced sample size for about width x height (the work of
     * CommonMethod.getImageThumbnail). Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        return CommonMethod.getImageThumbnail(path, width, height);
    }

    /**
     * Shows the avatar at path in the row's view. A cached avatar is shown at once. Otherwise the
     * view is cleared and, unless the list is scrolling (the adapter binds again when it stops),
     * the file is decoded in the background and shown if the view still belongs to the same row
     * and path by then. A missing file leaves the view cleared.
     */
    public void bindImage(int position, final CircleImageView view, final String path, boolean isScrolling) {
        final String bindKey = position + ":" + path;
        view.setTag(bindKey);
        if (TextUtils.isEmpty(path)) {
            view.setImageDrawable(null);
            return;
        }
        Bitmap cached = mCache.get(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(null);
        if (isScrolling) {
            return;
        }

        final int width = getDecodeSize(view, true);
        final int height = getDecodeSize(view, false);
        AppCore.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeSampledBitmap(path, width, height);
                if (bitmap == null) {
                    return;
                }
                mCache.put(path, bitmap);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bindKey.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static int getDecodeSize(CircleImageView view, boolean isWidth) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int size = params == null ? 0 : (isWidth ? params.width : params.height);
        if (size > 0) {
            return size;
        }
        return (int) (DEFAULT_SIZE_DP * view.getResources().getDisplayMetrics().density + 0.5f);
    }
}
