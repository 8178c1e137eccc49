package com.lannozo.superapp4doctor.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseFragment;
import com.lannozo.superapp4doctor.ActivityLifecycleHandler;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.adapters.ConversationAdapter;
import com.lannozo.superapp4doctor.controller.ConversationController;
import com.lannozo.superapp4doctor.controller.ConversationControllerChannel;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Conversation;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.P2P;
import com.lannozo.superapp4doctor.data.UnreadChangedReceiver;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.ui.chatting.GroupChatActivity;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.CommonUtils;
import com.lannozo.superapp4doctor.utils.DbgLog;
import com.lannozo.superapp4doctor.utils.HashConversationArray;
import com.lannozo.superapp4doctor.utils.LocalNotificationManager;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.GroupLogoMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The messages tab: every group and P2P conversation, newest activity first, with its unread
 * count.
 * <p>
 * The list comes from ConversationController.loadAllConversations and is then kept up to date by
 * the controller's channel callbacks. Conversation carries no read position the UI can read, so
 * the unread state is kept here, per conversation id: the last read auto id reported by the
 * messenger (onGetUnReadMessageCount) against the newest auto id seen, or, while no read position
 * is known, a count of the messages received since the list was shown. The state is static, so it
 * survives a recreated fragment (the messenger reports a read position only once); a fragment
 * created from scratch starts it empty. It is only touched on the main thread.
 * <p>
 * The host activity is told the total through UnreadChangedReceiver, and the search bar click
 * through OnClickConversationSearchBarListener, when it implements them.
 */
public class ConversationFragment extends BaseFragment implements ConversationControllerChannel {

    private static final String TAG = ConversationFragment.class.getSimpleName();

    /**
     * The id of the assistant account; it always gets a P2P row (see loadAllConversations).
     */
    private static final long ASSISTANT_UIN = 142972206092208591L;

    /**
     * Implemented by the host activity to open its conversation search.
     */
    public interface OnClickConversationSearchBarListener {
        void onClickConversationSearchBar();
    }

    /**
     * What is known of one conversation's read position. readAutoId stays -1 until the messenger
     * reports it; until then count is a plain counter of received messages.
     */
    private static class UnreadInfo {
        long readAutoId = -1;
        long readSeqId;
        long latestAutoId;
        long latestSeqId;
        long count;
        boolean mention;
    }

    private static final Map<Long, UnreadInfo> sUnreadInfos = new HashMap<Long, UnreadInfo>();
    /**
     * Conversations with "do not disturb" on; they keep their row count but are left out of the
     * total.
     */
    private static final Set<Long> sMutedIds = new HashSet<Long>();
    private static long sTotalUnread;

    private ConversationController mController;
    private ConversationAdapter mAdapter;
    private ListView mListView;
    private TextView mEmptyView;
    private View mSearchBar;

    private final HashConversationArray mConversations = new HashConversationArray();
    /**
     * Local time (ms) a conversation was added or touched without a chat entry of its own, so a
     * just created group sorts to the top.
     */
    private final Map<Long, Long> mTouchTimes = new HashMap<Long, Long>();
    /**
     * Newest entry of a conversation asked for by requestConversation and not listed yet.
     */
    private final Map<Long, ChatEntry> mPendingEntries = new HashMap<Long, ChatEntry>();

    private boolean mLoaded = false;
    private boolean mResumedOnce = false;
    /**
     * The conversation last opened from here; it was on screen until this page comes back, so
     * its unread count is cleared again on resume.
     */
    private long mOpenedConversationId = 0;

