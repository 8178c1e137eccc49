/*
 * Binds a list of medical records to rows of an Android list view, reusing row views through a
 * RecordViewItem holder stored as each row's tag. For each row, getView fills the header, text and
 * abstract fields, decides whether the delete action is shown, and rebuilds a strip of photo
 * thumbnails through buildPhotoLayout. Row taps and delete taps are passed by position to the
 * OnMedicalRecordAdapterListener given to the constructor. A thumbnail tap instead starts
 * PictureListViewerActivity with the record's full photo list, converted by createUriList. The
 * adapter keeps the caller's list object itself, so getCount and getView read whatever that list
 * holds at layout time.
 */
package com.lannozo.superapp4doctor.ui.MedicalRecord.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.MedicalRecord;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.common.PictureListViewerActivity;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MedicalRecordAdapter extends BaseAdapter {
    /**
     * Callbacks get only the row position, so the receiver looks the record up in its own copy of
     * the list.
     */
    public interface OnMedicalRecordAdapterListener {
        public void onClickMedicalRecordItem(int index);

        public void onDeleteMedicalRecordItem(int index);
    }

    OnMedicalRecordAdapterListener mListener;
    private Context mContext;
    private List<MedicalRecord> mListRecords;
    private LayoutInflater mInflater;
    private Handler mHandler = new Handler();
    /**
     * res: URI built from the drawable id. It is shown when a record has no head image and is
     * passed as the fallback to CommonMethod.setFrescoImageView.
     */
    private Uri mDefaultHeadUri;
    /**
     * Thumbnail size in dp; buildPhotoLayout turns it into pixels using the screen density.
     */
    private int PHOTO_WIDTH=75;
    private int PHOTO_HEIGHT=75;

    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy.MM.dd");

    public MedicalRecordAdapter(Context ctx, List<MedicalRecord> listRecords,
                                OnMedicalRecordAdapterListener listener) {
        mListener = listener;
        mContext = ctx;
        mListRecords = listRecords;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDefaultHeadUri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(R.drawable.default_head_small))
                .build();
    }

    @Override
    public int getCount() {
        return mListRecords.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MedicalRecord medicalRecord = mListRecords.get(position);
        final RecordViewItem viewItem;
        // Child views are looked up only when a new row is inflated. A recycled convertView brings
        // its RecordViewItem in the tag, so every field below is set again on each call, because
        // the view may still show another record's data.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.medical_record_item, null);
            viewItem = new RecordViewItem();
            viewItem.tvName = (TextView) convertView.findViewById(R.id.tv_title_name);
            viewItem.tvText = (TextView) convertView.findViewById(R.id.iv_content_text);
            viewItem.tvType = (TextView) convertView.findViewById(R.id.tv_title_type);
            viewItem.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            viewItem.tvAbstract = (TextView) convertView.findViewById(R.id.tv_content_abstract);
            viewItem.ivHead = (FrescoImageView) convertView.findViewById(R.id.iv_title_head);
            viewItem.llPhoto = (LinearLayout) convertView.findViewById(R.id.ll_content_photo);
            viewItem.rlPhotoScrollView= (RelativeLayout) convertView.findViewById(R.id.rl_photo_scrollview);
            viewItem.tvDelete = (TextView) convertView.findViewById(R.id.tv_content_delete);
            viewItem.vLine = convertView.findViewById(R.id.v_line);
            convertView.setTag(viewItem);
        } else {
            viewItem = (RecordViewItem) convertView.getTag();
        }

        MedicalRecord.Abstract mra = medicalRecord.getAbstract();
        // Delete is hidden only when the record has an abstract and its creator is not the
        // logged-in uin. A record with no abstract shows delete even if another user created it.
        if (mra != null && medicalRecord.getCreatorUin() != NetManagerWrapper.instance().getUin()) {
            viewItem.tvDelete.setVisibility(View.GONE);
        } else {
            viewItem.tvDelete.setVisibility(View.VISIBLE);
        }

        // Listeners are set again on every bind; otherwise a recycled view would report the
        // position it was first bound to.
        viewItem.tvDelete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDeleteMedicalRecordItem(position);
                }
            }

        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickMedicalRecordItem(position);
                }
            }
        });

        if (medicalRecord.getHead() != null ) {
            viewItem.ivHead.setImageURI(medicalRecord.getHead());
            CommonMethod.setFrescoImageView(viewItem.ivHead, medicalRecord.getHead(), mDefaultHeadUri, false);
        } else {
            viewItem.ivHead.setImageURI(mDefaultHeadUri);
        }
        viewItem.tvType.setText(medicalRecord.getDiagnosesType());
        viewItem.tvTime.setText(medicalRecord.getTime());

        // Null or empty diagnosis text sets the view to GONE, so it takes no space in the row.
        if (medicalRecord.getDiagnosesText() != null && !medicalRecord.getDiagnosesText().equals("")) {
            viewItem.tvText.setVisibility(View.VISIBLE);
            viewItem.tvText.setText(medicalRecord.getDiagnosesText());
        } else {
            viewItem.tvText.setVisibility(View.GONE);
        }
        viewItem.tvName.setText(medicalRecord.getName());
        viewItem.tvAbstract.setText(medicalRecord.getAbstractText());

        // The thumbnail strip is rebuilt for each bind from the record's photo list.
        buildPhotoLayout(viewItem.rlPhotoScrollView,viewItem.llPhoto, medicalRecord.getDiagnosesPhotos());
        // The divider line is hidden only on the last row; with 3 records, position 2 has no line.
        if (position == mListRecords.size() - 1) {
            viewItem.vLine.setVisibility(View.GONE);
        } else {
            viewItem.vLine.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return mListRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The record's own ID serves as the row id instead of the position.
        MedicalRecord record = mListRecords.get(position);
        return record.getID();
    }

    private boolean isStringValid(String str) {
        return (str != null && !str.equals(""));
    }

    /**
     * Fills linearLayout with one thumbnail per photo string and shows rlParent only when there is
     * at least one photo.
     */
    private void buildPhotoLayout(final RelativeLayout rlParent,final LinearLayout linearLayout, final List<String> listPhoto) {
        // If any argument is null, the container is hidden when present and no thumbnails are
        // inflated.
        if (linearLayout == null || listPhoto == null || rlParent==null) {
            if(rlParent!=null) rlParent.setVisibility(View.GONE);
            return;
        } else {
            // Removes thumbnails left over from the record this recycled row showed before.
            linearLayout.removeAllViews();
        }

        final int w = PHOTO_WIDTH;
        final int h = PHOTO_HEIGHT;

        for (String strPhoto : listPhoto) {
            // Inflated against the strip with attachToRoot false, so the strip's layout params
            // apply and the view is added explicitly further down.
            View item = mInflater.inflate(R.layout.layout_item_image_text_simple, linearLayout, false);
            item.setPadding(0,0,15,0);
            FrescoImageView imageView = (FrescoImageView) item.findViewById(R.id.item_image);
            TextView textView = (TextView) item.findViewById(R.id.item_text);
            textView.setVisibility(View.GONE);

            imageView.setImageURI(Uri.parse("file://"+mContext.getResources().getDrawable(R.drawable.add_photo)));
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // Converts dp to pixels with rounding. At density 2.0, 75 * 2.0 + 0.5 = 150.5, which
            // truncates to 150 px. At density 1.5, 112.5 + 0.5 gives 113 px.
            layoutParams.width = (int)(w * mContext.getResources().getDisplayMetrics().density + 0.5f);
            layoutParams.height = (int)(h * mContext.getResources().getDisplayMetrics().density + 0.5f);

            if (layoutParams != null) {
                imageView.setLayoutParams(layoutParams);
            }
            String strUri = Uri.parse(strPhoto).getScheme();
            if (strUri == null) {
                imageView.setImageURI(Uri.parse("file://" + strPhoto));
            } else {

                CommonMethod.setFrescoImageView(imageView, strPhoto, null, false);
            }
            linearLayout.addView(item);
            // Every thumbnail opens the viewer with the whole photo list, not only the tapped
            // picture, and sets the extra type to 1.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PictureListViewerActivity.class);
                    intent.putExtra("pic_list", createUriList(listPhoto));
                    intent.putExtra("type", 1);
                    mContext.startActivity(intent);
                }
            });
        }
        // An empty list leaves the strip with no children and hides it.
        if(listPhoto.size() > 0)
            rlParent.setVisibility(View.VISIBLE);
        else
            rlParent.setVisibility(View.GONE);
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

    /**
     * Holder cached in each row's tag, so findViewById runs only once per inflated row.
     */
    public static class RecordViewItem {
        public TextView tvName;
        public TextView tvType;
        public TextView tvTime;
        public FrescoImageView ivHead;
        public GridView gvVideo;
        public RelativeLayout rlPhotoScrollView;
        public LinearLayout llPhoto;
        public TextView tvText;
        public TextView tvAbstract;
        public TextView tvDelete;
        public View vLine;
    }
}
