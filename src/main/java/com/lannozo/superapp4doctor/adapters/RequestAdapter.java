/*
 * Lists requests as rows with an image, name, detail, and either an agree button or a result
 * label. The adapter itself is the click listener for each row's agree button and row area. Each
 * of those views carries its row position in its tag, refreshed on every bind. onClick dispatches
 * by view id to the OnClickItemListener with that position.
 */
package com.lannozo.superapp4doctor.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.List;

public class RequestAdapter extends BaseAdapter implements View.OnClickListener {
	private Context mContext;
	/**
	 * The caller's list is kept by reference; positions passed to the listener index into it.
	 */
	private List<Item> mItemList;
	private OnClickItemListener mListener;

	public static final int REQUEST_STATE_WAIT = 0;
	public static final int REQUEST_STATE_AGREE = 1;
	public static final int REQUEST_STATE_DENY = 2;

	public RequestAdapter(Context context, List<Item> list,
			OnClickItemListener listener) {
		mContext = context;
		mItemList = list;
		mListener = listener;
	}

	public int getCount() {
		return mItemList.size();
	}

	public Object getItem(int position) {
		return mItemList.get(position);
	}

	public long getItemId(int position) {
		// The item id is the position, not Item.getId.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_request_item, parent,
					false);

			viewHolder = new ViewHolder();
			viewHolder.imageView = (FrescoImageView) convertView
					.findViewById(R.id.item_image);
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.tvDetail = (TextView) convertView
					.findViewById(R.id.tv_detail);
			viewHolder.btnAgree = (Button) convertView
					.findViewById(R.id.btn_agree);
			// The position is stored as a boxed Integer, which onClick unboxes.
			viewHolder.btnAgree.setTag(position);
			viewHolder.btnAgree.setOnClickListener(this);
			viewHolder.tvState = (TextView) convertView
					.findViewById(R.id.tv_already_agreed);
			viewHolder.tvItem = convertView.findViewById(R.id.rl_item_contact);
			viewHolder.tvItem.setTag(position);
			viewHolder.tvItem.setOnClickListener(this);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled row must get the new position, or its clicks would report the row it was
			// first inflated for.
			viewHolder.tvItem.setTag(position);
			viewHolder.btnAgree.setTag(position);
		}

		setViewHolder(viewHolder, position);

		return convertView;
	}
	
	private void setViewHolder(ViewHolder viewHolder, int position) {
		Item item = mItemList.get(position);
		if (item.getImageUri() != null) {
			viewHolder.imageView.setImageURI(item.getImageUri());
		}
		viewHolder.tvName.setText(item.getName());
		viewHolder.tvDetail.setText(item.getDetail());
		// DENY shows the ignored label and AGREE shows the agreed label. Every other state,
		// including WAIT, shows the agree button and hides the label. For example, state 0 gives a
		// visible button, and state 2 gives a hidden button with the label showing.
		if (item.getState() == RequestAdapter.REQUEST_STATE_DENY) {
			viewHolder.btnAgree.setVisibility(View.GONE);
			viewHolder.tvState.setText(mContext.getResources().getString(
					R.string.ignored));
			viewHolder.tvState.setVisibility(View.VISIBLE);
		} else if (item.getState() == RequestAdapter.REQUEST_STATE_AGREE) {
			viewHolder.btnAgree.setVisibility(View.GONE);
			viewHolder.tvState.setText(mContext.getResources().getString(
					R.string.agreed));
			viewHolder.tvState.setVisibility(View.VISIBLE);
		} else {
			viewHolder.btnAgree.setVisibility(View.VISIBLE);
			viewHolder.tvState.setVisibility(View.GONE);
		}
	}

	class ViewHolder {
		FrescoImageView imageView;
		TextView tvName;
		TextView tvDetail;
		Button btnAgree;
		TextView tvState;
		View tvItem;
	}

	public static class Item {
		private long mId;
		private Uri mImageUri;
		private String mName;
		private String mDetail;
		private int mState; // 1表示同意,2表示拒绝
		/**
		 * An opaque payload the caller can attach to an item; the adapter never reads it.
		 */
		private Object mContext;

		public void setId(long id) {
			mId = id;
		}

		public long getId() {
			return mId;
		}

		public void setImageUri(Uri uri) {
			mImageUri = uri;
		}

		public Uri getImageUri() {
			return mImageUri;
		}

		public void setName(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		public void setDetail(String detail) {
			mDetail = detail;
		}

		public String getDetail() {
			return mDetail;
		}

		public void setState(int state) {
			mState = state;
		}

		public int getState() {
			return mState;
		}

		public void setContext(Object context) {
			mContext = context;
		}

		public Object getContext() {
			return mContext;
		}
	}

	/**
	 * Callbacks receive only the row position; the caller resolves the item, for example through
	 * getItem.
	 */
	public static interface OnClickItemListener {
		public void onClickAgree(int position);

		public void onClickItem(int position);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_agree:
			// With no listener, clicks are ignored.
			if (mListener != null) {
				int position = (Integer) view.getTag();
				mListener.onClickAgree(position);
			}
			break;
		case R.id.rl_item_contact:
			if (mListener != null) {
				int position = (Integer) view.getTag();
				mListener.onClickItem(position);
			}
			break;
		default:
			break;
		}
	}
}
