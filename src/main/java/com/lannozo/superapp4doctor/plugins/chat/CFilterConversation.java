/*
 * Holds one filtered conversation as kept in the filter map and table: its id, its type and a
 * filter reason, one of the two constants below, plus an auto id.
 */
package com.lannozo.superapp4doctor.plugins.chat;

public class CFilterConversation {

    public static final int FILTER_REASON_DEL = 1; //从消息列表中删除的会话
    public static final int FILTER_REASON_NONE_MSG = 2; //头像列表中没聊天记录的会话


    private long mId;
    private int mType;
    private int mFilterReason;

    /**
     * Not set by the constructor; stays 0 until setAutoId is called.
     */
    private long mAutoId;

    public CFilterConversation(long id, int type, int filterReason) {
        mId = id;
        mType = type;
        mFilterReason = filterReason;
    }

    //=======================================================

    public long getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public int getFilterReason() {
        return mFilterReason;
    }

    public long getAutoId() {
        return mAutoId;
    }

    public void setAutoId(long autoId) {
        mAutoId = autoId;
    }


}
