/*
 * Drives one chat screen: it loads stored messages, requests remote history, sends messages and
 * fetches files through the messenger service, and relays service events to an attached
 * ChatControlChannel. attachChannel must run first, because it sets the conversation id and type,
 * the gap state and the last-time key that the other methods read. Work is wrapped in
 * SchedulerTask objects handed to TaskScheduler, and every result reaches the channel through
 * runOnUiThread on the channel's Activity. Conversation type 0 takes the group storage and service
 * calls plus owner identity and notices. File fetches found while the service is null are parked
 * in mDownPicList and started in onServiceInstanceSet.
 */
package com.lannozo.superapp4doctor.controller;

import android.app.Activity;
import android.util.Log;

import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.NoticeItem;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.scheduler.SchedulerTask;
import com.lannozo.superapp4doctor.utils.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

public class ChatController extends MessengerController {
    private static final String TAG = ChatController.class.getSimpleName();


    private long mConversationId;
    /**
     * Stays 0 until attachChannel sets it, so group branches run until then. Branches differ on
     * other values: the load paths treat any non-zero type as p2p, while file fetch, read position
     * and gap reload act only on 1.
     */
    private int mConversationType;
    private Group mCurrentGroup;
    /**
     * Must also be an Activity, as attachChannel's type bound enforces; every callback casts it
     * for runOnUiThread, so attachChannel must come before any callback.
     */
    private ChatControlChannel mChatControlChannel;
    private ChatStorage mChatStorage;
    /**
     * Keys under which the public load and delete methods store their arguments in a task's
     * content values, read back in the task's run.
     */
    private static String START_KEY = "sk";
    private static String END_KEY = "ek";
    private static String PAGING_NUMBER = "pn";
    private static String RECORD_ID = "ri";
    private static String SEQUENCE_ID = "si";
    private static String END_KEY_KNOWN = "ek_known";

    /**
     * Together with firstGapStart, this is one-shot gap state: reloadChatEntries acts only while
     * this is true and firstGapStart is non-zero, then clears it. attachChannel resets both.
     */
    private boolean hasFirstGap = true;
    private long firstGapStart = 0;
    /**
     * Holds entries whose file fetch was found while the service was null. It is also the lock
     * that keeps parking and draining from interleaving.
     */
    private List<ChatEntry> mDownPicList = new ArrayList<ChatEntry>();
    /**
     * LocalStorage key for the latest doctor message time, built per conversation in
     * attachChannel; it is null before then.
     */
    private String mKeyLastTime;

    public ChatController(){
        mChatStorage = ChatStorageWrapper.instance();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stopController();
    }

    /**
     * Ids are stored before startController. The gap state is reset so a new attach can reload a
     * gap once more. Notices are requested here only if the service already exists; otherwise
     * onServiceInstanceSet requests them later.
     */
    public  <CHANNEL extends Activity & ChatControlChannel> void  attachChannel(CHANNEL chatControlChannel,
                                                                                long lConversationId,
                                                                                int nConversationType){
        mConversationId = lConversationId;
        mConversationType = nConversationType;
        mChatControlChannel = chatControlChannel;

        if(nConversationType == 0){
            mCurrentGroup = mChatStorage.getGroupInCache(lConversationId);
        }

        startController();
        hasFirstGap = true;
        firstGapStart = 0;
        mKeyLastTime = "last_doctor_conversation" + mConversationId;

        if(mMessengerService != null && mConversationType == 0){
            mMessengerService.getNotices(lConversationId);
        }
    }

