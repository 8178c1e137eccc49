/*
 * Feature subclass for self-test modules that parses its info JSON into a name, a doctor id and a
 * group id at construction.
 */
package com.tencent.qhcommlib.Config;

import org.json.JSONObject;

public class SelfTestFeture extends FetureBase {
	
	private static final String KEY_NAME = "name";
	private static final String KEY_DOCTOR_ID = "doctor";
	private static final String KEY_GROUP_ID = "group";
	
	private String mName;
	private long mDoctorUin;
	private long mGroupID;

	public SelfTestFeture(long fetureId, long status, String info) {
		// Uses the one-argument base constructor plus setters, which stores the same state as the
		// three-argument form.
		super(fetureId);
		setStatus(status);
		setInfoJsonData(info);
		fromJsonInfo(info);
	}
	
	private void fromJsonInfo(String info) {
		// Keys are read in order name, doctor, group. The first missing or mistyped key stops
		// parsing, leaving that field and later ones at null or 0, and the error is only printed.
		try {
			JSONObject infoData = new JSONObject(info);
			if (infoData != null) {
				mName = infoData.getString(KEY_NAME);
				mDoctorUin = infoData.getLong(KEY_DOCTOR_ID);
				mGroupID = infoData.getLong(KEY_GROUP_ID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return mName;
	}
	
	public long getDoctorUin() {
		return mDoctorUin;
	}
	
	public long getGroupID() {
		return mGroupID;
	}
}
