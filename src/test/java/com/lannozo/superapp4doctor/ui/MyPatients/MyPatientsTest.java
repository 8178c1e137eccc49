/*
 * Checks the My patients list against the stub server. After login the list fills with the team's
 * patients, and the patient query carries team id 301. Tapping a patient's row opens
 * PatientDetailActivity with that patient's uin. A patient known only through the team's WeChat
 * account opens FunsUserDetailActivity with her open id and group instead. The static items helper
 * is also used by the medical record tests to read list rows past header views.
 */
package com.lannozo.superapp4doctor.ui.MyPatients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.StandInTest;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.activities.PatientDetailActivity;
import com.lannozo.superapp4doctor.stubserver.StubServer;
import com.lannozo.superapp4doctor.ui.FunsManager.FunsUserDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MyPatientsTest extends StandInTest {

    public MyPatientsTest() {
        super("src/test/resources/seeds/patients.json");
    }

    /** The list's own adapter, without the header and footer views the list adds. */
    public static ListAdapter items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // ListView wraps its adapter in a HeaderViewListAdapter when header or footer views are
        // added; unwrapping keeps index 0 on the first data item, so counts and getView calls line
        // up with the data.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /**
     * Builds each row fresh with getView and reads its group_name text in adapter order, so
     * indexOf on the result gives the row index to click.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < items(list).getCount(); i++) {
            View row = items(list).getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.group_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void myPatientsListsTheTeamsPatientsAndOpensOne() throws Exception {
        MainActivity main = mDriver.logIn("13800000001", "123456");
        MyPatientsActivity patients = mDriver.openMyPatients(main);
        final ListView list = (ListView) patients.findViewById(R.id.patients_list_view);
        // Waits until both named rows are present, so the list holds the patients that the later
        // taps need.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return names(list).contains("孙立") && names(list).contains("周琳");
            }
        }, 30000);
        // 20003 is no friend of the doctor: only the team's archive in the stand-in names him
        StubServer.Request query = mDriver.server().requests("b_d_d_r_q_b_t").get(0);
        assertEquals(301L, query.json.getLong("t_i"));
        assertTrue(names(list).toString(), names(list).contains("张三"));

        int row = names(list).indexOf("孙立");
        // The index comes from names, which reads the same adapter, so the click lands on that
        // patient's row.
        items(list).getView(row, null, list).performClick();
        PatientDetailActivity detail = mDriver.openNext(PatientDetailActivity.class);
        assertEquals(20003L, detail.getIntent().getLongExtra("uin", 0));

        // 周琳 has no account, only the team's WeChat account: her row opens the fan's detail with her group
        items(list).getView(names(list).indexOf("周琳"), null, list).performClick();
        FunsUserDetailActivity fan = mDriver.openNext(FunsUserDetailActivity.class);
        assertEquals("oFan002", fan.getIntent().getStringExtra(FunsUserDetailActivity.KEY_FUNS_OPEN_ID));
        assertEquals(5002, fan.getIntent().getIntExtra(FunsUserDetailActivity.KEY_FUNS_GROUP_ID, -1));
    }
}
