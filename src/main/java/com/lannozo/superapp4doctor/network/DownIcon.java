/*
 * Downloads user avatars one at a time through NetManagerWrapper.getUserIcon for the uins
 * registered per group. addUserUin queues a uin under its group in mMapPairs and starts a download
 * if none is running. onGetUserIcon is the completion callback: it marks the uin finished or drops
 * it, then starts the next unfinished uin from any group. mWorking and mCurUin track the single
 * download in flight. mMapUin2Stamp keeps per-uin stamps, which getUinStamp reports once the icon
 * file exists. All this state is static and shared by every caller.
 */
package com.lannozo.superapp4doctor.network;

import android.text.TextUtils;
import android.util.Log;

import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.utils.image.ImageProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description:下载用户头像 respClass
 */
public class DownIcon {

    private static DownIcon mInstance = null;

    private static Map<Long, GroupUinPair> mMapPairs = new HashMap<>();
    private static boolean mWorking = false;
    private static Map<Long, Long> mMapUin2Stamp = new HashMap<>();

    public static DownIcon getInstance() {
        if(null == mInstance) {
            mInstance = new DownIcon();
        }
        return mInstance;
    }

    /**
     * Users cached with a non-empty logo URL are skipped by addUserUin, so only users without a
     * URL are fetched here.
     */
    private boolean isUrlMode(long lUin) {
        User user = ChatStorageWrapper.instance().getUserInCache(lUin);
        if(null != user && !TextUtils.isEmpty(user.getLogoUrl())) {
            return true;
        }
        return false;
    }

    public void addUserUin(long lGroupID, long lUin, long lStamp){
        if (isUrlMode(lUin)) {
            return;
        }

        Log.d("SA", ("addUserUin:" + lGroupID + " uin:" + lUin));
        GroupUinPair gu = mMapPairs.get(lGroupID);
        if (gu == null) {
            gu = new GroupUinPair();
            gu.addUin(lUin);
            mMapPairs.put(lGroupID, gu);
            // Only positive stamps are stored; 0 or less leaves any earlier stamp for that uin
            // unchanged.
            if (lStamp > 0) {
                mMapUin2Stamp.put(lUin, lStamp);
            }
        } else {
            gu.addUin(lUin);
            if (lStamp > 0) {
                mMapUin2Stamp.put(lUin, lStamp);
            }
        }
        // If a download is running, this uin waits in its group and is reached later through
        // onGetUserIcon; if downIcon fails, mWorking stays false and the next addUserUin tries
        // again.
        if (!mWorking) {
            mWorking = downIcon(lUin);
        }
    }

    public long getUinStamp(long lUin) {
        long lStamp = 0L;
        // Returns 0 unless a stamp was recorded and the icon file exists: stamp 42 with no file on
        // disk gives 0.
        if(mMapUin2Stamp.containsKey(lUin) && isIconExist(lUin)) {
            lStamp = mMapUin2Stamp.get(lUin);
        }
        return lStamp;
    }

