/*
 * Holds one chat user's profile: id, user and check type, nickname, sex, age, logo URL, six
 * section timestamps, read-progress counters, and address and company data kept as raw strings.
 * getUserCompany parses the company string into a fresh UserCompany on each call. setUserCompany
 * serializes a UserCompany back into that string and sets mCompanyTimeStamp to the current time.
 * The static logo helpers look up a cached User through ChatStorage and otherwise fall back to a
 * local JPEG under Constant.LOGO_STORAGE_PATH named by id. Equality and hashing use only id.
 */
package com.lannozo.superapp4doctor.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.utils.image.ImageHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class User
{
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    
    /**
     * TYPE_UNKNOW is the starting value of mUserType, so a user whose type was never set reports
     * -1 rather than 0, which is TYPE_PATIENT.
     */
    public static final int TYPE_UNKNOW = -1;
    public static final int TYPE_PATIENT = 0; // 患者
    public static final int TYPE_DOCTOR = 1; // 医生
    public static final int TYPE_ADMIN = 2;
    public static final int TYPE_CREATOR = 99; // 创建者
    
    /**
     * id alone decides equals and hashCode, and it also names the local logo file.
     */
    private long id;
    
    private long                    mTimeStamp;
    private long                    mPicTimeStamp;
    private long                    mBaseTimeStamp;
    private long                    mInfoTimeStamp;
    private long                    mAddressTimeStamp;
    private long                    mCompanyTimeStamp;
    
    private int                     mUserType               = TYPE_UNKNOW;
    private int                     mCheckType;
    /**
     * Starts as "" rather than null, but setNickname stores whatever it is given, null included.
     */
    private String nickname = "";
    private int                     mSex;
    private int                     mAge;
    private String                  logoUrl;
    
    private String                  mAddressData;
    /**
     * Kept as a JSON string; getUserCompany parses it on demand and setUserCompany rewrites it.
     */
    private String                  mCompanyData;
    
    /**
     * Read-progress counters that are only stored here; no method of this class updates them.
     */
    private long                    lastReadMessageSequence;
    private long                    mLastReadMessageAutoId;
    private long                    mUnreadSendCount;
    public void setUserType(int type) {
        mUserType = type;
    }

    public void setCheckType(int checkType) {
        mCheckType = checkType;
    }
    
    public long getCheckType() {
        return mCheckType;
    }
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    
    public long getTimeStamp() {
        return mTimeStamp;
    }
    
    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }
    
    public long getPicTimeStamp() {
        return mPicTimeStamp;
    }
    
    public void setPicTimeStamp(long picTimeStamp) {
        mPicTimeStamp = picTimeStamp;
    }
    
    public long getBaseTimeStamp() {
        return mBaseTimeStamp;
    }
    
    public void setBaseTimeStamp(long baseTimeStamp) {
        mBaseTimeStamp = baseTimeStamp;
    }
    
    public long getInfoTimeStamp() {
        return mInfoTimeStamp;
    }
    
    public void setInfoTimeStamp(long infoTimeStamp) {
        mInfoTimeStamp = infoTimeStamp;
    }
    
    public long getAddressTimeStamp() {
        return mAddressTimeStamp;
    }

    public void setAddressTimeStamp(long addressTimeStamp) {
        mAddressTimeStamp = addressTimeStamp;
    }

    public long getCompanyTimeStamp() {
        return mCompanyTimeStamp;
    }

    public void setCompanyTimeStamp(long companyTimeStamp) {
        mCompanyTimeStamp = companyTimeStamp;
    }

    /**
     * Only the icon URL is carried over, and it replaces logoUrl even when it is null.
     */
    public void setUserInfo(UserInfo userInfo) {
        setLogoUrl(userInfo.getIconUrl());
    }
    
    /**
     * Builds a new UserInfo on every call, so changes to the result reach this user only if it is
     * passed back to setUserInfo.
     */
    public UserInfo getUserInfo() {
        UserInfo userInfo = new UserInfo();
        userInfo.setIconUrl(getLogoUrl());
        return userInfo;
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

    /**
     * Returns null when no company data is stored. Otherwise it returns a new object: malformed
     * JSON is caught below and yields whatever fields were set before the failure. A non-numeric
     * DoctorType or PatientType string raises NumberFormatException out of this method.
     */
    public UserCompany getUserCompany() {
        UserCompany userCompany = null;
        if (mCompanyData != null) {
            userCompany = new UserCompany();
            try {
                JSONObject json = new JSONObject(mCompanyData);
                // optString turns a missing key into "", so these four fields and PatientDisease
                // are never null after parsing. The fields guarded by has() below stay null when
                // their key is absent.
                userCompany.setDoctorHonor(json.optString("DoctorHonor"));
                userCompany.setDoctorTitle(json.optString("DoctorTitle"));
                userCompany.setDoctorOffice(json.optString("DoctorOffice"));
                userCompany.setDoctorHospital(json.optString("DoctorHospital"));
                if (json.has("DoctorType")) {
                    // getString also accepts a JSON number by turning it into text, so
                    // {"DoctorType":2} becomes "2" and then 2.
                    userCompany.setDoctorType(Integer.valueOf(json.getString("DoctorType")));
                }
                if (json.has("PatientType")) {
                    userCompany.setPatientType(Integer.valueOf(json.getString("PatientType")));
                }
                userCompany.setPatientDisease(json.optString("PatientDisease"));
                if (json.has("DoctorExperience")) {
                    userCompany.setDoctorExperience(json.optString("DoctorExperience"));
                }
                if (json.has("DoctorSpeciality")) {
                    userCompany.setDoctorSpecialty(json.optString("DoctorSpeciality"));
                }
                // Sex is not read here, so the result's sex stays 0 even when the JSON holds it.
                if (json.has("name")) {
                    userCompany.setName(json.getString("name"));
                }
                if (json.has("NationID")) {
                    userCompany.setNationID(json.getString("NationID"));
                }
                if (json.has("Phone")) {
                    userCompany.setPhone(json.getString("Phone"));
                }
                if (json.has("Area")) {
                    userCompany.setArea(json.getString("Area"));
                }
                if (json.has("Birthday")) {
                    userCompany.setBirthday(json.getString("Birthday"));
                }

                if (json.has("FamilyMember")) {
                    userCompany.setRelativeMember(json.getBoolean("FamilyMember"));
                }
                if (json.has("TeamRemark")) {
                    // getJSONObject throws if TeamRemark is not an object; the catch below then
                    // keeps every field set before it.
                    userCompany.setRemark(json.getJSONObject("TeamRemark"));
                }
            } catch (JSONException e) {
            }
        }
        return userCompany;
    }
    
    /**
     * Writes only nine fields. name, NationID, Phone, Area, Birthday, FamilyMember and TeamRemark
     * are dropped, so a later getUserCompany reads them back as null or false.
     */
    public void setUserCompany(UserCompany userCompany) {
        JSONObject json = new JSONObject();
        try {
            // put with a null value removes the key, so a null title is left out and later parses
            // back as "".
            json.put("DoctorHonor", userCompany.getDoctorHonor());
            json.put("DoctorTitle", userCompany.getDoctorTitle());
            json.put("DoctorOffice", userCompany.getDoctorOffice());
            json.put("DoctorHospital", userCompany.getDoctorHospital());
            json.put("DoctorExperience", userCompany.getDoctorExperience());
            json.put("DoctorSpeciality", userCompany.getDoctorSpecialty());
            json.put("PatientDisease", userCompany.getPatientDisease());
            json.put("DoctorType", userCompany.getDoctorType());
            json.put("PatientType", userCompany.getPatientType());
            // The string and its stamp change only after every put succeeds; a JSONException
            // leaves both as they were.
            mCompanyData = json.toString();
            mCompanyTimeStamp = System.currentTimeMillis();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public int getUserType() {
        return mUserType;
    }
    
    public String getNickname()
    {
        return nickname;
    }
    
    /**
     * An empty or null nickname falls back to the id as text, e.g. id 1234 gives "1234".
     */
    public String getNotNullNickName()
    {
        String nick = nickname;
        if(TextUtils.isEmpty(nick))
            nick = "" + id;
        
        return nick;
    }
    
    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    public int getSex() {
        return mSex;
    }

    public void setSex(int sex) {
        mSex = sex;
    }

    public int getAge() {
        return mAge;
    }

    public void setAge(int age) {
        mAge = age;
    }

    public String getLogoUrl()
    {
        return logoUrl;
    }
    
    public void setLogoUrl(String logoUrl)
    {
        this.logoUrl = logoUrl;
    }
    
    /**
     * For example, id 42 gives LOGO_STORAGE_PATH followed by "42.jpg".
     */
    public static String getLogoPath(long id)
    {
        return Constant.LOGO_STORAGE_PATH + Long.toString(id) + ".jpg";
    }
    
    public static Uri getLogoUri(long id) {
        User user = ChatStorage.instance().getUserInCache(id);
        if (user != null) {
            String url = ImageHelper.taslateUrl(user.getLogoUrl(), ImageHelper.UrlType.SIZE_120);
            if (url != null && !url.equals("")) {
                return Uri.parse(url);
            }
        }
        return Uri.parse("file://" + Constant.LOGO_STORAGE_PATH + Long.toString(id) + ".jpg");
    }
    
    /**
     * Same lookup as getLogoUri, but at ORIGINAL size and with "" instead of a file fallback.
     */
    public static String getBigLogoUrl(long id) {
        User user = ChatStorage.instance().getUserInCache(id);
        if (user != null) {
            String url = ImageHelper.taslateUrl(user.getLogoUrl(), ImageHelper.UrlType.ORIGINAL);
            if (url != null && !url.equals("")) {
                return url;
            }
        }
        return "";
    }

    /**
     * A cached non-empty logo URL counts as existing without checking the disk; only otherwise is
     * the local file tested.
     */
    public static boolean isLogoExist(long id)
    {
        User user = ChatStorage.instance().getUserInCache(id);
        if (user != null) {
            String url = user.getLogoUrl();
            if (url != null && !url.equals("")) {
                return true;
            }
        }
        File file = new File(getLogoPath(id));
        return file.exists();
    }
    
    public String getLogoPath()
    {
        return getLogoPath(id);
    }
    
    public File getLogoFile()
    {
        String path = getLogoPath();
        return new File(path);
    }
    
    /**
     * Returns null when the local logo file is missing or empty, since File.length() is 0 in both
     * cases.
     */
    public Drawable getStanderLogo()
    {
        String path =  getLogoPath(id);
        Drawable drawable = null;
        File file = new File(path);
        if (file.length() != 0)
        {
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, op);
            // Integer division sets the sample size: a 450px-wide image gives 4, about 112px.
            // BitmapFactory rounds the sample size down to a power of two, so 300px gives 3, used
            // as 2, about 150px.
            op.inSampleSize = 1;

            // scale down so the decoded logo is about 100px wide
            if (op.outWidth > 100)
                op.inSampleSize = op.outWidth / 100;

            // The first decode only read the bounds; the flag must be cleared for this decode to
            // return pixels.
            op.inJustDecodeBounds = false;
            Bitmap logoBMP = BitmapFactory.decodeFile(path, op);
            drawable = new BitmapDrawable(logoBMP);
        }
        return drawable;
    }

    public long getLastReadMessageSequence()
    {
        return lastReadMessageSequence;
    }

    public void setLastReadMessageSequence(long lastReadMessageSequence)
    {
        this.lastReadMessageSequence = lastReadMessageSequence;
    }

    public long getLastReadMessageAutoId() {
        return mLastReadMessageAutoId;
    }

    public void setLastReadMessageAutoId(long lastReadMessageAutoId) {
        this.mLastReadMessageAutoId = lastReadMessageAutoId;
    }

    public long getUnreadSendCount() {
        return mUnreadSendCount;
    }

    public void setUnreadSendCount(long unreadSendCount) {
        this.mUnreadSendCount = unreadSendCount;
    }

    /**
     * Casting keeps only the low 32 bits, so ids differing by 2^32 share a hash, though equals
     * still tells them apart.
     */
    @Override
    public int hashCode()
    {
        return (int) id;
    }
    
    @Override
    public boolean equals(Object o)
    {
        // Two users with the same id are equal even if every other field differs.
        return o != null && (o instanceof User) && ((User) o).id == id;
    }
}
