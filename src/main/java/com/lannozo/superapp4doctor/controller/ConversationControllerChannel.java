package com.lannozo.superapp4doctor.controller;

import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.Conversation;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.P2P;
import com.lannozo.superapp4doctor.data.User;

import java.util.List;

/**
 * Control Channels are the communication method between activities and
 * messenger service. This interface requires all control channel implementer
 * to have callback functions related to conversations.
 */
public interface ConversationControllerChannel {
    /**
     * The channel for conversation-list screens; each method is a callback the list UI implements.
     */
    public void onConversationLoaded(List<Conversation> conversationList);
    public void onNewMessageReceivedForUI(long lConversationId, int nChatType, ChatEntry chatEntry, boolean bTopUnread);
    public void onHistoryMessageReceivedForUI(long lConversationId, int nChatType, ChatEntry chatEntry);
    public void onBeforeSendMessageForUI(long lConversationId, int nConversationType, ChatEntry chatEntry);
    /**
     * Unlike ChatControlChannel.onSendMessageResult, carries no time or old sequence and local
     * ids.
     */
    public void onSendMessageResultForUI(long lConversationId, int nResult, long lRecID, long lSeqID, long lLastSeqID, long lAutoID);
    public void onUpdateChatEntry(long lGroupId, ChatEntry chatEntry);
    public void onGetUserIconForUI(long lGroupId, List<Long> uins);
    public void onGetUserNameForUI(List<User> users);
    /**
     * Argument order is group id, auto id, sequence id.
     */
    public void onGetLastMessageAutoID(long lGroupId, long lLastMessageAutoID, long lLastSeqID);
    /**
     * Argument order is group id, read auto id, read sequence id, the same order as
     * onGetLastMessageAutoID.
     */
    public void onGetUnReadMessageCount(long lGroupId, long lReadAutoId, long lReadSeqId);
    public void onNewGroupLoaded(Group group);
    public void onGroupUserInReceivedForUI(List<Group> groups);
    public void onGroupApplicationStatusChanged(List<Long> uins);
    public void onGroupLogoGenerated(Group group);
    public void onGroupNeedVerifyReceived(List<Group> groups);
    public void onUserInfoUpdateForUI(List<User> users);
    public void onHideConversation(long lGroupId);
    public void onP2PSessionInForUI(P2P p2p);
}
