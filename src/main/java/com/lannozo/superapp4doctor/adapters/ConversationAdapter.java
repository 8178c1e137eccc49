/*
 * getView binds each recycled row through bindLogo, bindName, getDescription and formatTime, then
 * attaches click and long-click handlers that capture that row's conversation. Row kinds follow
 * Conversation.getType(): 0 group, 1 p2p, and 3 the group info notice, which cannot be
 * long-clicked and opens its own screen. The shared state is mData, the search text and the set of
 * ids whose logo must be reloaded once. changeSearchText, resetData and an owned-list hide each
 * end in notifyDataSetChanged, which also pushes the unread total. Hiding records a filter entry
 * and then asks the controller to drop the conversation.
 */
package com.lannozo.superapp4doctor.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.adapter.BaseListenScrollAdapter;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.controller.ConversationController;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Conversation;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.P2P;
import com.lannozo.superapp4doctor.data.SearchConfig;
import com.lannozo.superapp4doctor.data.UnreadChangedReceiver;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.fragments.ConversationFragment;
import com.lannozo.superapp4doctor.plugins.chat.CFilterConversation;
import com.lannozo.superapp4doctor.plugins.chat.CFilterConversationManager;
import com.lannozo.superapp4doctor.ui.BadgeView;
import com.lannozo.superapp4doctor.ui.chatting.GroupInfoNoticeActivity;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.DbgLog;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;
import com.lannozo.superapp4doctor.utils.image.GroupLogoMaker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Rows of the conversation list and of the conversation search results: logo, name, last
 * message, time and unread badge.
 * <p>
 * A list given to the constructor is shown as it is, so its owner can change it and call
 * notifyDataSetChanged; resetData shows a copy instead. Unread counts are read from
 * ConversationFragment. Every redraw reports the unread total to the receiver (the host activity
 * puts it on the messages tab).
 * <p>
 * A click opens the conversation through the host's "conversation.start.action" (MainActivity
 * clears its unread count, then starts the chat screen), the join request notice opens
 * GroupInfoNoticeActivity. A long click offers to remove the conversation from the list.
 */
public class ConversationAdapter extends BaseListenScrollAdapter {

    /**
     * Log tag, used when a conversation is hidden.
     */
    private static final String TAG = ConversationAdapter.class.getSimpleName();

    /**
     * The conversation id that gets the app logo instead of a user logo; it is checked before any
     * saved logo file.
     */
    private static final long ASSISTANT_UIN = 142972206092208591L;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Never null: the constructor replaces null with an empty list, and resetData always assigns a
     * new list.
     */
    private List<Conversation> mData;
    /**
     * True once the adapter shows its own copy (resetData); only then does it remove a hidden
     * conversation itself.
     */
    private boolean mOwnsData = false;
    private final UnreadChangedReceiver mUnreadReceiver;
    /**
     * May be null; then descriptions fall back to the entry or the stored last message, and long
     * clicks do nothing.
     */
    private final ConversationController mController;
    /**
     * May be null; then no highlight is drawn and changeSearchText only stores the text.
     */
    private final SearchConfig mSearchConfig;
    /**
     * Null or empty means names are drawn without highlighting.
     */
    private String mSearchText;
    /**
     * Ids whose logo file was rewritten; their next bind drops the cached image.
     */
    private final Set<Long> mRefreshLogoIds = new HashSet<Long>();

    /**
     * Built once in the constructor from the drawable's resource id and shared by every row that
     * shows it.
     */
    private final Uri mAppLogoUri;
    private final Uri mDefaultGroupUri;

