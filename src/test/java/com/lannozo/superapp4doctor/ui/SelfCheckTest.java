/*
 * Drives the workbench's patient self-check flow end to end against the stub server. After login
 * it waits until the self-check data manager holds two sorted patients and checks the request that
 * fetched them. It then opens the list, opens the first patient's detail and waits for its one
 * comment. Last, it writes and sends a new comment and checks both the outgoing request and the
 * server's stored comments.
 */
package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.data.SelfCheckDataManager;
import com.lannozo.superapp4doctor.ui.selfcheck.DoctorMakeCommetActivity;
import com.lannozo.superapp4doctor.ui.selfcheck.SelfCheckActivity;
import com.lannozo.superapp4doctor.ui.selfcheck.SelfCheckDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The patient self-check item of the workbench: feelings by patient, a doctor's comment. */
@RunWith(RobolectricTestRunner.class)
public class SelfCheckTest extends CareWorkbenchTestBase {

    /**
     * Each stage waits for its data before acting, because every screen fills itself
     * asynchronously and reading a view too early would find it empty.
     */
    @Test
    public void selfCheckListsThePatientsFeelingsAndADoctorsCommentReachesTheServer() throws Exception {
        MainActivity main = logIn();
        // The singleton manager is polled instead of a view because no list screen is open yet;
        // the wait ends only at exactly two sorted patient items, or fails at the 15000 limit.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SelfCheckDataManager.instance().getSortPatientItems().size() == 2;
            }
        }, 15000);
        // get(0) takes the first request recorded under this key and throws if none was made, so
        // this also asserts that the fetch happened.
        JSONObject asked = mServer.requests("b_j_f_d_u").get(0).json;
        assertEquals(10001, asked.getLong("d_u"));

        tap(main, R.id.rl_item_selfcheck);
        final SelfCheckActivity list = mDriver.openNext(SelfCheckActivity.class);
        final ListView listView = (ListView) list.findViewById(R.id.lv_self_check_data);
        // A ListView with headers or footers reports a count that includes those views, so both
        // are subtracted to get data rows. For example, one header, no footers and a count of 3
        // gives 2 patients.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return listView.getAdapter().getCount() - listView.getHeaderViewsCount()
                        - listView.getFooterViewsCount() == 2;
            }
        });
        ListAdapter adapter = listView.getAdapter();
        // In a header-wrapped adapter the data rows start right after the header views, so the
        // header count is the first patient's position.
        int first = listView.getHeaderViewsCount();
        View row = adapter.getView(first, null, listView);
        assertEquals("张三", text(row, R.id.user_name));

        // Clicking the row view itself, not performItemClick, relies on the row having its own
        // click listener to open the detail screen.
        row.performClick();
        SelfCheckDetailActivity detail = mDriver.openNext(SelfCheckDetailActivity.class);
        final ListView comments = (ListView) detail.findViewById(R.id.lv_self_commet_data);
        // The comment adapter can be null until the detail screen loads, so it is checked before
        // counting to avoid a NullPointerException inside the wait.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter() != null && comments.getAdapter().getCount() == 1;
            }
        });

        detail.findViewById(R.id.make_commet).performClick();
        final DoctorMakeCommetActivity write = mDriver.openNext(DoctorMakeCommetActivity.class);
        ((EditText) write.findViewById(R.id.edt_commet_msg)).setText("少吃甜食");
        write.findViewById(R.id.send_commet_layout).performClick();
        // isFinishing turns true once the write screen calls finish, which is taken as the sign
        // that sending completed.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return write.isFinishing();
            }
        }, 10000);
        JSONObject sent = mServer.requests("b_c_c_a").get(0).json;
        assertEquals("ZC_20001", sent.getString("c_o"));
        assertEquals("少吃甜食", sent.getJSONObject("c_c").getString("body"));
        // The stored comments grow from one to two, and the new text is at index 1, so the new
        // comment was appended after the existing one.
        assertEquals(2, mServer.state().comments.size());
        assertTrue(mServer.state().comments.get(1).toString().contains("少吃甜食"));
    }
}
