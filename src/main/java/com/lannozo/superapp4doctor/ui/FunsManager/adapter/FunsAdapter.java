/*
 * Feeds a ListView with a mixed list of group, label and person rows described by FunsListItem.
 * The constructor and setDataList copy the caller's items into the adapter's own list and sort it
 * with FunsListItem.compareTo, so row order follows that comparison rather than the input order.
 * getView picks a row layout from the item's type. It reuses convertView and a per-type view
 * holder kept in the view's tag.
 */
package com.lannozo.superapp4doctor.ui.FunsManager.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.adapter.BaseListenScrollAdapter;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FunsAdapter extends BaseListenScrollAdapter {
    private static final String TAG = FunsAdapter.class.getSimpleName();
    /**
     * Adapter-owned copy of the rows. Later changes to the caller's list are not seen until
     * setDataList is called again.
     */
    private List<FunsListItem> mDataList = new ArrayList<FunsListItem>();
    private LayoutInflater mLayoutInflater;

    public FunsAdapter(Context context, List<FunsListItem> arrDataList) {

        mLayoutInflater = LayoutInflater.from(context);
        mDataList.clear();
        // arrDataList must be non-null here, since addAll throws on null. setDataList is the path
        // that accepts null.
        mDataList.addAll(arrDataList);
        sortList(mDataList);
    }

    private void sortList(List<FunsListItem> dataList) {
        Collections.sort(dataList);
    }

    /**
     * Replaces the rows, and a null argument leaves the adapter empty. notifyDataSetChanged then
     * makes the ListView rebuild its visible rows.
     */
    public void setDataList(List<FunsListItem> dataList) {
        mDataList.clear();
        if (dataList != null) {
            mDataList.addAll(dataList);
        }
        sortList(mDataList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int nRet;
        // Positions inside the list report the item's own type code. Anything else falls back to
        // the base class.
        if (mDataList != null && position < mDataList.size()) {
            FunsListItem item = mDataList.get(position);
            nRet = item.getType();
        } else {
            nRet = super.getItemViewType(position);
        }
        return nRet;
    }

    @Override
    public int getViewTypeCount() {
        // This count must exceed every value getItemViewType returns. TYPE_COUNT is 3 for types 0,
        // 1 and 2, so the ListView keeps a separate recycle pool per type.
        return FunsListItem.TYPE_COUNT;
    }

    @Override
    public int getCount() {
        if (mDataList != null) {
            return mDataList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        if (mDataList != null) {
            return mDataList.get(i);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        if (mDataList != null) {
            // Ids come from FunsListItem.hashCode, so items with the same hash share an id.
            return mDataList.get(i).hashCode();
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // A position at or past the end returns null.
        if (mDataList.size() > position) {
            int nType = getItemViewType(position);
            FunsListItem item = mDataList.get(position);
            // The ListView recycles views per view type, so the convertView handed to each builder
            // was produced by that same builder. Its tag therefore holds the matching holder
            // class.
            switch (nType) {
                case FunsListItem.TYPE_GROUP:
                    view = getFunsGroupView(convertView, item);
                    break;
                case FunsListItem.TYPE_LABEL:
                    view = getFunsLabelView(convertView, item);
                    // Label rows are disabled after binding.
                    view.setEnabled(false);
                    break;
                case FunsListItem.TYPE_PERSON:
                    view = getFunsPersonView(convertView, item);
                    break;
                default:
                    // An unknown type returns the recycled view unchanged, which may be null.
                    view = convertView;
                    break;
            }
        }
        return view;
    }

    private View getFunsGroupView(View view, FunsListItem listItem) {
        View nRet = null;
        GroupViewHolder holder;
        if (view == null) {
            // Inflated without a parent. The holder saved in the tag lets reused views skip
            // findViewById.
            nRet = mLayoutInflater.inflate(R.layout.funsmanager_listview_funs_group_item, null);
            holder = new GroupViewHolder();
            holder.mTvName = (TextView) nRet.findViewById(R.id.iv_group_name);
            holder.mGroupCount = (TextView) nRet.findViewById(R.id.tv_group_member_count);
            nRet.setTag(holder);
        } else {
            nRet = view;
            holder = (GroupViewHolder) nRet.getTag();
        }
        if (holder != null) {
            holder.mTvName.setText(listItem.getmGroupName());
            // Shown as the count followed by " 人", for example 12 becomes "12 人".
            holder.mGroupCount.setText(listItem.getmGroupCount() + " 人");
        }
        return nRet;
    }

    private View getFunsLabelView(View view, FunsListItem listItem) {
        View nRet = null;
        LabelViewHolder holder;
        if (view == null) {
            nRet = mLayoutInflater.inflate(R.layout.funsmanager_listview_funs_label_item, null);
            holder = new LabelViewHolder();
            holder.mTvSection = (TextView) nRet.findViewById(R.id.tv_section);
            nRet.setTag(holder);
        } else {
            nRet = view;
            holder = (LabelViewHolder) nRet.getTag();
        }
        if (holder != null) {
            holder.mTvSection.setText(listItem.getmLabel());
        }
        return nRet;
    }

    private View getFunsPersonView(View view, FunsListItem listItem) {
        View nRet = null;
        PersonViewHolder holder;
        if (view == null) {
            nRet = mLayoutInflater.inflate(R.layout.funsmanager_listview_group_funs_item, null);
            holder = new PersonViewHolder();
            holder.mTvName = (TextView) nRet.findViewById(R.id.tv_name);
            holder.mPersonIcon = (FrescoImageView) nRet.findViewById(R.id.item_image);
            holder.mRemarkName = (TextView) nRet.findViewById(R.id.tv_detail);
            nRet.setTag(holder);
        } else {
            nRet = view;
            holder = (PersonViewHolder) nRet.getTag();
        }
        if (holder != null) {
            holder.mTvName.setText(listItem.getmPersonName());
            holder.mPersonIcon.setImageURI(listItem.getmPersonHeadUri());
            // Cleared first because a recycled view may still show the previous row's remark. A
            // non-empty remark gets the 昵称： prefix, so "abc" shows as "昵称：abc", and the view is
            // made visible.
            holder.mRemarkName.setText("");
            String remark = listItem.getmReMarkName();
            if (!TextUtils.isEmpty(remark)) {
                remark = "昵称：" + remark;
                holder.mRemarkName.setText(remark);
                holder.mRemarkName.setVisibility(View.VISIBLE);
            }
        }
        return nRet;
    }

    /**
     * Holders cache the child views of one row layout, with one holder class per item type.
     */
    private final class PersonViewHolder {
        TextView mTvName;
        FrescoImageView mPersonIcon;
        TextView mRemarkName;
    }

    private final class GroupViewHolder {
        TextView mTvName;
        TextView mGroupCount;
    }

    private final class LabelViewHolder {
        TextView mTvSection;
    }

}
