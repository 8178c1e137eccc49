/*
 * Keeps a per-user WeChat QR code PNG in app storage and rebuilds it when it is missing. check()
 * looks for both the file and a source URL saved in preferences; if either is absent,
 * generateQrcode() picks one of two tasks. When the cloud-config MP QR code URL is set,
 * QrcodeDownloader downloads a ready image on a background thread; otherwise QrcodeGenerator
 * encodes the cloud-config WeChat URL with ZXing. Both tasks write to getQrcodeFileString(), store
 * the URL under getQrcodeSaveKey(), and report through one static listener guarded by a lock on
 * the QrcodeGeneratorNotify class.
 */
package com.lannozo.superapp4doctor.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.WriterException;
import com.tencent.qhcommlib.Config.CloudConfigManager;
import com.tencent.qhcommlib.Config.CloudData;
import com.tencent.qhcommlib.QhBybPreferences;
import com.lannozo.superapp4doctor.TheApplication;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.utils.scheduler.SchedulerTask;
import com.lannozo.superapp4doctor.utils.scheduler.TaskScheduler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class WechatQrcode {
    public static final String LOG_TAG = "WechatQrcode";
    
    /**
     * Suffix of the preference key that records which URL the saved image came from.
     */
    public static final String QRCODE_URL = "qrcode_url";

	/**
	 * Side length in pixels given to the encoder for the square QR bitmap.
	 */
	public static final int QR_WIDTH = 316;

	/**
	 * Single shared listener, read and written only under the QrcodeGeneratorNotify.class lock;
	 * setting a new one replaces the previous one.
	 */
	private static QrcodeGeneratorNotify mNotifyListener = null;
    
    /**
     * Builds the files dir plus "images/", the uin, "/" and "qrcode.png". Both directory levels
     * are created on every call, so callers can write to the returned path directly; the uin comes
     * from LocalStorage, so each account gets its own folder.
     */
    public static String getQrcodeFileString() {
        StringBuilder sbPath = new StringBuilder(128);
        sbPath.append(Utils.pathAddBackslash(TheApplication.instance().getFilesDir().getAbsolutePath()));
        sbPath.append("images/");
        File filePath = new File(sbPath.toString());
        filePath.mkdirs();
        
        String strUin = LocalStorage.getCoreData("uin");
        sbPath.append(strUin + "/");
        filePath = new File(sbPath.toString());
        filePath.mkdirs();
        
        sbPath.append("qrcode.png");
        return sbPath.toString();
    }
    
    /**
     * Returns null when ZXing cannot encode the text, and callers treat that as failure.
     */
    private static Bitmap genQrcodeBitmap(String url) {
        try {
            // Zero margin: the bitmap has no quiet zone around the modules. Light modules are
            // fully transparent rather than white, so the PNG shows whatever lies behind it.
            return new QRCodeEncoder(QR_WIDTH, 0, 0x00000000).encodeAsBitmap(url);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Key is the account id followed by "_qrcode_url"; for example, account 42 gives
     * "42_qrcode_url".
     */
    public static String getQrcodeSaveKey() {
        StringBuffer key = new StringBuffer();
        key.append(SupperAppDoctorUtils.getAccountId());
        key.append("_");
        key.append(QRCODE_URL);
        return key.toString();
    }
    
    /**
     * Counts as valid when the PNG exists and a non-empty source URL was stored; the stored URL is
     * not compared with the current cloud config.
     */
    public static boolean isQrcodeVaild() {
        File file = new File(getQrcodeFileString());
        if (!file.exists()) return false;
        
        String url = QhBybPreferences.getDefaultPreferences().getString(getQrcodeSaveKey(), "");
        if (TextUtils.isEmpty(url)) 
            return false;
        
        return true;
    }
    
    private static boolean isWechatUrlVaild() {
        return true;
    }
    
    /**
     * Turns a missing cloud config or an empty value into "", so callers need only one emptiness
     * check.
     */
    public static String getMpQrcodeUrl() {
        String url = "";
        CloudData data = CloudConfigManager.getInstance().getCloudData(LocalStorage.getCurUin());
        if (null != data) {
            url = data.getMPQrcodeUrl();
        }
        if (TextUtils.isEmpty(url))
            return "";
        
        return url;
    }
    
    public interface QrcodeGeneratorNotify {
        void onGenerateCompleted(boolean ret);
    }
    
    public static void setNotifyListener(QrcodeGeneratorNotify listener) {
        synchronized (QrcodeGeneratorNotify.class) {
            mNotifyListener = listener;
        }
    }
    
    /**
     * An empty MP URL selects local encoding through the task scheduler; otherwise the download is
     * posted to AppCore's background thread.
     */
    private static void generateQrcode() {
        if (TextUtils.isEmpty(getMpQrcodeUrl()))
            TaskScheduler.getInstance().executeTask(new QrcodeGenerator(SchedulerTask.Priority.HIGH));
        else
            AppCore.postToBackgroundThread(new QrcodeDownloader(SchedulerTask.Priority.HIGH));
    }
    
    private static void requestWechatUrl() {
    }
    
    /**
     * Does nothing when the image and the stored URL already exist.
     */
    public static void check() {
        if (!isQrcodeVaild()) {
            if (!isWechatUrlVaild())
                requestWechatUrl();
            else
                generateQrcode();
        }
    }

    public static class QrcodeDownloader extends SchedulerTask {

        public QrcodeDownloader(Priority priority) {
            super(priority);
        }

        private void generate() {
            final String url = getMpQrcodeUrl();
            if (TextUtils.isEmpty(url))
                return ;
            
            // downloadFile reports through onDownloadFile; the returned id is only checked below
            // for an immediate failure.
            long lRet = NetManagerWrapper.instance().downloadFile(url, new NetManagerResponseHandler() {
                @Override
                public void onDownloadFile(long lID, int nRet, String strFile) {
                    boolean result = false;
                    if (ErrorCode.isResultSuccess(nRet)) {
                        if (!TextUtils.isEmpty(strFile)) {
                            File file = new File(getQrcodeFileString());
                            File fileTmp = new File(strFile);
                            if (fileTmp.exists()) {
                                // Success requires the rename into the final path, and the URL is
                                // stored only after it, so preferences are updated only for a
                                // download that reached qrcode.png.
                                if (fileTmp.renameTo(file)) {
                                    result = true;
                                    QhBybPreferences.getDefaultPreferences().edit().putString(getQrcodeSaveKey(), url).commit();
                                }
                                
                                // After a successful rename the temp path no longer exists; after
                                // a failed one, this removes the downloaded copy.
                                fileTmp.delete();
                            }
                            
                        }
                    }
                    
                    onGenerateCompleted(result);
                }
            });
            
            if (ErrorCode.isReturnFailed(lRet)) {
                onGenerateCompleted(false);
            }
        }
        
        @Override
        public void run() {
            generate();
        }

        /**
         * An existing PNG turns any result into true, so a failed download still reports success
         * when an earlier image is on disk.
         */
        private void onGenerateCompleted(boolean result) {
            File file = new File(getQrcodeFileString());
            if (file.exists()) {
                result = true;
            }
            // The listener runs on the calling worker thread while the lock is held.
            synchronized (QrcodeGeneratorNotify.class) {
                if (mNotifyListener != null)
                    mNotifyListener.onGenerateCompleted(result);
            }
        }
    }
    
    public static class QrcodeGenerator extends SchedulerTask {
        public QrcodeGenerator(Priority priority) {
            super(priority);
        }
        
        private boolean generate() {
            // Returns early when an image already exists, so a queued generation that follows a
            // finished one does no work.
            if (isQrcodeVaild()) 
                return true;
            
            if (!isWechatUrlVaild())
                return false;
            
            String url = "";
            CloudData data = CloudConfigManager.getInstance().getCloudData(LocalStorage.getCurUin());
            if (null != data) {
                url = data.getmWeixinURL();
            }
            if (TextUtils.isEmpty(url))
                return false;
            
            Bitmap bitmap = genQrcodeBitmap(url);
            if (null == bitmap)
                return false;
            
            File file = new File(getQrcodeFileString());
            // Encoding into a ".tmp" sibling first means a failed or partial write leaves any
            // existing qrcode.png untouched.
            File fileTmp = new File(file.getAbsolutePath() + ".tmp");

            FileOutputStream fos = null;
            boolean written = false;
            try {
                fileTmp.createNewFile();
                fos = new FileOutputStream(fileTmp);
                // PNG is lossless, so a quality argument of 0 does not reduce image quality.
                written = bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
                fos.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(fos);
            }

            // Frees the bitmap's pixels; the bitmap must not be used after this point.
            bitmap.recycle();

            if (!written) {
                fileTmp.delete();
                return false;
            }
            
            // Removes the old image before the rename; if the rename then fails, false is returned
            // and no qrcode.png remains.
            file.delete();

            if (fileTmp.renameTo(file)) {
                QhBybPreferences.getDefaultPreferences().edit().putString(getQrcodeSaveKey(), url).commit();
            } else {
                return false;
            }
            
            return true;
        }
        
        @Override
        public void run() {
            boolean result = generate();
            onGenerateCompleted(result);
        }
        
        private void onGenerateCompleted(boolean result) {
            synchronized (QrcodeGeneratorNotify.class) {
                if (mNotifyListener != null)
                    mNotifyListener.onGenerateCompleted(result);
            }
        }
    }
}
