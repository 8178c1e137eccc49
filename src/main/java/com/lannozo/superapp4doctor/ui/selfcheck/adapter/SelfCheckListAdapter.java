/*
 * Shows one row per patient self-check summary and opens SelfCheckDetailActivity for the tapped
 * patient. getView takes a display name from the chat user cache, overridden by a hard-coded group
 * nickname when one exists. It also shows the patient avatar only while the list is not scrolling,
 * fills in the good, bad and normal counts, and shows a new-flag image for items marked new. Each
 * row's tag holds a holder that records the bound patient id, and the click listener reads it to
 * pass as the "uin" extra.
 */
package com.lannozo.superapp4doctor.ui.selfcheck.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.adapter.BaseListenScrollAdapter;
import com.lannozo.superapp4doctor.HardCodeConfig;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.plugins.selfcheck.SelfItemData;
import com.lannozo.superapp4doctor.ui.selfcheck.SelfCheckDetailActivity;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.ArrayList;
import java.util.List;

public class SelfCheckListAdapter extends BaseListenScrollAdapter {
    private static final String TAG = SelfCheckListAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Starts empty so getCount works before setListData supplies the real list.
     */
    private List<SelfItemData> mPatientList = new ArrayList<SelfItemData>();

    public SelfCheckListAdapter(Context context) {
        mContext = context;
    }

    public void setListData(List<SelfItemData> userList) {
        mPatientList = userList;
    }

    @Override
    public int getCount() {
        return mPatientList.size();
    }

    @Override
    public Object getItem(int position) {
        return mPatientList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are patient ids, not positions.
        SelfItemData item = mPatientList.get(position);
        return item.getmId();
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
        View result = null;
        if (mPatientList != null && mPatientList.size() > position) {
            final SelfItemData item = mPatientList.get(position);
            // The cache may not hold this patient; a null user just keeps the numeric id as the
            // name.
            final User user = ChatStorageWrapper.instance().getUserInCache(item.getmId());
            UserViewHolder userViewHolder;
            View convertView;
            if (recycledView == null) {
                convertView = View.inflate(mContext, R.layout.self_check_listview_item, null);
                userViewHolder = new UserViewHolder();
                userViewHolder.ivUserHead = (FrescoImageView) convertView.findViewById(R.id.user_logo);
                userViewHolder.tvName = (TextView) convertView.findViewById(R.id.user_name);
                userViewHolder.tvGoodCounts = (TextView) convertView.findViewById(R.id.good_counts);
                userViewHolder.tvBadCounts = (TextView) convertView.findViewById(R.id.bad_counts);
                userViewHolder.tvNormalCounts = (TextView) convertView
                        .findViewById(R.id.normal_counts);
                userViewHolder.tvNewFlag = (ImageView)convertView.findViewById(R.id.item_new_flag);
                convertView.setTag(userViewHolder);
            } else {
                convertView = recycledView;
                userViewHolder = (UserViewHolder) convertView.getTag();
            }
            // Name precedence is: a non-empty group nickname, then the cached nickname, then the
            // id. For example, id 1234 with an empty cached nickname and no group nick shows
            // "1234".
            String nickName = "" + item.getmId();
            if (user != null) {
                nickName = user.getNickname();
            }
            String groupNick = HardCodeConfig.getHardCodeGroupNick(item.getmId());
            if (groupNick != null && !groupNick.equals("")) {
                nickName = groupNick;
            }
            
            if (TextUtils.isEmpty(nickName)) {
                nickName = "" + item.getmId();
            }
            userViewHolder.tvName.setText(nickName);
            userViewHolder.lId = item.getmId();

            // The real avatar is loaded only when a logo exists and isScrolling() is false;
            // otherwise the default patient head is shown.
            if (User.isLogoExist(userViewHolder.lId) && (!isScrolling())) {
                userViewHolder.ivUserHead.setImageURI(User.getLogoUri(userViewHolder.lId));
            } else {
                userViewHolder.ivUserHead
                        .setImageURI(SupperAppDoctorUtils.DEFAULT_PATIENT_HEAD_URI);
            }

            long goodCount = item.getmLatestGoodCount();
            long badCount = item.getmLatestBadCount();
            long normalCount = item.getmLatestNormalCount();

            userViewHolder.tvGoodCounts.setText("" + goodCount);
            userViewHolder.tvBadCounts.setText("" + badCount);
            userViewHolder.tvNormalCounts.setText("" + normalCount);
            
            // A positive new marker shows the flag; zero or less hides it, which also clears a
            // flag left on a recycled row.
            if(item.getmIsNew()>0){
                userViewHolder.tvNewFlag.setVisibility(View.VISIBLE);
            }else {
                userViewHolder.tvNewFlag.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind and reads the id from the row's tag holder,
            // so it opens the patient last bound to this row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserViewHolder userViewHolder = (UserViewHolder) v.getTag();
                    
                    if(userViewHolder != null && userViewHolder.tvNewFlag != null){
                    }
                    
                    final Intent intent = new Intent();
                    intent.setClass(mContext, SelfCheckDetailActivity.class);
                    // lId is a long, so the detail screen has to read "uin" as a long extra.
                    intent.putExtra("uin", userViewHolder.lId);
                    mContext.startActivity(intent);
                }
            });
            result = convertView;
        }

        return result;
    }

    public static class UserViewHolder {
        public FrescoImageView ivUserHead;
        public ImageView tvNewFlag;
        public TextView tvName;
        public TextView tvGoodCounts;
        public TextView tvBadCounts;
        public TextView tvNormalCounts;
        /**
         * Rewritten on every bind with the shown item's id; the click handler depends on it.
         */
        public long lId;
    }

}