    private final Comparator<Conversation> mComparator = new Comparator<Conversation>() {
        @Override
        public int compare(Conversation lhs, Conversation rhs) {
            long l = getSortTime(lhs);
            long r = getSortTime(rhs);
            return l == r ? 0 : (l > r ? -1 : 1);
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "conversation_added":
                    onConversationAdded(intent.getLongExtra("conversation_id", 0),
                            intent.getStringExtra("conversation_name"));
                    break;
                case "conversation_removed":
                    removeConversation(intent.getLongExtra("conversation_id", 0));
                    break;
                case "group_name_changed":
                    onGroupNameChanged(intent.getLongExtra("group_id", 0), intent.getStringExtra("group_name"));
                    break;
                case "changed.group.config.action":
                    refreshMutedIds();
                    break;
                default:
                    break;
            }
        }
    };

    // ------------------------------------------------------------------ lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // A fresh list (new login or process): forget the previous unread state.
            sUnreadInfos.clear();
            sMutedIds.clear();
            sTotalUnread = 0;
        }
        getConversationController();

        IntentFilter filter = new IntentFilter();
        filter.addAction("conversation_added");
        filter.addAction("conversation_removed");
        filter.addAction("group_name_changed");
        filter.addAction("changed.group.config.action");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);

        mController.loadAllConversations();
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.fragment_conversation;
    }

    @Override
    public void onLaunch() {
        super.onLaunch();
        findView();
        init();
    }

    private void findView() {
        mSearchBar = findViewById(R.id.conversation_search_bar);
        mListView = (ListView) findViewById(R.id.conversation_list);
        mEmptyView = (TextView) findViewById(R.id.conversation_empty);
    }

    private void init() {
        UnreadChangedReceiver receiver = null;
        if (getActivity() instanceof UnreadChangedReceiver) {
            receiver = (UnreadChangedReceiver) getActivity();
        }
        mAdapter = new ConversationAdapter(getActivity(), mConversations, receiver, mController, null);
        mListView.setAdapter(mAdapter);
        updateEmptyView();

        mSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity instanceof OnClickConversationSearchBarListener) {
                    ((OnClickConversationSearchBarListener) activity).onClickConversationSearchBar();
                } else {
                    Log.d(TAG, "attached activity not implement OnClickConversationSearchBarListener interface");
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mOpenedConversationId != 0) {
            long id = mOpenedConversationId;
            mOpenedConversationId = 0;
            markRead(id, true);
        }
        if (mResumedOnce) {
            // Back from another screen: storage may have changed (names, exits, sent messages).
            mController.loadAllConversations();
        }
        mResumedOnce = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mListView = null;
        mEmptyView = null;
        mSearchBar = null;
        mAdapter = null;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        if (mController != null) {
            mController.stopController();
        }
        super.onDestroy();
    }

    // ------------------------------------------------------------------ public API

    /**
     * The fragment's controller, created on first use so the host can reach it before the page
     * was laid out.
     */
    public ConversationController getConversationController() {
        if (mController == null) {
            Context context = getApplicationContext();
            if (context == null) {
                context = SupperAppDoctorUtils.APPLICATION_CONTEXT;
            }
            mController = new ConversationController(context, this);
        }
        return mController;
    }

    /**
     * The listed conversations whose name contains the text, ignoring case, in list order. Blank
     * text finds nothing.
     */
    public List<Conversation> searchConversation(String text) {
        List<Conversation> result = new ArrayList<Conversation>();
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            return result;
        }
        String key = text.trim();
        for (Conversation conversation : mConversations) {
            String name = getDisplayName(conversation);
            if (name != null && CommonMethod.indexOfIgnoreCase(name, key) >= 0) {
                result.add(conversation);
            }
        }
        return result;
    }

    /**
     * Marks the conversation read up to its newest message, here, in storage and on the server,
     * and remembers it as the one being opened.
     */
    public void clearUnreadMessageCount(long conversationId) {
        if (conversationId == 0) {
            return;
        }
        mOpenedConversationId = conversationId;
        markRead(conversationId, true);
    }

    /**
     * The conversation's unread count as shown on its row.
     */
    public static long getUnreadCount(long conversationId) {
        UnreadInfo info = sUnreadInfos.get(conversationId);
        return info == null ? 0 : info.count;
    }

    /**
     * True when an unread message of the conversation mentions the current user.
     */
    public static boolean hasUnreadMention(long conversationId) {
        UnreadInfo info = sUnreadInfos.get(conversationId);
        return info != null && info.count > 0 && info.mention;
    }

    /**
     * The unread total of the listed conversations without "do not disturb".
     */
    public static long getTotalUnreadCount() {
        return sTotalUnread;
    }

    // ------------------------------------------------------------------ channel callbacks

    @Override
    public void onConversationLoaded(List<Conversation> conversationList) {
        DbgLog.d(TAG, "onConversationLoaded " + (conversationList == null ? 0 : conversationList.size()));
        List<Conversation> keep = new ArrayList<Conversation>();
        // Groups waiting for verification are not part of loadAllConversations; keep them.
        for (Conversation old : mConversations) {
            if (old instanceof Group && ((Group) old).getStatus() != 0) {
                keep.add(old);
            }
        }
        // Removed one by one: HashConversationArray.clear() would leave its id set behind.
        for (Conversation old : new ArrayList<Conversation>(mConversations)) {
            mConversations.remove(old);
        }
        if (conversationList != null) {
            for (Conversation conversation : conversationList) {
                mConversations.add(conversation);
                ChatEntry entry = conversation.getLastChatEntry();
                if (entry != null) {
                    noteLatest(conversation.getId(), entry);
                }
            }
        }
        for (Conversation old : keep) {
            mConversations.add(old);
        }
        mLoaded = true;
        refreshMutedIds();
        refreshList();
        notifyUnreadChanged();
    }

    @Override
    public void onNewMessageReceivedForUI(long lConversationId, int nChatType, ChatEntry chatEntry, boolean bTopUnread) {
        if (chatEntry == null) {
            return;
        }
        Conversation conversation = findConversation(lConversationId);
        if (conversation == null) {
            requestConversation(lConversationId, nChatType, chatEntry);
        } else {
            setLastEntryIfNewer(conversation, chatEntry);
        }

        UnreadInfo info = getUnreadInfo(lConversationId);
        boolean received = chatEntry.getMessageType() == ChatEntry.MessageType.RECV
                && chatEntry.getUin() != mController.getSelfUin();
        if (received && !isConversationOnScreen(lConversationId)) {
            boolean counted = noteLatest(lConversationId, chatEntry);
            if (info.readAutoId < 0 && counted) {
                info.count++;
            }
            if (bTopUnread) {
                info.mention = true;
            }
        } else {
            // Sent from here or another device, or read right now in the chat screen.
            noteLatest(lConversationId, chatEntry);
            setReadToLatest(info);
        }
        refreshList();
        notifyUnreadChanged();
    }

    @Override
    public void onHistoryMessageReceivedForUI(long lConversationId, int nChatType, ChatEntry chatEntry) {
        if (chatEntry == null) {
            return;
        }
        Conversation conversation = findConversation(lConversationId);
        if (conversation == null) {
            requestConversation(lConversationId, nChatType, chatEntry);
        } else {
            setLastEntryIfNewer(conversation, chatEntry);
        }
        noteLatest(lConversationId, chatEntry);
        if (isConversationOnScreen(lConversationId)) {
            setReadToLatest(getUnreadInfo(lConversationId));
        }
        refreshList();
        notifyUnreadChanged();
    }

    @Override
    public void onBeforeSendMessageForUI(long lConversationId, int nConversationType, ChatEntry chatEntry) {
        if (chatEntry == null) {
            return;
        }
        Conversation conversation = findConversation(lConversationId);
        if (conversation == null) {
            requestConversation(lConversationId, nConversationType, chatEntry);
        } else {
            conversation.setLastChatEntry(chatEntry);
        }
        // Whoever writes has read the conversation.
        setReadToLatest(getUnreadInfo(lConversationId));
        refreshList();
        notifyUnreadChanged();
    }

    /**
     * The controller passes (conversation id, conversation type, auto id, sequence id, old
     * sequence id, old local id), whatever the parameter names say; the result code is not passed.
     */
    @Override
    public void onSendMessageResultForUI(long lConversationId, int nConversationType, long lAutoID, long lSeqID,
                                         long lOldSeqID, long lOldLocalID) {
        Conversation conversation = findConversation(lConversationId);
        if (conversation != null) {
            ChatEntry last = conversation.getLastChatEntry();
            if (last != null && last.getMessageType() == ChatEntry.MessageType.SEND
                    && last.getLocalId() == lOldLocalID && last.getSequenceId() == lOldSeqID) {
                last.setAutoID(lAutoID);
                last.setSequenceId(lSeqID);
            }
        }
        UnreadInfo info = getUnreadInfo(lConversationId);
        if (lAutoID > info.latestAutoId) {
            info.latestAutoId = lAutoID;
            info.latestSeqId = lSeqID;
        }
        setReadToLatest(info);
        refreshList();
        notifyUnreadChanged();
    }

    @Override
    public void onUpdateChatEntry(long lGroupId, ChatEntry chatEntry) {
        Conversation conversation = findConversation(lGroupId);
        if (conversation == null || chatEntry == null) {
            return;
        }
        ChatEntry last = conversation.getLastChatEntry();
        if (last != null && isSameEntry(last, chatEntry)) {
            conversation.setLastChatEntry(chatEntry);
            refreshList();
        }
    }

    @Override
    public void onGetUserIconForUI(long lGroupId, List<Long> uins) {
        if (mAdapter != null && uins != null) {
            for (Long uin : uins) {
                mAdapter.refreshLogo(uin);
            }
        }
        refreshList();
    }

    @Override
    public void onGetUserNameForUI(List<User> users) {
        updateP2PNames(users);
    }

    /**
     * Arguments are group id, newest auto id, newest sequence id.
     */
    @Override
    public void onGetLastMessageAutoID(long lGroupId, long lLastMessageAutoID, long lLastSeqID) {
        UnreadInfo info = getUnreadInfo(lGroupId);
        if (lLastMessageAutoID > info.latestAutoId) {
            info.latestAutoId = lLastMessageAutoID;
            info.latestSeqId = lLastSeqID;
        }
        updateCount(info);
        refreshList();
        notifyUnreadChanged();
    }

    /**
     * Arguments are conversation id, the auto id and the sequence id of the last read message
     * (see GroupChat.getUnreadMessageCount).
     */
    @Override
    public void onGetUnReadMessageCount(long lGroupId, long lReadAutoId, long lReadSeqId) {
        UnreadInfo info = getUnreadInfo(lGroupId);
        info.readAutoId = lReadAutoId;
        info.readSeqId = lReadSeqId;
        if (info.latestAutoId < lReadAutoId) {
            info.latestAutoId = lReadAutoId;
            info.latestSeqId = lReadSeqId;
        }
        if (isConversationOnScreen(lGroupId)) {
            setReadToLatest(info);
        }
        updateCount(info);
        refreshList();
        notifyUnreadChanged();
    }

    @Override
    public void onNewGroupLoaded(Group group) {
        if (group == null) {
            return;
        }
        addOrUpdateGroup(group);
        refreshList();
        notifyUnreadChanged();
    }

    @Override
    public void onGroupUserInReceivedForUI(List<Group> groups) {
        if (groups == null) {
            return;
        }
        for (Group group : groups) {
            addOrUpdateGroup(group);
        }
        refreshList();
        notifyUnreadChanged();
    }

    /**
     * The ids are of groups whose join application changed; their rows are rebuilt from the
     * stored application status.
     */
    @Override
    public void onGroupApplicationStatusChanged(List<Long> uins) {
        if (uins == null || uins.isEmpty()) {
            return;
        }
        List<Group> changed = new ArrayList<Group>();
        for (Long id : uins) {
            Conversation conversation = findConversation(id);
            if (conversation instanceof Group) {
                changed.add((Group) conversation);
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        // Reads each stored status and answers through onGroupNeedVerifyReceived.
        mController.onGroupNeedVerifyReceived(changed);
    }

    @Override
    public void onGroupLogoGenerated(Group group) {
        if (group == null) {
            return;
        }
        if (mAdapter != null) {
            mAdapter.refreshLogo(group.getId());
        }
        refreshList();
    }

    @Override
    public void onGroupNeedVerifyReceived(List<Group> groups) {
        if (groups == null) {
            return;
        }
        for (Group group : groups) {
            Conversation conversation = findConversation(group.getId());
            if (conversation == null) {
                mConversations.add(group);
                generateLogoIfMissing(group);
            } else {
                if (conversation instanceof Group) {
                    ((Group) conversation).setStatus(group.getStatus());
                }
                if (!TextUtils.isEmpty(group.getName())) {
                    conversation.setName(group.getName());
                }
                if (group.getLastChatEntry() != null) {
                    conversation.setLastChatEntry(group.getLastChatEntry());
                }
            }
        }
        refreshList();
    }

    @Override
    public void onUserInfoUpdateForUI(List<User> users) {
        updateP2PNames(users);
    }

    @Override
    public void onHideConversation(long lGroupId) {
        removeConversation(lGroupId);
    }

    @Override
    public void onP2PSessionInForUI(P2P p2p) {
        if (p2p == null) {
            return;
        }
        Conversation conversation = findConversation(p2p.getId());
        if (conversation == null) {
            applyPendingEntry(p2p);
            mConversations.add(p2p);
            if (p2p.getLastChatEntry() != null) {
                noteLatest(p2p.getId(), p2p.getLastChatEntry());
            } else {
                mTouchTimes.put(p2p.getId(), System.currentTimeMillis());
            }
        } else {
            if (!TextUtils.isEmpty(p2p.getName())) {
                conversation.setName(p2p.getName());
            }
            if (p2p.getLastChatEntry() != null) {
                setLastEntryIfNewer(conversation, p2p.getLastChatEntry());
            }
            mTouchTimes.put(p2p.getId(), System.currentTimeMillis());
        }
        refreshList();
        notifyUnreadChanged();
    }

    // ------------------------------------------------------------------ list upkeep

    private void onConversationAdded(long id, String name) {
        if (id == 0) {
            return;
        }
        Conversation conversation = findConversation(id);
        if (conversation == null) {
            Group group = ChatStorageWrapper.instance().getGroupInCache(id);
            if (group == null) {
                // A discussion just created: storage may not have it yet.
                group = new Group();
                group.setId(id);
                group.setGroupType(1);
            }
            if (!TextUtils.isEmpty(name)) {
                group.setName(name);
            }
            mConversations.add(group);
            generateLogoIfMissing(group);
        } else if (!TextUtils.isEmpty(name)) {
            conversation.setName(name);
        }
        mTouchTimes.put(id, System.currentTimeMillis());
        refreshList();
    }

    private void onGroupNameChanged(long groupId, String name) {
        Conversation conversation = findConversation(groupId);
        if (conversation != null && name != null) {
            conversation.setName(name);
            refreshList();
        }
    }

    private void removeConversation(long id) {
        if (id == 0) {
            return;
        }
        mConversations.remove(id);
        mTouchTimes.remove(id);
        UnreadInfo info = sUnreadInfos.get(id);
        if (info != null) {
            setReadToLatest(info);
        }
        LocalNotificationManager.getInstance().removeNotificationCount(id);
        refreshList();
        notifyUnreadChanged();
    }

    private void addOrUpdateGroup(Group group) {
        Conversation conversation = findConversation(group.getId());
        if (conversation == null) {
            applyPendingEntry(group);
            mConversations.add(group);
            if (group.getLastChatEntry() != null) {
                noteLatest(group.getId(), group.getLastChatEntry());
            }
        } else {
            mConversations.updateConversation(group);
            if (group.getLastChatEntry() != null) {
                setLastEntryIfNewer(conversation, group.getLastChatEntry());
            }
        }
        generateLogoIfMissing(group);
    }

    private void updateP2PNames(List<User> users) {
        if (users == null) {
            return;
        }
        boolean changed = false;
        for (User user : users) {
            if (user == null || TextUtils.isEmpty(user.getNickname())) {
                continue;
            }
            Conversation conversation = findConversation(user.getId());
            if (conversation instanceof P2P && user.getId() != ASSISTANT_UIN) {
                conversation.setName(user.getNickname());
                changed = true;
            }
            if (mAdapter != null) {
                mAdapter.refreshLogo(user.getId());
            }
        }
        // Group rows show sender names as well, so redraw either way.
        refreshList();
        if (changed) {
            DbgLog.d(TAG, "p2p names updated");
        }
    }

    /**
     * A message for a conversation that is not listed: a group is looked up by the controller
     * (which applies the hide filter and answers with onNewGroupLoaded), a P2P chat goes through
     * the controller's session-in path (onP2PSessionInForUI). The entry is kept until the
     * conversation arrives, in case the answer carries an older one.
     */
    private void requestConversation(long id, int type, ChatEntry chatEntry) {
        ChatEntry pending = mPendingEntries.get(id);
        if (pending == null || entryTime(chatEntry) >= entryTime(pending)) {
            mPendingEntries.put(id, chatEntry);
        }
        if (type == 0) {
            Group cached = ChatStorageWrapper.instance().getGroupInCache(id);
            if (cached != null) {
                // loadGroup filters on the cached group's last entry (a service group without one
                // is left out, a hidden one comes back only for a newer message).
                setLastEntryIfNewer(cached, chatEntry);
            }
            mController.loadGroup(id);
        } else if (type == 1) {
            User user = ChatStorageWrapper.instance().getUserInCache(id);
            User sessionUser = new User();
            sessionUser.setId(id);
            if (user != null && !TextUtils.isEmpty(user.getNickname())) {
                sessionUser.setNickname(user.getNickname());
            } else if (chatEntry.getMessageType() == ChatEntry.MessageType.RECV && !TextUtils.isEmpty(chatEntry.getName())) {
                sessionUser.setNickname(chatEntry.getName());
            }
            mController.onP2pSessionIn(sessionUser);
        }
    }

    /**
     * Attaches the entry kept by requestConversation, if any, to the conversation just listed.
     */
    private void applyPendingEntry(Conversation conversation) {
        ChatEntry pending = mPendingEntries.remove(conversation.getId());
        if (pending != null) {
            setLastEntryIfNewer(conversation, pending);
        }
    }

    private void generateLogoIfMissing(Group group) {
        if (!GroupLogoMaker.isGroupLogoExist(group.getId()) && !group.getGroupLogoUinList().isEmpty()) {
            mController.generateGroupLogo(group);
        }
    }

    private void setLastEntryIfNewer(Conversation conversation, ChatEntry chatEntry) {
        ChatEntry last = conversation.getLastChatEntry();
        if (last == null || last.getTimestamp() == Long.MAX_VALUE
                || entryTime(chatEntry) >= entryTime(last)
                || chatEntry.getAutoID() > last.getAutoID()) {
            conversation.setLastChatEntry(chatEntry);
        }
    }

    private static boolean isSameEntry(ChatEntry a, ChatEntry b) {
        if (a.getAutoID() != 0 && a.getAutoID() == b.getAutoID()) {
            return true;
        }
        if (a.getSequenceId() != 0 && a.getSequenceId() == b.getSequenceId()) {
            return true;
        }
        return a.getLocalId() != 0 && a.getLocalId() == b.getLocalId();
    }

    private Conversation findConversation(long id) {
        if (!mConversations.isConversationExist(id)) {
            return null;
        }
        for (Conversation conversation : mConversations) {
            if (conversation.getId() == id) {
                return conversation;
            }
        }
        return null;
    }

    private String getDisplayName(Conversation conversation) {
        String name = conversation.getName();
        if (TextUtils.isEmpty(name) && conversation instanceof P2P) {
            User user = ChatStorageWrapper.instance().getUserInCache(conversation.getId());
            if (user != null) {
                name = user.getNickname();
            }
        }
        return name;
    }

    /**
     * Entry time in ms; the verification placeholder (Long.MAX_VALUE) stays on top.
     */
    private static long entryTime(ChatEntry entry) {
        if (entry == null) {
            return 0;
        }
        if (entry.getTimestamp() == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return entry.getTimestamp() <= 0 ? 0 : CommonMethod.getTimeMillis(entry.getTimestamp());
    }

    private long getSortTime(Conversation conversation) {
        long time = entryTime(conversation.getLastChatEntry());
        Long touched = mTouchTimes.get(conversation.getId());
        if (touched != null && touched > time) {
            time = touched;
        }
        return time;
    }

    private void refreshList() {
        Collections.sort(mConversations, mComparator);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        updateEmptyView();
    }

    /**
     * The empty text only means something once the list was loaded.
     */
    private void updateEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(mLoaded && mConversations.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    // ------------------------------------------------------------------ unread bookkeeping

    private static UnreadInfo getUnreadInfo(long id) {
        UnreadInfo info = sUnreadInfos.get(id);
        if (info == null) {
            info = new UnreadInfo();
            sUnreadInfos.put(id, info);
        }
        return info;
    }

    /**
     * Raises the newest known position to the entry's. Returns true when the entry is newer than
     * anything seen (or carries no auto id yet), false for a repeat.
     */
    private static boolean noteLatest(long id, ChatEntry entry) {
        UnreadInfo info = getUnreadInfo(id);
        long autoId = entry.getAutoID();
        if (autoId <= 0) {
            return true;
        }
        if (autoId > info.latestAutoId) {
            info.latestAutoId = autoId;
            info.latestSeqId = entry.getSequenceId();
            updateCount(info);
            return true;
        }
        return false;
    }

    private static void updateCount(UnreadInfo info) {
        if (info.readAutoId >= 0 && info.latestAutoId > 0) {
            info.count = Math.max(0, info.latestAutoId - info.readAutoId);
        }
        if (info.count == 0) {
            info.mention = false;
        }
    }

    private static void setReadToLatest(UnreadInfo info) {
        if (info.latestAutoId > 0) {
            info.readAutoId = info.latestAutoId;
            info.readSeqId = info.latestSeqId;
        }
        info.count = 0;
        info.mention = false;
    }

    /**
     * Clears the count; with persist, also stores the read position and sends it to the server.
     */
    private void markRead(long id, boolean persist) {
        UnreadInfo info = getUnreadInfo(id);
        setReadToLatest(info);
        LocalNotificationManager.getInstance().removeNotificationCount(id);
        Conversation conversation = findConversation(id);
        if (persist && conversation != null && conversation.getType() != 3 && info.latestAutoId > 0) {
            mController.updateLastReadSequence(id, conversation.getType(), info.latestSeqId, info.latestAutoId, 0);
            if (info.latestSeqId > 0) {
                mController.setLastReadSequence(id, conversation.getType(), info.latestSeqId);
            }
        }
        refreshList();
        notifyUnreadChanged();
    }

    /**
     * True while the chat screen of this conversation is the app's visible screen.
     */
    private static boolean isConversationOnScreen(long id) {
        if (!ActivityLifecycleHandler.isApplicationInForeground()) {
            return false;
        }
        Activity top = ActivityLifecycleHandler.getTopActivity();
        return top instanceof GroupChatActivity && ((GroupChatActivity) top).getConversationId() == id;
    }

    /**
     * Reads the "do not disturb" switches of the listed conversations off the main thread, then
     * recomputes the total.
     */
    private void refreshMutedIds() {
        final List<Long> ids = new ArrayList<Long>();
        for (Conversation conversation : mConversations) {
            ids.add(conversation.getId());
        }
        AppCore.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final Set<Long> muted = new HashSet<Long>();
                for (Long id : ids) {
                    try {
                        if (CommonUtils.isSwitchOnDonotDisturb(id)) {
                            muted.add(id);
                        }
                    } catch (RuntimeException e) {
                        Log.w(TAG, "read conversation config failed: " + id, e);
                    }
                }
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        sMutedIds.clear();
                        sMutedIds.addAll(muted);
                        notifyUnreadChanged();
                    }
                });
            }
        });
    }

    /**
     * Recomputes the total over the listed conversations and tells the host.
     */
    private void notifyUnreadChanged() {
        long total = 0;
        for (Conversation conversation : mConversations) {
            if (!sMutedIds.contains(conversation.getId())) {
                total += getUnreadCount(conversation.getId());
            }
        }
        sTotalUnread = total;
        Activity activity = getActivity();
        if (activity instanceof UnreadChangedReceiver) {
            ((UnreadChangedReceiver) activity).onUnreadChanged(total);
        }
    }
}
