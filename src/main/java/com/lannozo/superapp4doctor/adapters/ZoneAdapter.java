/*
 * Lists zones in rows showing each zone's name, its description and an arrow only when it has
 * sub-zones. Each row's position is stored as the tag of its clickable layout. A click on that
 * layout reads the tag back and passes the position to an OnSelectAddressListener.
 */
package com.lannozo.superapp4doctor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ZoneItem;

import java.util.List;

public class ZoneAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * The caller's list itself is stored here, so later changes to that list show up here after
     * the view is refreshed.
     */
    private List<ZoneItem> mItemList;

    private Context mContext;

    private OnSelectAddressListener mListener;

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnSelectAddressListener {
        void onSelectAddress(int position);
    }

    public ZoneAdapter(Context context, List<ZoneItem> items, OnSelectAddressListener listener) {
        mContext = context;
        mItemList = items;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_zone, parent, false);
            holder = new ViewHolder();
            holder.mLayout = convertView.findViewById(R.id.layout_item);
            // The position is set as a tag so the one shared click handler can tell rows apart.
            holder.mLayout.setTag(position);
            holder.mLayout.setOnClickListener(this);
            holder.mTVZone = (TextView) convertView.findViewById(R.id.zone);
            holder.mImageArrowRight = (ImageView) convertView.findViewById(R.id.ic_right_arrow);
            holder.mTVDesc = (TextView) convertView.findViewById(R.id.desc);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row still carries the position it had before, so the tag must be reset
            // here or a click would report the wrong zone.
            holder.mLayout.setTag(position);
        }

        setViewHolder(holder, mItemList.get(position));
        return convertView;
    }

    private void setViewHolder(ViewHolder holder, ZoneItem item) {
        holder.mTVZone.setText(item.getZone());
        // Both branches are needed because a recycled row may still show the arrow from an earlier
        // zone.
        if (item.hasSubZone()) {
            holder.mImageArrowRight.setVisibility(View.VISIBLE);
        } else {
            holder.mImageArrowRight.setVisibility(View.GONE);
        }
        holder.mTVDesc.setText(item.getDescription());
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the row layout are handled. Without a listener, the click is ignored.
        switch (v.getId()) {
            case R.id.layout_item:
                if (mListener != null) {
                    int position = (Integer) (v.getTag());
                    mListener.onSelectAddress(position);
                }
                break;
        }
    }

    private class ViewHolder {
        View mLayout;
        TextView mTVZone;
        ImageView mImageArrowRight;
        TextView mTVDesc;
    }
}
