/*
 * Backs a list of patients, one row per SugarPatientItem with avatar, name, sex icon, age and a
 * count. The caller supplies the list. resetData swaps it without refreshing, while updateInfo
 * patches matching items from a PatientArchives and then refreshes. getView inflates a row only
 * when there is none to reuse and caches its views in a ViewHolder stored as the row's tag.
 * setViewHolder rebinds every field for each position.
 */
package com.lannozo.superapp4doctor.ui.bloodsugar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.data.SugarPatientItem;
import com.lannozo.superapp4doctor.utils.DateTimeUtil;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SugarPatientAdapter extends BaseAdapter {
    private List<SugarPatientItem> mItemList;
    private Context mContext;

    public SugarPatientAdapter( Context context,List<SugarPatientItem> itemlist ) {
        mContext = context;
        mItemList = itemlist;
    }

    /**
     * Only replaces the reference; the caller must call notifyDataSetChanged for the list to
     * redraw.
     */
    public void resetData( List<SugarPatientItem> itemlist ) {
        mItemList = itemlist;
    }

    /**
     * Every item whose objectID matches is updated, so duplicate IDs all receive the same name,
     * sex and age.
     */
    public void updateInfo( long objectID,PatientArchives archives) {
        for(SugarPatientItem item : mItemList) {
            if(item.getObjectID() == objectID) {
                item.setName(archives.getName());
                item.setSex(archives.getSex());

                SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
                // Age is recomputed only for a non-empty birthday; otherwise the item keeps its
                // earlier age.
                if(!TextUtils.isEmpty(archives.getBirthday())) {
                    Date birthday = format.parse(archives.getBirthday(),new ParsePosition(0));
                    item.setAge(DateTimeUtil.getAge(birthday));
                }
            }
        }
        // Refreshes even when no item matched.
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View rowView = convertView;
        int layoutResource = R.layout.layout_sugar_patient_item;

        // A fresh row is inflated once, and its views are looked up and saved in the tag. Recycled
        // rows reuse the saved lookups.
        if (rowView == null)
        {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(layoutResource, parent, false);
            viewHolder.ivLogo = (FrescoImageView ) rowView.findViewById(R.id.logo);
            viewHolder.tvName = (TextView) rowView.findViewById(R.id.name);
            viewHolder.ivMale = (ImageView) rowView.findViewById(R.id.male);
            viewHolder.ivFeMale = (ImageView) rowView.findViewById(R.id.female);
            viewHolder.ivDefaultSex = (ImageView) rowView.findViewById(R.id.default_sex);
            viewHolder.tvAge = (TextView)rowView.findViewById(R.id.age);
            viewHolder.tvTimes = (TextView) rowView.findViewById(R.id.times);

            rowView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        setViewHolder(viewHolder, position);

        return rowView;
    }

    /**
     * Every field is set on each call because rows are reused across positions.
     */
    public void setViewHolder(ViewHolder viewHolder, int position) {


        SugarPatientItem item = (SugarPatientItem) getItem(position);
        viewHolder.ivLogo.setImageResource(getLogoResID(item.getSex()));
        viewHolder.tvName.setText(item.getName());
        viewHolder.setSex(item.getSex());

        viewHolder.setAge( item.getAge());
        viewHolder.setTimes(item.getCount());

    }

    @Override
    public int getCount() {
        // A null list shows zero rows.
        return (mItemList != null) ? mItemList.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return mItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    public class ViewHolder
    {
        public TextView tvTimes;
        public FrescoImageView ivLogo;
        public TextView tvName;
        private ImageView ivMale;
        private ImageView ivFeMale;
        private ImageView ivDefaultSex;
        private TextView tvAge;

        /**
         * Sets all three icons in every branch, so exactly one is visible on a recycled row: 1
         * shows male, 2 female, and any other value the default icon.
         */
        private void setSex( int sex )
        {
            if ( sex == 1 )
            {
                ivMale.setVisibility(View.VISIBLE);
                ivFeMale.setVisibility(View.GONE);
                ivDefaultSex.setVisibility(View.GONE);
            }
            else if ( sex == 2 )
            {
                ivMale.setVisibility(View.GONE);
                ivFeMale.setVisibility(View.VISIBLE);
                ivDefaultSex.setVisibility(View.GONE);
            }
            else
            {
                ivMale.setVisibility(View.GONE);
                ivFeMale.setVisibility(View.GONE);
                ivDefaultSex.setVisibility(View.VISIBLE);
            }
        }

        /**
         * 0 blanks the age; 67 shows "67岁".
         */
        public void setAge(int age) {
            if(age == 0) {
                tvAge.setText("");
            }
            else {
                tvAge.setText( age+"岁");
            }
        }
        /**
         * 0 blanks the count; 3 shows "3次".
         */
        public void setTimes(long count) {
            if(count == 0) {
                tvTimes.setText("");
            }
            else {
                tvTimes.setText(count + "次");
            }
        }
    }

    /**
     * Only sex 2 gets the female avatar; 1 and every other value get the male one.
     */
    private int getLogoResID(int sex) {
        if(sex==1) {
            return R.drawable.old_man;
        } else if(sex == 2){
            return R.drawable.old_woman;
        } else {
            return R.drawable.old_man;
        }
    }
}
