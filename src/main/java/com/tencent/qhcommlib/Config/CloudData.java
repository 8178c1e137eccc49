/*
 * Parsed cloud configuration: several numeric ids, some URL strings and a map of feature modules
 * keyed by feature id. createCloudData(String) turns text into a JSONObject and delegates to
 * createCloudData(JSONObject). That overload fills only the keys that are present and builds each
 * module through FetureBase.createFeture. hasFeture and getFetureJsonInfo both go through
 * getFeture's map lookup.
 */
package com.tencent.qhcommlib.Config;

import android.text.TextUtils;

import com.tencent.qhcommlib.utils.FileLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudData {
	public static final String KEY_SUPPLY_ID = "supplyID";
	public static final String KEY_DOCTOR_ID = "doctorID";
	public static final String KEY_MAIN_GROUP_ID = "groupID";
	public static final String KEY_ILLNESS_ID = "illnessID";
	public static final String KEY_TEAM_ID = "teamID";
	public static final String KEY_WEIXIN_URL = "weixinURL";
	public static final String KEY_HOME_PAGE_URL = "homeURL";
	public static final String KEY_MP_QRCODE_URL = "MPQRCodeURL";
	public static final String KEY_QRCODE_STRING_URL = "QRCodeStrURL";
	public static final String KEY_MODULE_LIST = "module_list";
	
	public static final int SUPPLY_DOCTOR_CAI = 1;
	public static final int SUPPLY_DOCTOR_LU = 2;
	
	private boolean mFillData = false;
	
	private long mSupplyID;
	private long mDoctorID;
	private long mMainGroupID;
	private long mIllnessID;
	private long mTeamID;
	private String mWeixinURL;
	private String mHomePageURL;
	private String mMPQRCodeURL;
	private String mQRCodeStringURL;
	
	/**
	 * Keyed by feature id; a later module with the same id replaces the earlier one.
	 */
	private Map<Long, FetureBase> mModuleHashMap;

	public CloudData() {
		mModuleHashMap = new HashMap<Long, FetureBase>();
	}
	
	public static CloudData createCloudData(String strJson) {
		// Null or empty text returns null without any parsing.
		if (TextUtils.isEmpty(strJson)) {
			return null;
		}
		JSONObject jsonData = null;
		try {
			jsonData = new JSONObject(strJson);
		} catch (JSONException e) {
			FileLog.logError("createCloudData Exception!!" + e.getLocalizedMessage());
		}
		return createCloudData(jsonData);
	}

	public static CloudData createCloudData(JSONObject jsonData) {
		CloudData cloudData = null;
		// Only a null object gives null. Any other object yields a CloudData even when no keys
		// match, with ids at 0, URLs null and an empty module map.
		if (jsonData != null) {
			cloudData = new CloudData();
			// All reads share one try, so a bad value (e.g. a non-numeric doctorID) stops parsing
			// at that key. Earlier fields keep their values, later ones and any remaining modules
			// stay unset, and the partial object is still returned.
			try {
				if(jsonData.has(KEY_SUPPLY_ID))
				    cloudData.mSupplyID = jsonData.getLong(KEY_SUPPLY_ID);

				if(jsonData.has(KEY_DOCTOR_ID))
				    cloudData.mDoctorID = jsonData.getLong(KEY_DOCTOR_ID);

                if(jsonData.has(KEY_MAIN_GROUP_ID))
				    cloudData.mMainGroupID = jsonData.getLong(KEY_MAIN_GROUP_ID);

				if(jsonData.has(KEY_ILLNESS_ID))
				    cloudData.mIllnessID = jsonData.getLong(KEY_ILLNESS_ID);

				if(jsonData.has(KEY_TEAM_ID))
				    cloudData.mTeamID = jsonData.getLong(KEY_TEAM_ID);

				if(jsonData.has(KEY_WEIXIN_URL))
				    cloudData.mWeixinURL = jsonData.getString(KEY_WEIXIN_URL);

				if(jsonData.has(KEY_HOME_PAGE_URL))
				    cloudData.mHomePageURL = jsonData.getString(KEY_HOME_PAGE_URL);

				if(jsonData.has(KEY_MP_QRCODE_URL))
				    cloudData.mMPQRCodeURL = jsonData.getString(KEY_MP_QRCODE_URL);

				if(jsonData.has(KEY_QRCODE_STRING_URL))
				    cloudData.mQRCodeStringURL = jsonData.getString(KEY_QRCODE_STRING_URL);

				if(jsonData.has(KEY_MODULE_LIST)){
				    JSONArray modules = jsonData.getJSONArray(KEY_MODULE_LIST);
                    for (int i = 0; i < modules.length(); i++) {
                        // A non-object array element throws on the cast; the catch below ends the
                        // loop, keeping the modules added so far.
                        final JSONObject moduleJson = (JSONObject) modules.get(i);
                        final FetureBase feture = FetureBase.createFeture(moduleJson);
                        // createFeture gives null when a module's id can't be read, and such
                        // modules are skipped.
                        if (null != feture) {
                            cloudData.mModuleHashMap.put(feture.getFetureID(), feture);
                        }
                    }
                }
			} catch (Exception e) {
				FileLog.logError("createCloudData Exception!!" + e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		return cloudData;
	}

	public long getSupplyID() {
		return mSupplyID;
	}

	public long getDoctorID() {
		return mDoctorID;
	}

	public long getMainGroupID(){
		return mMainGroupID;
	}

	public long getmTeamID() {
		return mTeamID;
	}

	public String getmWeixinURL() {
		return mWeixinURL;
	}

	public String getHomePageUrl(){
		return mHomePageURL;
	}

	public String getMPQrcodeUrl(){
		return mMPQRCodeURL;
	}

	public String getQrcodeStringUrl(){
		return mQRCodeStringURL;
	}
	
	public boolean hasFeture(long fetureID) {
		FetureBase feture = getFeture(fetureID);
		// A feature counts as present only when its id is in the map and its status is non-zero.
		return (feture != null)?feture.isOpen():false;
	}
	
	public FetureBase getFeture(long fetureID) {
		if (mModuleHashMap.containsKey(fetureID)) {
			return mModuleHashMap.get(fetureID);
		}
		return null;
	}
	
	public String getFetureJsonInfo(long fetureID) {
		FetureBase feture = getFeture(fetureID);
		// Returns the raw info JSON text, or null for an id not in the map.
		return (feture != null)?feture.getInfoJsonData():null;
	}
	
	@Override
	public String toString() {
		// Output starts with a newline and has one line per field, then one line per module in
		// HashMap iteration order, which is unspecified.
		StringBuffer sb = new StringBuffer();
		sb.append('\n');
		sb.append("supplyID:"+mSupplyID+"\n");
		sb.append("mDoctorID:"+mDoctorID+"\n");
		sb.append("mMainGroupID:"+mMainGroupID+"\n");
		sb.append("mIllnessID:"+mIllnessID+"\n");
		sb.append("mTeamID:"+mTeamID+"\n");
		sb.append("mHomePageURL:"+mHomePageURL+"\n");
		sb.append("mMPQRCodeURL:"+mMPQRCodeURL+"\n");
		sb.append("mQRCodeStringURL:"+mQRCodeStringURL+"\n");
		sb.append("mWeixinURL:"+mWeixinURL);
		sb.append('\n');
		for (FetureBase Feture: mModuleHashMap.values()) {
			sb.append(Feture.toString()+"\n");
		}
		return sb.toString();
	}
}
