/*
 * Shows contacts for a search screen in two modes. In history mode it shows a sorted copy of the
 * given list under a single search-history header, and filtering leaves those rows unchanged. In
 * search mode the rows start empty. getFilter builds a new sorted list of contacts whose display
 * name contains the query, ignoring case, and publishResults swaps it in. Section headers appear
 * at row 0 and wherever the contact type differs from the row above.
 */
package com.lannozo.superapp4doctor.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.model.Contact.ContactAbstract;
import com.lannozo.superapp4doctor.ui.Contact.adapter.BaseContactAdapter;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchResultAdapter extends BaseContactAdapter implements
		Filterable {
	/**
	 * mList holds the rows on screen; mOriList is the source list that filtering scans.
	 */
	private List<ContactAbstract> mList;
	private List<ContactAbstract> mOriList;

	private LayoutInflater mLayoutInflater;
	private Filter mFilter;
	private int mScrollState;

	private boolean mIsSearchHistory;
	private Uri mDefaultHeadUri;
    private Comparator<User> mComparator = new Comparator<User>() {

        @Override
        public int compare(User lhs, User rhs) {

            return rhs.getUserType() - lhs.getUserType();
        }
    };

	public SearchResultAdapter(Context context, List<ContactAbstract> list,
			boolean isSearchHistory) {
		if (list != null) {
			mOriList = list;
			mList = new ArrayList<ContactAbstract>();
			mIsSearchHistory = isSearchHistory;
			// History mode shows a sorted copy, so sorting never reorders the caller's list;
			// search mode shows nothing until a filter publishes.
			if (isSearchHistory) {
				mList.addAll(list);
				sortList(mList);
			}
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

        // The default avatar is addressed as a res: URI built from its drawable id, so the image
        // view loads it like any other URI.
        mDefaultHeadUri = new Uri.Builder().scheme("res")
                .path(String.valueOf(R.drawable.default_head_normal))
                .build();
	}

	/**
	 * In search mode only the filter source is replaced; the visible rows stay until the next
	 * filter run.
	 */
	public void setList(List<ContactAbstract> list, boolean isSearchHistory) {
		if (list != null) {
			mOriList = list;
			mIsSearchHistory = isSearchHistory;
			if (isSearchHistory) {
				mList.clear();
				mList.addAll(list);
				sortList(mList);
			}
			notifyDataSetChanged();
		}
	}

	private void sortList(List<ContactAbstract> list) {
		// Sorts by ContactAbstract's natural ordering.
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
		return mList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.search_result_listview_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.mIvAvatar = (FrescoImageView) convertView
					.findViewById(R.id.iv_avatar);
			viewHolder.mTvSection = (TextView) convertView
					.findViewById(R.id.tv_section);
			viewHolder.mTvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.mTvDetail = (TextView) convertView
					.findViewById(R.id.tv_detail);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (position >= mList.size()) {
			return null;
		}

		// Stays true unless the contact's own logo is set. In that case the default head below is
		// skipped; a null contact also gets the default head.
		boolean defaultLogoExists = true;
		ContactAbstract iContact = mList.get(position);
		if (iContact != null) {
			if (User.isLogoExist(iContact.getId())) {
				viewHolder.mIvAvatar.setImageURI(User.getLogoUri(iContact
						.getId()));
				defaultLogoExists = false;
			}

			viewHolder.mTvName.setText(iContact.getmDisplayName());

			// contact type 1: doctor, 0: patient
			if (mIsSearchHistory) {
				if (iContact.getmContactType() == 1) {
					viewHolder.mTvDetail.setText(R.string.contact_doctor);
				} else if (iContact.getmContactType() == 0) {
					viewHolder.mTvDetail.setText(R.string.contact_patient);
				}
			} else {
				// In search mode the detail line is the hospital for doctors and the disease for
				// patients, and it is empty when no company data exists.
				UserCompany userCompany = iContact.getUserCompany();
				if (userCompany != null) {
					if (iContact.getmContactType() == 1) {
						viewHolder.mTvDetail.setText(userCompany
								.getDoctorHospital());
					} else if (iContact.getmContactType() == 0) {
						viewHolder.mTvDetail.setText(userCompany
								.getPatientDisease());
					}
				} else {
					viewHolder.mTvDetail.setText("");
				}
			}

			setSectionTv(position, viewHolder, iContact);
		}

		if (defaultLogoExists) {
			viewHolder.mIvAvatar.setImageURI(mDefaultHeadUri);
		}

		return convertView;
	}

	class ViewHolder {
		FrescoImageView mIvAvatar;
		TextView mTvName;
		TextView mTvDetail;
		TextView mTvSection;
	}

	/**
	 * Example in search mode with types [1, 1, 0]: row 0 shows the doctor header, row 1 shows
	 * none, and row 2 shows the patient header. In history mode only row 0 shows a header.
	 */
	private void setSectionTv(int position, ViewHolder viewHolder,
			ContactAbstract contact) {
		if (position == 0) {
			viewHolder.mTvSection.setVisibility(View.VISIBLE);
			if (mIsSearchHistory) {
				viewHolder.mTvSection.setText(R.string.search_history);
			} else {
				if (contact.getmContactType() == 1) {
					viewHolder.mTvSection.setText(R.string.contact_doctor);
				} else if (contact.getmContactType() == 0) {
					viewHolder.mTvSection.setText(R.string.contact_patient);
				}
			}
		} else {
			if (mIsSearchHistory) {
				viewHolder.mTvSection.setVisibility(View.GONE);
			} else {
				if (mList.get(position).getmContactType() != mList.get(
						position - 1).getmContactType()) {
					viewHolder.mTvSection.setVisibility(View.VISIBLE);
					if (contact.getmContactType() == 1) {
						viewHolder.mTvSection.setText(R.string.contact_doctor);
					} else if (contact.getmContactType() == 0) {
						viewHolder.mTvSection.setText(R.string.contact_patient);
					}
				} else {
					viewHolder.mTvSection.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public Filter getFilter() {

		if (mFilter == null) {
			mFilter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence prefix) {
					// The query is lowercased, and each name is lowercased before matching, so
					// "Li" matches "Alice".
					CharSequence prefixString = prefix.toString().toLowerCase();
					FilterResults newFilterResults = new FilterResults();
					List<ContactAbstract> list = new ArrayList<ContactAbstract>();
					// An empty prefix adds no matches; history mode keeps its rows.
					if (!mIsSearchHistory && prefix.length() > 0) {
						// performFiltering runs on the Filter's worker thread; mList is replaced
						// only in publishResults on the UI thread.
						for (int i = 0; i < mOriList.size(); i++) {
							if (mOriList.get(i).getmDisplayName().toLowerCase()
									.contains(prefixString)) {
								list.add(mOriList.get(i));
							}
						}
					}
					if (!mIsSearchHistory) {
						sortList(list);
					}
					newFilterResults.count = list.size();
					// Results are a new list that publishResults shows; none in history mode.
					newFilterResults.values = mIsSearchHistory ? null : list;
					return newFilterResults;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence prefix,
						FilterResults newFilterResults) {
					// A null result, as in history mode, keeps the current rows but still triggers
					// a redraw.
					if (newFilterResults.values != null) {
						mList = (List<ContactAbstract>) newFilterResults.values;
					}
					notifyDataSetChanged();
				}
			};
		}
		return mFilter;
	}

	@Override
	public void setScrollState(AbsListView view, int scrollState) {
		mScrollState = scrollState;

		// When scrolling stops, all visible rows are redrawn.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			view.invalidateViews();
		}
	}
}
