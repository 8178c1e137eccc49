/*
 * Holds the details of the person behind a booking: identity and contact fields, a flag for
 * whether a family member is booking, the relative's name and sex, two timestamps and a list of
 * disease entries. Disease entries are inner DiseaseInfo objects added through addDiseaseInfo,
 * which appends a new entry and returns it for filling in. Each entry keeps a diagnosis, a
 * description, an append-only list of radiograph file MD5 strings and a separately set list of
 * picture URLs.
 */
package com.lannozo.superapp4doctor.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 预约患者的详细信息
 *
 */
public class RegistrationPatientInfo {

    /**
     * An inner class, so entries are created through addDiseaseInfo of an enclosing instance.
     */
    public class DiseaseInfo {
        public void setID(long lID) {
            mID = lID;
        }

        public long getID() {
            return mID;
        }

        public void setDiagnosis(String strDiagnosis) {
            mDiagnosis = strDiagnosis;
        }

        public String getDiagnosis() {
            return mDiagnosis;
        }

        /**
         * Appends without checking for duplicate or null values.
         */
        public void addRadioGraphs(String strFileMD5) {
            mListRadioGraphs.add(strFileMD5);
        }

        public List<String> getRadioGraphsList() {
            return mListRadioGraphs;
        }

        public void setDescribe(String strDescribe) {
            mSickDesc = strDescribe;
        }

        public String getDescribe() {
            return mSickDesc;
        }

        /**
         * Stores the caller's list reference. Until this is called the field is null, unlike the
         * radiograph list, which starts empty.
         */
        public void setPicUrlList(List<String> strPicList) {
            mPicUrlList = strPicList;
        }

        public List<String> getPicUrlList() {
            return mPicUrlList;
        }

        private long mID;
        private String mDiagnosis;
        private String mSickDesc;
        private List<String> mListRadioGraphs = new ArrayList<String>();
        private List<String> mPicUrlList;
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

    public void setRelativeName(String strRelativeName) {
        mRelativeName = strRelativeName;
    }

    public String getRelativeName() {
        return mRelativeName;
    }

    /**
     * Stored separately from the patient's own sex, which setSex sets.
     */
    public void setRelativeSex(int nSex) {
        mRelativeSex = nSex;
    }

    public int getRelativeSex() {
        return mRelativeSex;
    }

    public void setRelativeMember(boolean bRelave) {
        mRelativeMember = bRelave;
    }

    public boolean isRelativeMember() {
        return mRelativeMember;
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

    public void setSex(int nSex) {
        mSex = nSex;
    }

    public int getSex() {
        return mSex;
    }

    public void setBaseTimeStamp(long lTimeStamp) {
        mBaseTimeStamp = lTimeStamp;
    }

    public long getBaseTimeStamp() {
        return mBaseTimeStamp;
    }

    public void setDiseaseTimeStamp(long lTimeStamp) {
        mDiseaseTimeStamp = lTimeStamp;
    }

    public long getDiseaseTimeStamp() {
        return mDiseaseTimeStamp;
    }

    /**
     * The new entry has id 0 and a null diagnosis and description until they are set on the
     * returned object.
     */
    public DiseaseInfo addDiseaseInfo() {
        DiseaseInfo diseaseInfo = new DiseaseInfo();
        mListDiseaseInfo.add(diseaseInfo);
        return diseaseInfo;
    }

    /**
     * Returns the live list, which is never null; callers that modify it change this object.
     */
    public List<DiseaseInfo> getLDiseaseInfoList() {
        return mListDiseaseInfo;
    }

    private String mArea; // 所在地
    private boolean mRelativeMember; // 家人, true 代表家人, false 代表患者
    private String mName;
    private String mPhone;
    private String mNationId;
    private int mSex;
    private String mRelativeName;
    private int mRelativeSex;
    private String mBirthday;
    private long mBaseTimeStamp;// 时间戳
    private long mDiseaseTimeStamp;// 病种数据时间戳
    private List<DiseaseInfo> mListDiseaseInfo = new ArrayList<DiseaseInfo>();
}
