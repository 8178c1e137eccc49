/*
 * A data carrier for one user's profile update: the uin, a top-level timestamp, user and check
 * type, name, age and sex. For each section (pic, base, info, address and company) it holds a
 * timestamp and an updated flag, plus raw data strings for info, address and company and an MD5
 * string for the picture. Every member is a direct getter or setter with no checks. Flags and
 * timestamps are independent fields, so setting a stamp does not raise its flag, and nothing here
 * keeps the pairs consistent.
 */
package com.lannozo.superapp4doctor.data;

public class UserInfoUpdate {
    /**
     * 0 until setUin is called.
     */
    private long            mUin;
    
    private long            mTimeStamp;
    
    /**
     * Both stay 0 until set; no default such as User's TYPE_UNKNOW is applied here.
     */
    private int             mUserType;
    private int             mCheckType;
    
    /**
     * The picture section pairs a stamp with an MD5 string and a flag; each is set separately.
     */
    private long            mPicTimeStamp;
    private String          mPicMD5;
    private boolean         mPicUpdated;
    
    /**
     * Name, age and sex have no stamp or flag of their own in this class.
     */
    private String          mName;
    private int             mAge;
    private int             mSex;
    
    /**
     * Each section flag below starts false and is only changed by its setter, whatever its stamp
     * holds.
     */
    private long            mBaseTimeStamp;
    private boolean         mBaseUpdated;
    
    private long            mInfoTimeStamp;
    private boolean         mInfoUpdated;
    
    private long            mAddressTimeStamp;
    private boolean         mAddressUpdated;
    
    private long            mCompanyTimeStamp;
    private boolean         mCompanyUpdated;
    
    /**
     * Held exactly as given, null by default; unlike User.getUserCompany, nothing here parses
     * these strings.
     */
    private String          mInfoData;
    private String          mAddressData;
    private String          mCompanyData;
    
    public void setUserType(int type) {
        mUserType = type;
    }
    
    public int getUserType() {
        return mUserType;
    }
    
    public void setCheckType(int checkType) {
        mCheckType = checkType;
    }
    
    public int getCheckType() {
        return mCheckType;
    }
    
    public void setUin(long uin) {
        mUin = uin;
    }

    public long getUin() {
        return mUin;
    }
    
    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }
    
    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setPicTimeStamp(long picTimeStamp) {
        mPicTimeStamp = picTimeStamp;
    }
    
    public long getPicTimeStamp() {
        return mPicTimeStamp;
    }
    
    public void setPicMD5(String md5) {
        mPicMD5 = md5;
    }
    
    public String getPicMD5() {
        return mPicMD5;
    }
    
    /**
     * Setting this flag changes neither mPicTimeStamp nor mPicMD5.
     */
    public void setPicUpdated(boolean updated) {
        mPicUpdated = updated;
    }
    
    public boolean isPicUpdated() {
        return mPicUpdated;
    }
    
    public void setName(String name) {
        mName = name;
    }
    
    public String getName() {
        return mName;
    }
    
    public void setAge(int age) {
        mAge = age;
    }
    
    public int getAge() {
        return mAge;
    }
    
    public void setSex(int sex) {
        mSex = sex;
    }
    
    public int getSex() {
        return mSex;
    }
    
    /**
     * The base stamp and flag are independent: setting one leaves the other unchanged.
     */
    public void setBaseTimeStamp(long timeStamp) {
        mBaseTimeStamp = timeStamp;
    }
    
    public long getBaseTimeStamp() {
        return mBaseTimeStamp;
    }
    
    public void setBaseUpdated(boolean updated) {
        mBaseUpdated = updated;
    }
    
    public boolean isBaseUpdated() {
        return mBaseUpdated;
    }
    
    public void setInfoTimeStamp(long timeStamp) {
        mInfoTimeStamp = timeStamp;
    }
    
    public long getInfoTimeStamp() {
        return mInfoTimeStamp;
    }
    
    public void setInfoUpdated(boolean updated) {
        mInfoUpdated = updated;
    }
    
    public boolean isInfoUpdated() {
        return mInfoUpdated;
    }
    
    public void setAddressTimeStamp(long timeStamp) {
        mAddressTimeStamp = timeStamp;
    }
    
    public long getAddressTimeStamp() {
        return mAddressTimeStamp;
    }

    public void setAddressUpdated(boolean updated) {
        mAddressUpdated = updated;
    }
    
    public boolean isAddressUpdated() {
        return mAddressUpdated;
    }
    
    public void setCompanyTimeStamp(long timeStamp) {
        mCompanyTimeStamp = timeStamp;
    }

    public long getCompanyTimeStamp() {
        return mCompanyTimeStamp;
    }
    
    public void setCompanyUpdated(boolean updated) {
        mCompanyUpdated = updated;
    }
    
    public boolean isCompanyUpdated() {
        return mCompanyUpdated;
    }

    /**
     * mInfoData has no counterpart field in User, which keeps only the address and company
     * strings.
     */
    public void setInfoData(String infoData) {
        mInfoData = infoData;
    }

    public String getInfoData() {
        return mInfoData;
    }

    public void setAddressData(String addressData) {
        mAddressData = addressData;
    }

    public String getAddressData() {
        return mAddressData;
    }
    
    public void setCompanyData(String companyData) {
        mCompanyData = companyData;
    }

    public String getCompanyData() {
        return mCompanyData;
    }
}
