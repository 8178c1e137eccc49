/*
 * List adapter for appointment registrations with status and tag filtering. The constructor keeps
 * an unchanging copy of the list, and getFilter builds the displayed list from it. Each row draws
 * patient info from AppointmentPreLoader and name and age from the ChatStorageWrapper user cache,
 * and fetches missing users through UserInfoManager. responseHandler asks the list to redraw when
 * network answers arrive, but only while scrolling is idle. Thumbnails are likewise bound only
 * while idle, through one PatientImageAdapter kept per registration ID; setScrollState redraws
 * visible rows when scrolling stops, which fills in whatever was skipped.
 */
package com.lannozo.superapp4doctor.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.controller.BaseController;
import com.lannozo.superapp4doctor.data.AppointmentPreLoader;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.RegistrationInfo;
import com.lannozo.superapp4doctor.data.RegistrationPatientInfo;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.Contact.adapter.BaseContactAdapter;
import com.lannozo.superapp4doctor.ui.chatting.ShowImageActivity;
import com.lannozo.superapp4doctor.utils.BitmapCache;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;
import com.lannozo.superapp4doctor.views.LabelView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppointmentAdapter extends BaseContactAdapter implements Filterable {
    private Context mContext;
    /**
     * Rows that are actually drawn; starts as mOrigList and is replaced by each filter result.
     */
    private List<RegistrationInfo> mList;
    /**
     * Base for every filter pass, so successive filters never narrow an already narrowed list.
     */
    private List<RegistrationInfo> mOrigList;
    private LayoutInflater mLayoutInflater;
    private BitmapCache mBitmapCache = new BitmapCache();
    private ChatStorage mChatStorage;
    private NetManagerWrapper mNetManagerWrapper = NetManagerWrapper.instance();
    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mHourFormat;
    private Date mDate;
    /**
     * Last scroll state passed to setScrollState; gates thumbnail binding and the redraws in
     * responseHandler.
     */
    private int mScrollState;
    private Set<Long> mNameDownloadingSet = new HashSet<Long>();
    private Set<Long> mAvatarDownloadingSet = new HashSet<Long>();
    /**
     * Status the filter matches. It is kept between filter calls, so a tag filter narrows within
     * the status chosen by the last numeric filter.
     */
    private int mCurStatus = RegistrationInfo.STATUS_NONE;
    private int mImgWidth;
    private int mImgHeight;
    /**
     * The same map instance is handed to every PatientImageAdapter created in showImage.
     */
    private Map<String, Bitmap> mMapBitmap;
    /**
     * Image adapters keyed by registration ID, so a recycled row showing the same registration
     * reuses its adapter instead of building a new one.
     */
    private Map<Long, PatientImageAdapter> mMapAdapter;

    public AppointmentAdapter(Context context, List<RegistrationInfo> list) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        // Copying means later changes to the caller's list do not alter the rows or the filter
        // base.
        mOrigList = new ArrayList<RegistrationInfo>(list);
        mList = mOrigList;
        mDateFormat = new SimpleDateFormat("MM月dd日", Locale.CHINA);
        mHourFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        mDate = new Date();
        mMapBitmap = new HashMap<String, Bitmap>();
        mMapAdapter = new HashMap<Long, PatientImageAdapter>();
        mImgWidth = (int) mContext.getResources()
                .getDimension(R.dimen.appointment_image_thumbnail_width);
        mImgHeight = (int) mContext.getResources()
                .getDimension(R.dimen.appointment_image_thumbnail_height);
        // ChatStorage is fetched only when a "uin" value is stored; otherwise mChatStorage stays
        // null.
        String strUin = LocalStorage.getCoreData("uin");
        if (strUin != null) {
            try {
                mChatStorage = ChatStorage.instance();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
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
        // The row ID is the registration ID, not the position.
        return mList.get(position).getID();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A new row is inflated once and its child views are looked up once and kept in the tag;
        // recycled rows reuse that holder.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.appointment_listview_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mTvAppointmentTime = (TextView) convertView.findViewById(R.id.tv_appointment_time);
            viewHolder.mIvAvatar = (FrescoImageView) convertView.findViewById(R.id.iv_avatar);
            viewHolder.mTvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.mTvInfo = (TextView) convertView.findViewById(R.id.tv_user_info);
            viewHolder.mTvRequestTime = (TextView) convertView.findViewById(R.id.tv_request_time);
            viewHolder.mLvDisease = (LabelView) convertView.findViewById(R.id.labelView_disease_desc);
            viewHolder.mHlvImage = (HListView) convertView.findViewById(R.id.hlv_images);
            viewHolder.mVgAppointmentTime = (ViewGroup) convertView.findViewById(R.id.ll_appointment_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        updateViews(viewHolder, position);
        return convertView;
    }

    private void updateViews(final ViewHolder viewHolder, int position) {
        RegistrationInfo app = mList.get(position);
        if (app != null) {
            // If patient info is not loaded yet, this returns null and the row is cleared.
            // responseHandler refreshes the list once the query answers.
            RegistrationPatientInfo registrationPatientInfo = AppointmentPreLoader.getInstance().getPatientInfoByUin(app.getPatientUin(),
                    responseHandler);
            if (registrationPatientInfo != null) {
                // The appointment time line is shown only for passed registrations; a date type of
                // 1 appends 上午, any other value appends 下午.
                if (app.getStatus() == RegistrationInfo.STATUS_PASS) {
                    viewHolder.mVgAppointmentTime.setVisibility(View.VISIBLE);
                    viewHolder.mTvAppointmentTime.setText(mContext.getString(R.string.appointment_time)
                            + String.format("%s %s", app.getDate(),
                            app.getDateType() == 1 ? "上午" : "下午"));
                } else {
                    viewHolder.mVgAppointmentTime.setVisibility(View.GONE);
                }
                final long downUin = app.getPatientUin();
                String strName;
                int age = 0;
                // A cached user supplies name and age at once; otherwise age stays 0 and the name
                // shows what the recycled row last held until the fetch finishes.
                User u = ChatStorageWrapper.instance().getUserInCache(downUin);
                if (u != null) {
                    strName = u.getNickname();
                    age = u.getAge();
                    // The avatar tag records which patient this row is bound to, and the async
                    // callback compares against it.
                    viewHolder.mIvAvatar.setTag(downUin);
                    viewHolder.mTvName.setText(strName);
                    viewHolder.mIvAvatar.setImageURI(User.getLogoUri(downUin));
                } else {
                    viewHolder.mIvAvatar.setTag(downUin);
                    // The listener's result is applied through postToUIThread, since the views
                    // must be changed on the UI thread.
                    UserInfoManager.getInstance().postGetUserInfoTask(downUin, new UserInfoManager.IUserManagerTaskListener() {
                        @Override
                        public void onTaskComplete(int nResultCode, long uin) {
                            User u = ChatStorageWrapper.instance().getUserInCache(downUin);
                            if (u != null) {
                                String strName = u.getNickname();
                                // A missing or empty nickname falls back to the uin digits, so uin
                                // 10086 is shown as "10086".
                                if (strName == null || strName.isEmpty()) {
                                    strName = String.valueOf(downUin);
                                }
                                final String finalStrName = strName;
                                new BaseController().postToUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // By the time the fetch finishes, the row may have been
                                        // recycled for another patient; the tag check keeps a
                                        // stale name and avatar out of it.
                                        if (viewHolder.mIvAvatar.getTag().equals(downUin)) {
                                            viewHolder.mTvName.setText(finalStrName);
                                            viewHolder.mIvAvatar.setImageURI(User.getLogoUri(downUin));
                                            viewHolder.mTvName.setTag(0);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onListTaskComplete(int nResultCode, List<Long> uinList) {
                        }
                    });
                }
                // Sex 0 shows 女 and any other value 男; for example sex 1 and age 30 give "男
                // 30岁".
                viewHolder.mTvInfo.setText(String.format("%s    %d岁", registrationPatientInfo.getSex() == 0 ? "女" : "男", age));
                // Request time is in seconds; multiplying by 1000L turns it into milliseconds as a
                // long, so the product cannot overflow int.
                viewHolder.mTvRequestTime.setText(mDateFormat.format(new Date(app.getRequestTime() * 1000L)));
                viewHolder.mLvDisease.setLabelList(Collections.singletonList(app.getDisease()), false);

                // While scrolling, the image strip is INVISIBLE rather than GONE, so the row keeps
                // its height; the redraw from setScrollState binds images once idle.
                if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    showImage(viewHolder.mHlvImage, app.getPicUrlList(), app.getImageMd5s(),
                            app.getID());
                } else {
                    viewHolder.mHlvImage.setVisibility(View.INVISIBLE);
                }
            } else {
                // Placeholder row while patient info is still loading; the avatar tag is still set
                // so pending name callbacks compare against the right patient.
                viewHolder.mVgAppointmentTime.setVisibility(View.GONE);
                viewHolder.mIvAvatar.setTag(app.getPatientUin());
                viewHolder.mIvAvatar.setImageURI(User.getLogoUri(app.getPatientUin()));
                viewHolder.mTvName.setText("");
                viewHolder.mTvInfo.setText("");
                viewHolder.mTvRequestTime.setText("");
                viewHolder.mLvDisease.setLabelList(Collections.singletonList(app.getDisease()), false);
                viewHolder.mHlvImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    class ViewHolder {
        TextView mTvAppointmentTime;
        FrescoImageView mIvAvatar;
        TextView mTvName;
        TextView mTvInfo;
        TextView mTvRequestTime;
        LabelView mLvDisease;
        HListView mHlvImage;
        ViewGroup mVgAppointmentTime;
    }

    /**
     * Redraws are skipped during scrolling; when scrolling stops, setScrollState calls
     * invalidateViews, which rebinds rows with whatever arrived meanwhile.
     */
    private NetManagerResponseHandler responseHandler = new NetManagerResponseHandler() {
        @Override
        public void onGetUserIcon(long lID, final int nResult, long userID, String strFileName) {
            if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                AppointmentAdapter.this.notifyDataSetChanged();
            }
        }

        @Override
        public void onGetUserName(long lID, int nResult, List<User> userList) {
            if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                AppointmentAdapter.this.notifyDataSetChanged();
            }
        }

        @Override
        public void onQueryRegistrationPatientInfo(long lID, int nResult,
                                                   RegistrationPatientInfo registrationPatientInfo) {
            if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                AppointmentAdapter.this.notifyDataSetChanged();
            }
        }
    };

    private void showImage(HListView hlImage, List<String> picUrlList,
                           List<String> picMd5List, final long id) {
        // Images are shown only when both the URL list and the MD5 list are non-empty.
        if (picUrlList != null && picUrlList.size() > 0 &&
                picMd5List != null && picMd5List.size() > 0) {
            hlImage.setVisibility(View.VISIBLE);
            hlImage.setOnItemClickListener(onItemClickListener);
            hlImage.setFocusable(false);
            hlImage.setFocusableInTouchMode(false);
            // A cached adapter keeps the URL and MD5 lists it was built with on first display.
            if (mMapAdapter.containsKey(id)) {
                hlImage.setAdapter(mMapAdapter.get(id));
            } else {
                PatientImageAdapter adapter = new PatientImageAdapter(mContext,
                        picUrlList, picMd5List, mMapBitmap);
                mMapAdapter.put(id, adapter);
                hlImage.setAdapter(adapter);
            }
        } else {
            hlImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<RegistrationInfo> tempList = new ArrayList<RegistrationInfo>();
                try {
                    // A numeric constraint selects the status; a number outside the four known
                    // statuses falls back to STATUS_NONE. A null or empty constraint keeps the
                    // last status and lists every registration with it.
                    if (constraint != null && constraint.length() > 0) {
                        mCurStatus = Integer.parseInt(constraint.toString());
                        if (mCurStatus != RegistrationInfo.STATUS_NONE &&
                                mCurStatus != RegistrationInfo.STATUS_IGNORE &&
                                mCurStatus != RegistrationInfo.STATUS_PASS &&
                                mCurStatus != RegistrationInfo.STATUS_REJECT) {
                            mCurStatus = RegistrationInfo.STATUS_NONE;
                        }
                    }
                    for (RegistrationInfo info : mOrigList) {
                        if (info.getStatus() == mCurStatus) {
                            tempList.add(info);
                        }
                    }
                } catch (NumberFormatException e) {
                    if (constraint != null && constraint.length() > 0) {
                        String tag = constraint.toString();
                        for (RegistrationInfo info : mOrigList) {
                            if (info.getStatus() != mCurStatus) {
                                continue;
                            }
                            List<String> subTags = info.getTags();
                            if (subTags != null) {
                                for (String s : subTags) {
                                    if (tag.contains(s)) {
                                        tempList.add(info);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                filterResults.values = tempList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the displayed list with the filter result; mOrigList is left unchanged
                // for the next pass.
                mList = (List<RegistrationInfo>) results.values;
                AppointmentAdapter.this.notifyDataSetChanged();
            }
        };
        return filter;
    }

    /**
     * Builds a local file name from the URL, e.g. "abc" gives TEMP_STORAGE_PATH followed by
     * "abc.jpg".
     */
    public static String genImagePath(String url) {
        return Constant.TEMP_STORAGE_PATH + url + ".jpg";
    }

    @Override
    public void setScrollState(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        // Rows bound while scrolling skipped their images, so stopping forces every visible row to
        // be rebound.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            view.invalidateViews();
        }
    }

    /**
     * Opens the tapped thumbnail full screen, passing the item string as the "image_stream" extra.
     * NEW_TASK allows starting from a non-activity context, and NO_HISTORY keeps the viewer off
     * the back stack.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(view.getContext(), ShowImageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            String imageStream = (String) parent.getItemAtPosition(position);
            intent.putExtra("image_stream", imageStream);
            view.getContext().startActivity(intent);
        }
    };
}
