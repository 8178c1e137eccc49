/*
 * Shows patients as list rows with a head image, a name and a detail line, and highlights a search
 * key in both texts. The owning screen passes in a list and a listener, and can later replace the
 * list and the key through updateData. When a row is tapped, the listener gets that patient's uin,
 * open id and group id. Rows reuse their child views through a PatientViewItem stored as the view
 * tag.
 */
package com.lannozo.superapp4doctor.ui.MyPatients.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.ui.MyPatients.MyPatientsActivity;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.ArrayList;
import java.util.List;

public class MyPatientsAdapter  extends BaseAdapter {
    public interface OnItemClickListener {
        public void onItemClick(long uin, String openId, long groupId);
    }

    private Context mContext;
    private List<MyPatientsActivity.PatientInfo> mListPatients;
    private LayoutInflater mInflater;
    private Handler mHandler = new Handler();
    /**
     * res: URI of the default patient drawable. It is shown when a patient has no head URI and is
     * passed as the fallback when loading one.
     */
    private Uri mDefaultHeadUri;
    private OnItemClickListener mListener;
    /**
     * Key text and colour used by getHighLightString; they stay unset until the first updateData
     * call with a non-null list.
     */
    private String mKey;
    private int mKeyColor;

    public class PatientViewItem {
        public FrescoImageView ivHead;
        public TextView tvName;
        public TextView tvDetail;
    }

    public MyPatientsAdapter(Context ctx, List<MyPatientsActivity.PatientInfo> listPatients, OnItemClickListener listener) {
        mContext = ctx;
        mListener = listener;
        mListPatients = listPatients;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDefaultHeadUri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(R.drawable.default_patient_head))
                .build();
    }

    /**
     * A null list empties the current list in place and keeps the previous key and colour.
     * Otherwise the list reference is swapped and the key and colour are replaced. Both paths call
     * notifyDataSetChanged so the list view rebinds its rows.
     */
    public void updateData(List<MyPatientsActivity.PatientInfo> listInfo, String strKey, int nColor) {
        if (listInfo == null) {
            mListPatients.clear();
            notifyDataSetChanged();
        } else {
            mKey = strKey;
            mKeyColor = nColor;
            mListPatients = listInfo;
            notifyDataSetChanged();
        }
    }

    /**
     * Null or empty text gives an empty SpannableString. Otherwise CommonMethod.setSpanIgnoreCase
     * colours matches of mKey in the text with mKeyColor.
     */
    private SpannableString getHighLightString(String strText) {
        if (strText != null && !strText.isEmpty()) {
            SpannableString spanableInfo = new SpannableString(strText);
            CommonMethod.setSpanIgnoreCase(spanableInfo, mKey, mKeyColor);
            return spanableInfo;
        } else {
            return new SpannableString("");
        }
    }

    @Override
    public int getCount() {
        return mListPatients.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MyPatientsActivity.PatientInfo info = mListPatients.get(position);
        final PatientViewItem viewItem;
        // A new row is inflated and its views cached in the tag; a recycled row reuses that holder
        // and has all fields rebound below.
        if (convertView == null) {
            viewItem = new PatientViewItem();
            convertView = mInflater.inflate(R.layout.my_patient_item, null);
            viewItem.ivHead = (FrescoImageView) convertView.findViewById(R.id.group_head);
            viewItem.tvName = (TextView) convertView.findViewById(R.id.group_name);
            viewItem.tvDetail = (TextView) convertView.findViewById(R.id.group_last_msg);
            convertView.setTag(viewItem);
        } else {
            viewItem = (PatientViewItem) convertView.getTag();
        }

        // Set again on each call, so a recycled row reports the patient now at this position
        // rather than an earlier one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(info.mUin, info.mOpenID, info.mGroupID);
                }
            }
        });

        if (info.mHeadUri != null ) {
            CommonMethod.setFrescoImageView(viewItem.ivHead, info.mHeadUri, mDefaultHeadUri, false);
        } else {
            viewItem.ivHead.setImageURI(mDefaultHeadUri);
        }

        viewItem.tvName.setText(getHighLightString(info.mName));
        viewItem.tvDetail.setText(getHighLightString(info.mDetail));
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return mListPatients.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the patient's uin, not the position.
        MyPatientsActivity.PatientInfo record = mListPatients.get(position);
        return record.mUin;
    }

    private boolean isStringValid(String str) {
        return (str != null && !str.equals(""));
    }

    private static ArrayList<Uri> createUriList(List<String> photoList) {
        ArrayList<Uri> list = new ArrayList<Uri>();
        for (String file : photoList) {
            Uri uri = Uri.parse(file);
            if (uri.getScheme() == null) {
                uri = Uri.parse("file://" + file);
            }
            list.add(uri);
        }
        return list;
    }
}
