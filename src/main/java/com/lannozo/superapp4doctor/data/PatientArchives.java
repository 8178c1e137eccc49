/*
 * Holds a patient's archive: demographic and diabetes fields that round-trip through JSON, plus an
 * Abstract with record bookkeeping. The String constructor parses JSON text into the fields, and
 * getJSONObject writes the same keys back, so text from one can feed the other. Each archive
 * creates its own Abstract at construction, and getAbstract always hands out that same instance,
 * so callers change it in place. Setters store values as given, without checks.
 */
package com.lannozo.superapp4doctor.data;

import android.text.TextUtils;

import com.lannozo.superapp4doctor.utils.DateTimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 患者档案
 *
 */
public class PatientArchives {

    /**
     * A non-static inner class, so it can only be created through an enclosing PatientArchives, as
     * the mAbstract field does. It keeps ids, a status and timestamps about the archive record.
     */
    public class Abstract {
        /**
         * Values meant for setStatus; setStatus itself takes any int without checking it against
         * these three.
         */
        public static final int STATUS_CREATE = 0;
        public static final int STATUS_UPDATE = 1;
        public static final int STATUS_DELETE = 2;

        public void setPatientUin(long lPatientUin) {
            mPatinetUin = lPatientUin;
        }

        public long getPatientUin() {
            return mPatinetUin;
        }

        public void setDoctorUin(long lDoctorUin) {
            mDoctorUin = lDoctorUin;
        }

        /**
         * Returns the value given to setDoctorUin, or 0 if it was never set.
         */
        public long getDoctoruUin() {
            return mDoctorUin;
        }

        public void setTeamID(long lTeamID) {
            mTeamID = lTeamID;
        }

        public long getTeamID() {
            return mTeamID;
        }

        public void setOpenID(String strOpenID) {
            mOpenID = strOpenID;
        }

        public String getOpenID() {
            return mOpenID;
        }

        public void setStatus(int nStatus) {
            mStatus = nStatus;
        }

        public int getStatus() {
            return mStatus;
        }

        public void setObjectID(long lObjectID) {
            mObjectID = lObjectID;
        }

        public long getObjectID() {
            return mObjectID;
        }

        public void setObjectTimeStamp(long lTimeStamp) {
            mObjectTimeStamp = lTimeStamp;
        }

        public long getObjectTimeStamp() {
            return mObjectTimeStamp;
        }

        public void setStatusTimeStamp(long lStatusTimeStamp) {
            mStatusTimeStamp = lStatusTimeStamp;
        }

        public long getStatusTimeStamp() {
            return mStatusTimeStamp;
        }

        public void setStatusObject(JSONObject objStatus) {

        }


        private long mPatinetUin;
        private long mDoctorUin;
        private long mTeamID;
        private String mOpenID;
        private int mStatus;
        private long mObjectID;
        private long mObjectTimeStamp;
        private long mStatusTimeStamp;
        private String mLastVTime; //上次就诊时间

        /**
         * 描述 上次就诊时间
         **/
        public String getmLastVTime() {
            return mLastVTime;
        }

        /**
         * 描述 上次就诊时间long 格式
         **/
        public long getmLastVlongTime() {
            // Gives 0 for a null or empty visit string without calling DateTimeUtil; any other
            // string goes to DateTimeUtil.getEpochTimeByLastVisitString for conversion.
            return TextUtils.isEmpty(mLastVTime) ? 0 : DateTimeUtil.getEpochTimeByLastVisitString(mLastVTime);
        }

        public void setmLastVTime(String mLastVTime) {
            this.mLastVTime = mLastVTime;
        }
    }

    /**
     * Created once per archive and never replaced, since no setter exists for it.
     */
    Abstract mAbstract = new Abstract();

    public PatientArchives() {

    }

