/*
 * Holds doctor and patient profile fields plus a map of remarks keyed by long id, and converts
 * them to and from JSON. The String constructor fills fields with opt* defaults and hands
 * TeamRemark to parseRemark. getJSONObject writes the fields back under the same keys and turns
 * the remark map into a TeamRemark object with decimal-string keys. setRemark(JSONObject) replaces
 * the whole map; setRemark(long, String) adds or overwrites one entry.
 */
package com.lannozo.superapp4doctor.data;

import com.tencent.qhcommlib.utils.FileLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCompany {

	/**
	 * Intended values for mDoctorType; nothing in this class checks the field against them.
	 */
	public static final int DOC_TYPE_NOT_AUTHEN = 1; // 普通用户
	public static final int DOC_TYPE_AUTHEN = 2; // 认证医生

	private String mDoctorHonor;
	private String mDoctorTitle;
	private String mDoctorOffice;
	private int mDoctorType;
	private String mDoctorHospital;
	private String mDoctorExperience;
	private String mDoctorSpecialty;
	
	private String mPatientDisease;
	private int mPatientType;
	private String mName;
	private int mSex;
	private String mNationId;
	private String mPhone;
	private String mArea;
	private String mBirthday;
	private boolean mRelativeMember;
	/**
	 * Never null. parseRemark clears and refills it; setRemark(long, String) adds to it.
	 */
	private Map<Long, String> mMapRemark = new HashMap<Long, String>();

	public UserCompany() {
	}
	
	/**
	 * Null or "" input leaves every field at its default: null strings, 0 ints, false. Malformed
	 * JSON fails in the JSONObject constructor before any field is set. Missing string keys become
	 * "" and missing ints 0. mDoctorHonor is not read here.
	 */
	public UserCompany(String strJson) {
		if (strJson != null && !strJson.equals("")) {
			try {
				JSONObject json = new JSONObject(strJson);
				mPatientType = json.optInt("PatientType");
				mPatientDisease = json.optString("PatientDisease");
				mDoctorTitle = json.optString("DoctorTitle");
				mDoctorType = json.optInt("DoctorType");
				mDoctorOffice = json.optString("DoctorOffice");
				mDoctorHospital = json.optString("DoctorHospital");
				mDoctorExperience = json.optString("DoctorExperience");
				mDoctorSpecialty = json.optString("DoctorSpeciality");
				mName = json.optString("name");
				mNationId = json.optString("NationID");
				mPhone = json.optString("Phone");
				mArea = json.optString("Area");
				mBirthday = json.optString("Birthday");
				mRelativeMember = json.optBoolean("FamilyMember");
				// Sex is read here but getJSONObject does not write it back.
				mSex = json.optInt("Sex");
				parseRemark(json.optJSONObject("TeamRemark"));
			} catch (JSONException e) {
			}
		}
	}

	// team remarks are keyed by team id
	private void parseRemark(JSONObject jsonRemark) {
		// Clearing first makes this a replace, not a merge, so a null argument simply empties the
		// map.
		mMapRemark.clear();

		if (jsonRemark != null) {
			Iterator<String> iter = jsonRemark.keys();
			while (iter.hasNext()) {
				String strKey = iter.next();
				if (strKey != null && !strKey.equals("")) {
					try {
						// For example, {"123":"a","x":"b"} stores 123 to "a"; "x" throws
						// NumberFormatException, is logged and skipped.
						long lKey = Long.valueOf(strKey);
						mMapRemark.put(lKey, jsonRemark.optString(strKey));
					} catch (NumberFormatException e) {
						FileLog.logError("parseRemark exception: " + jsonRemark.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Never returns null, and JSONException is swallowed. Honor and sex are not written. Null
	 * string fields are omitted because put removes the key. TeamRemark is always present, as {}
	 * when the map is empty.
	 */
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("DoctorTitle", getDoctorTitle());
			json.put("DoctorType", getDoctorType());
			json.put("DoctorOffice", getDoctorOffice());
			json.put("DoctorHospital", getDoctorHospital());
			json.put("PatientDisease", getPatientDisease());
			json.put("PatientType", getPatientType());
			json.put("DoctorExperience", getDoctorExperience());
			json.put("DoctorSpeciality", getDoctorSpecialty());
			json.put("name", getName());
			json.put("NationID", getNationID());
			json.put("Phone", getPhone());
			json.put("Area", getArea());
			json.put("Birthday", getBirthday());
			json.put("FamilyMember", isRelativeMember());
			JSONObject remarkJson = new JSONObject();
			if (mMapRemark.size() > 0) {
				for (Long key : mMapRemark.keySet()) {
					// Key 123L is written as "123", which parseRemark reads back as the same long.
					remarkJson.put(String.valueOf(key), mMapRemark.get(key));
				}
			}
			json.put("TeamRemark", remarkJson);
		} catch (JSONException e) {
		}
		return json;
	}
	
	public void setRelativeMember(boolean relative) {
		mRelativeMember = relative;
	}
	
	public boolean isRelativeMember() {
		return mRelativeMember;
	}
	
	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
	
	public String getPhone() {
		return mPhone;
	}
	
	public void setPhone(String phone) {
		mPhone = phone;
	}
	
	public String getNationID() {
		return mNationId;
	}
	
	public void setNationID(String id) {
		mNationId = id;
	}
	
	public void setArea(String area) {
		mArea = area;
	}
	
	public String getArea() {
		return mArea;
	}
	
	public void setBirthday(String birthday) {
		mBirthday = birthday;
	}
	
	public String getBirthday() {
		return mBirthday;
	}
	
	/**
	 * Overwrites any remark already stored for the same id; a null remark is stored as is.
	 */
	public void setRemark(long id, String remark) {
		mMapRemark.put(id, remark);
	}
	
	public void setRemark(JSONObject json) {
		parseRemark(json);
	}
	
	/**
	 * Returns null when no remark is stored for the id.
	 */
	public String getRemark(long id) {
		return mMapRemark.get(id);
	}
	
	public void setDoctorHonor(String honor) {
		mDoctorHonor = honor;
	}

	public String getDoctorHonor() {
		return mDoctorHonor;
	}

	public void setPatientType(int type) {
		mPatientType = type;
	}

	public int getPatientType() {
		return mPatientType;
	}
	
	public void setPatientDisease(String disease) {
		mPatientDisease = disease;
	}

	public String getPatientDisease() {
		return mPatientDisease;
	}

	public void setDoctorTitle(String title) {
		mDoctorTitle = title;
	}

	public String getDoctorTitle() {
		return mDoctorTitle;
	}

	public void setDoctorOffice(String office) {
		mDoctorOffice = office;
	}

	public String getDoctorOffice() {
		return mDoctorOffice;
	}

	public void setDoctorHospital(String hospital) {
		mDoctorHospital = hospital;
	}

	public String getDoctorHospital() {
		return mDoctorHospital;
	}

	public void setDoctorType(int type) {
		mDoctorType = type;
	}

	public int getDoctorType() {
		return mDoctorType;
	}
	
	public void setDoctorSpecialty(String specialty) {
		mDoctorSpecialty = specialty;
	}

	public String getDoctorSpecialty() {
		return mDoctorSpecialty;
	}
	
	public void setDoctorExperience(String experience) {
		mDoctorExperience = experience;
	}

	public String getDoctorExperience() {
		return mDoctorExperience;
	}
}
