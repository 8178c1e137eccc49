/*
 * List adapter for comments, where each row shows the publisher's name and disease from the
 * ChatStorage user cache, an avatar bound through BitmapCache, the text, the date and a five-star
 * rating. setData swaps in a new list and redraws. setScrollState records whether the list is
 * moving, which is passed on to avatar binding, and rebinds the visible rows once scrolling stops.
 */
package com.lannozo.superapp4doctor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.Comment;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.ui.Contact.adapter.BaseContactAdapter;
import com.lannozo.superapp4doctor.utils.BitmapCache;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommentAdapter extends BaseContactAdapter {
    private Context mContext;
    private List<Comment> mComments;
    private LayoutInflater mLayoutInflater;
    private int mScrollState;
    private ChatStorage mChatStorage;
    private BitmapCache mBitmapCache;
    private SimpleDateFormat mDateFormat;

    public CommentAdapter(Context context, List<Comment> list, ChatStorage chatStorage) {
        mContext = context;
        // The list is kept as given, not copied, so the caller's changes show up on the next
        // redraw.
        mComments = list;
        mChatStorage = chatStorage;
        mLayoutInflater = LayoutInflater.from(mContext);
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        mBitmapCache = new BitmapCache();
    }

    public void setData(List<Comment> list) {
        mComments = list;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mComments.size();
    }

    @Override
    public Object getItem(int position) {
        return mComments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as IDs, so IDs change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.comment_listview_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mIvAvatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
            viewHolder.mTvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.mTvDisease = (TextView) convertView.findViewById(R.id.tv_disease);
            viewHolder.mTvContent = (TextView) convertView.findViewById(R.id.tv_comment_content);
            viewHolder.mTvPhase = (TextView) convertView.findViewById(R.id.tv_treatment_phase);
            viewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.mContainer = (LinearLayout) convertView.findViewById(R.id.ll_stars);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Comment comment = mComments.get(position);
        // The publisher must already be in the user cache; otherwise the row shows a blank name
        // and disease and the avatar is bound with a null path.
        User u = mChatStorage.getUserInCache(comment.getPublisher());
        if (u != null) {
            viewHolder.mTvName.setText(u.getNickname());
            UserCompany userCompany = u.getUserCompany();
            if (userCompany != null) {
                viewHolder.mTvDisease.setText(userCompany.getPatientDisease());
            } else {
                viewHolder.mTvDisease.setText("");
            }
            // The last argument is true whenever the list is not idle.
            mBitmapCache.bindImage(position, viewHolder.mIvAvatar, u.getLogoPath(),
                    mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        } else {
            viewHolder.mTvName.setText("");
            viewHolder.mTvDisease.setText("");
            mBitmapCache.bindImage(position, viewHolder.mIvAvatar, null, false);
        }
        viewHolder.mTvContent.setText(comment.getContent());
        // Update time is in seconds; the long multiplication turns it into milliseconds without
        // int overflow.
        Date date = new Date(comment.getUpdateTime() * 1000L);
        viewHolder.mTvTime.setText(mDateFormat.format(date));

        int star = comment.getLevel();
        // Recycled rows already hold five stars, so they are removed before rebuilding. Level 3
        // gives three light and two dark stars; a level of 0 or less gives all dark, and above 5
        // all light.
        viewHolder.mContainer.removeAllViews();
        for (int i = 0; i < 5; ++i) {
            ImageView image = new ImageView(mContext);
            image.setImageResource(i < star ? R.drawable.star_light : R.drawable.star_dark);
            viewHolder.mContainer.addView(image);
        }
        return convertView;
    }

    @Override
    public void setScrollState(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        // Rows bound while scrolling had their avatars bound with the scrolling flag set, so
        // stopping rebinds every visible row.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            view.invalidateViews();
        }
    }

    private class ViewHolder {
        private CircleImageView mIvAvatar;
        private TextView mTvName;
        private TextView mTvDisease;
        private TextView mTvContent;
        private TextView mTvPhase;
        private TextView mTvTime;
        private LinearLayout mContainer;
    }
}
