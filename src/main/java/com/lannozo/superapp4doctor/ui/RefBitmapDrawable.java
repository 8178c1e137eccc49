/*
 * Wraps a bitmap with a manual reference count and hands the bitmap back to ImageLoaderInner when
 * the last holder releases it. Each addRef needs a matching releaseRef.
 */
package com.lannozo.superapp4doctor.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.lannozo.superapp4doctor.utils.ImageLoaderInner;

public class RefBitmapDrawable extends BitmapDrawable {

    private int mRefCount;

    public RefBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public void addRef() {
        mRefCount++;
    }

    public void releaseRef() {
        // A release at a count of zero is ignored, and the bitmap is returned when the count drops
        // from 1 to 0.
        if (mRefCount > 0) {
            mRefCount--;
            if (mRefCount == 0) {
                Bitmap bitmap = getBitmap();
                if (bitmap != null) {
                    ImageLoaderInner.getInstance().returnBitmap(bitmap);
                }
            }
        }
    }
}
