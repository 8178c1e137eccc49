/*
 * Binds doctor comments to ListView rows and shows each one's time, text, doctor name and avatar.
 * setListData supplies a list of CommetInfo, and getView fills a recycled or newly inflated row
 * for each entry. Doctor details arrive later: each bind shows a blank name and the default
 * avatar, tags the avatar view with the doctor uin and asks UserInfoManager for that user. The
 * callback reads the user from ChatStorageWrapper's cache and posts the update to the main thread,
 * where the tag check drops results for a row since rebound to another doctor.
 */
package com.lannozo.superapp4doctor.ui.selfcheck.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DoctorCommetListAdapter extends BaseAdapter {
    private static final String TAG = DoctorCommetListAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Starts empty so getCount works before setListData; setListData stores the caller's list
     * reference as is.
     */
    private List<CommetInfo> mCommetList = new ArrayList<CommetInfo>();

    public DoctorCommetListAdapter(Context context) {
        mContext = context;
    }

    public void setListData(List<CommetInfo> commetList) {
        // Only replaces the reference; the list redraws with the new data only after a refresh
        // that this method does not request.
        mCommetList = commetList;
    }

    @Override
    public int getCount() {
        return mCommetList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCommetList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, so ListView only recycles a row into a position that uses the same layout:
        // type 0 is the first-item layout at position 0, and type 1 is the past-item layout for
        // every other row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
        View result = null;
        // A position past the end of the list, or a null list, yields a null view instead of an
        // exception.
        if (mCommetList != null && mCommetList.size() > position) {
            final CommetInfo info = mCommetList.get(position);
            UserViewHolder userViewHolder;
            View convertView;
            // Inflation and the findViewById lookups happen only for a new row; a recycled row
            // reuses the holder saved in its tag.
            if (recycledView == null) {
                if (position == 0) {
                    convertView = View.inflate(mContext, R.layout.doctor_advice_first_item, null);
                } else {
                    convertView = View.inflate(mContext, R.layout.doctor_advice_past_item, null);
                }

                userViewHolder = new UserViewHolder();
                userViewHolder.tvCommet = (TextView) convertView.findViewById(R.id.advice_content);
                userViewHolder.tvTime = (TextView) convertView.findViewById(R.id.advice_time);
                userViewHolder.tvDoctorName = (TextView) convertView
                        .findViewById(R.id.doctor_name);
                userViewHolder.fiDoctorLogo = (FrescoImageView) convertView
                        .findViewById(R.id.iv_doctor_header);
                convertView.setTag(userViewHolder);
            } else {
                convertView = recycledView;
                userViewHolder = (UserViewHolder) convertView.getTag();
            }

            if (userViewHolder != null) {
                userViewHolder.tvTime.setText(info.getShowTime());
                userViewHolder.tvCommet.setText(info.commetText);

                // A comment with no doctor set is attributed to the uin from
                // LocalStorage.getCurUin(), and the value is written back into the CommetInfo, so
                // later binds skip this step.
                if (info.doctorUin == 0) {
                    info.doctorUin = LocalStorage.getCurUin();
                }

                // Clearing these first stops a recycled row from showing the previous doctor while
                // the lookup is pending.
                userViewHolder.tvDoctorName.setText("");
                userViewHolder.fiDoctorLogo.setImageURI(SupperAppDoctorUtils.DEFAULT_SETTING_HEAD_URI);

                // The avatar's tag is a Long holding this row's uin; the callback compares against
                // it to tell whether the row still shows this doctor.
                final long doctorUin = info.doctorUin;
                final UserViewHolder holder = userViewHolder;
                // get doctor info
                userViewHolder.fiDoctorLogo.setTag(Long.valueOf(doctorUin));
                // The callback looks the user up again by the captured doctorUin and uses uid only
                // as a fallback name when the nickname is null or empty; if the cache has no user,
                // nothing changes.
                UserInfoManager.getInstance().postGetUserInfoTask(doctorUin,
                        new UserInfoManager.IUserManagerTaskListener() {

                            @Override
                            public void onTaskComplete(int nTaskId, long uid) {
                                User user = ChatStorageWrapper.instance().getUserInCache(doctorUin);
                                if (user != null) {
                                    String nickName = user.getNickname();
                                    if (nickName == null || nickName.isEmpty()) {
                                        nickName = String.valueOf(uid);
                                    }
                                    final String nick = nickName;
                                    // Views may only be changed on the UI thread, so the name and
                                    // avatar update is posted there.
                                    ThreadUtils.runOnMainThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Long.equals matches only a Long of the same value,
                                            // and the Integer 0 set after an update never matches,
                                            // so later callbacks leave the row alone until it is
                                            // rebound.
                                            if (holder.fiDoctorLogo.getTag().equals(doctorUin)) {
                                                holder.tvDoctorName.setText(nick);
                                                holder.fiDoctorLogo.setImageURI(User.getLogoUri(doctorUin));
                                                // make sure not the same
                                                holder.fiDoctorLogo.setTag(0);
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onListTaskComplete(int arg0, List<Long> arg1) {
                            }
                        });
            }

            result = convertView;
        }

        return result;
    }

    public static class UserViewHolder {
        public TextView tvCommet;
        public TextView tvTime;
        public TextView tvDoctorName;
        public FrescoImageView fiDoctorLogo;
    }

    public static class CommetInfo {
        public long doctorUin = 0;
        public long milllTime = 0;
        public String commetText = "";

        /**
         * Formats milllTime in the default time zone as MM/dd HH:mm with zero padding. For
         * example, 5 March at 9:07 gives "03/05 09:07". Calendar.MONTH counts from 0, hence the
         * +1.
         */
        public String getShowTime() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(milllTime);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            StringBuffer strResult = new StringBuffer("");
            if (month < 10) {
                strResult.append("0");
            }
            strResult.append(month);
            strResult.append("/");

            if (day < 10) {
                strResult.append("0");
            }
            strResult.append(day);
            strResult.append(" ");

            if (hour < 10) {
                strResult.append("0");
            }
            strResult.append(hour);
            strResult.append(":");
            if (min < 10) {
                strResult.append("0");
            }
            strResult.append(min);
            return strResult.toString();
        }
    }
}
