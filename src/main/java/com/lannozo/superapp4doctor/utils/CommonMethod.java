/*
 * Groups the app's stateless helpers for images, files, time arithmetic, text spans and
 * Fresco-backed image views, mostly as static methods. File helpers share one convention: a name
 * with no path separator is resolved under Constant.TEMP_STORAGE_PATH, and that directory is
 * created on demand before writing. Several helpers chain together: compressExternalFileToTempDir
 * reads the EXIF rotation, decodes a screen-sized bitmap, rotates it, re-encodes it as JPEG and
 * stores it under its MD5 name via saveToFile. The string and URI setFrescoImageView overloads
 * funnel into the three-argument one, which attaches the fallback-image listener. Only getFullXY,
 * getSuitableXY and ms2Date need an instance, obtained through getInstance.
 */
package com.lannozo.superapp4doctor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.common.references.CloseableReference;
import com.facebook.common.util.Hex;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CommonMethod {

    private static final String TAG = CommonMethod.class.getSimpleName();

    /**
     * Lazily created shared instance; it carries no state and exists only so the instance methods
     * (getSuitableXY, getFullXY, ms2Date) can be reached, as getImageThumbnail does.
     */
    private static CommonMethod mInstance = null;

    private CommonMethod() {

    }

    /**
     * Synchronized so two threads calling this for the first time cannot each build an instance;
     * every later call returns the same object.
     */
    public synchronized static CommonMethod getInstance() {
        if (mInstance == null) {
            mInstance = new CommonMethod();
        }

        return mInstance;
    }

    public static void hideSoftKeyboard(Activity activity) {

        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(activity.INPUT_METHOD_SERVICE);
        // With no focused view, or a focused view not yet attached to a window, there is no token
        // to pass, so the keyboard is left as it is.
        if (activity.getCurrentFocus() != null
                && activity.getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), 0);
        }

    }

    /**
     * PNG is lossless, so the quality argument 40 has no effect here; Base64.DEFAULT inserts line
     * breaks into the output, which a receiver must tolerate.
     */
    public static String encodeBase64String(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 40, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

    }

    /**
     * 通过原x,y以及最大x,y，得到一个x,y
     * x取最大x，y按比例计算且不超过最大y
     *
     * @param x
     * @param y
     * @param standardX
     * @param standardY
     * @param suitableXY
     */
    public void getFullXY(int x, int y, int standardX,
                          int standardY, int[] suitableXY) {
        // Sets suitableXY to {standardX, scaled height}: width is forced to standardX and height
        // scaled by the same factor, then clamped to standardY, so clamping changes the aspect
        // ratio. Example: 800x600 into 400x250 gives scale 0.5, height 300, clamped to 250, result
        // {400, 250}.
        float scale1 = ((float) x) / y;
        double scale2 = ((float) standardX) / x;
        int height = (int) (y * scale2);

        if (height > standardY) {
            height = standardY;
        }
        suitableXY[0] = standardX;
        suitableXY[1] = height;
    }

    public static boolean copyFile(File srcFile, File dstFile,
                                   boolean isOverWritable) {
        // Returns false without touching anything if the source is missing, not a regular file or
        // unreadable, if the destination path ends with '/', or if the destination exists and
        // overwriting was not allowed.
        boolean ret = false;
        if (!srcFile.exists())
            return ret;
        if (!srcFile.isFile())
            return ret;
        if (!srcFile.canRead())
            return ret;
        if (dstFile.getPath().endsWith("/"))
            return ret;
        if ((!isOverWritable) && (dstFile.exists()))
            return ret;
        // Missing parent directories of the destination are created so the FileOutputStream below
        // can open the file.
        if (!dstFile.getParentFile().exists())
            dstFile.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(dstFile);
            byte[] buf = new byte[1024];
            int bytesRead;
            // Copies in 1 KB chunks until read reports end of stream; true is returned only after
            // every chunk is written, and any IOException yields false.
            while ((bytesRead = in.read(buf)) > 0) {
                out.write(buf, 0, bytesRead);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                CommonUtils.closeFile(in);
                CommonUtils.closeFile(out);
            }
        }
    }

    /**
     * 通过原x,y以及最大x,y，得到一个合适的x,y
     * 保证x,y比例不变，而且xy都小于最大xy
     * 也就是再压缩
     *
     * @param x
     * @param y
     * @param standardX
     * @param standardY
     * @param suitableXY
     */
    public void getSuitableXY(int x, int y, int standardX,
                              int standardY, int[] suitableXY) {
        int resultX = 0;
        int resultY = 0;
        // Fits x*y inside standardX*standardY keeping its aspect ratio. The width is first set to
        // standardX and the height scaled to match; if that height exceeds standardY, the height
        // becomes standardY and the width is rescaled from the original ratio. Example: 800x600
        // into 400x250 gives height 300 > 250, so the result is {(int)(250*1.333)=333, 250}; into
        // 400x300 it stays {400, 300}.
        float scale1 = ((float) x) / y;
        double scale2 = ((float) standardX) / x;
        int width = (int) (y * scale2);

        if (width > standardY) {
            width = standardY;
            resultX = (int) (width * scale1);
            resultY = width;

        } else {
            resultX = standardX;
            resultY = width;
        }
        suitableXY[0] = resultX;
        suitableXY[1] = resultY;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel for positive values; at density
     * 2.0, 10.3dp gives 21.1 and so 21px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same rounding; at density 3.0, 100px gives 33.8 and so 33dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Plays the device's default notification sound through the application context; any exception
     * is printed and the call returns without sound.
     */
    public static void playSound(Context context) {
        try {
            Uri notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(
                    context.getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Vibrates for 2000 ms; the system only allows this when the app holds the vibrate permission.
     */
    public static void playVibrate(Context context) {
        Vibrator vib = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(2000);

    }



    // 生成头像
    public static Bitmap getHeadBitmap(Bitmap bitmapMask, String head_path) {
        // Scales the decoded head image to the mask's size and draws it with SRC_IN, so the head
        // shows only where the mask is opaque and takes the mask's shape. The mask is drawn into
        // in place and returned, so it must be a mutable bitmap; if the head file cannot be
        // decoded, the mask comes back unchanged.
        Bitmap bitmapSrc = null;
        Bitmap bitmap = BitmapFactory.decodeFile(head_path);
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            float sx = (float) bitmapMask.getWidth() / bitmap.getWidth();
            float sy = (float) bitmapMask.getHeight() / bitmap.getHeight();

            matrix.setScale(sx, sy);
            bitmapSrc = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            // The decoded source and the scaled copy are recycled as soon as they are no longer
            // needed, since only the drawn result lives on in bitmapMask.
            bitmap.recycle();

            Canvas canvas = new Canvas(bitmapMask);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(bitmapSrc, 0, 0, paint);
            bitmapSrc.recycle();
        }
        return bitmapMask;
    }

    /**
     * Returns null when the path is null or the file is empty or absent (File.length reports 0 for
     * both). Otherwise it reads only the bounds first, then decodes with a sample size of
     * width/100, so the logo comes out roughly 100px wide.
     */
    public static Drawable getStanderLogo(String path) {
        BitmapDrawable drawable = null;
        if (path == null)
            return drawable;
        File file = new File(path);
        if (file.length() == 0L) // 长度为0
            return drawable;
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, op);
        op.inSampleSize = 1;
        // Integer division picks the sample size, and the decoder rounds it down to a power of
        // two: a 450px-wide image gives 4 and decodes at about 112px, a 350px one gives 3, used as
        // 2, and decodes at 175px.
        if (op.outWidth > 100)
            op.inSampleSize = (op.outWidth / 100);
        op.inJustDecodeBounds = false;
        Bitmap bitmap1 = BitmapFactory.decodeFile(path, op);
        drawable = new BitmapDrawable(bitmap1);
        return drawable;
    }

    /**
     * Same two-pass downsampling as getStanderLogo but returns the bitmap itself instead of
     * wrapping it in a drawable; null for a null path or an empty or missing file.
     */
    public static Bitmap getBitmapSmall(String path) {
        Bitmap bitmap = null;
        if (path == null)
            return bitmap;
        File file = new File(path);
        if (file.length() == 0L) // 长度为0
            return bitmap;
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        Bitmap bitmap1 = BitmapFactory.decodeFile(path, op);
        op.inSampleSize = 1;
        if (op.outWidth > 100)
            op.inSampleSize = (op.outWidth / 100);
        op.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, op);

        return bitmap;
    }

    // bitmap转base64
    public static String bitmapToBase64(Bitmap bitmap) {
        // JPEG at quality 20 keeps the Base64 text small at the cost of visible loss. Closing a
        // ByteArrayOutputStream does not discard its contents, so toByteArray after close still
        // returns the encoded image. A null bitmap yields null.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // base64转bitmap
    public static Bitmap base64ToBitmap(String base64Data) {
        // Base64.decode throws IllegalArgumentException on malformed input, while bytes that
        // decode but are not an image make decodeByteArray return null.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap getImageThumbnail(String imagePath, int width,
                                           int height) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions, and the result stays null; the sample size
        // is then chosen so the second decode is close to the fitted width and height from
        // getSuitableXY.
        options.inJustDecodeBounds = true;
        // 获取这个图片的宽和高，注意此处的bitmap为null
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false; // 设为 false
        // 计算缩放比

        int h = options.outHeight;
        int w = options.outWidth;
        int[] XY = new int[2];
        int beWidth = 0;
        int beHeight = 0;
        getInstance().getSuitableXY(w, h, width, height, XY);
        int suitableW = XY[0];
        int suitableH = XY[1];
        // The smaller of the two integer ratios is used so neither side falls below the target.
        // Example: 4000x3000 into 400x300 fits to {400, 300}, both ratios are 10, and inSampleSize
        // 10 decodes at roughly 400x300 after the decoder's power-of-two rounding.
        beWidth = w / suitableW;
        beHeight = h / suitableH;
        int be = 1;
        if (beWidth < beHeight) {
            be = beWidth;
        } else {
            be = beHeight;
        }
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;

        Log.i(TAG, "image = " + imagePath + " inSampleSize = "
                + options.inSampleSize);
        // 重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
        try {
            bitmap = BitmapFactory.decodeFile(imagePath, options);
        } catch (OutOfMemoryError e) {
            // On running out of memory the decode is retried once with a sample size four times
            // larger; if that also fails, null is returned.
            options.inSampleSize = options.inSampleSize * 4;
            try {
                bitmap = null;
                bitmap = BitmapFactory.decodeFile(imagePath, options);
            } catch (OutOfMemoryError error) {
            }
        }
        return bitmap;
    }

    public static String getMD5(byte[] buf) {
        MessageDigest alg = null;
        byte[] digest = null;
        try {
            alg = MessageDigest.getInstance("MD5");
            digest = alg.digest(buf);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        // Builds lowercase hex, two characters per digest byte: masking with 0xFF turns a negative
        // byte such as -1 into 255, giving "ff", and a byte of 10 gets the leading zero to become
        // "0a". Returns null only if MD5 is unavailable.
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            if ((b & 0xFF) < 0x10)
                hex.append("0"); // 保证即使数字小于16的时候也为两位数
            hex.append(Integer.toHexString(b & 0xFF)); // 相与将负数转成整数作运算，一般都是转成整数做运算
        }
        return hex.toString();
    }

    /**
     * Returns 0 for a null or empty name and for anything that is not an existing readable regular
     * file; a bare name such as "a.jpg" is looked up as TEMP_STORAGE_PATH + "a.jpg".
     */
    public static long getFileSize(String strFile) {
        if (strFile == null || strFile.equals("")) {
            return 0;
        }

        long ret = 0;

        try {
            int index = strFile.lastIndexOf(File.separator);
            String strName;
            if (index < 0) {
                strName = Constant.TEMP_STORAGE_PATH + strFile;
            } else {
                strName = strFile;
            }
            File file = new File(strName);
            if (file.exists() && file.isFile() && file.canRead()) {
                ret = file.length();
            }
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Resolves the name the same way as getFileSize, then streams the file through MD5 in 10 KB
     * chunks. The digest is returned as lowercase hex, and every failure, including a missing
     * file, gives an empty string rather than null.
     */
    public static String getFileMd5(String strFile) {
        if (strFile == null || strFile.equals(""))
            return "";
        try {
            int index = strFile.lastIndexOf(File.separator);
            String strName;
            if (index < 0) {
                strName = Constant.TEMP_STORAGE_PATH + strFile;
            } else {
                strName = strFile;
            }
            File file = new File(strName);
            if (file.exists() && file.isFile() && file.canRead()) {
                MessageDigest MD5 = null;
                try {
                    MD5 = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    return "";
                }

                try {
                    FileInputStream fis = new FileInputStream(file);
                    byte[] buffer = new byte[10240];

                    int count = 0;
                    try {
                        while ((count = fis.read(buffer)) > 0) {
                            MD5.update(buffer, 0, count);
                        }
                    } finally {
                        // Closing in finally releases the file handle even when a read throws; the
                        // outer catch then turns that exception into "".
                        fis.close();
                    }
                    String result = Hex.encodeHex(MD5.digest(), false);
                    return result.toLowerCase();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FileLog.logError("Exception!!" + ex.getLocalizedMessage());
                    return "";
                }
            } else {
                return "";
            }

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes body only if the target does not yet exist, so an existing file is kept and the call
     * still reports success. The return value is the bare file name: "a.jpg" is written to
     * TEMP_STORAGE_PATH + "a.jpg" and returns "a.jpg", while a full path returns only its last
     * segment. A failed write returns "".
     */
    public static String saveToFile(byte[] body, String str) {
        int index = str.lastIndexOf(File.separator);
        String strFile = null;
        String strRet = null;
        if (index < 0) {
            strFile = Constant.TEMP_STORAGE_PATH + str;
            strRet = str;
        } else {
            strFile = str;
            strRet = str.substring(index + 1, str.length());
        }

        // TEMP_STORAGE_PATH is created whether or not the target lies inside it.
        File dir = new File(Constant.TEMP_STORAGE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(strFile);
        if (!file.exists()) {
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "saveTofile exception!!");
                strRet = "";
            }
        }
        return strRet;

    }

    /**
     * Unlike saveToFile, this replaces any existing file, and for a bare name it returns the full
     * path under TEMP_STORAGE_PATH instead of the name; a full path still returns just its last
     * segment, and a failed write returns "".
     */
    public static String saveToFileOverWrite(byte[] body, String str) {
        int index = str.lastIndexOf(File.separator);
        String strFile = null;
        String strRet = null;
        if (index < 0) {
            strFile = Constant.TEMP_STORAGE_PATH + str;
            strRet = strFile;
        } else {
            strFile = str;
            strRet = str.substring(index + 1, str.length());
        }

        File dir = new File(Constant.TEMP_STORAGE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(strFile);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(body);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "saveTofile exception!!");
            strRet = "";
        }

        return strRet;
    }

    /**
     * Formats the hour and minute in the device's time zone as a day-period word (early morning,
     * morning, noon, afternoon, evening) followed by a zero-padded 12-hour time. Example: 19:05
     * falls in the evening branch and becomes "07:05"; 12:30 stays "12:30" under noon; 18:00 is
     * afternoon and becomes "06:00".
     */
    public String ms2Date(long mSec) {
        Date msDate = new Date(mSec);
        long hour = msDate.getHours();
        long minute = msDate.getMinutes();
        String date;
        if (hour < 6l) {
            date = "凌晨";
        } else if (hour < 12l) {
            date = "上午";
        } else if (hour > 18l) {
            date = "晚上";
            hour -= 12l;
        } else if (hour > 12l) {
            date = "下午";
            hour -= 12l;
        } else {
            date = "中午";
        }
        date += " ";
        if (hour < 10l) {
            date += "0";
        }
        date += hour + ":";
        if (minute < 10l) {
            date += "0";
        }
        date += minute;
        return date;
    }

    @SuppressWarnings("deprecation")
    public static void setBackgroundCompatible(ImageView imageView,
                                               Drawable drawable) {

        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (CommonUtils.isApiLevelGE(16)) {
            imageView.setBackground(drawable);
        } else {

            imageView.setBackgroundDrawable(drawable);
        }

    }

    /**
     * 获取用户本人的uin
     *
     * @return
     */
    public static long getSelfUinFromCoreData() {
        // Returns 0 when no uin is stored; a stored value that is not a decimal long makes
        // Long.parseLong throw NumberFormatException to the caller.
        long lUin = 0;

        String strUin = LocalStorage.getCoreData("uin");

        if (strUin != null) {
            lUin = Long.parseLong(strUin);
        }
        return lUin;
    }

    /***
     * 根据Uri和默认图片来设置图片，当原始uri取不到数据时，再使用默认图片
     *
     * @param view
     * @param strUrl
     * @param strDefUrl
     * @param bOriginal
     */
    public static void setFrescoImageView(FrescoImageView view, String strUrl,
                                          String strDefUrl, boolean bOriginal) {
        // Does nothing for a null view or URL. For a plain http scheme with bOriginal false,
        // everything after the last '/' is replaced by "120", so a path ending in segment 0 ends
        // in 120 instead; other schemes are passed unchanged. An empty default URL is treated as
        // none.
        if (view != null && strUrl != null) {
            String strDst = strUrl;
            String scheme = Uri.parse(strDst).getScheme();
            if (scheme != null && scheme.equals("http") && !bOriginal) {
                strDst = strDst.substring(0, strDst.lastIndexOf('/')) + "/120";
            }
            if (strDefUrl != null && !strDefUrl.equals("")) {
                setFrescoImageView(view, Uri.parse(strDst),
                        Uri.parse(strDefUrl));
            } else {

                setFrescoImageView(view, Uri.parse(strDst), null);

            }

        }
    }

    public static void setFrescoImageView(FrescoImageView view, Uri uriDst,
                                          Uri uriDef, boolean bOriginal) {
        // URI form of the string overload above: the same "/120" rewrite applies only to the exact
        // scheme "http" when bOriginal is false, and the result goes to the three-argument
        // overload.
        if (view != null && uriDst != null) {
            String scheme = uriDst.getScheme();
            if (scheme != null && scheme.equals("http") && !bOriginal) {
                String strDst = uriDst.toString();
                setFrescoImageView(
                        view,
                        Uri.parse(strDst.substring(0, strDst.lastIndexOf('/'))
                                + "/120"), uriDef);
            } else {
                setFrescoImageView(view, uriDst, uriDef);
            }
        }
    }

    /**
     * 根据头像更新显示
     *
     * @param view
     * @param defUrl
     * @param uri
     */
    public static void setFrescoImageView(FrescoImageView view, Uri uri,
                                          Uri defUrl) {
        if (view != null) {
            // Only onFailure acts: if the primary URI fails to load, the view is switched to the
            // default URI with setImageURI. The other callbacks are left empty.
            ControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id,
                                            @Nullable ImageInfo imageInfo,
                                            @Nullable Animatable anim) {

                }

                @Override
                public void onIntermediateImageSet(String id,
                                                   @Nullable ImageInfo imageInfo) {

                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    if (defUrl != null) {
                        view.setImageURI(defUrl);
                    }
                }
            };
            // Setting a new controller replaces any previous request on the view, so only the last
            // call's URI and fallback apply.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(listener).setUri(uri)
                    .build();
            view.setController(controller);
        }

    }

    /**
     * Guesses whether time is in seconds or milliseconds by comparing time*1000 with the current
     * clock using integer division. With the clock near 1.7e12 ms, a seconds value of 1.7e9 scales
     * to a ratio of 1 and is returned as milliseconds, while a millisecond value of 1.7e12 scales
     * to a ratio near 1000 and is returned unchanged.
     */
    public static long getTimeMillis(long time) {
        long timeMillis = time * 1000;
        return timeMillis / System.currentTimeMillis() <= 2 ? timeMillis
                : time;
    }

    /**
     * Uses the system display metrics, so it needs no Context, and returns the unrounded float.
     */
    public static float fromDpToPx(float dp) {
        return dp
                * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Compares year and month in the default time zone; the year check keeps the same month of
     * another year from matching.
     */
    public static boolean isCurrentMonth(long timeMillis) {
        Calendar specialCalendar = Calendar.getInstance();
        specialCalendar.setTimeInMillis(timeMillis);
        Calendar curCalendar = Calendar.getInstance();
        curCalendar.setTimeInMillis(System.currentTimeMillis());
        return specialCalendar.get(Calendar.YEAR) == curCalendar
                .get(Calendar.YEAR)
                && specialCalendar.get(Calendar.MONTH) == curCalendar
                .get(Calendar.MONTH);
    }

    public static int getDayOfMonth(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * getActualMaximum gives the real length of that month, for example 29 for February in a leap
     * year.
     */
    public static int getDaysOfMonth(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Shrinks by a whole-number factor taken from the longer side: a landscape bitmap is checked
     * against the screen width, a portrait or square one against the screen height. Example:
     * 2500px wide on a 1080px screen gives factor 2 and a 1250px result; 1500px wide gives factor
     * 1 and keeps its size.
     */
    public static Bitmap getFitScreenBitmap(Context context, Bitmap srcBitmap) {
        int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
        int maxHeight = context.getResources().getDisplayMetrics().heightPixels;
        int sampleSize = 1;
        int destWidth = 0;
        int destHeight = 0;
        if (srcBitmap.getWidth() > srcBitmap.getHeight()) {
            if (srcBitmap.getWidth() > maxWidth) {
                sampleSize = srcBitmap.getWidth() / maxWidth;
            }
        } else {
            if (srcBitmap.getHeight() > maxHeight) {
                sampleSize = srcBitmap.getHeight() / maxHeight;
            }
        }
        destWidth = srcBitmap.getWidth() / sampleSize;
        destHeight = srcBitmap.getHeight() / sampleSize;

        return Bitmap.createScaledBitmap(srcBitmap, destWidth, destHeight, true);
    }

    public static Bitmap getFitScreenBitmap(Context context, String path) {
        // 根据分辨率进行缩放
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Bounds-only pass first so the full image is never decoded at its original size before
        // the sample size is known.
        op.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, op);
        int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
        int maxHeight = context.getResources().getDisplayMetrics().heightPixels;
        op.inSampleSize = 1;
        if (op.outWidth > op.outHeight) {
            if (op.outWidth > maxWidth) {
                op.inSampleSize = op.outWidth / maxWidth;
                // When the image exceeds the screen but by less than double, integer division
                // gives 1, so 2 is forced: a 1500px-wide image on a 1080px screen decodes at
                // 750px.
                if (op.inSampleSize < 2) {// 比屏幕分辨率大一些时进行压缩，其他情况不压缩
                    op.inSampleSize = 2;
                }
            }
        } else {
            if (op.outHeight > maxHeight) {
                op.inSampleSize = op.outHeight / maxHeight;
                if (op.inSampleSize < 2) // 比屏幕分辨率大一些时进行压缩，其他情况不压缩
                    op.inSampleSize = 2;
            }
        }
        op.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, op);
    }

    public static Bitmap compressPicture(Context context, String path) {
        return getFitScreenBitmap(context, path);
    }


    /**
     * Returns "" for a null or missing source. Otherwise it returns the full path of a JPEG
     * (quality 80) in TEMP_STORAGE_PATH named after the MD5 of its bytes, so identical output maps
     * to the same file and saveToFile leaves an existing copy untouched.
     */
    public static String compressExternalFileToTempDir(Context context, String externalFilePath) {
        String strFilePath = "";

        if (externalFilePath == null) {
            return strFilePath;
        }

        File externalFile = new File(externalFilePath);
        if (!externalFile.exists()) {
            return strFilePath;
        }

        //check the degree
        int degree = getBitmapDegree(externalFilePath);

        File dir = new File(Constant.TEMP_STORAGE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {
            Bitmap bitmap = compressPicture(context, externalFilePath);
            if (degree != 0) {
                // The EXIF rotation is applied to the pixels because the re-encoded JPEG below
                // carries no orientation tag.
                bitmap = rotateBitmapByDegree(bitmap, degree);
            }
            if (bitmap != null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
                bitmap.recycle();

                byte[] bytes = output.toByteArray();

                String fileName = getMD5(bytes) + ".jpg";
                strFilePath = Constant.TEMP_STORAGE_PATH + fileName;
                // saveToFile returns "" only when the write failed; the partly written file is
                // then deleted and "" is returned instead of the path.
                if ("".equals(saveToFile(bytes, strFilePath))) {
                    new File(strFilePath).delete();
                    strFilePath = "";
                }
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }

        return strFilePath;
    }

    /**
     * Returns the local midnight starting the day of the given instant, in seconds; isMill false
     * means the input is in seconds and is scaled by 1000 first. calendar.set leaves the
     * millisecond field as it was, but for non-negative times the division by 1000 drops it.
     */
    public static long nomalyDayTime(long timeMill,boolean isMill){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(isMill ? timeMill : (timeMill*1000));
        int year  = calendar.get(Calendar.YEAR);
        int month  = calendar.get(Calendar.MONTH);
        int day  = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, day, 0, 0, 0);
        return calendar.getTimeInMillis()/1000;
    }

    /**
     * Same as the two-argument version but computes midnight in the named time zone;
     * TimeZone.getTimeZone falls back to GMT for an unknown ID.
     */
    public static long nomalyDayTime(long timeMill, boolean isMill, String timezone){
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        calendar.setTimeInMillis(isMill ? timeMill : (timeMill*1000));
        int year  = calendar.get(Calendar.YEAR);
        int month  = calendar.get(Calendar.MONTH);
        int day  = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, day, 0, 0, 0);
        return calendar.getTimeInMillis()/1000;
    }

    /**
     * Midnight of the following day in seconds; adding one DAY_OF_MONTH rolls over month and year
     * ends, so the last day of December leads to January 1 of the next year.
     */
    public static long nomalyNextDayTime(long timeMill,boolean isMill){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(isMill ? timeMill : (timeMill*1000));
        int year  = calendar.get(Calendar.YEAR);
        int month  = calendar.get(Calendar.MONTH);
        int day  = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, day, 0, 0, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis()/1000;
    }

    /**
     * 未来第几天的凌晨时间(秒)
     * @param timeMill
     * @param isMill
     * @param n
     * @return
     */
    public static long nomalyBeforeDayTime(long timeMill,boolean isMill, int n){
        // Midnight n days after the given day, in seconds; a negative n moves back, and n = 0
        // matches nomalyDayTime.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(isMill ? timeMill : (timeMill*1000));
        int year  = calendar.get(Calendar.YEAR);
        int month  = calendar.get(Calendar.MONTH);
        int day  = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, day, 0, 0, 0);
        calendar.add(Calendar.DAY_OF_MONTH, n);
        return calendar.getTimeInMillis()/1000;
    }



    /**
     * 那天所在月初的凌晨时间(秒)
     * @param timeMill
     * @param isMill
     * @return
     */
    public static long nomalyMonthTime(long timeMill,boolean isMill){
        // Delegates with the device's default zone ID, so the result matches the three-argument
        // form for that zone.
        return nomalyMonthTime(timeMill,isMill,TimeZone.getDefault().getID());
    }

    /**
     * Day is set to 1 and the time to 00:00:00 in the given zone, then the result is converted to
     * seconds.
     */
    public static long nomalyMonthTime(long timeMill,boolean isMill,String timezone){
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        calendar.setTimeInMillis(isMill ? timeMill : (timeMill*1000));
        int year  = calendar.get(Calendar.YEAR);
        int month  = calendar.get(Calendar.MONTH);
        calendar.set(year, month, 1, 0, 0, 0);
        return calendar.getTimeInMillis()/1000;
    }


    public static long nomalyNextMonthTime(long timeMill,boolean isMill){
        return nomalyNextMonthTime(timeMill,isMill,TimeZone.getDefault().getID());
    }

    /**
     * Adding one MONTH after moving to the 1st cannot hit a shorter month's end, and December
     * rolls into January of the next year.
     */
    public static long nomalyNextMonthTime(long timeMill,boolean isMill,String timezone){
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        calendar.setTimeInMillis(isMill ? timeMill : (timeMill*1000));
        int year  = calendar.get(Calendar.YEAR);
        int month  = calendar.get(Calendar.MONTH);
        calendar.set(year, month, 1, 0, 0, 0);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTimeInMillis()/1000;
    }

    /**
     * read the orientation of the picture.
     *
     * @param path
     * @return
     */
    public static int getBitmapDegree(String path) {
        int degree = 0;
        try {
            // get exif data.
            ExifInterface exifInterface = new ExifInterface(path);

            // Set orientation to normal if there is no orientation information.
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Determine angle necessary to rotate the bitmap based on the
            // orientation.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * rotate the bitmap by given degree.
     *
     * @param bm
     * @param degree
     * @return
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        // On OutOfMemoryError the input bitmap is returned unchanged. Otherwise the input is
        // recycled, so callers must use only the returned bitmap afterwards.
        Bitmap returnBm = null;

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        try {
            returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                    bm.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
        }

        if (returnBm == null) {
            returnBm = bm;
        }
        // The identity check matters because createBitmap can return its source when nothing
        // changes, such as a rotation of 0; recycling it then would destroy the result.
        if (bm != returnBm) {
            bm.recycle();
        }
        return returnBm;
    }

    public static String nullableString(String str) {
        return str == null ? "" : str;
    }

    /**
     * Long and other Number types convert directly, so a Double of 3.9 becomes 3; a String is
     * parsed as a decimal long and "3.5" throws NumberFormatException; null or any other type
     * gives 0.
     */
    public static long optLong(Object object) {
        if (object != null) {
            if ((object instanceof Long)) {
                return ((Long) object).longValue();
            }
            if ((object instanceof Number)) {
                return ((Number) object).longValue();
            }
            if ((object instanceof String)) {
                Log.d("SA", "optLong String:" + object.toString());
                return Long.valueOf((String) object).longValue();
            }
        }
        return 0L;
    }

    public static void append2Cursor(EditText et, String txt) {
        int index = et.getSelectionStart();
        Editable edit = et.getEditableText();
        // An index of -1 (no cursor) or one at or past the end appends; otherwise the text is
        // inserted at the cursor, so "abc" with the cursor at 1 and "X" becomes "aXbc".
        if (index < 0 || index >= edit.length()) {
            edit.append(txt);
        } else {
            edit.insert(index, txt);
        }
    }

    /**
     * 根据logo uri获取logo bitmap
     *
     * @param context
     * @param logoUri
     * @return
     */
    public static Bitmap getBitmapByUri(Context context, Uri logoUri) {
        // Looks only in Fresco's memory bitmap cache, so it returns null when the image is not
        // already cached; it never starts a download or disk read.
        Bitmap logoBitmap = null;
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(logoUri).setLowestPermittedRequestLevel(ImageRequest.RequestLevel.BITMAP_MEMORY_CACHE).build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource =
                imagePipeline.fetchImageFromBitmapCache(imageRequest, context);
        try {
            CloseableReference<CloseableImage> imageReference = dataSource.getResult();
            if (imageReference != null) {
                try {
                    CloseableImage closeableImage = imageReference.get();
                    if (closeableImage instanceof CloseableBitmap) {
                        CloseableBitmap closeableBitmap = (CloseableBitmap) closeableImage;
                        Bitmap underlyingBitmap = closeableBitmap.getUnderlyingBitmap();
                        // A copy is taken because the cache reference is closed in the finally
                        // block, after which the underlying bitmap may be reused by the pipeline.
                        logoBitmap = underlyingBitmap.copy(underlyingBitmap.getConfig(), false);
                    }
                } finally {
                    CloseableReference.closeSafely(imageReference);
                }
            }
        } finally {
            dataSource.close();
        }
        return logoBitmap;
    }


    public static File getTempFile(Context context) {
        // Only builds the path inside the app's private files directory; the file is not created.
        String path = context.getFilesDir() + "/pic_temp";
        return new File(path);
    }

    public static void setSpan(SpannableString spannableString, String txt, int color) {
        if (txt != null && !txt.isEmpty()) {
            int index = 0;
            while (true) {
                // Colours every non-overlapping occurrence of txt, searching again from the end of
                // each match: "aa" in "aaaa" is coloured at 0-2 and 2-4. A null or empty txt is
                // skipped, which also keeps an empty match from looping forever.
                index = spannableString.toString().indexOf(txt, index);
                if (index == -1) {
                    break;
                }
                int end = index + txt.length();
                spannableString.setSpan(new ForegroundColorSpan(color), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = end;
            }
        }
    }

    public static void setSpanIgnoreCase(SpannableString spannableString, String txt, int color) {
        if (txt != null && !txt.isEmpty()) {
            int index = 0;
            while (true) {
                // Same loop as setSpan, but each search lowercases both strings through
                // indexOfIgnoreCase so "Ab" matches "aB".
                index = indexOfIgnoreCase(spannableString.toString(), index, txt);
                if (index == -1) {
                    break;
                }
                int end = index + txt.length();
                spannableString
                        .setSpan(new ForegroundColorSpan(color), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = end;
            }
        }
    }

    /**
     * 获取app public data dir
     *
     * @return
     */
    public static String getAppPublicDataDir() {
        // Builds a fixed directory path under the shared external storage root; nothing is created
        // here.
        return Environment.getExternalStorageDirectory().getPath() + "/tencent/superapp4doctor";
    }

    /**
     * 获取文件的扩展名...
     *
     * @param path
     * @return
     */
    public static String getFileExtName(String path) {
        // Returns the extension including the dot from the last path segment, so "/a/b.tar.gz"
        // gives ".gz". A path with no '/', a trailing '/', a name ending in '.', or a name without
        // a dot all give "".
        if (path.endsWith("/"))
            return "";

        int k = path.lastIndexOf("/");
        if (k == -1)
            return "";

        String fileName = path.substring(k + 1);
        if (fileName.endsWith("."))
            return "";

        int i = fileName.lastIndexOf(".");
        if (i == -1)
            return "";

        return fileName.substring(i);
    }

    /**
     * 保存一个图片到 appPublicDataDir/pictures 目录下
     *
     * @param filePath
     * @return
     */
    public static boolean savePictureToAppPublicDataDir(String filePath) {
        if (filePath == null) {
            return false;
        }
        // Names the copy by the current local time to the second, so two saves in the same second
        // share a name, and because overwriting is allowed the later one replaces the earlier.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        String destPath = getAppPublicDataDir() + "/pictures/" + fileName + getFileExtName(filePath);
        return copyFile(new File(filePath), new File(destPath), true);
    }

    /**
     * Lowercases both strings before indexOf, so the returned index refers to the lowercased copy
     * of s1.
     */
    public static int indexOfIgnoreCase(String s1, String s2) {
        String temp1 = s1.toLowerCase();
        String temp2 = s2.toLowerCase();
        return temp1.indexOf(temp2);
    }

    /**
     * Same as the two-argument form but starts searching at index i in the lowercased s1.
     */
    public static int indexOfIgnoreCase(String s1, int i, String s2) {
        String temp1 = s1.toLowerCase();
        String temp2 = s2.toLowerCase();
        return temp1.indexOf(temp2, i);
    }
}
