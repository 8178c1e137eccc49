package com.lannozo.superapp4doctor.data;

/**
 * A join group request as stored in the group_verification table. Network results
 * (JoinGroupInfo) are copied into it.
 */
public class JoinGroupApplication {
    private long            mObjectId;
    private long            mGroupId;
    private String          mGroupName;
    private long            mApplicantId;
    private String          mApplicantName;

    /**
     * 0, 1 and 2 come from the server; 3 is a pending verify notify.
     */
    private int             mStatus;

    /**
     * 1 for verify notifies.
     */
    private int             mType;
    private String          mApplicationText;
    private String          mApprovalText;
    private long            mTimestamp;
    private long            mSequenceId;
    private boolean         mHasBeenRead;

    public void setObjectId(long objectId) {
        mObjectId = objectId;
    }

    public long getObjectId() {
        return mObjectId;
    }

    public void setGroupId(long groupId) {
        mGroupId = groupId;
    }

    public long getGroupId() {
        return mGroupId;
    }

    public void setGroupName(String groupName) {
        mGroupName = groupName;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setApplicantId(long applicantId) {
        mApplicantId = applicantId;
    }

    public long getApplicantId() {
        return mApplicantId;
    }

    public void setApplicantName(String applicantName) {
        mApplicantName = applicantName;
    }

    public String getApplicantName() {
        return mApplicantName;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setApplicationText(String applicationText) {
        mApplicationText = applicationText;
    }

    public String getApplicationText() {
        return mApplicationText;
    }

    public void setApprovalText(String approvalText) {
        mApprovalText = approvalText;
    }

    public String getApprovalText() {
        return mApprovalText;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setSequenceId(long sequenceId) {
        mSequenceId = sequenceId;
    }

    public long getSequenceId() {
        return mSequenceId;
    }

    public void setHasBeenRead(boolean hasBeenRead) {
        mHasBeenRead = hasBeenRead;
    }

    public boolean hasBeenRead() {
        return mHasBeenRead;
    }
}