    private static long mCurUin;
    public void onGetUserIcon(long lUin){
        Log.d("SA", "onGetUserIcon:" + lUin);
        // -1 stands for the uin being downloaded; a callback for any uin other than mCurUin is
        // ignored.
        if (lUin == -1L) {
            lUin = mCurUin;
        }

        if (lUin != mCurUin) {
            return;
        }

        if (isIconExist(lUin)) {
            Log.d("SA", "DownIcon succ:" + lUin);
            final String logoPath = User.getLogoPath(lUin);
            // Compression is posted to a background thread and writes back to the same file; the
            // next download starts without waiting for it.
            if (ImageProcess.isNeedCompress(logoPath)) {
                AppCore.postToBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageProcess compress = new ImageProcess();
                        ImageProcess.CompressOptions options = new ImageProcess.CompressOptions();
                        options.destFile = logoPath;
                        compress.transferIcon(logoPath, options);
                    }
                });
            }

            GroupUinPair unfinished = null;
            // Every group listing the uin marks it finished, and the first group, in HashMap
            // order, that still has unfinished uins supplies the next one.
            for(GroupUinPair gu : mMapPairs.values()) {
                gu.setFinished(lUin);

                if(unfinished == null) {
                    if (!gu.isAllFinished()) {
                        unfinished = gu;
                    }
                }
            }
            if (unfinished != null) {
                mWorking = downIcon(unfinished.getNextUin());
            } else {
                mWorking = false;
            }

        } else {
            Log.d("SA", "DownIcon not exist:" + lUin);
            GroupUinPair unfinished = null;
            for(GroupUinPair gu : mMapPairs.values()) {
                // Dropping a uin whose file is missing, rather than leaving it unfinished, keeps
                // it from being picked again unless it is added anew.
                gu.removeUin(lUin);

                if(unfinished == null) {
                    if (!gu.isAllFinished()) {
                        unfinished = gu;
                    }
                }
            }
            if (unfinished != null) {
                mWorking = downIcon(unfinished.getNextUin());
            } else {
                mWorking = false;
            }

        }
    }

    /**
     * True only when lUin is non-zero and getUserIcon returns 0 or more; only then does mCurUin
     * change, so a failed start keeps the previous callback target.
     */
    private boolean downIcon(long lUin) {
        boolean bRet = false;
        if (lUin == 0) {
            Log.d("SA", "DownIcon uin : 0");
        } else {
            Log.d("SA", "DownIcon uin : " + lUin);
            NetManagerWrapper NetManager = NetManagerWrapper.instance();
            List<Long> listUin = new ArrayList<Long>();
            listUin.add(lUin);
            if (NetManager.getUserIcon(lUin, null) >= 0) {
                bRet = true;
            }
            if (bRet) {
                mCurUin = lUin;
            }
        }
        return bRet;
    }

    class UinStampPair {
        long   mUin;
        long   mStamp;
    }

    class GroupUinPair {

        Map<Long, Boolean> mMapStates =  new HashMap<>();

        public void addUin(long lUin){
            synchronized(mMapStates) {
                Boolean val = mMapStates.get(lUin);
                // An existing entry is left as is, so re-adding a finished uin does not queue it
                // again.
                if (val == null) {
                    mMapStates.put(lUin, false);
                }
                Log.d("SA", "AddUin, size:" + mMapStates.size());
            }
        }

        public void setFinished(long lUin){
            synchronized (mMapStates) {
                Boolean val = mMapStates.get(lUin);
                if (val != null) {
                    mMapStates.put(lUin, true);
                }
            }
        }

        public void removeUin(long lUin){
            synchronized (mMapStates) {
                mMapStates.remove(lUin);
            }
        }

        public boolean isAllFinished() {
            int nCount = 0;
            synchronized(mMapStates) {
                for(boolean bFinish : mMapStates.values()){
                    if (bFinish) {
                        nCount++;
                    }
                }

                // An empty group counts as finished, since 0 true values equals size 0.
                if (nCount == mMapStates.size()) {
                    Log.d("SA", "Group icon finished!");
                    return true;
                }
            }
            return false;
        }

        public long getNextUin() {
            synchronized(mMapStates) {
                for(Map.Entry<Long, Boolean> entry : mMapStates.entrySet()) {
                    // Uin 0 is skipped, so a result of 0 means nothing is left, and downIcon
                    // treats it as nothing to fetch; the order follows HashMap iteration, not
                    // insertion.
                    if (!entry.getValue() && entry.getKey() != 0) {
                        return entry.getKey();
                    }
                }
            }
            return 0;
        }
    }

    private boolean isIconExist(long lUin) {

        String strFile = User.getLogoPath(lUin);
        //判断图片文件是否存在
        File file = new File(strFile);
        return file.exists();
    }

}
