/*
 * Round-trips QRCodeEncoder output through ZXing's QRCodeReader: the bitmap is read into an ARGB
 * pixel array, binarised and decoded, and must give back the input text, non-ASCII characters
 * included. The first constructor argument is checked as the bitmap width and the optional third
 * as the colour of light modules; the second is not checked here.
 */
package com.lannozo.superapp4doctor.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The drawn code reads back as the text; light modules are white unless a colour is given. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QRCodeEncoderTest {

    @Test
    public void bitmapDecodesBackToTheText() throws Exception {
        String text = "https://weixin.example/q/医生-42";
        Bitmap bitmap = new QRCodeEncoder(200, 2).encodeAsBitmap(text);
        assertEquals(200, bitmap.getWidth());
        // The corner pixel is a light module, opaque white by default.
        assertEquals(0xFFFFFFFF, bitmap.getPixel(0, 0));

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // getPixels fills a row-major array with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        assertEquals(text, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void lightColourIsUsedAsGiven() throws Exception {
        Bitmap bitmap = new QRCodeEncoder(100, 1, 0x00000000).encodeAsBitmap("x");
        // A fully transparent light colour is kept as given, alpha included, and not forced
        // opaque.
        assertEquals(0x00000000, bitmap.getPixel(0, 0));
    }
}
