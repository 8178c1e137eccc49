/*
 * Walks the workbench's appointments against the server state, using logIn, tap, waitFor, mDriver
 * and mServer from CareWorkbenchTestBase. With three appointments listed, it waits for the
 * registration configure and checks the pending and ignored tab counts. It toggles a disease label
 * by touch and reads its drawn color, then opens 9001's detail, checks its images and refuses it.
 * Finally it sets the default time zone far from UTC, accepts 9002 at a picked day and period, and
 * checks the start the server stores.
 */
package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.AppointmentInfoActivity;
import com.lannozo.superapp4doctor.activities.AppointmentListActivity;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.data.AppointmentPreLoader;
import com.lannozo.superapp4doctor.views.DateRadioButton;
import com.lannozo.superapp4doctor.views.LabelView;

import it.sephiroth.android.library.widget.HListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** The appointments item of the workbench: an appointment's detail, refusing one, accepting one at a picked time. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentTest extends CareWorkbenchTestBase {

    @Test
    public void anAppointmentShowsItsImagesAndRefusingItReachesTheServer() throws Exception {
        MainActivity main = logIn();
        tap(main, R.id.rl_item_appointment);
        AppointmentListActivity list = mDriver.openNext(AppointmentListActivity.class);
        final ListView listView = (ListView) list.findViewById(R.id.lv_appointment);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list is ready once the adapter holds all 3 appointments.
                return listView.getAdapter() != null && listView.getAdapter().getCount() == 3;
            }
        });
        // 9003's answer was due an hour ago: once the registration configure is in, a change of tab
        // moves it from the pending tab to the ignored one
        list.findViewById(R.id.rb_ignored).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppointmentPreLoader.getInstance().getRegistrationConfList() != null;
            }
        });
        // Pending, then ignored, then pending again: 2 pending and 1 ignored add up to the 3
        // listed, and the only ignored item must be 9003.
        list.findViewById(R.id.rb_todo).performClick();
        waitForCount(listView, 2);
        list.findViewById(R.id.rb_ignored).performClick();
        waitForCount(listView, 1);
        assertEquals(9003, listView.getAdapter().getItemId(0));
        list.findViewById(R.id.rb_todo).performClick();
        waitForCount(listView, 2);
        // a disease label shows as checked once tapped, and as unchecked when tapped again
        final LabelView labels = (LabelView) list.findViewById(R.id.labelView_disease);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A non-zero width shows the labels were laid out, which tapLabel needs to aim at
                // a label's centre.
                return labels.getChildCount() > 0 && labels.getChildAt(0).getWidth() > 0;
            }
        });
        TextView label = (TextView) labels.getChildAt(0);
        tapLabel(labels, label);
        // A full draw runs before each color is read. The asserts expect white after the first tap
        // and black after the second.
        draw(list);
        assertEquals(Color.WHITE, label.getCurrentTextColor());
        tapLabel(labels, label);
        draw(list);
        assertEquals(Color.BLACK, label.getCurrentTextColor());
        waitForCount(listView, 2);
        // The list order of 9001 and 9002 isn't fixed, so 9001's position is worked out from item
        // 0's id, and 9002 is then at 1 - position.
        int position = listView.getAdapter().getItemId(0) == 9001 ? 0 : 1;
        // A freshly built row view, its position and the id 9001 go to performItemClick, which
        // calls the list's item click listener.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, 9001);
        AppointmentInfoActivity info = mDriver.openNext(AppointmentInfoActivity.class);
        assertEquals("2型糖尿病", ((TextView) info.findViewById(R.id.tv_history_diagnose)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_image_list).getVisibility());
        ListAdapter images = ((HListView) info.findViewById(R.id.hlv_images)).getAdapter();
        assertEquals(2, images.getCount());
        assertEquals("http://file.example/jh/a.jpg", images.getItem(0));
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_button).getVisibility());

        info.findViewById(R.id.button_ignore).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !mServer.requests("b_j_o_o").isEmpty();
            }
        }, 10000);
        JSONObject sent = mServer.requests("b_j_o_o").get(0).json;
        assertEquals(9001, sent.getLong("o_i"));
        // Refusing sets 9001's o_s to 3 in the server state and leaves 9002 at 0.
        assertEquals(3, mServer.state().registrations.get(9001L).getInt("o_s"));
        assertEquals(0, mServer.state().registrations.get(9002L).getInt("o_s"));

        // accepting 9002: a day and a period of the picker give the time that confirm sends, on the
        // day picked in the device's zone, also where that day has begun in the zone but not yet in UTC
        // (UTC+14 from 10:00 UTC) or has already ended in UTC (UTC-11 before 11:00 UTC)
        boolean lateInUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) >= 10;
        // Set before the picker opens, so both the day it offers and the Calendar read below use
        // this zone.
        TimeZone.setDefault(TimeZone.getTimeZone(lateInUtc ? "Etc/GMT-14" : "Pacific/Pago_Pago"));
        listView.performItemClick(listView.getAdapter().getView(1 - position, null, listView), 1 - position, 9002);
        mDriver.openNext(AppointmentInfoActivity.class).findViewById(R.id.button_accept).performClick();
        // The latest dialog is the time picker that the accept tap opened.
        Dialog picker = ShadowDialog.getLatestDialog();
        DateRadioButton day = (DateRadioButton) picker.findViewById(R.id.dateRadioButton1);
        day.performClick();
        picker.findViewById(R.id.periodRadioButton2).performClick();
        // Period 2 is the 10:00-12:00 slot, as the text shown in the picker confirms.
        assertTrue(((TextView) picker.findViewById(R.id.tv_modify_time)).getText().toString().endsWith("10:00-12:00"));
        assertTrue(picker.findViewById(R.id.btn_confirm).isEnabled());
        picker.findViewById(R.id.btn_confirm).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return mServer.state().registrations.get(9002L).getJSONObject("o_s_o").getJSONObject("time").getLong("start") > 0;
            }
        }, 10000);
        JSONObject time = mServer.state().registrations.get(9002L).getJSONObject("o_s_o").getJSONObject("time");
        // start and end are in seconds, so a two-hour period is 7200 apart.
        assertEquals(2 * 3600, time.getLong("end") - time.getLong("start"));
        Calendar start = Calendar.getInstance();
        // The seconds are turned into milliseconds and read in the zone set above. For example, a
        // 10:00 start in UTC+14 is 20:00 UTC on the previous date, and it must still show as the
        // picked day at hour 10.
        start.setTimeInMillis(time.getLong("start") * 1000);
        assertEquals(day.getDate() + " 10", start.get(Calendar.DATE) + " " + start.get(Calendar.HOUR_OF_DAY));
        // Accepting sets 9002's o_s to 1.
        assertEquals(1, mServer.state().registrations.get(9002L).getInt("o_s"));
    }

    private void waitForCount(final ListView listView, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return listView.getAdapter().getCount() == count;
            }
        });
    }

    private static void tapLabel(LabelView labels, View label) {
        // getLeft and getTop are relative to the LabelView, so the centre is in the coordinates
        // its dispatchTouchEvent expects. A down and an up at the same point make one tap.
        float x = label.getLeft() + label.getWidth() / 2f;
        float y = label.getTop() + label.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        labels.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        labels.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws the screen as Android does, each view through its parent. */
    private static void draw(AppointmentListActivity list) {
        View screen = list.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on the decor view already
        // being laid out.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
