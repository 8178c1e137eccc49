package com.lannozo.superapp4doctor.data;

/**
 * Common base of the rows in the conversation list. getType() tells the kind: 0 group, 1 p2p,
 * 3 group info notice.
 */
public abstract class Conversation {
    private long            mId;
    private String          mName;
    private long            mJoinTime;

    private ChatEntry       mLastChatEntry;
    private long            mLastReadMessageSequence;
    private long            mLastReadAutoMessageSequence;

    /**
     * Text and time shown for a conversation that has no chat entry of its own (the group info
     * notice).
     */
    private String          mLastMessage;
    private long            mLastUpdateTime;

    public abstract int getType();

    public void setId(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setJoinTime(long joinTime) {
        mJoinTime = joinTime;
    }

    public long getJoinTime() {
        return mJoinTime;
    }

    public void setLastChatEntry(ChatEntry chatEntry) {
        mLastChatEntry = chatEntry;
    }

    public ChatEntry getLastChatEntry() {
        return mLastChatEntry;
    }

    public void setLastReadMessageSequence(long sequence) {
        mLastReadMessageSequence = sequence;
    }

    public void setLastReadAutoMessageSequence(long sequence) {
        mLastReadAutoMessageSequence = sequence;
    }

    public void setLastMessage(String lastMessage) {
        mLastMessage = lastMessage;
    }

    public String getLastMessage() {
        return mLastMessage;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        mLastUpdateTime = lastUpdateTime;
    }
}
