/*
 * Base class for controllers that listen to the messenger service. The service reference and the
 * list of live controllers are static, shared by every instance. Construction adds a controller to
 * the list, setMessengerService notifies each listed controller through onServiceInstanceSet, and
 * stopController removes the controller's event listener and its list entry. Service events come
 * in paired group and one-to-one forms. Final adapters fold each pair into one protected hook that
 * carries a conversation id and a type, 0 for group and 1 for one-to-one, so subclasses override
 * the hook rather than the service callbacks.
 */
package com.lannozo.superapp4doctor.controller;

import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.LastSequenceInfo;
import com.lannozo.superapp4doctor.data.NoticeItem;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.services.MessengerService;

import java.util.ArrayList;
import java.util.List;

public class MessengerController implements MessengerService.MessengerEventListener
{
    private static final String TAG = MessengerController.class.getSimpleName();
    /**
     * Key returned by addMessengerEventListener, passed back to remove this controller's listener.
     */
    protected int mListenerIndex;
    protected static MessengerService mMessengerService;
    /**
     * Every constructed controller that has not been stopped; each stays in this list until its
     * stopController runs.
     */
    protected static List<MessengerController> mInstances = new ArrayList<MessengerController>();

    /**
     * A null service is stored but notifies no controller. A non-null service triggers
     * onServiceInstanceSet on each listed controller, in the order they were added.
     */
    public static void setMessengerService(MessengerService messengerService)
    {
        mMessengerService = messengerService;
        if (mMessengerService != null)
        {
            for (MessengerController controller : mInstances)
            {
                controller.onServiceInstanceSet();
            }
        }
    }
    
    public MessengerController()
    {
        mInstances.add(this);
    }
    
    /**
     * Registers for events only if a service is set; otherwise onServiceInstanceSet lets a
     * subclass call this again later.
     */
    public void startController()
    {
        if (mMessengerService != null)
            mListenerIndex = mMessengerService.addMessengerEventListener(this);
    }

    public void stopController()
    {
        if (mMessengerService != null)
            mMessengerService.removeMessengerEventListener(mListenerIndex);
        // Finds this exact instance by identity rather than equals and removes only the first
        // match.
        for (int i = 0; i < mInstances.size(); i++)
        {
            if (mInstances.get(i) == this)
            {
                mInstances.remove(i);
                break;
            }
        }
    }
    
    @Override
    public void onAccountReady(long lUin)
    {
    }
    
    /**
     * Hook that setMessengerService calls once a service exists; it does nothing here.
     */
    protected void onServiceInstanceSet()
    {
        
    }
    
    public long getSelfUin() {
        return mMessengerService != null ? mMessengerService.getSelfUin() : 0;
    }

    @Override
    public void onError(int nCode) {

    }

    @Override
    public void onMsgUpdateComplete(boolean completed) {

    }

    @Override
    public void onGetUnReadMessageCount(long lGroupID, long lUnReadAutoID,
            long lLastAutoID, long lUnReadSeqID, long lLastSeqID) {

    }
    
    @Override
    public void onGetLastMessageAutoID(long lGroupID, long lLastAutoID,
            long lLastSeqID) {

    }
    
    /**
     * Type codes passed to onSendMessageResultGeneral; the other hooks pass the same values as the
     * literals 0 and 1.
     */
    private static final int USER_TYPE_P2P = 1;
    private static final int USER_TYPE_GROUP = 0;
    
    /**
     * group消息：userType = 0，uin = groupId == conversationId
     * p2p消息：userType = 1，uin = peerUin，groupId 无效
     */
    protected void onSendMessageResultGeneral(int nResult, long uin, int userType, long lRecID, 
            long lSeqID, long lPreSeqID, long lAutoID, long lTime, long lOldSeqID, long lOldLocalID) {
    
    }

    @Override
    public final void onSendMessageResult(int nResult, long lGroupID, long lRecID,
                                        long lSeqID, long lLastSeqID, long lAutoID, long lTime, long lOldSeqID,
                                        long lOldLocalID)
    {
        // The service's last sequence id goes into the hook's lPreSeqID slot, which matches the
        // one-to-one form.
        onSendMessageResultGeneral(nResult, lGroupID, USER_TYPE_GROUP, lRecID, lSeqID, lLastSeqID, lAutoID,
                lTime, lOldSeqID, lOldLocalID);
    }

    @Override
    public final void onP2pSendMessageResult(long lPeerUin, int nResult, long lRecID, long lSeqID,
            long lPreSeqID, long lAutoID, long lTime, long lOldSeqID, long lOldLocalID)
    {
        onSendMessageResultGeneral(nResult, lPeerUin, USER_TYPE_P2P, lRecID, lSeqID, lPreSeqID, lAutoID,
                lTime, lOldSeqID, lOldLocalID);
    }
    
    protected void onSendMessageProgressGeneral(long uin, int nProgress, long lOldSeqID, long lOldLocalID) {
        
    }
    
