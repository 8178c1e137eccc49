/*
 * Modal year-and-month picker built from two wheel views: years run from 1950 to the current year
 * and months from 1 to 12. Callers set an initial selection with setSelectData and a listener with
 * setClicklistener before the dialog is shown, because onCreate builds the wheels from those
 * values and the buttons call the listener directly. After confirmation, getChooseTime turns the
 * wheel positions into the first instant of that month in epoch seconds, and falls back to a
 * current-time value when that month lies in the future. getChooseDate formats the choice as text.
 * One shared selection listener restyles the selected item and up to two neighbours on each side.
 */
package com.lannozo.superapp4doctor.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.qhcommlib.utils.CompareUtils;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.ui.selfcheck.adapter.TimeAdapter;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.UIUtils;
import com.lannozo.superapp4doctor.views.wheelview.TosAdapterView;
import com.lannozo.superapp4doctor.views.wheelview.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class CustomDatePickerDialog extends Dialog {

    private String title;
    private String confirmButtonText;
    private String cacelButtonText;
    private Context context;
    private ClickListenerInterface clickListenerInterface;

    private WheelView mYearView;
    private WheelView mMonthView;
    private TimeAdapter mYearAdapter;
    private TimeAdapter mMonthAdpater;

    /**
     * Defaults used when setSelectData is never called; the month is zero-based, so 6 selects the
     * wheel entry 7.
     */
    int mSelectYear = 2000;
    int mSelectMonth = 6;

    public interface ClickListenerInterface {

        void doConfirm();

        void doCancel();
    }

    public CustomDatePickerDialog(Context context, String title, String confirmButtonText, String cacelButtonText) {
        super(context, R.style.CustomDialog);
        this.context = context;
        this.title = title;
        this.confirmButtonText = confirmButtonText;
        this.cacelButtonText = cacelButtonText;
    }

    /**
     * month is zero-based like Calendar.MONTH: 0 selects 1 on the wheel and 11 selects 12. year
     * should lie between 1950 and the current year, because it becomes the wheel position year
     * minus 1950.
     */
    public void setSelectData(int year, int month) {
        mSelectYear = year;
        mSelectMonth = month;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void init() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.date_choose_dialog, null);
        setContentView(view);
        TextView view1 = (TextView) view.findViewById(R.id.title);
        TextView tvConfirm = (TextView) view.findViewById(R.id.confirm);
        TextView tvCancel = (TextView) view.findViewById(R.id.cancel);
        mYearView = (WheelView) view.findViewById(R.id.time_year);
        mMonthView = (WheelView) view.findViewById(R.id.time_month);

        tvConfirm.setText(confirmButtonText);
        tvCancel.setText(cacelButtonText);
        tvConfirm.setOnClickListener(new clickListener());
        tvCancel.setOnClickListener(new clickListener());

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸

        // The dialog takes 80% of the screen width, e.g. 864 px on a 1080 px wide display; the
        // height stays as the layout sets it.
        lp.width = (int) (d.widthPixels * 0.8); // 宽度设置为屏幕的0.8
        dialogWindow.setAttributes(lp);

        //设置 年
        int maxYear = Calendar.getInstance().get(Calendar.YEAR);

        List<Integer> years = new ArrayList<Integer>();
        // One entry per year from 1950 through the current year, so wheel position p holds year
        // 1950 + p.
        for (int i = 1950; i <= maxYear; i++) {
            years.add(i);
        }

        if( maxYear < 2000 ){
            mYearAdapter = new TimeAdapter(mSelectYear);
            mYearAdapter.setDataSource(years);
            mYearView.setAdapter(mYearAdapter);
            // The position is the offset from 1950, so the default 2000 selects position 50.
            mYearView.setSelection( mSelectYear - 1950);
        } else {
            mYearAdapter = new TimeAdapter(mSelectYear);
            mYearAdapter.setDataSource(years);
            mYearView.setAdapter(mYearAdapter);
            mYearView.setSelection( mSelectYear - 1950);
        }

        //设置 月
        List<Integer> months = new ArrayList<Integer>();
        for (int i = 1; i <= 12; i++) {
            months.add(i);
        }
        // The adapter gets the one-based month number and the wheel gets the zero-based position.
        // With mSelectMonth 6 the adapter receives 7 and position 6 holds 7, so both refer to the
        // same entry.
        mMonthAdpater = new TimeAdapter(mSelectMonth + 1);
        mMonthAdpater.setDataSource(months);
        mMonthView.setAdapter( mMonthAdpater );
        mMonthView.setSelection( mSelectMonth);

        // Shared by both wheels. It enlarges the selected item and gives the items one and two
        // places away smaller fonts and other colours in steps. It also pads them on the side away
        // from the centre, so the wheel looks curved.
        TosAdapterView.OnItemSelectedListener listener = new TosAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    TextView hour = (TextView)view.findViewById(R.id.time_data);
                    hour.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.getPxSize(R.dimen.date_text_font_one));
                    hour.setTextColor(UIUtils.getColor(R.color.cycle_text_color_one));
                    hour.setPadding(0,0,0,0);

                    // The item view's tag must hold its child index as a number, or parseInt
                    // throws. Neighbours are found relative to that index, and the null checks
                    // skip positions outside the children, e.g. index 0 has nothing above it.
                    int index = Integer.parseInt(String.valueOf(view.getTag()));
                    if(parent.getChildAt(index + 1) != null){
                        View childView = parent.getChildAt(index + 1);
                        childView.setBackgroundColor(0);
                        TextView text = (TextView)childView.findViewById(R.id.time_data);
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.getPxSize(R.dimen.date_text_font_two));
                        text.setTextColor(UIUtils.getColor(R.color.cycle_text_color_two));
                        text.setPadding(0,0,0,UIUtils.getPxSize(R.dimen.cycle_text_padding_two));
                    }
                    if(parent.getChildAt(index + 2) != null){
                        View childView = parent.getChildAt(index + 2);
                        childView.setBackgroundColor(0);
                        TextView text = (TextView)childView.findViewById(R.id.time_data);
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.getPxSize(R.dimen.date_text_font_three));
                        text.setTextColor(UIUtils.getColor(R.color.cycle_text_color_three));
                        text.setPadding(0,0,0,UIUtils.getPxSize(R.dimen.cycle_text_padding_three));
                    }

                    // Items above the selection get top padding, mirroring the bottom padding
                    // given to items below.
                    if(parent.getChildAt(index - 1) != null){
                        View childView = parent.getChildAt(index - 1);
                        childView.setBackgroundColor(0);
                        TextView text = (TextView)childView.findViewById(R.id.time_data);
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.getPxSize(R.dimen.date_text_font_two));
                        text.setTextColor(UIUtils.getColor(R.color.cycle_text_color_two));
                        text.setPadding(0,UIUtils.getPxSize(R.dimen.cycle_text_padding_two),0,0);
                    }
                    if(parent.getChildAt(index - 2) != null){
                        View childView = parent.getChildAt(index - 2);
                        childView.setBackgroundColor(0);
                        TextView text = (TextView)childView.findViewById(R.id.time_data);
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.getPxSize(R.dimen.date_text_font_three));
                        text.setTextColor(UIUtils.getColor(R.color.cycle_text_color_three));
                        text.setPadding(0,UIUtils.getPxSize(R.dimen.cycle_text_padding_three),0,0);
                    }
                }
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {

            }
        };
        mYearView.setOnItemSelectedListener(listener);
        mMonthView.setOnItemSelectedListener( listener);
    }

    private class clickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Both buttons share this listener and are told apart by view id. Nothing here
            // dismisses the dialog, so the callbacks must do it if wanted. setClicklistener must
            // have been called first, or the click fails on a null reference.
            int id = v.getId();
            switch (id) {
                case R.id.confirm:
                    clickListenerInterface.doConfirm();
                    break;
                case R.id.cancel:
                    clickListenerInterface.doCancel();
                    break;
                default:
                    break;

            }
        }
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    /**
     * Builds midnight on the 1st of the selected month in the device's default time zone. If that
     * instant is later than now, the result comes from CommonMethod.nomalyMonthTime applied to the
     * current time. Otherwise the built instant is returned in seconds.
     */
    public long getChooseTime(){
        Calendar calendar = Calendar.getInstance();

        int year = (Integer)mYearView.getSelectedItem();
        // Wheel items are one-based month numbers and Calendar months are zero-based, so 3 on the
        // wheel becomes 2.
        int month = ((Integer)mMonthView.getSelectedItem()) - 1;

        // set leaves the millisecond field from getInstance untouched; the division by 1000 below
        // drops it.
        calendar.set(year, month, 1, 0, 0, 0);
        if( CompareUtils.compareLong(System.currentTimeMillis(), calendar.getTimeInMillis()) < 0 ){
            return CommonMethod.nomalyMonthTime(System.currentTimeMillis(), true);
        }
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Same computation as getChooseTime(), but the calendar and the future-month fallback both use
     * the named zone, so the first of the month is midnight there rather than on the device.
     */
    public long getChooseTime(String timezone){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(timezone));
        int year = (Integer)mYearView.getSelectedItem();
        int month = ((Integer)mMonthView.getSelectedItem()) - 1;

        calendar.set(year, month, 1, 0, 0, 0);
        if( CompareUtils.compareLong(System.currentTimeMillis(), calendar.getTimeInMillis()) < 0 ){
            return CommonMethod.nomalyMonthTime(System.currentTimeMillis(), true, timezone);
        }
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * The year text comes straight from the wheel, but the month is read back from getChooseTime's
     * result treated as seconds. For a selection later than now, the month therefore follows the
     * fallback value rather than the wheel. The output has the form year, 年, month, e.g. 2000年7,
     * with no zero padding.
     */
    public String getChooseDate() {
        long curChooseTime = getChooseTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(curChooseTime * 1000);
        int month = calendar.get(Calendar.MONTH) + 1;
        return mYearView.getSelectedItem() + "年" + month;
    }
}
