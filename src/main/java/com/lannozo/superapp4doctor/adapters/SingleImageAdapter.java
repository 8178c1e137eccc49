/*
 * Binds each ImageItem's uri to a recycled cell and, on a tap, starts PictureViewerActivity in
 * quick-view mode with that uri and a fade transition. The adapter keeps the caller's list itself,
 * not a copy; a null list shows no cells. A cell whose item has no uri shows no image and ignores
 * taps.
 */
package com.lannozo.superapp4doctor.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.ui.common.PictureViewerActivity;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.List;

/**
 * A grid of images, one per item; tapping one shows it full screen in PictureViewerActivity, as
 * the chat does. The list is read on every bind, so the owner may add items and call
 * notifyDataSetChanged.
 */
public class SingleImageAdapter extends BaseAdapter {

    private static final String TAG = SingleImageAdapter.class.getSimpleName();

    /**
     * One cell: the image to show.
     */
    public static class ImageItem {
        private Uri imageUri;

        public Uri getImageUri() {
            return imageUri;
        }

        public void setImageUri(Uri imageUri) {
            this.imageUri = imageUri;
        }
    }

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * The caller's list; when null, getCount returns zero, so getView is never asked for a
     * position.
     */
    private final List<ImageItem> mItems;

    public SingleImageAdapter(Context context, List<ImageItem> items) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mItems != null && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when items are inserted before a cell.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The cell is inflated and its image view cached in a ViewHolder tag once; recycled cells
        // reuse the tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_single_image, parent, false);
            holder = new ViewHolder();
            holder.ivImage = (FrescoImageView) convertView.findViewById(R.id.single_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Uri uri = mItems.get(position).getImageUri();
        if (uri != null) {
            holder.ivImage.setImageURI(uri, false);
            // The listener is made anew on each bind so a recycled cell opens its current uri,
            // captured as final above.
            holder.ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPicture(uri);
                }
            });
        } else {
            // Both the image and the listener are cleared, or a recycled cell would keep showing
            // and opening the previous picture.
            holder.ivImage.setImageURI(null);
            holder.ivImage.setOnClickListener(null);
        }
        return convertView;
    }

    private void showPicture(Uri uri) {
        Intent intent = new Intent(mContext, PictureViewerActivity.class);
        intent.putExtra("pic_uri", uri);
        intent.putExtra("type", PictureViewerActivity.TYPE_QUICK_VIEW);
        // Starting from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
        // overridePendingTransition exists only on Activity and has to follow startActivity to
        // apply the fade to this transition.
        if (mContext instanceof Activity) {
            ((Activity) mContext).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private static final class ViewHolder {
        FrescoImageView ivImage;
    }
}