    @Override
    public final void onSendMessageProgress(long lGroupID, int nProgress, long lOldSeqID, long lOldLocalID) {
        onSendMessageProgressGeneral(lGroupID, nProgress, lOldSeqID, lOldLocalID);
        
    }
    
    @Override
    public final void onP2pSendMessageProgress(long lPeerUin, int nProgress, long lOldSeqID,
            long lOldLocalID)
    {

        onSendMessageProgressGeneral(lPeerUin, nProgress, lOldSeqID, lOldLocalID);
    }

    protected void onGetFileGeneral(long uin, long lSeqID, long lLocalID, String strFile) {

    }
    
    @Override
    public final void onGetFile(long lSeqID, long lLocalID, String strFile) {
        // Group file events carry no conversation id, so the hook receives 0 as its uin.
        onGetFileGeneral(0, lSeqID, lLocalID, strFile);
    }
    
    @Override
    public final void onP2pGetFile(long lPeerUin, long lSeqID, long lLocalID, String strFile)
    {
        onGetFileGeneral(lPeerUin, lSeqID, lLocalID, strFile);        
    }

    protected void onNewMessageReceivedGeneral(long conversationId, int conversationType,
            ChatEntry chatEntry) {

    }
    
    @Override
    public final void onNewMessageReceived(ChatEntry chatEntry) {
        // Group entries take their conversation id from the entry's group id.
        onNewMessageReceivedGeneral(chatEntry.getGroupId(), 0, chatEntry);
    }
    
    @Override
    public final void onP2pMessageReceived(long lPeerUin, ChatEntry chatEntry) {
        onNewMessageReceivedGeneral(lPeerUin, 1, chatEntry);
    }
    
    protected void onHistoryMessageReceivedGeneral(long conversationId, int conversationType,
            List<ChatEntry> chatEntryList) {

    }

    @Override
    public final void onHistoryMessageReceived(List<ChatEntry> chatEntry)
    {
        // The conversation id comes from the first entry, so a null or empty list is dropped
        // before that entry is read. The one-to-one form below takes its id from lPeerUin instead.
        if (chatEntry == null || chatEntry.isEmpty()) {
            return;
        }
        onHistoryMessageReceivedGeneral(
                chatEntry.get(0).getGroupId(), 0, chatEntry);
    }
    
    @Override
    public final void onP2pHistoryMessageReceived(long lPeerUin, List<ChatEntry> chatEntry)
    {
        onHistoryMessageReceivedGeneral(lPeerUin, 1, chatEntry);
    }

    /**
     * The remaining non-final callbacks are empty defaults for subclasses to override;
     * MainController overrides onUserInfoUpdate and onGroupUserInReceived, for example.
     */
    @Override
    public void onGroupMessageUpdate(List<LastSequenceInfo> listInfo)
    {
    }

    @Override
    public void onGroupInfoUpdate(Group group)
    {  
    }

    @Override
    public void onGroupUserInReceived(List<Group> groups) {
        
    }

    @Override
    public void onGroupNeedVerifyReceived(List<Group> listGroup) {
    }
    
    @Override
    public void onP2pMessageUpdate(List<LastSequenceInfo> listInfo) {
    
    }

    @Override
    public void onGetUserName(List<User> listUser)
    {
        
    }
    
    @Override
    public void onUserInfoUpdate(int nResult, List<User> listUpdates)
    {
        
    }

    @Override
    public void onP2pSessionIn(User peerUser)
    {
        
    }

    /**
     * Before-send and update-entry events follow the same mapping as new messages: group id with
     * type 0, peer uin with type 1.
     */
    protected void onBeforeSendMessageGeneral(long conversationId, int conversationType,
            ChatEntry chatEntry) {

    }

    @Override
    public final void onBeforeSendMessage(ChatEntry chatEntry) {
        onBeforeSendMessageGeneral(chatEntry.getGroupId(), 0, chatEntry);
    }

    @Override
    public final void onP2pBeforeSendMessage(long lPeerUin, ChatEntry chatEntry) {
        onBeforeSendMessageGeneral(lPeerUin, 1, chatEntry);
    }

    protected void onUpdateEntryGeneral(long conversationId, int conversationType,
            ChatEntry updateEntry) {

    }

    @Override
    public final void onUpdateChatEntry(ChatEntry updateEntry) {
        onUpdateEntryGeneral(updateEntry.getGroupId(), 0, updateEntry);
    }

    @Override
    public final void onP2pUpdateChatEntry(long lPeerUin, ChatEntry updateEntry) {
        onUpdateEntryGeneral(lPeerUin, 1, updateEntry);
    }

    @Override
    public void onReceiveNotice(long lGroupID, NoticeItem notice)
    {
    }

    /**
     * MainController overrides this to forward the icon event to its channel.
     */
    @Override
    public void onGetUserIcon(long lUin)
    {
    }

    @Override
    public void onGetGroupMembers(long lID, int nResult, long groupId,List<GroupMember> members)
    {
    }
}
