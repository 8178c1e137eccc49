package com.lannozo.superapp4doctor.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a square QR code bitmap with black modules.
 */
public class QRCodeEncoder {

    private static final int COLOR_DARK = 0xFF000000;
    private static final int COLOR_WHITE = 0xFFFFFFFF;

    private final int mDimension;
    private final int mMargin;
    private final int mLightColor;

    /**
     * Light modules are opaque white, so the bitmap can be saved as JPEG.
     *
     * @param dimension wanted width and height in pixels
     * @param margin    quiet zone around the code, in modules
     */
    public QRCodeEncoder(int dimension, int margin) {
        this(dimension, margin, COLOR_WHITE);
    }

    /**
     * @param lightColor ARGB colour of the light modules, e.g. 0 for transparent
     */
    public QRCodeEncoder(int dimension, int margin, int lightColor) {
        mDimension = dimension;
        mMargin = margin;
        mLightColor = lightColor;
    }

    /**
     * The text is encoded as UTF-8. The bitmap is at least the wanted size; zxing makes it larger
     * when the code needs more modules than fit. Returns null when zxing gives an empty matrix.
     *
     * @throws WriterException when the text cannot be encoded
     */
    public Bitmap encodeAsBitmap(String contents) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, mMargin);
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix matrix = writer.encode(contents, BarcodeFormat.QR_CODE, mDimension, mDimension, hints);
        if (matrix == null || matrix.getWidth() <= 0 || matrix.getHeight() <= 0) {
            return null;
        }

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? COLOR_DARK : mLightColor;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
