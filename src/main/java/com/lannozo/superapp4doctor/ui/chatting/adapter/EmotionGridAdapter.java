/*
 * Backs one page of the emotion grid with the list it is given. Each call to getView reuses a
 * recycled cell's ViewHolder when one exists, then resets the image, the text, the visibility and
 * the click handler for the emotion at that position. Because cells are recycled, every branch
 * must set all of these again. Clicks carry the cell's emotion string to the shared listener.
 */
package com.lannozo.superapp4doctor.ui.chatting.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.EmotionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the emotion panel: a cell per emotion name, showing its picture, or the name when
 * the emotion has no picture; the delete key shows the delete icon. An empty name is a blank
 * filler cell. A click hands the name to the listener.
 */
public class EmotionGridAdapter extends BaseAdapter {

    private static final String TAG = EmotionGridAdapter.class.getSimpleName();

    /**
     * Gets the picked emotion name, or the delete key (EmotionManager.IsDelEmo).
     */
    public interface SelectEmotionListener {
        void OnEmotionSelected(String emo);
    }

    private final LayoutInflater mLayoutInflater;
    private final List<String> mEmotions;
    private final SelectEmotionListener mListener;

    public EmotionGridAdapter(Context context, List<String> emotions, SelectEmotionListener listener) {
        mLayoutInflater = LayoutInflater.from(context);
        // The list is kept by reference, not copied. A null list becomes an empty one, so getCount
        // returns 0 and the page shows no cells.
        mEmotions = emotions != null ? emotions : new ArrayList<String>();
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mEmotions.size();
    }

    @Override
    public Object getItem(int position) {
        return mEmotions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated cell looks up its two views. A recycled cell gets them back from
        // the tag that was set here.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_emotion_grid, parent, false);
            holder = new ViewHolder();
            holder.ivEmotion = (ImageView) convertView.findViewById(R.id.emotion_grid_image);
            holder.tvEmotion = (TextView) convertView.findViewById(R.id.emotion_grid_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final String emo = mEmotions.get(position);
        if (TextUtils.isEmpty(emo)) {
            // The image is made INVISIBLE rather than GONE, so the blank cell keeps its space and
            // the grid rows stay aligned. The click handler is cleared because a recycled cell may
            // still hold one from an earlier emotion.
            holder.ivEmotion.setVisibility(View.INVISIBLE);
            holder.tvEmotion.setVisibility(View.GONE);
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
            return convertView;
        }

        if (EmotionManager.IsDelEmo(emo)) {
            // The delete key always uses the platform's delete icon, whatever the emotion cache
            // holds.
            holder.ivEmotion.setImageResource(android.R.drawable.ic_input_delete);
            holder.ivEmotion.setContentDescription(convertView.getContext().getString(R.string.emotion_grid_delete));
            holder.ivEmotion.setVisibility(View.VISIBLE);
            holder.tvEmotion.setVisibility(View.GONE);
        } else {
            Bitmap bitmap = EmotionManager.getCacheEmotionImage(emo);
            if (bitmap != null) {
                holder.ivEmotion.setImageBitmap(bitmap);
                holder.ivEmotion.setContentDescription(emo);
                holder.ivEmotion.setVisibility(View.VISIBLE);
                holder.tvEmotion.setVisibility(View.GONE);
            } else {
                // The old bitmap is cleared so that a recycled cell cannot show another emotion's
                // picture under the fallback text.
                holder.ivEmotion.setImageDrawable(null);
                holder.ivEmotion.setVisibility(View.GONE);
                holder.tvEmotion.setText(emo);
                holder.tvEmotion.setVisibility(View.VISIBLE);
            }
        }

        // A new handler replaces any earlier one on each bind. Setting it also makes a cell
        // clickable again after it served as a blank. With a null listener, clicks do nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.OnEmotionSelected(emo);
                }
            }
        });
        return convertView;
    }

    private static final class ViewHolder {
        ImageView ivEmotion;
        TextView tvEmotion;
    }
}
