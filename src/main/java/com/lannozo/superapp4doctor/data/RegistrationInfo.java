/*
 * Holds one booking request: patient, date and half-day, purpose and description, status, times,
 * token, image lists and a rating comment. Instances sort newest request first through compareTo,
 * which reads only the request time. getStatusObject turns the start and end times into a small
 * JSON object. The comment is an owned object updated in place by setComment, and list fields are
 * kept as the caller passed them.
 */
package com.lannozo.superapp4doctor.data;

import com.tencent.qhcommlib.utils.CompareUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预约实体信息
 *
 */
public class RegistrationInfo implements Comparable<RegistrationInfo> {
    /**
     * Values meant for the status field; setStatus accepts any int without checking.
     */
    public static int STATUS_NONE = 0;                            //	默认 预约状态
    public static int STATUS_PASS = 1;                            //	接受预约
    public static int STATUS_REJECT = 2;                        //	拒绝预约
    public static int STATUS_IGNORE = 3;                        //	忽略预约

    public void setDiseaseID(long lDiseaseID) {
        mDiseaseID = lDiseaseID;
    }

    public long getDiseaseID() {
        return mDiseaseID;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Overwrites all three parts of the one comment object rather than replacing it, so a
     * reference taken from getComment sees the new values.
     */
    public void setComment(int nLevel, String strDetail, long lTime) {
        mComment.setLevel(nLevel);
        mComment.setDetail(strDetail);
        mComment.setTime(lTime);
    }

    /**
     * Package-private. The object is created with this instance and is never null.
     */
    RegistrationComment getComment() {
        return mComment;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setOperateTime(long operateTime) {
        mOperateTime = operateTime;
    }

    public long getOperateTime() {
        return mOperateTime;
    }

    public void setPatientUin(long lPatientUin) {
        mPatientUin = lPatientUin;
    }

    public long getPatientUin() {
        return mPatientUin;
    }

    public void setRequestTime(long lTime) {
        mRequestTime = lTime;
    }

    public long getRequestTime() {
        return mRequestTime;
    }

    public void setDisease(String disease) {
        mDisease = disease;
    }

    public String getDisease() {
        return mDisease;
    }

    /**
     * Stores the caller's list itself, not a copy, so later edits to it show through getImageMd5s.
     * Null is accepted and returned as is.
     */
    public void setImageMd5s(List<String> listMd5s) {
        mImageMd5s = listMd5s;
    }

    public List<String> getImageMd5s() {
        return mImageMd5s;
    }

    public void setTags(List<String> listTags) {
        mTags = listTags;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setID(long id) {
        mRegID = id;
    }

    public long getID() {
        return mRegID;
    }

    public void setStatus(int nStatus) {
        mStatus = nStatus;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setPurpose(String strPurpose) {
        mPurpose = strPurpose;
    }

    public String getPurpose() {
        return mPurpose;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setRemark(String remark) {
        mRemark = remark;
    }

    public String getRemark() {
        return mRemark;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getDate() {
        return mDate;
    }

    public void setDateType(int type) {
        mDateType = type;
    }

    public int getDateType() {
        return mDateType;
    }

    /**
     * Example: start 100 and end 200 give {"time":{"start":100,"end":200}}, and unset times appear
     * as 0. On a JSON error the trace is printed and the object built so far, possibly empty, is
     * still returned.
     */
    public JSONObject getStatusObject() {
        JSONObject objStatus = new JSONObject();
        JSONObject objTime = new JSONObject();
        try {
            objTime.put("start", getStartTime());
            objTime.put("end", getEndTime());
            objStatus.put("time", objTime);
        } catch (JSONException objError) {
            objError.printStackTrace();
        }
        return objStatus;
    }

    public void setToken(String strToken) {
        mToken = strToken;
    }

    public String getToken() {
        return mToken;
    }

    public void setPicUrlList(List<String> strPicList) {
        mPicUrls = strPicList;
    }

    public List<String> getPicUrlList() {
        return mPicUrls;
    }

    // 按申请时间倒序排列
    @Override
    public int compareTo(RegistrationInfo another) {
        // Only the sign of compareLong is used, and it is flipped: a negative result becomes 1 and
        // a positive one -1. Example: comparing a request time of 200 against 100 returns -1 if
        // compareLong orders ascending, so the later request sorts first.
        int ret = CompareUtils.compareLong(mRequestTime, another.mRequestTime);
        if (ret < 0) {
            return 1;
        } else if (ret > 0) {
            return -1;
        } else {
            // Equal request times give 0 whatever the other fields hold, so two different bookings
            // can compare as equal.
            return 0;
        }
    }

    private long mRegID;							// 预约唯一标识
    private long mPatientUin;						// 预约数据中患者编号
    private String mDate;							// 预约日期
    private int mDateType;						// 预约上下午
    private String mPurpose;						// 预约目的
    private String mDescription;					// 病情描述
    private String mDisease;						// 确定的预约病种
    private long mRequestTime;					// 预约申请时间
    private long mOperateTime;					// 预约操作时间 申请、接受、拒绝时间
    private long mStartTime;						// 预约起始时间
    private long mEndTime;						// 预约结束时间
    private long mDiseaseID;						//病种ID
    private String mRemark;						// 疾病诊断备注
    private int mStatus;							// 本次预约状态
    private String mToken;						// 本次预约唯一标识
    private List<String> mImageMd5s;			// 医生主动索要资料
    private List<String> mPicUrls;				// 患者发送预约的图片
    /**
     * Set and returned as the same reference; null until setTags is called.
     */
    private List<String> mTags;
    //评论相关
    private RegistrationComment mComment = new RegistrationComment();
}
