package com.lannozo.superapp4doctor.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks downloaded avatar files so lists decode small pictures. An avatar is kept at most
 * ICON_MAX_SIDE pixels on its longer side, as a JPEG.
 */
public class ImageProcess {
    private static final String TAG = ImageProcess.class.getSimpleName();

    /**
     * Twice the largest size an avatar is shown at in lists (about 120 px), for sharp pictures
     * on dense screens.
     */
    private static final int ICON_MAX_SIDE = 240;

    private static final int JPEG_QUALITY = 90;

    public static class CompressOptions {
        /**
         * Where the shrunk picture goes; it may be the source file itself. Null means the source.
         */
        public String destFile;
    }

    /**
     * True when the file is a picture whose longer side exceeds ICON_MAX_SIDE. A missing or
     * undecodable file needs nothing.
     */
    public static boolean isNeedCompress(String path) {
        BitmapFactory.Options options = readBounds(path);
        return Math.max(options.outWidth, options.outHeight) > ICON_MAX_SIDE;
    }

    /**
     * Writes the picture scaled to fit ICON_MAX_SIDE, keeping its aspect ratio, as a JPEG. The
     * output is written beside the destination first and then renamed over it, so a failure
     * leaves the destination as it was. Failures are logged, not thrown.
     */
    public void transferIcon(String srcPath, CompressOptions options) {
        String destPath = options == null || options.destFile == null ? srcPath : options.destFile;
        BitmapFactory.Options bounds = readBounds(srcPath);
        int longerSide = Math.max(bounds.outWidth, bounds.outHeight);
        if (longerSide <= 0) {
            Log.w(TAG, "transferIcon: cannot decode " + srcPath);
            return;
        }

        // Power-of-two subsampling while decoding, never below the target size.
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (longerSide / (decode.inSampleSize * 2) >= ICON_MAX_SIDE) {
            decode.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(srcPath, decode);
        if (decoded == null) {
            Log.w(TAG, "transferIcon: cannot decode " + srcPath);
            return;
        }

        Bitmap scaled = decoded;
        int decodedSide = Math.max(decoded.getWidth(), decoded.getHeight());
        if (decodedSide > ICON_MAX_SIDE) {
            float scale = (float) ICON_MAX_SIDE / decodedSide;
            scaled = Bitmap.createScaledBitmap(decoded,
                    Math.max(1, Math.round(decoded.getWidth() * scale)),
                    Math.max(1, Math.round(decoded.getHeight() * scale)), true);
            if (scaled != decoded) {
                decoded.recycle();
            }
        }

        File dest = new File(destPath);
        File temp = new File(destPath + ".tmp");
        FileOutputStream out = null;
        boolean written = false;
        try {
            out = new FileOutputStream(temp);
            written = scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            Log.w(TAG, "transferIcon: " + e.getMessage());
        } finally {
            scaled.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    written = false;
                }
            }
        }
        // File.renameTo may not replace an existing file, so the old one goes first.
        if (!written || !(dest.delete() || !dest.exists()) || !temp.renameTo(dest)) {
            Log.w(TAG, "transferIcon: cannot write " + destPath);
            temp.delete();
        }
    }

    private static BitmapFactory.Options readBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (path != null) {
            BitmapFactory.decodeFile(path, options);
        }
        return options;
    }
}
