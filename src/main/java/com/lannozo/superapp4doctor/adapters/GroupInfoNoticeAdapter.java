/*
 * Shows join-group applications as list rows, with the applicant name, the group name, a manage
 * icon or a result label depending on status, the applicant's avatar and an unread red dot.
 * Tapping the row or the manage icon opens JoinGroupApplicationDetailActivity with the applicant,
 * group, object id and status as extras. On the first tap of an unread application it flips the
 * in-memory read flag and queues a low-priority TaskScheduler task that records the read mark
 * through ChatStorageWrapper.
 */
package com.lannozo.superapp4doctor.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.JoinGroupApplication;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.ui.chatting.JoinGroupApplicationDetailActivity;
import com.lannozo.superapp4doctor.utils.scheduler.SchedulerTask;
import com.lannozo.superapp4doctor.utils.scheduler.TaskScheduler;

import java.util.List;

public class GroupInfoNoticeAdapter extends BaseAdapter {

    /**
     * The caller's list is kept by reference, not copied, so changes the caller makes show up
     * after notifyDataSetChanged.
     */
    private List<JoinGroupApplication> mItemList;
    private Context mContext;

    /**
     * Caches the row's child views in the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder {
        public ImageView ivUserIcon;
        public TextView tvNickName;
        public TextView tvAction;
        public ImageView ivManageApplication;
        public TextView tvAccepted;
        public RelativeLayout layoutNoticeInfo;
        public ImageView ivRedDot;
    }


    public GroupInfoNoticeAdapter(Context context, List<JoinGroupApplication> li) {
        super();
        this.mContext = context;
        this.mItemList = li;
    }

    @Override
    public int getCount() {

        return mItemList.size();
    }

    @Override
    public long getItemId(int position) {

        // The id comes from the application's object id, so it identifies the record rather than
        // the row position.
        return mItemList.get(position).getObjectId();
    }

    @Override
    public Object getItem(int position) {

        return mItemList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with attachToRoot false lets the layout params resolve against the
            // list while the ListView does the attaching.
            convertView = inflater.inflate(R.layout.group_info_notice_item,
                    parent, false);
            viewHolder.ivUserIcon = (ImageView) convertView
                    .findViewById(R.id.image);
            viewHolder.tvNickName = (TextView) convertView
                    .findViewById(R.id.name);
            viewHolder.tvAction = (TextView) convertView
                    .findViewById(R.id.action);
            viewHolder.ivManageApplication = (ImageView) convertView
                    .findViewById(R.id.manage);
            viewHolder.tvAccepted = (TextView) convertView
                    .findViewById(R.id.accepted);
            viewHolder.layoutNoticeInfo = (RelativeLayout) convertView.findViewById(R.id.notice_layout);
            viewHolder.ivRedDot = (ImageView) convertView.findViewById(R.id.red_dot);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Declared final so the click listener below can capture the application shown in this
        // row.
        final JoinGroupApplication joinGroupApplication = mItemList.get(position);

        // A null or empty applicant name falls back to a fixed placeholder text.
        if (joinGroupApplication.getApplicantName() != null && !joinGroupApplication.getApplicantName().equals("")) {
            viewHolder.tvNickName.setText(joinGroupApplication.getApplicantName());
        } else {
            viewHolder.tvNickName.setText("新人");
        }

        viewHolder.tvAction.setText("申请加入群 " + joinGroupApplication.getGroupName());

        // 3: pending, 0/1: accepted, 2: rejected
        if (joinGroupApplication.getStatus() == 3) {
            viewHolder.ivManageApplication.setVisibility(View.VISIBLE);
            viewHolder.tvAccepted.setVisibility(View.GONE);
        } else if (joinGroupApplication.getStatus() == 1
                || joinGroupApplication.getStatus() == 0) {
            viewHolder.ivManageApplication.setVisibility(View.GONE);
            viewHolder.tvAccepted.setText(R.string.accepted);
            viewHolder.tvAccepted.setVisibility(View.VISIBLE);
        } else if (joinGroupApplication.getStatus() == 2) {
            viewHolder.ivManageApplication.setVisibility(View.GONE);
            viewHolder.tvAccepted.setText(R.string.rejected);
            viewHolder.tvAccepted.setVisibility(View.VISIBLE);
        }

        // A new listener is built on every bind and closes over this row's application, so a
        // recycled view always opens the record it currently shows.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, JoinGroupApplicationDetailActivity.class);
                // 传过去的是申请人的信息
                intent.putExtra("uin", joinGroupApplication.getApplicantId());
                intent.putExtra("username", joinGroupApplication.getApplicantName());
                intent.putExtra("group_id", joinGroupApplication.getGroupId());
                intent.putExtra("group_name", joinGroupApplication.getGroupName());
                intent.putExtra("object_id", joinGroupApplication.getObjectId());
                intent.putExtra("application_status", joinGroupApplication.getStatus());

                // The flag is flipped at once, so a second tap queues no second write. The red dot
                // itself only hides when the row is bound again. The persisted mark is written by
                // the low-priority scheduler task.
                if (!joinGroupApplication.hasBeenRead()) {
                    joinGroupApplication.setHasBeenRead(true);
                    SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.LOW) {
                        @Override
                        public void run() {
                            ChatStorage chatStorage = ChatStorageWrapper.instance();
                            chatStorage.markApplicationRead(joinGroupApplication.getObjectId());
                        }
                    };
                    TaskScheduler.getInstance().executeTask(task);
                }

                // The activity starts right after the task is queued, without waiting for the
                // storage write to finish.
                mContext.startActivity(intent);
            }
        };

        // The whole notice area and the manage icon share one listener, so both open the same
        // detail screen.
        viewHolder.layoutNoticeInfo.setOnClickListener(onClickListener);
        viewHolder.ivManageApplication.setOnClickListener(onClickListener);

        viewHolder.ivUserIcon.setImageURI(User.getLogoUri(joinGroupApplication.getApplicantId()));

        // Both branches set the dot's visibility, because a recycled row may carry the other state
        // from its previous item.
        if (joinGroupApplication.hasBeenRead()) {
            viewHolder.ivRedDot.setVisibility(View.GONE);

        } else {
            viewHolder.ivRedDot.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
