/*
 * Feeds a list of selectable people to a scrolling list view, each row showing a checkbox, name,
 * head image and optional nickname. The adapter keeps its own copy of the items, sorted by their
 * natural ordering, and both the constructor and setDataList replace that copy wholesale.
 * Selection lives in each item's checked flag, not in the views. The checkbox listener and the row
 * click both write that flag, and every rebinding of a row reads it back, so recycled rows show
 * the right state.
 */
package com.lannozo.superapp4doctor.ui.FunsManager.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.adapter.BaseListenScrollAdapter;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FunsMemberAdapter extends BaseListenScrollAdapter {

	private static final String TAG = FunsMemberAdapter.class.getSimpleName();

	private LayoutInflater mLayoutInflater;
	/**
	 * Owned copy of the caller's items, so sorting it does not reorder the caller's list.
	 */
	private List<FunsListItem> mDataList = new ArrayList<FunsListItem>();

	public FunsMemberAdapter(Context context, List<FunsListItem> arrDataList) {
		mLayoutInflater = LayoutInflater.from(context);
		mDataList.clear();
		mDataList.addAll(arrDataList);
		sortList(mDataList);
	}

	private void sortList(List<FunsListItem> list) {
		// Relies on FunsListItem being Comparable, and the order it defines is the order the rows
		// appear in.
		Collections.sort(list);
	}

	/**
	 * A null argument leaves the adapter empty, and the list is re-sorted before the view is told
	 * to redraw.
	 */
	public void setDataList(List<FunsListItem> funsListItems) {
		mDataList.clear();
		if (funsListItems != null) {
			mDataList.addAll(funsListItems);
		}
		sortList(mDataList);
		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		return mDataList != null ? mDataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mDataList != null ? mDataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the item's hashCode, so two equal items report the same id.
		return mDataList != null ? mDataList.get(position).hashCode() : 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position past the end returns the recycled view unchanged instead of throwing.
		if (mDataList.size() <= position) {
			return convertView;
		}
		getItemViewType(position);
		FunsListItem listItem = mDataList.get(position);

		convertView = getFunsPersonView(convertView, listItem, position);
		return convertView;

	}

	private View getFunsPersonView(View convertView, final FunsListItem listItem, final int pos) {

		PersonViewHolder personHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.funsmanager_listview_select_funs_item, null);
			personHolder = new PersonViewHolder();
			personHolder.mChkBoxSelect = (CheckBox) convertView
					.findViewById(R.id.btn_check);
			personHolder.mChkBoxSelect.setTag(pos);
			personHolder.mTvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			personHolder.mPersonIcon = (FrescoImageView) convertView
					.findViewById(R.id.item_image);
			personHolder.mMainLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_item_funs);
			personHolder.mRemarkName = (TextView) convertView
					.findViewById(R.id.tv_detail);
			convertView.setTag(personHolder);
		} else {
			personHolder = (PersonViewHolder) convertView.getTag();
			personHolder.mChkBoxSelect.setTag(pos);
		}

		if (personHolder != null) {
			// The listener is replaced before setChecked runs, so on a recycled row that call
			// writes to this row's item rather than to the item the row last showed.
			personHolder.mChkBoxSelect
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							listItem.setIsChecked(isChecked);
						}
					});
			personHolder.mChkBoxSelect.setChecked(listItem.isIsChecked());
			personHolder.mTvName.setText(listItem.getmPersonName());
			personHolder.mPersonIcon.setImageURI(listItem.getmPersonHeadUri());
			// Cleared first so a recycled row does not keep the previous person's nickname when
			// this item has none.
			personHolder.mRemarkName.setText("");
			String reMarkName = listItem.getmReMarkName();
			if (!TextUtils.isEmpty(reMarkName)) {
				reMarkName = "昵称：" + reMarkName;
				personHolder.mRemarkName.setText(reMarkName);
				personHolder.mRemarkName.setVisibility(View.VISIBLE);
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the stored flag and redraws all rows, and the rebind then pushes the
					// new state into the checkbox.
					listItem.setIsChecked(!listItem.isIsChecked());
					notifyDataSetChanged();
				}
			});

		}

		return convertView;
	}

	private final class PersonViewHolder {
		CheckBox mChkBoxSelect;
		FrescoImageView mPersonIcon;
		TextView mTvName;
		RelativeLayout mMainLayout;
		TextView mRemarkName;
	}
}
