package com.lannozo.superapp4doctor.utils;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Bitmaps given back for reuse as BitmapFactory.Options.inBitmap. Only mutable, unrecycled
 * bitmaps are kept, up to a total byte size; beyond it the oldest ones are recycled.
 */
public class BitmapPool {

    private final int mCapacityBytes;

    private final LinkedList<Bitmap> mBitmaps = new LinkedList<Bitmap>();

    private int mSizeBytes;

    public BitmapPool(int capacityBytes) {
        mCapacityBytes = capacityBytes;
    }

    /**
     * Takes out a pooled bitmap of exactly this size, which every API level accepts as
     * inBitmap. Returns null when there is none.
     */
    public synchronized Bitmap get(int width, int height) {
        Iterator<Bitmap> iterator = mBitmaps.iterator();
        while (iterator.hasNext()) {
            Bitmap bitmap = iterator.next();
            if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                iterator.remove();
                mSizeBytes -= getBytes(bitmap);
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Gives a bitmap back. The caller must not use it afterwards. Null, recycled and immutable
     * bitmaps are ignored, a bitmap already pooled is not added twice, and one larger than the
     * whole pool is recycled at once.
     */
    public synchronized void put(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() || mBitmaps.contains(bitmap)) {
            return;
        }
        int bytes = getBytes(bitmap);
        if (bytes > mCapacityBytes) {
            bitmap.recycle();
            return;
        }
        mBitmaps.addLast(bitmap);
        mSizeBytes += bytes;
        while (mSizeBytes > mCapacityBytes) {
            Bitmap oldest = mBitmaps.removeFirst();
            mSizeBytes -= getBytes(oldest);
            oldest.recycle();
        }
    }

    private static int getBytes(Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
