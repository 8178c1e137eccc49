/*
 * Tracks one message request for a group: its sequence range, its backend request ID, the
 * MessageItems expected and the ChatEntries received so far. The request counts as finished once
 * both lists exist and are the same size, and the received entries are handed out sorted by
 * sequence ID.
 */
package com.lannozo.superapp4doctor.Messages;

import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.MessageItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RequestMessageSet {
    public static int REQUEST_TYPE_HISTORY = 0;
    public static int REQUEST_TYPE_NOTIFY = 1;
    public static int REQUEST_TYPE_EMPTY = 2;

    long mFirstSeqID;
    long mLastSeqID;
    long mGroupID;
    public List<ChatEntry> mMessageCache;   //需要发布到页面上显示的消息集合
    long mRequestID; //发送至后台id，通过RequestID可以找到对应的消息
    long mID;      //本地id
    int mRequestType;   //标识是历史消息、实时消息或空请求
    List<MessageItem> mMessageItem;

    public void setID(long lID) {
        mID = lID;
    }

    public long getID() {return mID;}

    public void setRequestType(int nType) {
        mRequestType = nType;
    }

    public long getRequestType() {
        return mRequestType;
    }

    /**
     * Compares counts only: 5 expected items and 5 cached entries count as finished, whichever
     * entries arrived.
     */
    public boolean isFinished() {
        return mMessageItem != null && mMessageCache != null && mMessageItem.size() == mMessageCache.size();
    }

    public List<ChatEntry> getMessageCache() {
        sort();
        return mMessageCache;
    }

    /**
     * Sorts the cache in place by ascending sequence ID, so callers of getMessageCache see the
     * shared list reordered.
     */
    void sort() {
        Collections.sort(mMessageCache, new Comparator<ChatEntry>() {
            @Override
            public int compare(ChatEntry lhs, ChatEntry rhs) {
                return lhs.getSequenceId() > rhs.getSequenceId() ? 1 : (lhs.getSequenceId() == rhs.getSequenceId() ? 0 : -1);
            }
        });
    }
}
