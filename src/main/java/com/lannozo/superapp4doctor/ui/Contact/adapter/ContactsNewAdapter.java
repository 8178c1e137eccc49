/*
 * Shows a caller-supplied list of incoming contact requests in a ListView, one row per Item. Each
 * row shows the nickname, the avatar, an optional request message, and either an accept button
 * wired to the item's own listener or an "accepted" label. Row views are recycled through a
 * ViewHolder kept in the view's tag, so every bind sets each child's state again.
 */
package com.lannozo.superapp4doctor.ui.Contact.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;

import java.util.List;

public class ContactsNewAdapter extends BaseAdapter {
    private Context mContext;
    private List<Item> mItemList;

    /**
     * The list is kept by reference, so the caller and the adapter share the same list object.
     */
    public ContactsNewAdapter(Context context, List<Item> list) {
        mContext = context;
        mItemList = list;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the items' uin values, so click callbacks that receive an id get the uin.
        return mItemList.get(position).uin;
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated and looked up only once, for a fresh row; recycled rows reuse the
        // cached holder.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.new_contracts_item, parent, false);
            holder.ivUserIcon = (ImageView) convertView.findViewById(R.id.image);
            holder.tvNickName = (TextView) convertView.findViewById(R.id.name);
            holder.tvReqWords = (TextView) convertView.findViewById(R.id.words);
            holder.btnAccept = (Button) convertView.findViewById(R.id.accept);
            holder.tvAccepted = (TextView) convertView.findViewById(R.id.accepted);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Item item = mItemList.get(position);
        holder.tvNickName.setText(item.nickName);
        // Both branches set visibility because a recycled row may still show the previous item's
        // message state.
        if (item.reqWords != null) {
            holder.tvReqWords.setVisibility(View.VISIBLE);
            holder.tvReqWords.setText(item.reqWords);
        } else {
            holder.tvReqWords.setVisibility(View.GONE);
        }
//      接受用户申请
        if (item.isAccepted) {
            holder.btnAccept.setVisibility(View.GONE);
            holder.tvAccepted.setVisibility(View.VISIBLE);
        } else {
            // The listener is attached only while the button is visible; for accepted items the
            // button is hidden.
            holder.btnAccept.setVisibility(View.VISIBLE);
            holder.tvAccepted.setVisibility(View.GONE);
            holder.btnAccept.setOnClickListener(item.acceptOnClick);
        }
        holder.ivUserIcon.setImageURI(item.imgUri);
        return convertView;
    }

    class ViewHolder {
        public ImageView ivUserIcon;
        public TextView tvNickName;
        public TextView tvReqWords;
        public Button btnAccept;
        public TextView tvAccepted;
    }

    /**
     * Plain data holder filled by the caller: a null reqWords hides the message line, and
     * acceptOnClick runs when the accept button is tapped.
     */
    public static class Item {
        public String strToken;
        public long uin;
        public String nickName;
        public String reqWords;
        public Uri imgUri;
        public boolean isAccepted;
        public View.OnClickListener acceptOnClick;
    }

}
