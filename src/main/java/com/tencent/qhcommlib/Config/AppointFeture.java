/*
 * Feature subclass that parses its info JSON into a name, a doctor id and an illness id when it is
 * constructed.
 */
package com.tencent.qhcommlib.Config;

import org.json.JSONObject;

public class AppointFeture extends FetureBase {
	
	private static final String KEY_NAME = "name";
	private static final String KEY_DOCTOR_ID = "doctor";
	private static final String KEY_ILLNESS_ID = "illness";
	
	private String mName;
	private long mDoctorUin;
	private long mIllness;

	public AppointFeture(long fetureId, long status, String info) {
		super(fetureId, status, info);
		// Parsing runs after super stores id, status and raw info. Keys are read in order, and the
		// first missing or mistyped key stops parsing, leaving that field and later ones at null
		// or 0.
		fromJsonInfo(info);
	}
	
	private void fromJsonInfo(String info) {
		try {
			JSONObject infoData = new JSONObject(info);
			if (infoData != null) {
				mName = infoData.getString(KEY_NAME);
				mDoctorUin = infoData.getLong(KEY_DOCTOR_ID);
				mIllness = infoData.getLong(KEY_ILLNESS_ID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return mName;
	}
	
	public long getIllness() {
		return mIllness;
	}
	
	public long getDoctorID() {
		return mDoctorUin;
	}
	
}
