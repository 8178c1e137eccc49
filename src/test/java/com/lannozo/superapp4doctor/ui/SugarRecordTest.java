/*
 * Exercises the workbench's blood sugar screens against the stub server. The contact list must
 * settle on one low-class patient with counters of 1 low, 0 high and 1 normal. The search must
 * find a patient whose class list was never shown. Tapping the listed patient opens a detail table
 * whose request, counters and converted values are checked. The row helper builds fresh row views
 * straight from each list's adapter.
 */
package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.stubserver.StubServer;
import com.lannozo.superapp4doctor.ui.bloodsugar.DetailedRecordActivity;
import com.lannozo.superapp4doctor.ui.bloodsugar.SugarPatientContactsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/** The blood sugar item of the workbench: the team's patients by sugar level, a patient's records. */
@RunWith(RobolectricTestRunner.class)
public class SugarRecordTest extends CareWorkbenchTestBase {

    /**
     * Each wait folds several conditions into one check, so it ends only when every part of the
     * data has arrived.
     */
    @Test
    public void theSugarListShowsTheTeamsPatientsAndAPatientsRecords() throws Exception {
        MainActivity main = logIn();
        tap(main, R.id.rl_item_sugarrecord);
        final SugarPatientContactsActivity contacts = mDriver.openNext(SugarPatientContactsActivity.class);
        final ListView listView = (ListView) contacts.findViewById(R.id.list_view);
        // last 7 days: 张三 has a low reading (3.4), 赵敏 normal ones only; the low class shows first
        // the records come in parts (stored ones first, then the stand-in's): wait for them all
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The normal counter is looked up through the window's decor view, since it lives
                // in the screen's layout rather than in a list row.
                return listView.getAdapter().getCount() == 1
                        && "张三".equals(text(row(listView, 0), R.id.name))
                        && "1".equals(text(contacts.getWindow().getDecorView(), R.id.sugar_normal_count));
            }
        });
        assertEquals("1", ((TextView) contacts.findViewById(R.id.sugar_low_count)).getText().toString());
        assertEquals("0", ((TextView) contacts.findViewById(R.id.sugar_high_count)).getText().toString());
        // The times cell holds the count of his low readings, which must be 1.
        assertEquals("1次", text(row(listView, 0), R.id.times)); // his low readings

        // the search finds 赵敏 too, though her class list was never shown
        contacts.findViewById(R.id.toolbar_right).performClick();
        ((EditText) contacts.findViewById(R.id.search_text)).setText("赵敏");
        // The search results are a separate ListView, and the wait accepts exactly one result
        // carrying the searched name.
        final ListView results = (ListView) contacts.findViewById(R.id.lv_search_result);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter().getCount() == 1 && "赵敏".equals(text(row(results, 0), R.id.name));
            }
        });
        contacts.findViewById(R.id.search_cancel).performClick();

        // performItemClick goes through the list's OnItemClickListener at position 0, with id 0,
        // to open that patient's records.
        listView.performItemClick(row(listView, 0), 0, 0);
        DetailedRecordActivity detail = mDriver.openNext(DetailedRecordActivity.class);
        final ListView table = (ListView) detail.findViewById(R.id.content);
        // Rows 1 and 2 carry readings, so the wait holds until both before-breakfast cells are
        // non-empty; row 0 is not inspected.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !text(row(table, 1), R.id.value_before_breakfast).isEmpty()
                        && !text(row(table, 2), R.id.value_before_breakfast).isEmpty();
            }
        });
        // The last "b_d_t_q_d" request is taken because the screen may ask more than once; its
        // "s_o_i_l" array must hold exactly the one id shown.
        List<StubServer.Request> asked = mServer.requests("b_d_t_q_d");
        assertEquals("[\"oSugar20001\"]", asked.get(asked.size() - 1).json.getJSONArray("s_o_i_l").toString());
        // The counters show the normal and low totals, 2 and 1, matching the three readings in
        // rows 1 and 2.
        assertEquals("正常2次", ((TextView) detail.findViewById(R.id.normal_count)).getText().toString());
        assertEquals("偏低1次", ((TextView) detail.findViewById(R.id.low_count)).getText().toString());
        // yesterday: 82 and 135 mg/dL before and after breakfast; the day before: 61
        assertEquals("4.6", text(row(table, 1), R.id.value_before_breakfast));
        assertEquals("7.5", text(row(table, 1), R.id.value_after_breakfast));
        assertEquals("3.4", text(row(table, 2), R.id.value_before_breakfast));
        // Row 3 has no reading, so its cell is the empty string rather than a number.
        assertEquals("", text(row(table, 3), R.id.value_before_breakfast));
    }

    /**
     * A null convertView makes the adapter build a new view on every call, so repeated calls
     * inside a wait never see a recycled row. The position is the raw adapter position, with no
     * header offset.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
