/*
 * Builds and maintains a conversation list for a UI fragment: it reads groups, one-to-one chats
 * and join-group applications from ChatStorage and turns them into Conversation entries. The same
 * objects also receive messenger callbacks, and the results go back through
 * ConversationControllerChannel. Slow work, such as the full load, read-sequence writes and group
 * logo drawing, runs as SchedulerTask jobs on TaskScheduler. Most callbacks go back to the main
 * thread through the fragment's Activity, and they are dropped when that Activity is null. Each
 * conversation shown follows the same steps: find its newest non-ignored chat entry, attach it,
 * then let isFilter decide whether it stays hidden.
 */
package com.lannozo.superapp4doctor.controller;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Conversation;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupInfoNotice;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.JoinGroupApplication;
import com.lannozo.superapp4doctor.data.JoinGroupInfo;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.P2P;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.plugins.chat.CFilterConversation;
import com.lannozo.superapp4doctor.plugins.chat.CFilterConversationManager;
import com.lannozo.superapp4doctor.utils.image.GroupLogoMaker;
import com.lannozo.superapp4doctor.utils.scheduler.SchedulerTask;
import com.lannozo.superapp4doctor.utils.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Inherits the messenger callbacks, mMessengerService and mListenerIndex from MessengerController,
 * and overrides the callbacks so the conversation list reacts to service events.
 */
public class ConversationController extends MessengerController {

    private static final String TAG = ConversationController.class.getSimpleName();

    /**
     * Shared storage handle used from worker tasks and callbacks alike. getP2pTopChatEntry may
     * fill it in again if it is null. loadGroup, updateApplicationStatus, the mention scan,
     * onGetGroupMembers and onUpdateEntryGeneral call it without a null check, so they need it to
     * be set.
     */
    private ChatStorage mChatStorage;
    /**
     * Holds the same object as the Fragment passed to the constructor. Callbacks cast it back to
     * Fragment to reach its Activity, so it must always be a Fragment.
     */
    private ConversationControllerChannel mConversationControllerChannel;

    private int CONVERSATION_PAGE_SIZE = 10;

    /**
     * Used for string and dimension resources and for logo drawing, including from worker tasks.
     */
    private Context mContext;


    /**
     * The intersection bound makes the caller pass an object that is both a Fragment and a
     * channel, which every later cast to Fragment relies on. startController runs last, after the
     * storage, context and channel fields that the callback methods read have been set.
     */
    public <CHANNEL extends Fragment & ConversationControllerChannel> ConversationController(Context context, CHANNEL channel) {
        LocalStorage.getCoreData("uin");
        mChatStorage = ChatStorageWrapper.instance();
        mContext = context;

        mConversationControllerChannel = (ConversationControllerChannel) channel;

        startController();
    }

    @Override
    public void stopController() {
        super.stopController();
    }

