/*
 * Process-wide holder for the latest parsed CloudData and the uin it belongs to. Either
 * setCloudData overload stores both and raises a volatile loaded flag. getCloudData returns the
 * data only for the same uin while that flag is set, and clearCloudData drops it.
 */
package com.tencent.qhcommlib.Config;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.qhcommlib.utils.CompareUtils;

public class CloudConfigManager {
	
	private volatile boolean mLoadComplete = false;
	private CloudData mCloudData = null;
	private long mUin;
	
	/**
	 * Holder idiom: class loading creates the instance on the first getInstance call.
	 */
	private static class Holder {
        static final CloudConfigManager INSTANCE = new CloudConfigManager();
    }
	
	public static CloudConfigManager getInstance() {
        return Holder.INSTANCE;
    }

	public boolean isLoadCompleted() {
		return mLoadComplete;
	}

	/**
	 * Null or empty text, or JSON that fails to parse, returns early and leaves the previous data
	 * and uin untouched.
	 */
	public void setCloudData(long uin, String cloudJsonData) {
		if (!TextUtils.isEmpty(cloudJsonData)) {
			Log.e("CloudConfig", "org:"+cloudJsonData);
			CloudData cloudData = CloudData.createCloudData(cloudJsonData);
			if (cloudData == null) {
				return;
			}
			mCloudData = cloudData;
			mUin = uin;
			mLoadComplete = true;
			Log.e("CloudConfig", mCloudData.toString());
		}
	}
	
	public void setCloudData(long uin, CloudData cloudData){
		mCloudData = cloudData;
		mUin = uin;
		mLoadComplete = true;
		Log.e("CloudConfig", mCloudData.toString());
	}
	
	public CloudData getCloudData(long uin) {
		// Example: data stored for uin 100 gives null to a request for uin 200.
		return (mLoadComplete == true && CompareUtils.compareLong(uin, mUin) == 0)?mCloudData:null;
	}
	
	public void clearCloudData() {
		mCloudData = null;
		mLoadComplete = false;
	}

	public void saveCloudData() {
		
	}
	
	public void readCloudData() {
		
	}

}
