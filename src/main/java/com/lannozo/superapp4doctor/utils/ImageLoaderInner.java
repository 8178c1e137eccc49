/*
 * Process-wide loader, created lazily through a holder class, that decodes image files into
 * reference-tracked drawables while reusing bitmaps from a 20 MiB pool. initialize must run first,
 * since it supplies the resources used for every drawable and the two fixed logos. loadImage reads
 * the file's bounds, picks a sample size, and borrows a pooled bitmap of the resulting size to
 * decode into. If that fails it retries without reuse; returnBitmap hands bitmaps back to the
 * pool.
 */
package com.lannozo.superapp4doctor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.ui.RefBitmapDrawable;

import java.io.File;

public class ImageLoaderInner {
    private static final String TAG = ImageLoaderInner.class.getSimpleName();

    public enum ImageType {
        LOGO,
    }

    private Drawable mAppLogo;
    private Drawable mDefaultLogo;
    private Context mContext;

    private static final int CAPACITY_BYTES = 20 * 1024 * 1024;

    private BitmapPool mBitmapPool = new BitmapPool(CAPACITY_BYTES);

    private static final int LOGO_MIN_SIDE_LENGTH = 60;
    private static final int LOGO_MAX_WIDTH = 120;

    public static ImageLoaderInner getInstance() {
        return Holder.INSTANCE;
    }

    public void initialize(Context context) {
        mDefaultLogo = context.getResources().getDrawable(R.drawable.setting_default_head);
        mAppLogo = context.getResources().getDrawable(R.drawable.logo);
        mContext = context;
    }

    public Drawable getDefaultLogo() {
        return mDefaultLogo;
    }

    public Drawable getAppLogo() {
        return mAppLogo;
    }

    public Drawable loadImage(String path, ImageType imageType) {
        RefBitmapDrawable drawable;

        // Null, empty, missing or zero-length paths all yield null.
        if (null == path || path.equals("")) {
            drawable = null;
        } else {
            File file = new File(path);

            if (file.exists() && file.length() != 0) {
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inJustDecodeBounds = true;

                Bitmap resizeBmp = null;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled; no pixels
                // are decoded.
                BitmapFactory.decodeFile(path, op);
                op.inSampleSize = 1;

                if (ImageType.LOGO == imageType) {
                    if (op.outWidth > LOGO_MAX_WIDTH) {
                        // Rounds width/120 up to a power of two: width 500 gives 4 and stays 4,
                        // 400 gives 3 and becomes 4, 200 gives 1 and is raised to 2. Widths of 120
                        // or less keep 1, and other image types are never sampled.
                        op.inSampleSize = op.outWidth / LOGO_MAX_WIDTH;

                        if (op.inSampleSize < 2) {
                            op.inSampleSize = 2;
                        } else {
                            double power = Math.ceil(Math.log(op.inSampleSize) / Math.log(2));
                            op.inSampleSize = (int) Math.pow(2, power);
                        }
                    }
                }

                // Asks the pool for a bitmap matching the sampled size; it may be null, in which
                // case decoding allocates a new one.
                op.inBitmap = mBitmapPool.get(op.outWidth / op.inSampleSize, op.outHeight / op.inSampleSize);

                // decode pixels into a mutable bitmap so op.inBitmap can be reused
                op.inJustDecodeBounds = false;
                op.inMutable = true;

                try {
                    resizeBmp = BitmapFactory.decodeFile(path, op);
                    // A null result with a pooled bitmap means it could not be reused, so it goes
                    // back to the pool and the file is decoded again into a fresh bitmap.
                    if (null == resizeBmp) {
                        if (null == op.inBitmap) {
                            drawable = null;
                        } else {
                            // can` use this input bitmap, may width or height not same
                            mBitmapPool.put(op.inBitmap);
                            op.inBitmap = null;
                            resizeBmp = BitmapFactory.decodeFile(path, op);
                            if (null == resizeBmp) {
                                drawable = null;
                            } else {
                                drawable = new RefBitmapDrawable(mContext.getResources(), resizeBmp);
                            }
                        }
                    } else {
                        drawable = new RefBitmapDrawable(mContext.getResources(), resizeBmp);
                    }
                } catch (IllegalArgumentException e) {
                    // width/height error
                    if (null == op.inBitmap) {
                        // Without a pooled bitmap the failure is not a reuse problem and
                        // propagates to the caller.
                        throw e;
                    }

                    mBitmapPool.put(op.inBitmap);
                    op.inBitmap = null;
                    resizeBmp = BitmapFactory.decodeFile(path, op);
                    if (null == resizeBmp) {
                        drawable = null;
                    } else {
                        drawable = new RefBitmapDrawable(mContext.getResources(), resizeBmp);
                    }
                }
            } else {
                drawable = null;
            }
        }

        return drawable;
    }

    public void returnBitmap(Bitmap bitmap) {
        mBitmapPool.put(bitmap);
    }

    private static class Holder {
        static final ImageLoaderInner INSTANCE = new ImageLoaderInner();
    }
}
