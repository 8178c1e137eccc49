/*
 * Callbacks a chat screen implements to receive loaded messages, send progress and results, files,
 * user details, notices and account readiness from ChatController. ChatController requires the
 * implementer to also be an Activity, and it calls every method here through runOnUiThread, so
 * implementations run on the UI thread.
 */
package com.lannozo.superapp4doctor.controller;

import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.NoticeItem;
import com.lannozo.superapp4doctor.data.User;

import java.util.List;

public interface ChatControlChannel {
    /**
     * ChatController always passes false for getFuture.
     */
    public void onConversationLoaded(List<ChatEntry> chatEntryList, boolean getFuture);
    public void onLocalHistoryConversationLoaded(List<ChatEntry> chatEntryList);
    public void onRemoteHistoryConversationLoaded(long lGroupId, List<ChatEntry> chatEntryList);
    public void onNewMessageReceivedForUI(long lConversationId, ChatEntry chatEntry, List<ChatEntry> reloadedChatEntries);
    public void onBeforeSendMessageForUI(long lConversationId, int nConversationType, ChatEntry chatEntry);
    public void onSendMessageResult(int nResult, long lConversationId, long lRecID, long lSeqID, long lLastSeqID, long lAutoID, long lTime, long lOldSeqID, long lOldLocalID);
    public void onSendMessageProgress(long lConversationId, int nProgress, long lOldSeqID, long lOldLocalID);
    public void onGetUserIconForUI(long lUin);
    public void onGetUserNameForUI(List<User> users);
    public void onGetFile(long lConversationId, long lSeqID, long lLocalID, String strFile);
    public void onUpdateChatEntry(long lConversationId, ChatEntry chatEntry);
    public void onReceiveNotice(long lGroupID, NoticeItem notice);
    public void onAccountReady(long lUin);
}
