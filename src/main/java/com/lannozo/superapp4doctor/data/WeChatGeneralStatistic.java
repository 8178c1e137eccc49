/*
 * Holds one account's summary figures: follower, visitor and consulting counts plus logo URL, name
 * and id, filled either by the six-argument constructor or by the setters.
 */
package com.lannozo.superapp4doctor.data;

public class WeChatGeneralStatistic {

    /**
     * The counts are boxed Long values, so after the no-argument constructor they stay null until
     * their setters run; unboxing such a null getter result into a long throws
     * NullPointerException.
     */
    private Long mFollowerCount ;
    private Long mVisitorCount  ;
    private Long mConsultingCount ;
    private String mLogoUrl ;
    private String mName ;
    private String mWeChatId;

    public WeChatGeneralStatistic()
    {

    }

    /**
     * The primitive long arguments are autoboxed into the Long fields, so this constructor leaves
     * no count null.
     */
    public WeChatGeneralStatistic(long followerCount , long visitorCount , long consultingCount , String logoUrl ,String name ,String weChatId)
    {
        mFollowerCount  = followerCount ;
        mVisitorCount = visitorCount ;
        mConsultingCount = consultingCount ;
        mLogoUrl = logoUrl  ;
        mName  = name ;
        mWeChatId = weChatId ;
    }



    public Long getConsultingCount() {
        return mConsultingCount;
    }

    public void setConsultingCount(long consultingCount) {
        mConsultingCount = consultingCount;
    }

    public Long getFollowerCount() {
        return mFollowerCount;
    }

    public void setFollowerCount(long followerCount) {
        mFollowerCount = followerCount;
    }

    public Long getVisitorCount() {
        return mVisitorCount;
    }

    public void setVisitorCount(long visitorCount) {
        mVisitorCount = visitorCount;
    }

    public String getLogoUrl() {
        return mLogoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.mLogoUrl = logoUrl;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getWeChatId() {
        return mWeChatId;
    }

    public void setWeChatId(String weChatId) {
        mWeChatId = weChatId;
    }
}
