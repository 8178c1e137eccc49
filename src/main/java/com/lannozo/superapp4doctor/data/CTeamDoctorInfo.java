/*
 * Describes one doctor in a team group and orders doctors by a weight built from the member role
 * and the team service flag, so an ascending sort puts the group creator with team service first.
 * compareTo subtracts weights in the range 0 to 5, so it cannot overflow.
 */
package com.lannozo.superapp4doctor.data;

public class CTeamDoctorInfo implements Comparable<CTeamDoctorInfo> {
    // 群服务标识----团队服务(0--未知;1--团队服务)
    public static final int SERVICE_TYPE_UNKNOWN = 0;
    public static final int SERVICE_TYPE_SERVICE = 1;

    // 群成员身份信息(0--未知;1--群主;2--管理员;3--普通成员)
    public static final int IDENTIFY_TYPE_UNKNOWN = 0;
    public static final int IDENTIFY_TYPE_CREATOR = 1;
    public static final int IDENTIFY_TYPE_ADMIN = 2;
    public static final int IDENTIFY_TYPE_NORMAL_MEMBER = 3;

    private long mDocUin;// 医生 Uin
    /**
     * Not part of the weight; only the role and service fields decide the order.
     */
    private int mIsDocType; //群医生标识(0--未知;1--主医生;2--辅助医生)
    private int mIsCustomService; //团队服务(0--未知;1--团队服务)
    private int mIdentifyType;//群成员身份信息(0--未知;1--群主;2--管理员;3--普通成员)
    private String mPhone;

    //群成员服务权重，越低，越先进入聊天界面
    public int getWeight() {
        // Weights: creator 0 with team service and 1 without, admin 2 or 3, and any other role,
        // unknown included, 4 or 5.
        int weight = 1;
        if (IDENTIFY_TYPE_CREATOR == mIdentifyType) {
            if (SERVICE_TYPE_SERVICE == mIsCustomService) {
                weight = 0;
            }
        } else if (IDENTIFY_TYPE_ADMIN == mIdentifyType) {
            weight = SERVICE_TYPE_SERVICE == mIsCustomService ? 2 : 3;
        } else {
            weight = SERVICE_TYPE_SERVICE == mIsCustomService ? 4 : 5;
        }

        return weight;
    }

    public long getmDocUin() {
        return mDocUin;
    }

    public void setmDocUin(long mDocUin) {
        this.mDocUin = mDocUin;
    }

    public int getmIsDocType() {
        return mIsDocType;
    }

    public void setmIsDocType(int mIsDocType) {
        this.mIsDocType = mIsDocType;
    }

    public int getmIsCustomService() {
        return mIsCustomService;
    }

    public void setmIsCustomService(int mIsCustomService) {
        this.mIsCustomService = mIsCustomService;
    }

    public int getmIdentifyType() {
        return mIdentifyType;
    }

    public void setmIdentifyType(int mIdentifyType) {
        this.mIdentifyType = mIdentifyType;
    }

    public String getmPhone() {
        return mPhone;
    }

    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }


    @Override
    public int compareTo(CTeamDoctorInfo another) {
        return getWeight() - another.getWeight();
    }
}
