/*
 * Feeds a list widget with rows that each show one image and a caption, built from Item objects
 * supplied by the caller. The size, margin, color and text-size setters only store values. getView
 * applies them when a row view is first inflated, so they must be set before rows are created, and
 * recycled rows keep whatever they were built with. Each getView call then binds the image, click
 * listener and text of the Item at that position. The fallback image defaults to a drawable
 * resource when none was set.
 */
package com.lannozo.superapp4doctor.ui.chatting.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.io.File;
import java.net.URI;
import java.util.List;

/**
 * Base adapter providing the following functionalities:
 * <p/>
 * 1. Combination of simple image and text.
 */
public class SimpleImageWithTextAdapter extends BaseAdapter {

    /**
     * Plain data holder for one row. The click listener is attached to the image, not to the whole
     * row, and this adapter never reads the long extra value.
     */
    public static class Item {
        private Uri imageUri;
        private String text;
        private long longExtraValue;
        private View.OnClickListener clickListener;

        public Uri getImageUri() {
            return imageUri;
        }

        public void setImageUri(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public long getLongExtraValue() {
            return longExtraValue;
        }

        public void setLongExtraValue(long longExtraValue) {
            this.longExtraValue = longExtraValue;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }
    }

    /**
     * Caches the two child views of an inflated row in its tag, so recycled rows skip
     * findViewById.
     */
    public static class ViewHolder {
        public FrescoImageView ivImage;
        public TextView tvText;
    }

    private List<Item> mItems;
    private Context mContext;
    /**
     * Zero in any of these fields means "keep the layout's own value"; getView checks each one
     * against 0 before applying it.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private int mTextTopMargin = 0;
    private int mTextColor = 0;
    private int mTextSize = 0;
    private Uri mDefaultIcon;

    public SimpleImageWithTextAdapter(Context context, List<Item> items) {
        mContext = context;
        mItems = items;
    }

    public void setImageWidth(int nWidth) {
        if (mContext != null) {
            // Converts dp to pixels, rounding to nearest: 48 dp at density 2.0 gives (int) 96.5 =
            // 96. With no context nothing is stored, so the width stays 0 and the layout default
            // is used.
            mWidth = (int) (nWidth * mContext.getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    public void setImageHeight(int nHeight) {
        if (mContext != null) {
            mHeight = (int) (nHeight * mContext.getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    public void setDefaultImage(Uri image) {
        mDefaultIcon = image;
    }

    /**
     * Stored in dp; getView converts it to pixels with the same rounding as the image size.
     */
    public void setTextTopMargin(int margin) {
        mTextTopMargin = margin;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    /**
     * Passed to TextView.setTextSize, which treats the number as scaled pixels.
     */
    public void setTextSize(int textSize) {
        mTextSize = textSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            // Only newly inflated rows receive the size, margin, color and text-size settings; a
            // recycled convertView already carries them.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.layout_item_image_text_simple, null);
            viewHolder = new ViewHolder();
            viewHolder.ivImage = (FrescoImageView) view.findViewById(R.id.item_image);

            // params is fetched lazily, so setLayoutParams runs only when a width or height was
            // actually set.
            ViewGroup.LayoutParams params = null;
            if (mWidth != 0) {
                if (params == null) {
                    params = viewHolder.ivImage.getLayoutParams();
                }
                params.width = mWidth;
            }

            if (mHeight != 0) {
                if (params == null) {
                    params = viewHolder.ivImage.getLayoutParams();
                }
                params.height = mHeight;
            }

            if (params != null) {
                viewHolder.ivImage.setLayoutParams(params);
            }

            viewHolder.tvText = (TextView) view.findViewById(R.id.item_text);
            if (mTextTopMargin != 0) {
                // The cast expects the text view's parent to be a LinearLayout in the row layout.
                // setMargins replaces all four margins with (0, margin, 0, 0).
                LinearLayout.LayoutParams tvParams = (LinearLayout.LayoutParams) viewHolder.tvText.getLayoutParams();
                int margin = (int) (mTextTopMargin * mContext.getResources().getDisplayMetrics().density + 0.5f);
                tvParams.setMargins(0, margin, 0, 0);
                viewHolder.tvText.setLayoutParams(tvParams);
            }

            // A color value of 0 (fully transparent) cannot be applied, because 0 here means
            // unset.
            if (mTextColor != 0) {
                viewHolder.tvText.setTextColor(mTextColor);
            }

            if (mTextSize != 0) {
                viewHolder.tvText.setTextSize(mTextSize);
            }

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        Item item = mItems.get(position);
        // The fallback is built once and stored in the field, so a later setDefaultImage call
        // still replaces it.
        if (mDefaultIcon == null) {
            mDefaultIcon = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.default_user_head)).build();
        }
        CommonMethod.setFrescoImageView(viewHolder.ivImage, item.getImageUri(), mDefaultIcon, false);
        // The listener is set on every bind, even when it is null, which clears any listener left
        // from the item this view showed before.
        viewHolder.ivImage.setOnClickListener(item.getClickListener());
        viewHolder.tvText.setText(item.getText());
        return view;
    }

    /**
     * Returns false only when the URI converts to a file that does not exist. Any parse or
     * conversion exception leaves the result true.
     */
    private boolean isLocalFileExist(Uri uri) {
        boolean exist = true;
        try {
            File f = new File(new URI(uri.toString()));
            if (!f.exists()) {
                exist = false;
            }
        } catch (Exception e) {
            // unparsable URIs are treated as existing
        }
        return exist;
    }

    @Override
    public int getCount() {
        // A null list yields an empty widget instead of an exception.
        return (mItems != null ? mItems.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return (mItems.size() > position ? mItems.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
