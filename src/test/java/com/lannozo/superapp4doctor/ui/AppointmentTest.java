package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.AppointmentInfoActivity;
import com.lannozo.superapp4doctor.activities.AppointmentListActivity;
import com.lannozo.superapp4doctor.activities.MainActivity;

import it.sephiroth.android.library.widget.HListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The appointments item of the workbench: an appointment's detail, refusing it. */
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
                return listView.getAdapter() != null && listView.getAdapter().getCount() == 2;
            }
        });
        int position = listView.getAdapter().getItemId(0) == 9001 ? 0 : 1;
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
        assertEquals(3, mServer.state().registrations.get(9001L).getInt("o_s"));
        assertEquals(0, mServer.state().registrations.get(9002L).getInt("o_s"));
    }
}
