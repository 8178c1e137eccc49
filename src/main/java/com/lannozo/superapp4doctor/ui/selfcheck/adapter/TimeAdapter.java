/*
 * Renders the entries of a vertical number list, enlarging and recoloring the values near a centre
 * value. The constructor fixes that centre (current), and getView reads each item as an Integer
 * through getItem and compares it with current. Rows are recycled, so every bind first restores
 * the text size, colors and padding captured from the freshly inflated layout. It then applies a
 * separate style to each value within two of current.
 */
package com.lannozo.superapp4doctor.ui.selfcheck.adapter;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.ui.BaseListAdapter;
import com.lannozo.superapp4doctor.utils.UIUtils;

import java.util.ArrayList;

public class TimeAdapter extends BaseListAdapter {

    /**
     * Static, so a single list is shared by every TimeAdapter instance.
     */
    public static ArrayList<String> datas = new ArrayList<String>();
	/**
	 * The value treated as the centre; rows are styled by their distance from it.
	 */
	private int current;

    public TimeAdapter(int current) {
		super();
		this.current = current;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
        	convertView = getInflater().inflate(R.layout.remind_adapter_time_info, null);
            viewHolder = new ViewHolder();
            viewHolder.timeValue = ((TextView) convertView.findViewById(R.id.time_data));
            // The layout defaults are captured once per inflated row so later binds can undo any
            // highlight style.
            viewHolder.defaultTextSize = viewHolder.timeValue.getTextSize();
            viewHolder.defaultTextColors = viewHolder.timeValue.getTextColors();
            viewHolder.defaultPadding = new int[] { viewHolder.timeValue.getPaddingLeft(),
                    viewHolder.timeValue.getPaddingTop(), viewHolder.timeValue.getPaddingRight(),
                    viewHolder.timeValue.getPaddingBottom() };
        } else {
            // The holder lives under R.id.tag_first because the plain tag is used for the
            // position.
            viewHolder = ((ViewHolder) convertView.getTag(R.id.tag_first));
        }
        convertView.setTag(R.id.tag_first, viewHolder);
        // Rewritten on every bind so the row's plain tag always reflects the position it currently
        // shows.
        convertView.setTag(position);
        TextView timeValue = viewHolder.timeValue;
        // Items must be Integers; any other item type makes this cast throw ClassCastException.
        int value = (Integer) getItem(position);
        timeValue.setText(String.valueOf(value));
        timeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHolder.defaultTextSize);
        timeValue.setTextColor(viewHolder.defaultTextColors);
        timeValue.setPadding(viewHolder.defaultPadding[0], viewHolder.defaultPadding[1],
                viewHolder.defaultPadding[2], viewHolder.defaultPadding[3]);
        // With current 12, values 10 and 14 get the third-level style, 11 and 13 get the
        // second-level style, and 12 gets the first-level style. Values below the centre are
        // padded at the top and values above at the bottom. The centre keeps the restored default
        // padding, and other values keep all defaults.
        if(value==current-2){
        	timeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.getPxSize(R.dimen.date_text_font_three));
        	timeValue.setTextColor(UIUtils.getColor(R.color.cycle_text_color_three));
        	timeValue.setPadding(0, UIUtils.getPxSize(R.dimen.cycle_text_padding_three), 0, 0);
        }else if(value==current-1){
        	timeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.getPxSize(R.dimen.date_text_font_two));
        	timeValue.setTextColor(UIUtils.getColor(R.color.cycle_text_color_two));
        	timeValue.setPadding(0, UIUtils.getPxSize(R.dimen.cycle_text_padding_two), 0, 0);
        }else if(value==current){
        	timeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.getPxSize(R.dimen.date_text_font_one));
        	timeValue.setTextColor(UIUtils.getColor(R.color.cycle_text_color_one));
        }else if(value==current+1){
        	timeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.getPxSize(R.dimen.date_text_font_two));
        	timeValue.setTextColor(UIUtils.getColor(R.color.cycle_text_color_two));
        	timeValue.setPadding(0, 0, 0, UIUtils.getPxSize(R.dimen.cycle_text_padding_two));
        }else if(value==current+2){
        	timeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.getPxSize(R.dimen.date_text_font_three));
        	timeValue.setTextColor(UIUtils.getColor(R.color.cycle_text_color_three));
        	timeValue.setPadding(0, 0,0, UIUtils.getPxSize(R.dimen.cycle_text_padding_three));
        }
        
        return convertView;
    }

    /**
     * Stores the text view and its original styling so every bind can start from the layout
     * defaults.
     */
    public class ViewHolder {
        public TextView timeValue;
        public float defaultTextSize;
        public ColorStateList defaultTextColors;
        public int[] defaultPadding;
    }
}
