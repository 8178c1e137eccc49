/*
 * Shows the people whose names match a typed search string, with a name, head image and optional
 * nickname on each row. The constructor stores the full candidate list, while the visible list
 * starts empty and is filled only when the Filter from getFilter runs. performFiltering builds a
 * fresh list of matches on a worker thread. publishResults then swaps that list in as the visible
 * one and redraws, so a search never changes the candidate list.
 */
package com.lannozo.superapp4doctor.ui.FunsManager.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.model.Contact.ContactAbstract;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchFunsResultAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater mLayoutInflater;
	/**
	 * Rows currently displayed; this list stays empty until the first filter result is published.
	 */
	private List<FunsListItem> mList = new ArrayList<FunsListItem>();
	private Filter mFilter;
	/**
	 * Every candidate given to the constructor; searches read from it and never modify it.
	 */
	private List<FunsListItem> mOriList = new ArrayList<FunsListItem>();
	private Comparator<User> mComparator = new Comparator<User>() {
		@Override
		public int compare(User lhs, User rhs) {
			return rhs.getUserType() - lhs.getUserType();
		}
	};

	public SearchFunsResultAdapter(Context context, List<FunsListItem> groupFunsListItems) {
		mOriList.addAll(groupFunsListItems);
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void sortList(List<ContactAbstract> list) {
		Collections.sort(list);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		FunsListItem person = mList.get(position);
		// The id is the hash of the user id string, so each row is identified by its user rather
		// than by its position.
		return person.getmUserId().hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// Out-of-range positions yield null instead of throwing.
		if (mList.size() <= position) {
			return null;
		}
		FunsListItem listItem = mList.get(position);

		return getFunsPersonView(convertView, listItem);

	}


	private View getFunsPersonView(View convertView, FunsListItem listItem) {
		PersonViewHolder personHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.funsmanager_listview_group_funs_item, null);
			personHolder = new PersonViewHolder();
			personHolder.mTvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			personHolder.mPersonIcon = (FrescoImageView) convertView
					.findViewById(R.id.item_image);
			personHolder.mRemarkName = (TextView) convertView
					.findViewById(R.id.tv_detail);
			convertView.setTag(personHolder);
		} else {
			personHolder = (PersonViewHolder) convertView.getTag();
		}

		if (personHolder != null) {
			personHolder.mTvName.setText(listItem.getmPersonName());
			personHolder.mPersonIcon
					.setImageURI(listItem.getmPersonHeadUri());
			// Reset so a recycled row never shows the nickname of the person it showed before.
			personHolder.mRemarkName.setText("");
			String reMarkName = listItem.getmReMarkName();
			if (!TextUtils.isEmpty(reMarkName)) {
				reMarkName = "昵称：" + reMarkName;
				personHolder.mRemarkName.setText(reMarkName);
				personHolder.mRemarkName.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		// The filter is created once and reused, so every call returns the same instance.
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Matching ignores case: the query and each name are both lower-cased with the
					// default locale, then tested with contains. For example, the query "al"
					// matches the name "Alice".
					CharSequence lowerString = constraint.toString()
							.toLowerCase();
					FilterResults newFilterResults = new FilterResults();
					// Results are collected in a new list, which values points at.
					List<FunsListItem> results = new ArrayList<FunsListItem>();
					// An empty query gives zero results, so clearing the search box empties the
					// list rather than showing everyone.
					if (lowerString.length() > 0) {
						for (int i = 0; i < mOriList.size(); i++) {
							if (mOriList.get(i).getmPersonName().toLowerCase()
									.contains(lowerString)) {
								results.add(mOriList.get(i));
							}
						}
					}
					newFilterResults.count = results.size();
					newFilterResults.values = results;
					return newFilterResults;
				}

				@Override
				protected void publishResults(
						CharSequence charSequence,
						FilterResults filterResults) {
					// The results replace mList here, then the list is redrawn.
					mList = (List<FunsListItem>) filterResults.values;
					SearchFunsResultAdapter.this.notifyDataSetChanged();
				}
			};
		}
		return mFilter;
	}

	private final class PersonViewHolder {
		FrescoImageView mPersonIcon;
		TextView mTvName;
		TextView mRemarkName;
	}
}