    public ConversationAdapter(Context context, List<Conversation> data, UnreadChangedReceiver receiver,
                               ConversationController controller, SearchConfig searchConfig) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // A null list becomes a private empty one, but mOwnsData stays false, so a hide still
        // waits for the owner to refresh.
        mData = data != null ? data : new ArrayList<Conversation>();
        mUnreadReceiver = receiver;
        mController = controller;
        mSearchConfig = searchConfig;
        mAppLogoUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.logo)).build();
        mDefaultGroupUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.default_user_head)).build();
    }

    /**
     * The text highlighted in the names, in the search config's color.
     */
    public void changeSearchText(String text) {
        mSearchText = text;
        if (mSearchConfig != null) {
            mSearchConfig.setSearchTxt(text);
        }
        // Redraws every row so bindName applies the new highlight; this also reports the unread
        // total again.
        notifyDataSetChanged();
    }

    /**
     * Shows a copy of the list; null shows nothing.
     */
    public void resetData(List<Conversation> data) {
        // A fresh list on every call, so later hides remove rows from this copy and never touch
        // the caller's list.
        mData = new ArrayList<Conversation>();
        if (data != null) {
            mData.addAll(data);
        }
        mOwnsData = true;
        notifyDataSetChanged();
    }

    /**
     * The logo of this group or user changed on disk; reload it instead of using the cached one.
     */
    public void refreshLogo(long id) {
        // Only marks the id and redraws nothing, so the new logo appears at the next bind of a row
        // with this id; the mark stays until then.
        mRefreshLogoIds.add(id);
    }

    @Override
    public void notifyDataSetChanged() {
        // Runs on every redraw, including those from changeSearchText, resetData and
        // hideConversation, so the tab total follows the list.
        super.notifyDataSetChanged();
        if (mUnreadReceiver != null) {
            // The total comes from ConversationFragment's static counts, not from the rows in
            // mData.
            mUnreadReceiver.onUnreadRefresh(ConversationFragment.getTotalUnreadCount());
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end gives null here and id 0 below, instead of throwing.
        return position < mData.size() ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < mData.size() ? mData.get(position).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and its views cached in a ViewHolder tag only once; later binds of a
        // recycled row reuse the tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_conversation, parent, false);
            holder = new ViewHolder();
            holder.ivLogo = (FrescoImageView) convertView.findViewById(R.id.conversation_logo);
            holder.tvName = (TextView) convertView.findViewById(R.id.conversation_name);
            holder.tvMessage = (TextView) convertView.findViewById(R.id.conversation_message);
            holder.tvTime = (TextView) convertView.findViewById(R.id.conversation_time);
            holder.badgeUnread = (BadgeView) convertView.findViewById(R.id.conversation_unread);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the click and long-click handlers made below capture this row's conversation.
        final Conversation conversation = mData.get(position);
        bindLogo(holder, conversation);
        bindName(holder, conversation);
        holder.tvMessage.setText(getDescription(conversation));
        holder.tvTime.setText(formatTime(conversation.getLastChatEntry()));
        // The badge count is looked up in ConversationFragment by id, not read from the
        // conversation object.
        holder.badgeUnread.setBadgeText(ConversationFragment.getUnreadCount(conversation.getId()));

        // Handlers are set on every bind because a recycled row still carries the handlers of the
        // conversation it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConversation(conversation);
            }
        });
        if (conversation.getType() == 3) {
            // setOnLongClickListener turns long-clicking on even when given null, so it is
            // switched off afterwards; otherwise a recycled row would stay long-clickable.
            convertView.setOnLongClickListener(null);
            convertView.setLongClickable(false);
        } else {
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long click, so the click handler does not also
                    // open the conversation.
                    return confirmHide(conversation);
                }
            });
        }
        return convertView;
    }

    private void bindName(ViewHolder holder, Conversation conversation) {
        String name = getDisplayName(conversation);
        // Highlighting needs both a non-empty search text and a config for the color; otherwise
        // the plain name is set, which also drops a span left on a recycled row.
        if (!TextUtils.isEmpty(mSearchText) && mSearchConfig != null) {
            SpannableString span = new SpannableString(name);
            CommonMethod.setSpanIgnoreCase(span, mSearchText, mSearchConfig.getColor());
            holder.tvName.setText(span);
        } else {
            holder.tvName.setText(name);
        }
    }

    /**
     * Picks the image in order. Groups: the locally made logo file, then the icon URL, then the
     * default head. P2P: the app logo for ASSISTANT_UIN, then the saved user logo, then a default
     * head by the cached user's type (1 gives the doctor head; any other type or an uncached user
     * gives the patient head). Any other type: the app logo.
     */
    private void bindLogo(ViewHolder holder, Conversation conversation) {
        long id = conversation.getId();
        Uri uri;
        if (conversation.getType() == 0) {
            // Type 0 rows must be Group instances, since they are cast without a check.
            Group group = (Group) conversation;
            if (GroupLogoMaker.isGroupLogoExist(id)) {
                uri = Uri.parse("file://" + GroupLogoMaker.getGroupLogo(id));
            } else if (!TextUtils.isEmpty(group.getIconUrl())) {
                uri = Uri.parse(group.getIconUrl());
            } else {
                uri = mDefaultGroupUri;
            }
        } else if (conversation.getType() == 1) {
            if (id == ASSISTANT_UIN) {
                uri = mAppLogoUri;
            } else if (User.isLogoExist(id)) {
                uri = User.getLogoUri(id);
            } else {
                User user = ChatStorageWrapper.instance().getUserInCache(id);
                uri = user != null && user.getUserType() == 1
                        ? SupperAppDoctorUtils.DEFAULT_DOCTOR_HEAD_URI : SupperAppDoctorUtils.DEFAULT_PATIENT_HEAD_URI;
            }
        } else {
            uri = mAppLogoUri;
        }

        // remove both tests and clears the mark, so only the first bind after refreshLogo passes
        // true and drops the cache; later binds go back to the cached image.
        if (mRefreshLogoIds.remove(id)) {
            holder.ivLogo.setImageURIOnly(uri);
            holder.ivLogo.invalidateAllCache();
            holder.ivLogo.setImageURI(uri, true);
        } else {
            holder.ivLogo.setImageURI(uri, false);
        }
    }

    /**
     * Order: the conversation's own name, then for p2p the nickname of the cached user, then a
     * number taken from the id.
     */
    private String getDisplayName(Conversation conversation) {
        String name = conversation.getName();
        if (TextUtils.isEmpty(name) && conversation.getType() == 1) {
            User user = ChatStorageWrapper.instance().getUserInCache(conversation.getId());
            if (user != null) {
                name = user.getNickname();
            }
        }
        // Still empty: the notice gets an empty name and every other row the id's last nine
        // digits, for example id 12345678901 shows 345678901.
        if (TextUtils.isEmpty(name)) {
            // as the chat screen titles an unnamed conversation
            name = conversation.getType() == 3 ? "" : Long.toString(conversation.getId() % 1000000000);
        }
        return name;
    }

    /**
     * The controller's description of the last message, with the mention mark while a mention is
     * unread. A verification placeholder (timestamp Long.MAX_VALUE) shows its own text.
     */
    private CharSequence getDescription(Conversation conversation) {
        ChatEntry entry = conversation.getLastChatEntry();
        int type = conversation.getType();
        // The notice row skips this check and always goes through the description path below.
        if (type != 3 && entry != null && entry.getTimestamp() == Long.MAX_VALUE) {
            return entry.getText() == null ? "" : entry.getText();
        }
        if (entry != null) {
            // getDescriptionText needs both non-null
            if (entry.getName() == null) {
                // This writes into the shared entry object, so the empty strings stay on it for
                // any later reader too.
                entry.setName("");
            }
            if (entry.getText() == null) {
                entry.setText("");
            }
        }
        String description;
        // With a controller every type is described by it; without one the notice uses its stored
        // last message and other rows the entry's own description, or empty when there is no
        // entry.
        if (mController != null) {
            description = mController.getDescriptionText(conversation, entry, type);
        } else if (type == 3) {
            description = conversation.getLastMessage();
        } else {
            description = entry == null ? "" : entry.getDescriptionText();
        }
        if (description == null) {
            description = "";
        }
        // The mention mark applies to groups only and is put before the text.
        if (type == 0 && ConversationFragment.hasUnreadMention(conversation.getId())) {
            description = mContext.getString(R.string.conversation_has_mention) + description;
        }
        return description;
    }

    /**
     * Today "HH:mm", yesterday its word, this year month and day, before that the full date.
     */
    private String formatTime(ChatEntry entry) {
        // No time for a missing entry, a timestamp of zero or less, or the verification
        // placeholder.
        if (entry == null || entry.getTimestamp() <= 0 || entry.getTimestamp() == Long.MAX_VALUE) {
            return "";
        }
        // Worked case: 09:05 today gives "09:05"; 23:40 the day before gives the yesterday string;
        // an earlier day this year uses the month-day pattern; any earlier year uses the full
        // pattern.
        long millis = CommonMethod.getTimeMillis(entry.getTimestamp());
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);

        Calendar startOfToday = Calendar.getInstance();
        startOfToday.set(Calendar.HOUR_OF_DAY, 0);
        startOfToday.set(Calendar.MINUTE, 0);
        startOfToday.set(Calendar.SECOND, 0);
        startOfToday.set(Calendar.MILLISECOND, 0);
        long today = startOfToday.getTimeInMillis();
        // Stepping the same calendar back one day gives yesterday's midnight, so the yesterday
        // band runs from that instant up to today's midnight.
        startOfToday.add(Calendar.DAY_OF_MONTH, -1);
        long yesterday = startOfToday.getTimeInMillis();

        String pattern;
        if (millis >= today) {
            pattern = "HH:mm";
        } else if (millis >= yesterday) {
            return mContext.getString(R.string.conversation_time_yesterday);
        } else if (time.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            pattern = mContext.getString(R.string.conversation_date_format_month_day);
        } else {
            pattern = mContext.getString(R.string.conversation_date_format_full);
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    private void openConversation(Conversation conversation) {
        // The notice screen is started with no extras and without going through MainActivity.
        if (conversation.getType() == 3) {
            Intent intent = new Intent(mContext, GroupInfoNoticeActivity.class);
            startActivity(intent);
            return;
        }

        // The same path as a message notification: MainActivity clears the unread count and
        // starts the chat screen with these extras.
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setAction("conversation.start.action");
        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already in the task, clearing
        // the screens above it and delivering the intent to onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("conversation_name", getDisplayName(conversation));
        intent.putExtra("conversation_id", conversation.getId());
        // Anything that is not P2P is cast to Group to read its group type; group_join_time is
        // sent for both kinds.
        if (conversation instanceof P2P) {
            intent.putExtra("conversation_type", 1);
        } else {
            intent.putExtra("conversation_type", 0);
            intent.putExtra("group_type", ((Group) conversation).getGroupType());
        }
        intent.putExtra("group_join_time", conversation.getJoinTime());
        startActivity(intent);
    }

    private void startActivity(Intent intent) {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK; an
        // Activity context keeps the current task.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    private boolean confirmHide(final Conversation conversation) {
        // The dialog needs an Activity context and the hide path needs the controller; without
        // either the long click is not consumed and no dialog shows, so hideConversation can rely
        // on a non-null controller.
        if (!(mContext instanceof Activity) || mController == null) {
            return false;
        }
        String[] items = new String[] {mContext.getString(R.string.conversation_delete)};
        new AlertDialog.Builder(mContext)
                .setTitle(getDisplayName(conversation))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog has a single item, so which is not checked.
                        hideConversation(conversation);
                    }
                })
                .create()
                .show();
        return true;
    }

    /**
     * Hides the conversation until a newer message arrives (see ConversationController.isFilter).
     */
    private void hideConversation(Conversation conversation) {
        long id = conversation.getId();
        int type = conversation.getType();
        ChatEntry entry = conversation.getLastChatEntry();
        // A missing entry or a verification placeholder records auto id 0 in the filter.
        long autoId = entry != null && entry.getTimestamp() != Long.MAX_VALUE ? entry.getAutoID() : 0;
        DbgLog.d(TAG, "hide conversation " + id);
        // Before the controller drops the row, so a reload right after already filters it.
        CFilterConversationManager.getInstance().addFilter(id, type, CFilterConversation.FILTER_REASON_DEL, autoId);
        mController.hideConversation(id);
        // When the caller owns the list it is left untouched, so the row disappears only after the
        // owner reloads or edits that list and redraws.
        if (mOwnsData) {
            mData.remove(conversation);
            notifyDataSetChanged();
        }
    }

    private static final class ViewHolder {
        FrescoImageView ivLogo;
        TextView tvName;
        TextView tvMessage;
        TextView tvTime;
        BadgeView badgeUnread;
    }
}