    public PatientArchives(String strData) {
        // Null or empty text returns early, leaving strings null and numbers 0, the same as the
        // no-argument constructor.
        if (strData == null || strData.equals(""))
            return;
        try {
            // Malformed text makes this line throw, so the catch leaves every field at its
            // default.
            JSONObject objEntries = new JSONObject(strData);
            // For a missing key, optString yields an empty string rather than null, and optInt
            // yields 0. A parsed archive therefore has non-null text in these five fields, where
            // the no-argument one has null.
            mName = objEntries.optString("name");
            mNationId = objEntries.optString("NationID");
            mPhone = objEntries.optString("Phone");
            mArea = objEntries.optString("Area");
            mBirthday = objEntries.optString("Birthday");
            mSex = objEntries.optInt("Sex");
            // Unlike the opt* reads, getInt throws when the key is missing or
            // cannot be converted. The catch then leaves this field and the later ones unset,
            // while name through Sex keep their parsed values. Example: text without "d_type"
            // yields null mSugarAge and mSugarDisease.
            mDiabetesType = objEntries.getInt("d_type");
            // The explicit null fallback makes a missing key read as null here, unlike the empty
            // string the earlier optString calls give.
            mSugarAge = objEntries.optString("tnb_dt", null);
            mSugarDisease = objEntries.optString("disease", null);
        } catch (JSONException objError) {

        }
    }

    private int mSex;
    private String mName;
    private String mPhone;
    private String mNationId;
    private String mArea;
    private String mBirthday;

    public void setSex(int nSex) {
        mSex = nSex;
    }

    public int getSex() {
        return mSex;
    }

    public void setName(String strName) {
        mName = strName;
    }

    public String getName() {
        return mName;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String strPhone) {
        mPhone = strPhone;
    }

    public String getNationID() {
        return mNationId;
    }

    public void setNationID(String strNationID) {
        mNationId = strNationID;
    }

    public void setArea(String strArea) {
        mArea = strArea;
    }

    public String getArea() {
        return mArea;
    }

    public void setBirthday(String strBirthday) {
        mBirthday = strBirthday;
    }

    public String getBirthday() {
        return mBirthday;

    }

    private int mDiabetesType;
    private String mSugarAge;
    private String mSugarDisease;
    /**
     * Neither the String constructor nor getJSONObject reads or writes this value; it is reached
     * only through its own getter and setter.
     */
    private long mLastSyncServerTime;

    public int getmDiabetesType() {
        return mDiabetesType;
    }

    public void setmDiabetesType(int mDiabetesType) {
        this.mDiabetesType = mDiabetesType;
    }

    public String getmSugarAge() {
        return mSugarAge;
    }

    public void setmSugarAge(String mSugarAge) {
        this.mSugarAge = mSugarAge;
    }

    public String getmSugarDisease() {
        return mSugarDisease;
    }

    public void setmSugarDisease(String mSugarDisease) {
        this.mSugarDisease = mSugarDisease;
    }

    public long getmLastSyncServerTime() {
        return mLastSyncServerTime;
    }

    public void setmLastSyncServerTime(long mLastSyncServerTime) {
        this.mLastSyncServerTime = mLastSyncServerTime;
    }

    /**
     * Writes the keys the String constructor reads. org.json drops a key whose value is null, so a
     * null sugar age leaves out "tnb_dt", and parsing that text again reads it back as null.
     */
    public JSONObject getJSONObject() {
        JSONObject objJson = new JSONObject();
        try {
            objJson.put("name", getName());
            objJson.put("NationID", getNationID());
            objJson.put("Phone", getPhone());
            objJson.put("Area", getArea());
            objJson.put("Birthday", getBirthday());
            objJson.put("Sex", getSex());
            // Always written as an int, so text from this method passes the String constructor's
            // getInt read of d_type.
            objJson.put("d_type", getmDiabetesType());
            objJson.put("tnb_dt", getmSugarAge());
            objJson.put("disease", getmSugarDisease());
        } catch (JSONException objError) {

        }
        return objJson;
    }

    public Abstract getAbstract() {
        return mAbstract;
    }

}
