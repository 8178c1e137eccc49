// Stand-in for the Weibo SDK's ImageObject (com.sina.weibo.sdk): only the members the app uses.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** The image of a Weibo post, as encoded bytes. */
public class ImageObject extends BaseMediaObject {
    public byte[] imageData;

    /** Keeps the bitmap as JPEG bytes in imageData. */
    public void setImageObject(Bitmap bitmap) {
        if (bitmap == null) {
            imageData = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }
}
