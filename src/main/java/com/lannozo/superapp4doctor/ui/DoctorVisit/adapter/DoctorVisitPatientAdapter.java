/*
 * Feeds visit patients into list rows showing logo, name, sex icon, age and a formatted last-visit
 * time, after sorting them newest visit first at construction. When a bound row has no name and
 * isScrolling() is false, the adapter registers itself with CArchivesUserInfoManager and asks for
 * that patient's archive. onTaskComplete then reads the stored archive, and updateInfo copies
 * name, sex and age onto the matching items on the main thread before refreshing the list. The
 * rebind that follows finds a name and makes no new request, unless the archive's name was empty.
 */
package com.lannozo.superapp4doctor.ui.DoctorVisit.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.adapter.BaseListenScrollAdapter;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.model.CArchivesUserInfoManager;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.utils.DateTimeUtil;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DoctorVisitPatientAdapter extends BaseListenScrollAdapter implements CArchivesUserInfoManager.IArchivesUserTaskListener
{
    private Context mContext;
    private List<CVisitPatientItem> mItemList;

    public DoctorVisitPatientAdapter(Context context, List<CVisitPatientItem> list)
    {
        mContext = context;
        // The caller's list is kept by reference and sorted in place, so changes the caller makes
        // later show up here after notifyDataSetChanged.
        mItemList = list;

        if (null != mItemList) {
            Collections.sort(mItemList);
        }
    }

    /**
     * Runs on the main thread because it changes mItemList and notifies the view. Every item whose
     * id matches is updated, so duplicate ids all receive the archive data.
     */
    public void updateInfo(final long objectId, final PatientArchives archives) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Iterator<CVisitPatientItem> iterator = mItemList.iterator();

                while (iterator.hasNext()) {
                    CVisitPatientItem item = iterator.next();
                    if (item.getmObjectID() == objectId) {
                        item.setName(archives.getName());
                        item.setSex(archives.getSex());
                        // The birthday must be in yyyy.MM.dd form; parsing with a ParsePosition
                        // returns null instead of throwing when the text does not match.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
                        // An empty birthday leaves the earlier age untouched.
                        if (!TextUtils.isEmpty(archives.getBirthday())) {
                            Date date = format.parse(archives.getBirthday(), new ParsePosition(0));
                            item.setAge(DateTimeUtil.getAge(date));
                        }
                    }
                }

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        View v = convertView;
        if (null == v)
        {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.layout_visit_patient_item, parent, false);

            holder.ivLogo = (FrescoImageView)v.findViewById(R.id.logo);
            holder.tvName = (TextView)v.findViewById(R.id.name);
			holder.ivMale = (ImageView)v.findViewById(R.id.male);
			holder.ivFeMale = (ImageView)v.findViewById(R.id.female);
            holder.ivDefaultSex = (ImageView)v.findViewById(R.id.default_sex);
            holder.tvAge = (TextView)v.findViewById(R.id.age);
            holder.tvLastVisitTime = (TextView)v.findViewById(R.id.last_visit_time);

            v.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)v.getTag();
        }
        setViewHolder(holder, position);
        return v;
    }
    
    public void setViewHolder(ViewHolder holder, int position)
    {
    	// Every field is set on each bind because convertView rows are reused and would otherwise
    	// keep another patient's values.
    	CVisitPatientItem curItem = (CVisitPatientItem)getItem(position);
        holder.ivLogo.setImageResource(getLogoResID(curItem.getSex()));
        holder.tvName.setText(curItem.getName());
		holder.setSex(curItem.getSex());
        // An age of 0 or less, which is the int default before an archive arrives, hides the age
        // view; otherwise the number is shown followed by 岁.
        if (curItem.getAge() > 0) {
            holder.tvAge.setText(curItem.getAge() + "岁");
            holder.tvAge.setVisibility(View.VISIBLE);
        }
        else {
            holder.tvAge.setVisibility(View.GONE);
        }
        // Hidden first, so a recycled row shows no old time when this item has none or the
        // formatted text is empty.
        holder.tvLastVisitTime.setVisibility(View.GONE);
        long lastVisitTime = curItem.getLastVistTime();
        if (lastVisitTime > 0) {
            String time = getLastVisitTime(lastVisitTime);
            if (!TextUtils.isEmpty(time)) {
                holder.tvLastVisitTime.setText(time);
                holder.tvLastVisitTime.setVisibility(View.VISIBLE);
            }
        }
        // While isScrolling() is true no lookup starts; a row that is still nameless gets its
        // request on a later bind.
        if (TextUtils.isEmpty(curItem.getName()) && !isScrolling()) {
            updateSugarPatientInfo(curItem.getmObjectID());
        }
    }

    public void updateSugarPatientInfo(long objectId) {
        // Id 0 is skipped, so items without an object id never trigger a lookup.
        if (objectId != 0) {
            CArchivesUserInfoManager.getInstance().addListener(this);
            CArchivesUserInfoManager.getInstance().postGetArchiveUserInfoTask(objectId);
        }
    }

    private String getLastVisitTime(long time) {
        long currentTime = System.currentTimeMillis();
        // The same instant 24 hours earlier (86,400,000 ms, which fits in int arithmetic), used to
        // test whether the visit fell on the previous calendar day.
        long lastDay = currentTime - 24 * 3600 * 1000;
        Date lastVisitDate = new Date(time);

        StringBuffer buffer = new StringBuffer();
        Date currentDate = new Date(currentTime);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);

        // Four formats are tried in order: the same day as now gives HH:mm, the day 24 hours back
        // gives 昨天 and HH:mm, the same year gives MM-dd HH:mm, and anything else gives year, 年,
        // MM, 月, dd, a space and HH:mm. Each field below 10 gets a leading zero.
        if (DateTimeUtil.isTheSameDay(time, currentTime)) {
            if (hour < 10) {
                buffer.append("0");
            }
            buffer.append(hour);
            buffer.append(":");
            if (minute < 10) {
                buffer.append("0");
            }
            buffer.append(minute);
        } else if (DateTimeUtil.isTheSameDay(lastDay, time)) {
            buffer.append("昨天 ");
            if (hour < 10) {
                buffer.append("0");
            }
            buffer.append(hour);
            buffer.append(":");
            if (minute < 10) {
                buffer.append("0");
            }
            buffer.append(minute);
        } else if (lastVisitDate.getYear() == currentDate.getYear()) {
            if (month + 1 < 10) {
                buffer.append("0");
            }
            // Calendar.MONTH is zero-based, so 1 is added: a MONTH value of 2 prints as 03.
            buffer.append(month + 1);
            buffer.append("-");
            if (day < 10) {
                buffer.append("0");
            }
            buffer.append(day);
            buffer.append(" ");

            if (hour < 10) {
                buffer.append("0");
            }
            buffer.append(hour);
            buffer.append(":");
            if (minute < 10) {
                buffer.append("0");
            }
            buffer.append(minute);
        } else {
            buffer.append(year);
            buffer.append("年");
            if (month + 1 < 10) {
                buffer.append("0");
            }
            buffer.append(month + 1);
            buffer.append("月");
            if (day < 10) {
                buffer.append("0");
            }
            buffer.append(day);
            buffer.append(" ");

            if (hour < 10) {
                buffer.append("0");
            }
            buffer.append(hour);
            buffer.append(":");
            if (minute < 10) {
                buffer.append("0");
            }
            buffer.append(minute);
        }
        return buffer.toString();
    }

    @Override
    public int getCount() 
	{
        return mItemList.size();
    }
    
    public Object getItem(int position)
    {
    	return mItemList.get(position);
    }
    
    public long getItemId(int position) 
    {
        // Row ids are positions, so they do not follow an item when the list changes.
        return position;
    }

    /**
     * Caches a row's child views in its tag, so getView avoids repeated findViewById calls on
     * recycled rows.
     */
    public class ViewHolder
    {
        public FrescoImageView ivLogo;
        public TextView tvName;
		private ImageView ivMale;
		private ImageView ivFeMale;
		private ImageView ivDefaultSex;
        public TextView tvAge;
        public TextView tvLastVisitTime;

		// 1 = male, 2 = female, anything else shows the default icon
		private void setSex(int sex) {
			if (sex == 1) {
				ivMale.setVisibility(View.VISIBLE);
				ivFeMale.setVisibility(View.GONE);
				ivDefaultSex.setVisibility(View.GONE);
			}
			else if (sex == 2) {
				ivMale.setVisibility(View.GONE);
				ivFeMale.setVisibility(View.VISIBLE);
				ivDefaultSex.setVisibility(View.GONE);
			}
			else {
				ivMale.setVisibility(View.GONE);
				ivFeMale.setVisibility(View.GONE);
				ivDefaultSex.setVisibility(View.VISIBLE);
			}
		}
    }

    private int getLogoResID(int sex)
    {
    	// Any sex other than 2, including 0 or unknown values, gets the old_man drawable.
    	int id = R.drawable.old_man;
    	if (sex == 1) {
			id = R.drawable.old_man;
    	}
    	else if (sex == 2) {
			id = R.drawable.old_woman;
    	}
    	return id;
    }

    @Override
    public void onTaskComplete(final int nRet, final long objectId) {
        // A failed task is ignored, so the row stays nameless and may request again on its next
        // bind. On success the archive is read from ChatStorageWrapper, because the callback
        // carries only the result code and id.
        if (ErrorCode.isResultSuccess(nRet)) {
            final PatientArchives archives = ChatStorageWrapper.instance().getPatientArchives(objectId);
            updateInfo(objectId, archives);
        }
    }
}
