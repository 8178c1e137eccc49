/*
 * Checks BitmapPool's contract. get returns a pooled bitmap only for an exact width and height
 * match, and hands it out once. An immutable bitmap, or a second put of the same bitmap, does not
 * give an extra result. When puts go over the byte budget the oldest entries are recycled, and a
 * bitmap larger than the whole budget is recycled as soon as it is put.
 */
package com.lannozo.superapp4doctor.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Reuse by exact size, and the byte budget that recycles the oldest bitmaps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BitmapPoolTest {

    private static Bitmap bitmap(int width, int height) {
        // Bitmaps from createBitmap are mutable, the kind the pool gives back.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void givesBackOnlyAMutableBitmapOfTheSameSizeOnce() {
        BitmapPool pool = new BitmapPool(1024 * 1024);
        Bitmap small = bitmap(10, 10);
        pool.put(small);
        pool.put(small);
        // copy with false yields an immutable bitmap of the same size; it is never returned.
        pool.put(bitmap(10, 10).copy(Bitmap.Config.ARGB_8888, false));

        // A 10x20 request finds nothing, because matching is by width and height and not by byte
        // count.
        assertNull(pool.get(10, 20));
        assertSame(small, pool.get(10, 10));
        assertNull(pool.get(10, 10));
    }

    @Test
    public void overTheBudgetTheOldestAreRecycled() {
        // Each 10x10 ARGB bitmap is 400 bytes; the pool holds two.
        BitmapPool pool = new BitmapPool(800);
        Bitmap first = bitmap(10, 10);
        Bitmap second = bitmap(10, 10);
        Bitmap third = bitmap(10, 10);
        pool.put(first);
        pool.put(second);
        // Three bitmaps make 1200 bytes, over the 800 budget, so the first one put is recycled.
        pool.put(third);
        assertTrue(first.isRecycled());
        assertFalse(second.isRecycled());

        // At 20x20 the bitmap is 1600 bytes, twice the whole budget, so it is recycled at once and
        // evicts nothing; second and third then come back in the order they were put.
        Bitmap huge = bitmap(20, 20);
        pool.put(huge);
        assertTrue(huge.isRecycled());
        assertSame(second, pool.get(10, 10));
        assertSame(third, pool.get(10, 10));
    }
}