    /**
     * When lStartAutoId is 0, storage is given lGroupId and nCount; otherwise it reads from
     * lStartAutoId and nCount is unused. Each entry then has its file fetch started or parked, a
     * blank name filled in, and, for type 0, its sender identity set. The list then goes to
     * onConversationLoaded.
     */
    public void loadConversation(final long lGroupId, final long lStartAutoId, final  int nCount){

        SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {

            @Override
            public void run() {
                final List<ChatEntry> chatEntryListForTask;
                if(lStartAutoId == 0){
                    if(mConversationType == 0) {
                        chatEntryListForTask = mChatStorage.getChatEntryForGroup(mConversationId, lGroupId, nCount);
                    }else{
                        chatEntryListForTask = mChatStorage.getP2pChatEntrys(mConversationId, lGroupId, nCount);
                    }
                }

                else{
                    if(mConversationType == 0){
                        chatEntryListForTask = mChatStorage.getChatEntryForGroupFromAutoId(mConversationId, lGroupId, lStartAutoId);
                    }
                    else{
                        chatEntryListForTask = mChatStorage.getP2pChatEntriesFromAutoId(mConversationId, lGroupId, lStartAutoId);
                    }
                }
                checkDownFile(chatEntryListForTask);


                for (ChatEntry e : chatEntryListForTask){
                    // A null or empty name is filled from the cached user's nickname; if the user
                    // is not cached, the name stays blank.
                    if(e.getName() == null || e.getName().equals("")){
                        User u = mChatStorage.getUserInCache(e.getUin());
                        if(u != null){
                            e.setName(u.getNickname());
                        }
                    }

                    if(mConversationType == 0){
                        fillOwnerIdentity(e,mConversationId);
                    }
                }

                ((Activity)mChatControlChannel).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mChatControlChannel.onConversationLoaded(chatEntryListForTask, false);
                    }
                });
            }
        };
        TaskScheduler.getInstance().executeTask(task);
    }

    /**
     * Arguments travel in the task's content values; the task reads storage and replies through
     * onLocalHistoryConversationLoaded.
     */
    public void loadLocalHistoryConversation(long lStartSeqId, int nCount){
        LoadLocalHistoryConversationTask task = new LoadLocalHistoryConversationTask(SchedulerTask.Priority.HIGH);
        task.getContentValues().put(START_KEY, lStartSeqId);
        task.getContentValues().put(PAGING_NUMBER, nCount);
        TaskScheduler.getInstance().executeTask(task);
    }


    /**
     * Passes Integer.MAX_VALUE as the count to ask for everything between lUnreadSeqId and
     * lEndKey. This task delivers no list itself, and the request is dropped when there is no
     * service.
     */
    public void loadRemoteHistoryForUnread(final long lUnreadSeqId, final long lEndKey){
        SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {
            private List<ChatEntry> mChatEntryList = new ArrayList<ChatEntry>();

            @Override
            public void run() {


                if(mMessengerService == null){
                    return;
                }
                if(mConversationType == 0){
                    mMessengerService.getMessages(mConversationId, lUnreadSeqId, lEndKey, Integer.MAX_VALUE);
                }else{
                    mMessengerService.getP2pMessages(mConversationId, lUnreadSeqId, lEndKey, Integer.MAX_VALUE);
                }
            }
        };
        TaskScheduler.getInstance().executeTask(task);
    }

    /**
     * When bEndKeyKnown is false, the start and end given here are ignored, and the task derives
     * the end from the bottom stored entry.
     */
    public void loadRemoteHistoryConversation(long lStartSeqId, long lEndSeqId, int nCount, boolean bEndKeyKnown){
        LoadRemoteHistoryConversationTask task = new LoadRemoteHistoryConversationTask(SchedulerTask.Priority.HIGH);
        task.getContentValues().put(START_KEY, lStartSeqId);
        task.getContentValues().put(END_KEY, lEndSeqId);
        task.getContentValues().put(PAGING_NUMBER, nCount);
        task.getContentValues().put(END_KEY_KNOWN, bEndKeyKnown);
        TaskScheduler.getInstance().executeTask(task);
    }

    public void deleteNotice(long lRecordId){
        DeleteNoticeTask task = new DeleteNoticeTask(SchedulerTask.Priority.HIGH);
        task.getContentValues().put(RECORD_ID, lRecordId);
        TaskScheduler.getInstance().executeTask(task);
    }

    /**
     * Sends into the attached conversation by reusing forwardMessage with the stored id and type.
     */
    public void  sendMessage(ChatEntry chatEntry){
        forwardMessage(mConversationId, mConversationType, chatEntry);
    }

    /**
     * Static, so it needs no attached channel. A destination type other than 0 or 1 sends nothing.
     */
    public static void  forwardMessage(long lDestConversationID, int nDestConversationType, ChatEntry chatEntry){
        SendMessageTask task = new SendMessageTask(SchedulerTask.Priority.HIGH, lDestConversationID, nDestConversationType, chatEntry);
        TaskScheduler.getInstance().executeTask(task);
    }

    /**
     * Reads the time stored under this conversation's key, which exists only after attachChannel
     * has built it.
     */
    public String getLastTempConversationTime(){
        return LocalStorage.getCoreData(mKeyLastTime);
    }

    /**
     * Only messages from a cached user whose type is 1 count. The time is stored, and true
     * returned, when nothing is stored yet or the stored value is older. For example, stored 1000
     * with a message at 1500 stores 1500 and returns true; a message at 900 returns false and
     * keeps 1000. A stored string that is not a number makes parseLong throw.
     */
    public boolean tryUpdateDoctorMsgTime(ChatEntry chatEntry){
        User user = mChatStorage.getUserInCache(chatEntry.getUin());
        if(user != null && 1 == user.getUserType()) {
            long lMsgTime = CommonMethod.getTimeMillis(chatEntry.getTimestamp());
            String strLastTime = LocalStorage.getCoreData(mKeyLastTime);
            if(strLastTime == null || Long.parseLong(strLastTime) < lMsgTime)
            {
                LocalStorage.insertCoreData(mKeyLastTime, Long.toString(lMsgTime));
                return true;
            }
        }

        return  false;
    }

    /**
     * Writes the read position with 0 as the last argument; types other than 0 and 1 write
     * nothing.
     */
    public void updateLastReadSequence(final long lLastReadSequenceID, final long lAutoID){
        SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {
            @Override
            public void run() {
                if(mConversationType == 0) {
                    if(mChatStorage != null) {
                        mChatStorage.updateGroupLastReadSeq(mConversationId, lLastReadSequenceID, lAutoID, 0);
                    }
                }

                else if(mConversationType == 1) {
                    if(mChatStorage != null) {
                        mChatStorage.updateP2pChatLastReadSeq(mConversationId, lLastReadSequenceID, lAutoID, 0);
                    }
                }
            }
        };
        TaskScheduler.getInstance().executeTask(task);
    }

    /**
     * Marks where the first gap begins; reloadChatEntries does nothing while this is 0.
     */
    public void setFirstGapStart(long lSeqId){
        firstGapStart = lSeqId;
    }

    public User getUserInCache(long uin){
        return mChatStorage.getUserInCache(uin);
    }

    public Group getGroupInCache(long groupId){
        return mChatStorage.getGroupInCache(groupId);
    }


    /**
     * Returns an empty list unless a gap is pending and its start is known. The first call that
     * gets past both checks clears hasFirstGap, so the reload happens at most once per attach.
     * Example: with firstGapStart 500 and a new message of sequence 520, it passes 500 and 520 to
     * storage, and the next new message gets an empty list.
     */
    private List<ChatEntry> reloadChatEntries(long lSeqId){

        List<ChatEntry> chatEntryList = new ArrayList<ChatEntry>();

        if(!hasFirstGap){
            return chatEntryList;
        }

        if(firstGapStart == 0){
            return chatEntryList;
        }
        // Cleared before the read, so even an empty read is not repeated.
        hasFirstGap = false;
        if(mConversationType == 0){
            if(mChatStorage != null){
                chatEntryList = mChatStorage.getChatEntryForGroup(mConversationId, firstGapStart, lSeqId);
            }
        }

        else if(mConversationType == 1){
            if(mChatStorage != null){
                chatEntryList = mChatStorage.getP2pChatEntrys(mConversationId, firstGapStart, lSeqId);
            }
        }

        checkDownFile(chatEntryList);
        return chatEntryList;
    }

    /**
     * An entry with null or empty text is treated as needing its file. Without a service the entry
     * is parked in mDownPicList; with one, a low-priority GetFileTask is queued for each entry. A
     * null list does nothing.
     */
    private void checkDownFile(List<ChatEntry> chatEntryList){
        if(chatEntryList != null){
            synchronized (mDownPicList){
                if(mMessengerService == null){

                    for (ChatEntry e : chatEntryList){
                        if (e.getText() == null|| e.getText().equals("")){
                            mDownPicList.add(e);
                        }
                    }
                }else{
                    for (ChatEntry e : chatEntryList){
                        if (e.getText() == null || e.getText().equals("")){
                            SchedulerTask task = new GetFileTask(SchedulerTask.Priority.LOW, e);
                            TaskScheduler.getInstance().executeTask(task);
                        }
                    }
                }
            }

        }
    }

    /**
     * Queues a GetFileTask for each parked entry, then clears the list, all under the same lock.
     * An entry parked meanwhile waits for the lock, so it is neither dropped by the clear nor
     * queued twice.
     */
    private void checkDownFile(){
        synchronized (mDownPicList){
            if(mDownPicList != null && mDownPicList.size() !=0){
                for (ChatEntry e : mDownPicList){
                    SchedulerTask task = new GetFileTask(SchedulerTask.Priority.LOW, e);
                    TaskScheduler.getInstance().executeTask(task);
                }

                mDownPicList.clear();
            }
        }

    }

    /**
     * Copies the sender's identity from the cached group's member record. Nothing changes when the
     * group is not cached or the sender is not a member.
     */
    private void fillOwnerIdentity(ChatEntry chatEntry,long lGroupId){
        Group group = mChatStorage.getGroupInCache(lGroupId);
        if(group != null){
            GroupMember groupMember = group.getSpecificMember(chatEntry.getUin());
            if(groupMember != null){
                chatEntry.setOwnerIdentity(groupMember.getIdentity());
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    //    TASK

    private class  LoadLocalHistoryConversationTask extends SchedulerTask{
        private List<ChatEntry> mChatEntryList;

        public LoadLocalHistoryConversationTask(Priority priority) {
            super(priority);
        }

        @Override
        public void run() {
            // getAsLong returns a boxed value that is unboxed here; loadLocalHistoryConversation
            // always puts START_KEY.
            long lStartSeqId = mContentValues.getAsLong(START_KEY);

            if(mConversationType == 0) {
                mChatEntryList = mChatStorage.getChatEntryForGroup(mConversationId, lStartSeqId, mContentValues.getAsInteger(PAGING_NUMBER));
            }
            else{
                mChatEntryList = mChatStorage.getP2pChatEntrys(mConversationId, lStartSeqId, mContentValues.getAsInteger(PAGING_NUMBER));
            }

            checkDownFile(mChatEntryList);

            if(mConversationType == 0) {
                for (ChatEntry e : mChatEntryList) {
                    fillOwnerIdentity(e, mConversationId);
                }
            }

            ((Activity)mChatControlChannel).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChatControlChannel.onLocalHistoryConversationLoaded(mChatEntryList);
                }
            });
        }
    }

    private class  LoadRemoteHistoryConversationTask extends SchedulerTask{
        public LoadRemoteHistoryConversationTask(Priority priority) {
            super(priority);
        }

        @Override
        public void run() {
            long lStartSeqId = 0;
            long lEndSeqId = 0;
            // Read as a Boolean and unboxed; loadRemoteHistoryConversation always puts it.
            boolean bEndKeyKnown = mContentValues.getAsBoolean(END_KEY_KNOWN);
            if(bEndKeyKnown){
                lStartSeqId = mContentValues.getAsLong(START_KEY);
                lEndSeqId = mContentValues.getAsLong(END_KEY);
            }
            else {
                // The start stays 0 and the end comes from the bottom stored entry: its previous
                // sequence id if that is non-zero, else its own sequence id. Example: a bottom
                // entry with sequence 80 and previous 75 gives end 75; with previous 0 it gives
                // 80; with no entry both stay 0.
                ChatEntry entry = null;
                if(mConversationType == 0) {
                    entry = mChatStorage.getBottomChatEntry(mConversationId);
                }
                else if(mConversationType == 1) {
                    entry = mChatStorage.getP2pBottomChatEntry(mConversationId);
                }
                if (entry != null) {
                    if(entry.getPreviousSeqId() != 0){
                        lEndSeqId = entry.getPreviousSeqId();
                    }
                    else {
                        lEndSeqId = entry.getSequenceId();
                    }
                }
            }

            // The storage read above happens even without a service; only the request is skipped.
            if(mMessengerService == null){
                return;
            }
            if(mConversationType == 0){
                mMessengerService.getMessages(mConversationId, lStartSeqId, lEndSeqId, mContentValues.getAsInteger(PAGING_NUMBER));
            }else{
                mMessengerService.getP2pMessages(mConversationId, lStartSeqId, lEndSeqId, mContentValues.getAsInteger(PAGING_NUMBER));
            }
        }
    }

    /**
     * Reads mConversationType when it runs, not when it is created. Type 0 passes only the entry,
     * while type 1 also passes the conversation id.
     */
    private  class GetFileTask extends SchedulerTask {
        private ChatEntry mChatEntry;
        public GetFileTask(Priority priority, ChatEntry chatentry) {
            super(priority);
            mChatEntry = chatentry;
        }

        @Override
        public void run() {
            if(mConversationType == 0){
                if(mMessengerService != null){
                    mMessengerService.getFile(mChatEntry);
                }
            }

            else if(mConversationType == 1){
                if(mMessengerService != null){
                    mMessengerService.getP2pFile(mConversationId, mChatEntry);
                }
            }

        }
    }

    /**
     * Static, carrying its own destination, so it does not depend on which conversation is
     * attached.
     */
    private static class SendMessageTask extends SchedulerTask {
        private ChatEntry mChatEntry;
        private long mDestConversationID;
        private int mDestConversationType;

        public SendMessageTask(Priority priority, long lDestConversationID, int nDestConversationType, ChatEntry chatEntry) {
            super(priority);
            this.mChatEntry = chatEntry;
            mDestConversationID = lDestConversationID;
            mDestConversationType = nDestConversationType;
        }

        @Override
        public void run() {
            if(mDestConversationType == 0){
                if(mMessengerService != null){
                    mMessengerService.sendMessage(mDestConversationID, mChatEntry);
                }
            }
            else if(mDestConversationType == 1){
                if(mMessengerService != null){
                    mMessengerService.sendP2pMessage(mDestConversationID, mChatEntry);
                }
            }
        }
    }


    /**
     * Deletes only in group conversations, using the record id from RECORD_ID.
     */
    private  class DeleteNoticeTask extends SchedulerTask {

        public DeleteNoticeTask(Priority priority) {
            super(priority);
        }

        @Override
        public void run() {
            if(mConversationType == 0) {
                if(mMessengerService != null){
                    mMessengerService.deleteNotice(mConversationId,  mContentValues.getAsLong(RECORD_ID));
                }

            }
        }
    }


    /**
     * This and the following callbacks receive service events. Each one switches to the channel
     * Activity's UI thread before calling the matching channel method.
     */
    public void onBeforeSendMessageGeneral(final long lConversationId, final int nConversationType,final ChatEntry chatEntry)
    {
        ((Activity)mChatControlChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatControlChannel.onBeforeSendMessageForUI(lConversationId, nConversationType, chatEntry);
            }
        });

    }

    /**
     * Identity is filled using the controller's own type and id, not the arguments. The gap reload
     * runs on the calling thread, with the new message's sequence id as its end, and its list
     * travels with the message.
     */
    public void onNewMessageReceivedGeneral(final long lConversationId, int nConversationType, final ChatEntry chatEntry)
    {


        if(mConversationType == 0) {
            fillOwnerIdentity(chatEntry, mConversationId);
        }
        final List<ChatEntry> reloadedChatEntries = reloadChatEntries(chatEntry.getSequenceId());
        ((Activity)mChatControlChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatControlChannel.onNewMessageReceivedForUI(lConversationId, chatEntry, reloadedChatEntries);
            }
        });
    }

    /**
     * A null list is dropped without any UI call.
     */
    public void onHistoryMessageReceivedGeneral(final long lConversationId, int nConversationType, final List<ChatEntry> chatEntryList){
        Log.d(TAG, "onHistoryMessageReceivedGeneral");
        if(chatEntryList != null){

            if(mConversationType == 0) {

                for (ChatEntry e : chatEntryList){
                        fillOwnerIdentity(e, mConversationId);
                }

            }

            ((Activity)mChatControlChannel).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChatControlChannel.onRemoteHistoryConversationLoaded(lConversationId, chatEntryList);
                }
            });
        }
    }

    /**
     * nConversationType is not passed on; the other values go to the channel unchanged.
     */
    public void onSendMessageResultGeneral(final int nResult, final long lConversationId, int nConversationType, final long lRecID, final long lSeqID, final long lLastSeqID, final long lAutoID, final long lTime, final long lOldSeqID, final long lOldLocalID){
        ((Activity)mChatControlChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatControlChannel.onSendMessageResult(nResult, lConversationId, lRecID, lSeqID, lLastSeqID, lAutoID, lTime, lOldSeqID, lOldLocalID);
            }
        });
    }

    protected void onSendMessageProgressGeneral(final long lConversationId, final int nProgress, final long lOldSeqID, final long lOldLocalID){
        ((Activity)mChatControlChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatControlChannel.onSendMessageProgress(lConversationId, nProgress, lOldSeqID, lOldLocalID);
            }
        });
    }

    public  void  onGetUserIcon(final long lUin)
    {
        ((Activity)mChatControlChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatControlChannel.onGetUserIconForUI(lUin);
            }
        });
    }

    public void onGetUserName(final List<User> users){

        ((Activity)mChatControlChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatControlChannel.onGetUserNameForUI(users);
            }
        });
    }

    @Override
    public void onGetFileGeneral(final long lConversationId, final long lSeqID, final long lLocalID, final String strFile) {

        ((Activity)mChatControlChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatControlChannel.onGetFile(lConversationId,lSeqID,lLocalID,strFile);
            }
        });

    }

    public void onUpdateEntryGeneral(final long lConversationId, int nConversationType, final ChatEntry chatEntry){
        ((Activity)mChatControlChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatControlChannel.onUpdateChatEntry(lConversationId, chatEntry);
            }
        });
    }

    public void onReceiveNotice(final long lGroupID, final NoticeItem notice){
        ((Activity)mChatControlChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatControlChannel.onReceiveNotice(lGroupID, notice);
            }
        });
    }

    public void onAccountReady(final long lUin){
        ((Activity)mChatControlChannel).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatControlChannel.onAccountReady(lUin);
            }
        });
    }



    /**
     * Runs the superclass hook first. It then requests the group notices that attachChannel
     * skipped while the service was missing, and starts fetches for the entries parked in the
     * meantime.
     */
    protected void onServiceInstanceSet(){
        super.onServiceInstanceSet();
        if (mMessengerService != null && mConversationType == 0) {
            mMessengerService.getNotices(mConversationId);
        }
        checkDownFile();
    }

}
