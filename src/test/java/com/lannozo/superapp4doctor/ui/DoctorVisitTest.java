/*
 * Checks that the workbench's doctor visits list shows the team's patients. 张三 comes first, with
 * the time of seed record 8001 as the last visit, and the other rows show no visit time.
 * CareWorkbenchTestBase provides the server, the login and the tapping, and row() builds each row
 * straight from the adapter.
 */
package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.ui.DoctorVisit.DoctorVisitListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

/** The doctor visits item of the workbench: the team's patients, the last visited first. */
@RunWith(RobolectricTestRunner.class)
public class DoctorVisitTest extends CareWorkbenchTestBase {

    @Test
    public void theVisitListShowsTheTeamsPatientsWithTheirLastVisit() throws Exception {
        MainActivity main = logIn();
        tap(main, R.id.rl_item_visit);
        DoctorVisitListActivity visits = mDriver.openNext(DoctorVisitListActivity.class);
        final ListView listView = (ListView) visits.findViewById(R.id.ll_patients_list);
        // 张三's archive has a diagnosis (seed record 8001), 赵敏's none
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends only when the first row is 张三 and its visit time is visible, not
                // merely when the list has rows.
                return listView.getAdapter().getCount() > 0
                        && "张三".equals(text(row(listView, 0), R.id.name))
                        && row(listView, 0).findViewById(R.id.last_visit_time).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(301, mServer.requests("b_d_d_r_q_b_t").get(0).json.getLong("t_i"));
        // objectTime is multiplied by 1000 to make the Date, so it is held in seconds. The
        // expected text is HH:mm in the JVM's default time zone, for example 08:05.
        long visited = mServer.state().records.get(8001L).objectTime * 1000;
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(visited)),
                text(row(listView, 0), R.id.last_visit_time));
        // Starts at 1: every row after the first must have its visit time hidden.
        for (int i = 1; i < listView.getAdapter().getCount(); i++) {
            assertEquals(View.GONE, row(listView, i).findViewById(R.id.last_visit_time).getVisibility());
        }
    }

    /**
     * Each call inflates a fresh row with no convertView.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
