/*
 * Feature module from the cloud config: an id, a numeric status where non-zero means open, and the
 * raw info JSON text. createFeture reads these three from a module object. For the SELF_TEST and
 * APPOINT_PLUS ids it swaps in a subclass that also parses the info text into typed fields.
 */
package com.tencent.qhcommlib.Config;

import com.tencent.qhcommlib.utils.CompareUtils;

import org.json.JSONObject;

public class FetureBase {
	/**
	 * Compared against a module's "id" value; only SELF_TEST and APPOINT_PLUS pick a subclass in
	 * createFeture.
	 */
	public static final int SELF_TEST = 1;
	public static final int APPOINT_PLUS = 2;
	public static final int CREATE_DISCUSS_GROUP = 12;
	public static final int AUTO_CREATE_SERVICE_GROUP = 13;
	public static final int VIDEO_CHAT = 14;
	public static final int BLOOD_SUGAR_PLUGIN_SWITCH = 15;
	public static final int JOIN_APPLICATION = 11;		//加入申请
	public static final int MYPATIENTS_PLUGIN_SWITCH = 20;
	public static final int MYWECHAT_PLUGIN_SWITCH = 21;

	private static final String KEY_MODULE_ID ="id";
	private static final String KEY_STATUS = "status";
	private static final String KEY_INFO = "info";

	private long mFetureID;
	private long mStatus;
	private String mInfoJsonData;
	
	public FetureBase(long fetureId) {
		mFetureID = fetureId;
	}
	
	public FetureBase(long fetureId, long status, String info) {
		mFetureID = fetureId;
		mStatus = status;
		mInfoJsonData = info;
	}

	public long getFetureID() {
		return mFetureID;
	}
	/**
	 * Takes an int, widened to the long field.
	 */
	public void setFetureID(int mFetureID) {
		this.mFetureID = mFetureID;
	}

	public long getStatus() {
		return mStatus;
	}

	public boolean isOpen() {
		// Example: status 0 is closed, while 1 or -1 is open.
		return CompareUtils.compareLong(mStatus, 0) != 0;
	}

    public void setStatus(long mStatus) {
        this.mStatus = mStatus;
    }

    public String getInfoJsonData() {
        return mInfoJsonData;
    }

    public void setInfoJsonData(String mInfoJsonData) {
        this.mInfoJsonData = mInfoJsonData;
    }

	static public FetureBase createFeture(JSONObject jsonObj) {
		FetureBase feture = null;
		if (jsonObj != null) {
			try {
				// The object exists as soon as the id is read. A missing status or info then
				// leaves it with only the id (status 0, info null), and the catch returns it
				// rather than null. A missing id leaves feture null.
				feture = new FetureBase(jsonObj.getLong(KEY_MODULE_ID));
				feture.mStatus = jsonObj.getLong(KEY_STATUS);
				// info must be a JSON object; it is kept as re-serialized text, which the
				// subclasses parse again.
				feture.mInfoJsonData = jsonObj.getJSONObject(KEY_INFO).toString();
				// Example: id 1 becomes a SelfTestFeture and id 2 an AppointFeture; any other id
				// stays a plain FetureBase.
				if (CompareUtils.compareLong(feture.getFetureID(), SELF_TEST) == 0) {
					SelfTestFeture seltTest = new SelfTestFeture(feture.getFetureID(), feture.getStatus(), feture.getInfoJsonData());
					feture = seltTest;
				}
				if(CompareUtils.compareLong(feture.getFetureID(), APPOINT_PLUS) == 0){
					AppointFeture appointFeture = new AppointFeture(feture.getFetureID(), feture.getStatus(), feture.getInfoJsonData());
					feture = appointFeture;
				}
			} catch (Exception e) {
			}
		}
		return feture;
	}
	
	@Override
	public String toString() {
		// Produces a single line, "mFetureID:x,mStatus:y,info:z".
		StringBuffer sb = new StringBuffer();
		sb.append("mFetureID:"+mFetureID+",");
		sb.append("mStatus:"+mStatus+",");
		sb.append("info:"+mInfoJsonData);
		return sb.toString();
	}
}
