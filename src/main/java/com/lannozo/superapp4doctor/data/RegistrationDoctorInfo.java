/*
 * Carries a bookable doctor's profile text, two timestamps and a list of disease entries
 * identified only by id. Entries are inner DiseaseInfo objects created through addDiseaseInfo,
 * which appends the new entry and returns it so its id can be set afterwards. The list getter
 * returns the live list. Setters keep values without checks.
 */
package com.lannozo.superapp4doctor.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 预约医生详细信息
 *
 */
public class RegistrationDoctorInfo {
    /**
     * An inner class, so entries exist only attached to an enclosing doctor info.
     */
    public class DiseaseInfo {

        public void setID(long lID) {
            mID = lID;
        }

        public long getID() {
            return mID;
        }

        private long mID;
    }

    public void setDoctorExperience(String Experience) {
        mExperience = Experience;
    }

    public String getDoctorExperience() {
        return mExperience;
    }

    public String getDoctorSpeciality() {
        return mSpeciality;
    }

    public void setDoctorSpeciality(String Speciality) {
        mSpeciality = Speciality;
    }

    public void setBaseTimeStamp(long lTimeStamp) {
        mBaseTimeStamp = lTimeStamp;
    }

    public long getBaseTimeStamp() {
        return mBaseTimeStamp;
    }

    /**
     * Writes the field named mDiseaseTimeStamp; getIllnessTimeStamp reads it back.
     */
    public void setIllnessTimeStamp(long lTimeStamp) {
        mDiseaseTimeStamp = lTimeStamp;
    }

    public long getIllnessTimeStamp() {
        return mDiseaseTimeStamp;
    }

    public void setDoctorHonor(String strHonor) {
        mDoctorHonor = strHonor;
    }

    public String getDoctorHonor() {
        return mDoctorHonor;
    }

    public void setDoctorTitle(String strTitle) {
        mDoctorTitle = strTitle;
    }

    public String getDoctorTitle() {
        return mDoctorTitle;
    }

    public void setDoctorOffice(String strOffice) {
        mDoctorOffice = strOffice;
    }

    public String getDoctorOffice() {
        return mDoctorOffice;
    }

    public void setDoctorHospital(String strHospital) {
        mDoctorHospital = strHospital;
    }

    public String getDoctorHospital() {
        return mDoctorHospital;
    }

    /**
     * A new entry has id 0 until setID is called on the returned object.
     */
    public DiseaseInfo addDiseaseInfo() {
        DiseaseInfo diseaseInfo = new DiseaseInfo();
        mListDisease.add(diseaseInfo);
        return diseaseInfo;
    }

    /**
     * Empty but non-null when nothing was added, since the list is created with the object.
     */
    public List<DiseaseInfo> getLDiseaseInfoList() {
        return mListDisease;
    }

    private String mDoctorHonor;
    private String mDoctorTitle;
    private String mDoctorOffice;
    private String mDoctorHospital;
    private String mSpeciality;
    private String mExperience;
    private long mBaseTimeStamp;//基础数据时间戳
    private long mDiseaseTimeStamp;//病种数据时间戳
    private List<DiseaseInfo> mListDisease = new ArrayList<DiseaseInfo>();
}