    /**
     * Returns at once; the list arrives later through onConversationLoaded on the main thread. It
     * does nothing if mChatStorage is null. The list order is: the groups that pass the checks,
     * then one-to-one chats in storage order with the assistant last, then at most one
     * join-request notice.
     */
    public void loadAllConversations() {
        FileLog.logError("loadAllConversations");

        if (mChatStorage != null) {
            SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {
                // Both lists belong to this one task run. mConversations is built on the worker
                // thread and handed to the UI only after it is complete.
                private List<Conversation> mConversations = new ArrayList<>();
                private List<Conversation> tempSegConversations = new ArrayList<>();
                @Override
                public void run() {
                    List<Group> groupList = mChatStorage.getGroup();
                    // The assistant user is appended to this list below, so it must be a list that
                    // can be changed.
                    List<User> listUsers = mChatStorage.getP2pChat();

                    for (Group group : groupList) {
                        // A member with join time 300 and exit time 200 (left, then rejoined)
                        // passes the check below; one with join time 100 and exit time 200 is
                        // skipped, and so is a group with no entry for the current user.
                        GroupMember member = group.getSpecificMember(LocalStorage.getCurUin());
                        // skip groups the current user is not in or has left
                        if (member == null || member.getExitTime() > member.getJoinTime()) {
                            continue;
                        }

                        // Gives the first entry that msgNeedIgnore keeps, so plain change
                        // notifications never become the preview line.
                        ChatEntry chatEntry = getTopChatEntry(group.getId());
                        if (chatEntry != null) {
                            if (TextUtils.isEmpty(chatEntry.getName())) {
                                // Type 0 is treated as a group, so a received entry with an empty
                                // name gets the sender's cached nickname.
                                fillSenderName(chatEntry, 0);
                            }

                            // The last entry must be attached before isFilter, which compares its
                            // autoID with the filter record.
                            group.setLastChatEntry(chatEntry);
                        }

                        // Groups of type 2 are passed as the service type, so they are also hidden
                        // when they have no usable last entry.
                        if (isFilter(group, group.getGroupType() == 2)) {
                            continue;
                        }

                        // The logo is drawn later at low priority, so the group is added now and
                        // the UI hears about the logo through onGroupLogoGenerated.
                        generateGroupLogo(group);

                        tempSegConversations.add(group);
                    }

                    // add all group
                    mConversations.addAll(tempSegConversations);

                    // A synthetic entry for the assistant account, named from resources, so it
                    // always appears after the stored one-to-one chats.
                    User assistUser = new User();
                    assistUser.setId(Constant.SUPERAPP_ASSIST_UIN);
                    assistUser.setNickname(mContext.getString(R.string.assistant_name));
                    listUsers.add(assistUser);
                    // Add all the p2p in sequence.
                    for (User u : listUsers) {
                        P2P p2p = new P2P();
                        p2p.setId(u.getId());
                        // Name order: the cached user's nickname, then the nickname stored with
                        // the chat; if both are null or empty, no name is set.
                        User user = mChatStorage.getUserInCache(u.getId());
                        if (user != null && user.getNickname() != null && !user.getNickname().equals("")) {
                            p2p.setName(user.getNickname());
                        } else {
                            if (u.getNickname() != null && !u.getNickname().equals("")) {
                                p2p.setName(u.getNickname());
                            }
                        }
                        // Read markers come from the stored chat record. Both markers are copied
                        // so unread state survives the rebuild.
                        p2p.setLastReadAutoMessageSequence(u.getLastReadMessageAutoId());
                        p2p.setLastReadMessageSequence(u.getLastReadMessageSequence());

                        ChatEntry chatEntry = getP2pTopChatEntry(u.getId());
                        boolean bSelf = false;
                        if (chatEntry != null) {
                            p2p.setLastChatEntry(chatEntry);
                            // For a chat with the account's own uin, the last-read auto sequence
                            // is moved to the newest entry, so that chat never carries unread
                            // messages.
                            if (MessengerController.mMessengerService != null) {
                                if (u.getId() == MessengerController.mMessengerService.getSelfUin()) {
                                    p2p.setLastReadAutoMessageSequence(chatEntry.getAutoID());
                                }
                            }
                        }

                        // isFilter sees the last entry attached above, so a hidden chat comes back
                        // once a message newer than its filter record exists.
                        if (!bSelf && !isFilter(p2p, false)) {
                            mConversations.add(p2p);
                        }
                    }

                    // Only one application is fetched, and it becomes a single GroupInfoNotice
                    // placed after all the chats.
                    JoinGroupApplication joinGroupApplication = mChatStorage.getTopApplication(1);
                    if (joinGroupApplication != null) {
                        GroupInfoNotice notice = new GroupInfoNotice();
                        notice.setName(mContext.getResources().getString(R.string.group_info_notice));

                        StringBuilder strNotice = new StringBuilder();
                        // Applicant name order: the name stored on the application, then the
                        // cached user's nickname, then a fixed placeholder text.
                        if (joinGroupApplication.getApplicantName() != null && !joinGroupApplication.getApplicantName().equals("")) {
                            strNotice.append(joinGroupApplication.getApplicantName());
                        } else {
                            User applicant = mChatStorage.getUserInCache(joinGroupApplication.getApplicantId());
                            if (applicant != null && applicant.getNickname() != null && !(applicant.getNickname().equals(""))) {
                                strNotice.append(applicant.getNickname());
                            } else {
                                strNotice.append("新人");
                            }
                        }

                        strNotice.append(" 申请加入群 ");
                        // The group name is appended only if the group is cached; otherwise the
                        // notice ends after the fixed phrase.
                        Group group = mChatStorage.getGroupInCache(joinGroupApplication.getGroupId());
                        if (group != null) {
                            strNotice.append(group.getName());
                        }
                        notice.setLastMessage(strNotice.toString());
                        // The application time serves as the notice's update time, which the UI
                        // can use to place it among the chats.
                        notice.setLastUpdateTime(joinGroupApplication.getTimestamp());
                        mConversations.add(notice);
                    }

                    // The channel is a UI object, so the finished list is handed over on the main
                    // thread.
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mConversationControllerChannel.onConversationLoaded(mConversations);
                        }
                    });
                }
            };
            TaskScheduler.getInstance().executeTask(task);
        }
    }

    /**
     * Returns true when the conversation should stay hidden, and may change its last-read auto
     * sequence. A conversation in the filter manager stays hidden unless it has no filter record
     * or its last entry is newer. Example: filter autoId 50 and last entry autoID 57 means it is
     * shown again, with the last-read auto sequence set to 50. A conversation that is not filtered
     * is hidden only when it is of the service type and has no last entry.
     */
    private boolean isFilter(Conversation conversation, boolean isServiceType) {
        boolean bIsFilter = CFilterConversationManager.getInstance().isFilter(conversation.getId());
        ChatEntry lastChatEntry = conversation.getLastChatEntry();
        if (bIsFilter) {
            // The condition below reads as filterConv == null || (lastChatEntry != null && newer),
            // because && binds tighter than ||. A null last entry with an existing record keeps
            // the conversation hidden.
            CFilterConversation filterConv = CFilterConversationManager.getInstance().getFilter(conversation.getId());
            // show again when there is no filter record or a newer message has arrived
            if (filterConv == null
                    || lastChatEntry != null && filterConv.getAutoId() < lastChatEntry.getAutoID()) {
                bIsFilter = false;
                if (filterConv != null) {
                    // Moves the read point to where the conversation was hidden.
                    conversation.setLastReadAutoMessageSequence(filterConv.getAutoId());
                }
            }
        } else {
            if (isServiceType) {
                if (lastChatEntry == null) {
                    bIsFilter = true;
                }
            }
        }

        return bIsFilter;
    }

    /**
     * Looks only in the group cache and returns quietly if the group is not cached or is filtered.
     * isFilter here uses whatever last entry the cached object already holds, because none is
     * fetched.
     */
    public void loadGroup(long groupId){
        final Group group = mChatStorage.getGroupInCache(groupId);
        if (group == null || isFilter(group, group.getGroupType() == 2)) {
            return;
        }

        Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConversationControllerChannel.onNewGroupLoaded(group);
                }
            });
        }

    }

    /**
     * Saves read markers in the background. Type 0 writes group markers and type 1 writes
     * one-to-one markers; any other type writes nothing, and so does a null mChatStorage.
     */
    public void updateLastReadSequence(final long conversationId, final int conversationType, final long sequence, final long autoId, final long unreadSendCount) {
        SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {
            @Override
            public void run() {
                if (conversationType == 0) {
                    if (mChatStorage != null) {
                        mChatStorage.updateGroupLastReadSeq(conversationId, sequence, autoId, unreadSendCount);
                    }
                } else if (conversationType == 1){
                    if (mChatStorage != null) {
                        mChatStorage.updateP2pChatLastReadSeq(conversationId, sequence, autoId, unreadSendCount);
                    }
                }
            }
        };
        TaskScheduler.getInstance().executeTask(task);
    }

    /**
     * Reports the read point to the messenger service in the background. Unlike
     * updateLastReadSequence, type 1 means one-to-one and every other value is sent as a group;
     * nothing happens while mMessengerService is null.
     */
    public void setLastReadSequence(final long conversationId, final int conversationType, final long sequenceId) {
        SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {
            @Override
            public void run() {
                if (mMessengerService != null) {
                    if (conversationType == 1) {
                        mMessengerService.setP2pMessageUpdate(conversationId,  sequenceId);
                    } else {
                        mMessengerService.setGroupMessageUpdate(conversationId, sequenceId);
                    }
                }
            }
        };

        TaskScheduler.getInstance().executeTask(task);
    }

    /**
     * Draws a square logo, because the same dimension is used for width and height, cast from a
     * float pixel size to int. It runs at low priority and tells the channel through
     * onGroupLogoGenerated on the main thread once the drawing call returns.
     */
    public void generateGroupLogo(final Group group) {
        SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.LOW) {
            @Override
            public void run() {
                GroupLogoMaker.makeGroupLogo(mContext, group, (int)mContext.getResources().getDimension(R.dimen.logo_icon_width_tall),
                        (int)mContext.getResources().getDimension(R.dimen.logo_icon_width_tall));
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mConversationControllerChannel.onGroupLogoGenerated(group);
                    }});
                }
            };
        TaskScheduler.getInstance().executeTask(task);
    }

    /**
     * Type 3 shows the conversation's stored last message, as used for the join-request notice.
     * Other types use the chat entry: for received entries outside type 1 a "name: " prefix is
     * added when the name is not empty. Example: sender "Ward" with description "ok" gives "Ward:
     * ok". Type 0 needs a Group because of the cast, and it adds the mention marker in front when
     * the group has a mention. A null entry for types other than 3 gives the empty string, plus
     * the mention marker if there is one.
     */
    public String getDescriptionText(Conversation conversation, ChatEntry chatEntry, int type) {
        String sConversationDescription = "";
        if (type == 3) {
            sConversationDescription = conversation.getLastMessage();
        } else {
            if (chatEntry != null) {
                if (chatEntry.getMessageType().equals(ChatEntry.MessageType.RECV)) {
                    if (type != 1) {
                        sConversationDescription = chatEntry.getName() != null ? chatEntry.getName() : "";
                        if (!sConversationDescription.equals("")) {
                            sConversationDescription += ": ";
                        }
                    }
                }

                sConversationDescription += chatEntry.getDescriptionText();
            }
        }

        if (type == 0) {
            Group group = ((Group) conversation);
            if (group.isHasMention()) {
                sConversationDescription = mContext.getString(R.string.has_mention) + sConversationDescription;
            }
        }

        return sConversationDescription;
    }

    /**
     * Reads up to 20 group entries with Long.MAX_VALUE as the upper bound and returns the first
     * one msgNeedIgnore keeps, in the order storage gives them. It returns null when storage is
     * missing or all 20 are ignored.
     */
    private ChatEntry getTopChatEntry(long conversationId) {
        List<ChatEntry> chatEntrys;
        ChatEntry chatEntry = null;

        chatEntrys = null;
        if (mChatStorage != null) {
            chatEntrys = mChatStorage.getChatEntryForGroup(conversationId, Long.MAX_VALUE, 20);
        }
        if (chatEntrys != null) {
            for (ChatEntry tempEntry : chatEntrys) {
                if (!msgNeedIgnore(tempEntry)) {
                    chatEntry = tempEntry;
                    break;
                }
            }
        }

        return chatEntry;
    }

    /**
     * Same selection as getTopChatEntry but for one-to-one chats. It first fetches the storage
     * instance again when it is null and a uin is stored.
     */
    private ChatEntry getP2pTopChatEntry(long conversationId) {
        List<ChatEntry> chatEntryList;
        ChatEntry chatEntry = null;

        chatEntryList = null;
        if (mChatStorage == null) {
            String strUin = LocalStorage.getCoreData("uin");
            if (strUin != null) {
                mChatStorage = ChatStorageWrapper.instance();
            }
        }

        if (mChatStorage != null) {
            chatEntryList = mChatStorage.getP2pChatEntrys(conversationId, Long.MAX_VALUE, 20);
        }

        if (chatEntryList != null) {
            for (ChatEntry tempEntry : chatEntryList) {
                if (!msgNeedIgnore(tempEntry)) {
                    chatEntry = tempEntry;
                    break;
                }
            }
        }


        return chatEntry;
    }

    /**
     * Only CHANGE_NOTIFY entries are ignored, apart from join-group and exit-group notifications,
     * which count as real activity. A null entry or any other payload type is kept.
     */
    private boolean msgNeedIgnore(ChatEntry msg) {
        boolean bNeedIgnore = false;
        if (msg != null) {
            ChatEntry.PayloadType payloadType = msg.getPayloadType();
            if (payloadType.equals(ChatEntry.PayloadType.CHANGE_NOTIFY)) {
                if (msg.getNotifyObject() != null) {
                    if (!msg.getNotifyObject().isJoinGroupNotify() &&
                            !msg.getNotifyObject().isGroupNotifyExit()) {
                        bNeedIgnore = true;
                    }
                } else {
                    bNeedIgnore = true;
                }
            }
        }

        return bNeedIgnore;
    }

    /**
     * Fills the name only for received entries outside type 1 whose name is empty and whose sender
     * is cached. The entry's name must not be null here, because equals is called on it.
     */
    private void fillSenderName(ChatEntry entry, int conversationType) {
        if (entry.getMessageType().equals(ChatEntry.MessageType.RECV)) {
            if (conversationType != 1 && entry.getName().equals("") && mChatStorage != null) {
                User user = mChatStorage.getUserInCache(entry.getUin());
                if (user != null) {
                    entry.setName(user.getNickname());
                }
            }
        }
    }

    /**
     * Status 99 leaves the group's own status unchanged. Statuses 2 to 5 give a fixed status text;
     * any other value still replaces the last entry, with an entry that has no text. The timestamp
     * Long.MAX_VALUE makes the synthetic entry compare as later than any real one.
     */
    private void processGroupNeedToBeVerified(Group group) {
        // Check last application status
        if (mChatStorage != null) {
            int status = mChatStorage.getApplicationStatus(group.getId(), 0);
            if (status != 99) {
                group.setStatus(status);
            }
            ChatEntry chat = new ChatEntry();
            chat.setTimestamp(Long.MAX_VALUE);
            switch (status) {
                case 2:
                    chat.setText(mContext.getString(R.string.group_application_rejected));
                    break;
                case 3:
                    chat.setText(mContext.getString(R.string.group_not_in));
                    break;
                case 4:
                    chat.setText(mContext.getString(R.string.group_application_draft));
                    break;
                case 5:
                    chat.setText(mContext.getString(R.string.group_application_submitted));
                    break;
                default:
                    break;

            }
            group.setLastChatEntry(chat);
        }
    }

    /**
     * Collects up to 1000 applications and skips those with status 0 or 1 or objectId 0, then asks
     * the server for the rest. For each answer that matches an objectId, it copies the status only
     * when it is 1 or 2, always copies both texts, and saves the application. The groups whose
     * answer has status 2 are reported to the UI. With two applications sharing one objectId, the
     * map keeps the later one while the id is sent twice.
     */
    private void updateApplicationStatus() {
        List<JoinGroupApplication> applications = mChatStorage.getApplications(0, Long.MAX_VALUE, 1000);
        final List<Long> objectIdList = new ArrayList<>();
        final Map<Long, JoinGroupApplication> applicationMap = new TreeMap<>();
        for (JoinGroupApplication application : applications) {
            if (application.getStatus() == 1) {
                continue;
            }

            if (application.getStatus() == 0) {
                continue;
            }

            if (application.getObjectId() == 0) {
                continue;
            }

            objectIdList.add(application.getObjectId());
            applicationMap.put(application.getObjectId(), application);
        }

        // Without a single eligible application, no request is made and the UI hears nothing.
        if (objectIdList.isEmpty()) {
            return;
        }

        NetManagerWrapper netManagerWrapper = NetManagerWrapper.instance();
        netManagerWrapper.queryJoinGroupRequest(objectIdList, new NetManagerResponseHandler() {
            @Override
            public void onQueryJoinGroupRequest(long lID, int ret, final List<JoinGroupInfo> appJoinGroupList) {
                final List<Long> changedGroup = new ArrayList();
                // A failed result does nothing: nothing is saved and the UI is not called.
                if (ErrorCode.isResultSuccess(ret)) {
                    if (appJoinGroupList != null && !appJoinGroupList.isEmpty()) {
                        for (JoinGroupInfo info : appJoinGroupList) {
                            if (applicationMap.containsKey(info.getObjectID())) {
                                JoinGroupApplication application = applicationMap.get(info.getObjectID());
                                if (info.getStatus() == 1
                                        || info.getStatus() == 2) {
                                    application.setStatus(info.getStatus());
                                }
                                application.setApprovalText(info.getDisposeText());
                                application.setApplicationText(info.getRequestText());

                                mChatStorage.saveNewGroupApplication(application);

                                if (info.getStatus() == 2) {
                                    changedGroup.add(info.getGroupID());
                                }
                            }
                        }
                    }

                    // The reply can arrive off the main thread, so the UI call is posted. It runs
                    // even when changedGroup is empty.
                    Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mConversationControllerChannel.onGroupApplicationStatusChanged(changedGroup);
                            }
                        });
                    }
                }
            }
        }
        );
    }

    /**
     * Unlike loadAllConversations, this checks neither membership nor logos. A top entry replaces
     * the group's last entry only if its text is not empty; groups that isFilter hides are left
     * out of the list sent to the UI.
     */
    @Override
    public void onGroupUserInReceived(List<Group> groupArrayList) {
        // notify the ui to update the group list.
        final List<Group> newGroup = new ArrayList<>();
        for (Group group : groupArrayList) {
            Log.d(TAG, "mGroups.add");
            if (mChatStorage != null) {
                ChatEntry chatEntry = getTopChatEntry(group.getId());
                if (chatEntry != null && chatEntry.getText() != null && !chatEntry.getText().equals("")) {
                    group.setLastChatEntry(chatEntry);
                }
            }

            if (isFilter(group, group.getGroupType() == 2)) {
                continue;
            }

            newGroup.add(group);

        }

        Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConversationControllerChannel.onGroupUserInReceivedForUI(newGroup);
                }
            });
        }
    }

    /**
     * Each group is changed in place with its application status, then the same unfiltered list
     * goes to the UI.
     */
    @Override
    public void onGroupNeedVerifyReceived(List<Group> groupArrayList) {
        for (Group group : groupArrayList) {
            Log.d(TAG, "mGroups.add");
            processGroupNeedToBeVerified(group);
        }

        Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConversationControllerChannel.onGroupNeedVerifyReceived(groupArrayList);
                }
            });
        }
    }


    /**
     * Takes the name directly from the incoming user with no cache lookup, and applies the same
     * self-chat and filter rules as the full load. For a chat with oneself it reads
     * mMessengerService without a null check.
     */
    @Override
    public void onP2pSessionIn(User user) {

        if (user != null) {
            // notify the ui to update the session list.
            P2P p2p = new P2P();
            p2p.setName(user.getNickname());
            p2p.setId(user.getId());

            if (mChatStorage != null) {
                ChatEntry chatEntry = getP2pTopChatEntry(p2p.getId());
                if (chatEntry != null) {
                    p2p.setLastChatEntry(chatEntry);
                    if (user.getId() == mMessengerService.getSelfUin()) {
                        p2p.setLastReadAutoMessageSequence(chatEntry.getAutoID());
                    }
                }
            }

            if (isFilter(p2p, false)) {
                return;
            }

            Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConversationControllerChannel.onP2PSessionInForUI(p2p);
                    }
                });
            }

        }
    }


    /**
     * Only forwards the event to the UI thread.
     */
    @Override
    public void onBeforeSendMessageGeneral(final long conversationId, final int conversationType, final ChatEntry chatEntry) {
        Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConversationControllerChannel.onBeforeSendMessageForUI(conversationId, conversationType, chatEntry);
                }
            });
        }
    }
    @Override
    public void onNewMessageReceivedGeneral(final long conversationId, final int conversationType, final ChatEntry chatEntry) {

        fillSenderName(chatEntry, conversationType);

        boolean bHasMention = false;
        if (chatEntry.getPayloadType() == ChatEntry.PayloadType.TEXT && conversationType == 0) {
            // look for "@name " matching the own nickname in the text
            int index = chatEntry.getText().indexOf("@");
            while (index != -1) {
                int nextIndex = chatEntry.getText().indexOf(" ", index);
                // With no space after this '@' there is none after any later '@' either, so the
                // scan runs down to -1 and stops.
                if (nextIndex == -1) {
                    index = chatEntry.getText().indexOf("@", index + 1);
                } else {
                    String strName = chatEntry.getText().substring(index + 1, nextIndex);
                    String strSelfName = null;
                    Group group = mChatStorage.getGroupInCache(conversationId);
                    if (group != null) {
                        GroupMember member = group.getSpecificMember(mMessengerService.getSelfUin());
                        if (member != null && member.getNickName() != null && !member.getNickName().equals("")) {
                            strSelfName = member.getNickName();
                        }
                    }

                    if (strSelfName == null) {
                        User user = mChatStorage.getUserInCache(mMessengerService.getSelfUin());
                        if (user != null) {
                            strSelfName = user.getNickname();
                        }
                    }
                    if (strName.equals(strSelfName)) {
                        bHasMention = true;
                        break;
                    }

                    index = chatEntry.getText().indexOf("@", index + 1);
                }
            }

            // The at-uin list must not be null, since it is iterated. This check runs even when
            // the text scan already found a mention.
            List<ChatEntry.AtUinObject> lst = chatEntry.getAtUinList();
            long selfUin = getSelfUin();
            for (ChatEntry.AtUinObject object : lst) {
                if (object.uin == selfUin) {
                    bHasMention = true;
                    break;
                }
            }
        }

        // Copied into a final local so the posted Runnable can capture it.
        final boolean hasMentionInMessage = bHasMention;
        Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConversationControllerChannel.onNewMessageReceivedForUI(conversationId, conversationType, chatEntry, hasMentionInMessage);
                }
            });
        }
    }

    /**
     * Walks from the end of the list and breaks after the first step, so only the last entry in
     * the list has its sender name filled and is sent to the UI.
     */
    @Override
    public void onHistoryMessageReceivedGeneral(final long conversationId, final int conversationType, List<ChatEntry> chatEntries) {
        if (chatEntries != null && !chatEntries.isEmpty()) {
            ListIterator<ChatEntry> listIterator = chatEntries.listIterator(chatEntries.size());
            while (listIterator.hasPrevious()) {
                final ChatEntry currentEntry = listIterator.previous();
                fillSenderName(currentEntry, conversationType);
                Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mConversationControllerChannel.onHistoryMessageReceivedForUI(conversationId, conversationType, currentEntry);
                        }
                    });
                }
                break;
            }
        }
    }


    /**
     * Passes only the conversation, type, auto ID, new and old sequence IDs and old local ID to
     * the UI; the other values stay here.
     */
    @Override
    public void onSendMessageResultGeneral(final int nResult, final long lConversationId, final int conversationType,
                                               final long lRecID, final long lSeqID, final long lLastSeqID, final long lAutoID, final long lTime, final long lOldSeqID, final long lOldLocalID) {
        Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConversationControllerChannel.onSendMessageResultForUI(lConversationId, conversationType, lAutoID, lSeqID, lOldSeqID, lOldLocalID);
                }
            });
        }
    }

    /**
     * Only forwards the event to the UI thread.
     */
    @Override
    public void onGetUserName(final List<User> users) {
        Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           mConversationControllerChannel.onGetUserNameForUI(users);
                                       }
                                   }
            );
        }
    }

    /**
     * Uin 0 is ignored. Only the first cached group whose logo uin list contains the uin has its
     * logo rebuilt and is reported; any later group with that uin is not.
     */
    @Override
    public void onGetUserIcon(final long lUin) {
        if (lUin == 0) {
            return;
        }

        List<Group> groups = ChatStorageWrapper.instance().getGroupsInCache();
        for (Group group : groups) {
            List<Long> uins = group.getGroupLogoUinList();
            if (uins.contains(lUin)) {
                final List<Long> groupLogoUinList = group.getGroupLogoUinList();
                final long groupId = group.getId();
                generateGroupLogo(group);

                Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mConversationControllerChannel.onGetUserIconForUI(groupId, groupLogoUinList);
                        }
                    });
                }

                return;
            }
        }
    }

    /**
     * Forwards the users to the UI whatever nResult holds.
     */
    @Override
    public void onUserInfoUpdate(int nResult, final List<User> users) {
        Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConversationControllerChannel.onUserInfoUpdateForUI(users);
                }
            });
        }
    }

    /**
     * Calls startController again only when the inherited mListenerIndex is 0 and a channel
     * exists.
     */
    @Override
    protected void onServiceInstanceSet() {
        if (mListenerIndex == 0) {
            if (mConversationControllerChannel != null) {
                startController();
            }
        }
    }

    /**
     * Forwards the unread auto and sequence IDs; the last-ID values are not passed on.
     */
    @Override
    public void onGetUnReadMessageCount(final long lGroupID, final long lUnReadAutoID, long lLastAutoID, final long lUnReadSeqID, long lLastSeqID) {
        Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConversationControllerChannel.onGetUnReadMessageCount(lGroupID, lUnReadAutoID, lUnReadSeqID);
                }
            });
        }
    }

    /**
     * Only forwards the event to the UI thread.
     */
    @Override
    public void onGetLastMessageAutoID(final long lGroupID, final long lLastAutoID, final long lLastSeqID) {
        Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConversationControllerChannel.onGetLastMessageAutoID(lGroupID, lLastAutoID, lLastSeqID);
                }
            });
        }
    }

    /**
     * Rebuilds the logo of the cached group each time its members arrive, whatever nResult holds;
     * a group that is not cached is skipped.
     */
    @Override
    public void onGetGroupMembers(long lID, int nResult, final long groupId, final List<GroupMember> members) {
        Group group = mChatStorage.getGroupInCache(groupId);
        if (group != null) {
            generateGroupLogo(group);
        }
    }

    /**
     * Unlike fillSenderName, this replaces the name whenever the sender is cached, even if the
     * entry already has a name and even for sent entries.
     */
    @Override
    protected void onUpdateEntryGeneral(final long conversationId, final int conversationType, final ChatEntry chatEntry) {
        Activity activity = ((Fragment)mConversationControllerChannel).getActivity();
        User user = mChatStorage.getUserInCache(chatEntry.getUin());
        if (user != null) {
            chatEntry.setName(user.getNickname());
        }

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConversationControllerChannel.onUpdateChatEntry(conversationId, chatEntry);
                }
            });
        }

    }

    /**
     * Calls the channel directly on the caller's thread, with no posting and no filter record
     * written.
     */
    public void hideConversation(final long id) {
        if (mConversationControllerChannel != null) {
            mConversationControllerChannel.onHideConversation(id);
        }
    }
}
