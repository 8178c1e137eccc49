/*
 * Lists group chats sorted by the first letter of their names, with each row showing a locally
 * stored group logo, the group name and a divider. The list is sorted in place whenever it is set,
 * through the constructor or setData, and setData also refreshes the view. Lookup methods tolerate
 * a null list and positions past its end by returning 0 or null instead of throwing. Taps are
 * handled by each item's own click listener, set on the whole row.
 */
package com.lannozo.superapp4doctor.ui.Contact.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.adapter.BaseListenScrollAdapter;
import com.tencent.qhcommlib.utils.HanyuPinyinHelper;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;
import com.lannozo.superapp4doctor.utils.image.GroupLogoMaker;

import java.util.Collections;
import java.util.List;

/**
 * 群聊列表适配器
 */

public class GroupChatItemAdapter extends BaseListenScrollAdapter {

    private static final String TAG = GroupChatItemAdapter.class.getSimpleName();
    private List<GroupChatItem> mGroupChatList;
    private LayoutInflater mLayoutInflater = null;

    /**
     * The caller's list is sorted in place, so the caller sees the new order too.
     */
    public GroupChatItemAdapter(Context context, List<GroupChatItem> groupItemList) {
        mLayoutInflater = LayoutInflater.from(context);
        mGroupChatList = groupItemList;
        if (mGroupChatList != null) {
            Collections.sort(mGroupChatList);
        }
    }

    public void setData(List<GroupChatItem> list) {
        mGroupChatList = list;
        if (mGroupChatList != null) {
            Collections.sort(mGroupChatList);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows rather than failing.
        return (mGroupChatList == null || mGroupChatList.isEmpty()) ? 0 : mGroupChatList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing.
        return (mGroupChatList == null || mGroupChatList.isEmpty() || position >= mGroupChatList.size()) ? null : mGroupChatList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are group uins, with 0 for a missing list or an out-of-range position.
        return (mGroupChatList == null || mGroupChatList.isEmpty() || position >= mGroupChatList.size()) ? 0 : mGroupChatList.get(position).uin;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.contacts_groupchat_item_layout, parent, false);
            holder = new ViewHolder();
            holder.ivGroupChatIcon = (FrescoImageView) view.findViewById(R.id.item_image);
            holder.tvGroupChatName = (TextView) view.findViewById(R.id.tv_name);
            holder.mDivider = view.findViewById(R.id.divider);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Same bounds guard as getItem, so a list that shrank before this call leaves the row
        // unbound instead of throwing.
        if (mGroupChatList != null && mGroupChatList.size() > position) {
            GroupChatItem groupItem = mGroupChatList.get(position);
            if(GroupLogoMaker.isGroupLogoExist(groupItem.uin)) {
                String strUri = "file://" + GroupLogoMaker.getGroupLogo(groupItem.uin);
                holder.ivGroupChatIcon.setImageURI(Uri.parse(strUri));
            } else {
                holder.ivGroupChatIcon.setImageURI((Uri) null);
            }
            holder.tvGroupChatName.setText(groupItem.groupChatName);
            // The first row has no divider above it.
            holder.mDivider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            if(groupItem.itemOnClick != null){
                view.setOnClickListener(groupItem.itemOnClick);
            }
        }
        return view;
    }

    private boolean isAlphabetic(char value) {
        return (value >= 'a' && value <= 'z') || (value >= 'A' && value <= 'Z');
    }

    class ViewHolder {
        public FrescoImageView ivGroupChatIcon;
        public TextView tvGroupChatName;
        public View mDivider;
    }

    /**
     * equals and hashCode use only uin, while ordering uses the name, so two groups with the same
     * first letter compare as 0 without being equal.
     */
    public static class GroupChatItem implements Comparable<GroupChatItem> {
        public int groupType;
        public long uin;
        public String groupChatName;
        public View.OnClickListener itemOnClick;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GroupChatItem that = (GroupChatItem) o;
            if (uin != that.uin) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return (int) (uin ^ (uin >>> 32));
        }

        @Override
        public int compareTo(GroupChatItem groupChatItemlhs) {
            String lhs = this.groupChatName;
            String rhs = groupChatItemlhs.groupChatName;
            int result = 0;
            char charLhs = HanyuPinyinHelper.getInstance().getFirstLetterUpperCase(lhs);
            char charRhs = HanyuPinyinHelper.getInstance().getFirstLetterUpperCase(rhs);
            if (!HanyuPinyinHelper.getInstance().isAlphabetic(charLhs) && HanyuPinyinHelper.getInstance().isAlphabetic(charRhs)) {
                result = 1;
            } else if (HanyuPinyinHelper.getInstance().isAlphabetic(charLhs) && !HanyuPinyinHelper.getInstance().isAlphabetic(charRhs)) {
                result = -1;
            } else if (charLhs > charRhs) {
                result = 1;
            } else if (charLhs < charRhs) {
                result = -1;
            }
            return result;
        }
    }
}
