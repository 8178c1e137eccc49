package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.AppDriver;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.AppointmentInfoActivity;
import com.lannozo.superapp4doctor.activities.AppointmentListActivity;
import com.lannozo.superapp4doctor.activities.LoginActivity;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.data.SelfCheckDataManager;
import com.lannozo.superapp4doctor.stubserver.StubServer;
import com.lannozo.superapp4doctor.ui.selfcheck.DoctorMakeCommetActivity;
import com.lannozo.superapp4doctor.ui.selfcheck.SelfCheckActivity;
import com.lannozo.superapp4doctor.ui.selfcheck.SelfCheckDetailActivity;

import it.sephiroth.android.library.widget.HListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Workbench items of the care plugins: blood sugar, doctor visits, self-check, appointments. */
@RunWith(RobolectricTestRunner.class)
public class CareWorkbenchTest {

    private static final String SEED = "src/test/resources/seeds/sugar_selfcheck_appointments.json";

    private final AppDriver mDriver = new AppDriver();
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = mDriver.startServer(SEED);
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** Logs the doctor in from the login screen and opens the main screen, as LoginTest does. */
    private MainActivity logIn() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText("13800000001");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        }, 10000);
        return mDriver.openNext(MainActivity.class);
    }

    /** Waits until the workbench item is shown and tappable, then taps it. */
    private void tap(final MainActivity main, final int id) throws Exception {
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                View view = main.findViewById(id);
                return view != null && view.getVisibility() == View.VISIBLE && view.hasOnClickListeners();
            }
        }, 15000);
        main.findViewById(id).performClick();
    }

    /** Like idleUntil, and lets the app's delayed posts (list refreshes 1 s later) come due. */
    private void waitFor(final Callable<Boolean> condition) throws Exception {
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return condition.call();
            }
        }, 15000);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void selfCheckListsThePatientsFeelingsAndADoctorsCommentReachesTheServer() throws Exception {
        MainActivity main = logIn();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SelfCheckDataManager.instance().getSortPatientItems().size() == 2;
            }
        }, 15000);
        JSONObject asked = mServer.requests("b_j_f_d_u").get(0).json;
        assertEquals(10001, asked.getLong("d_u"));

        tap(main, R.id.rl_item_selfcheck);
        final SelfCheckActivity list = mDriver.openNext(SelfCheckActivity.class);
        final ListView listView = (ListView) list.findViewById(R.id.lv_self_check_data);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return listView.getAdapter().getCount() - listView.getHeaderViewsCount()
                        - listView.getFooterViewsCount() == 2;
            }
        });
        ListAdapter adapter = listView.getAdapter();
        int first = listView.getHeaderViewsCount();
        View row = adapter.getView(first, null, listView);
        assertEquals("张三", text(row, R.id.user_name));

        row.performClick();
        SelfCheckDetailActivity detail = mDriver.openNext(SelfCheckDetailActivity.class);
        final ListView comments = (ListView) detail.findViewById(R.id.lv_self_commet_data);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter() != null && comments.getAdapter().getCount() == 1;
            }
        });

        detail.findViewById(R.id.make_commet).performClick();
        final DoctorMakeCommetActivity write = mDriver.openNext(DoctorMakeCommetActivity.class);
        ((EditText) write.findViewById(R.id.edt_commet_msg)).setText("少吃甜食");
        write.findViewById(R.id.send_commet_layout).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return write.isFinishing();
            }
        }, 10000);
        JSONObject sent = mServer.requests("b_c_c_a").get(0).json;
        assertEquals("ZC_20001", sent.getString("c_o"));
        assertEquals("少吃甜食", sent.getJSONObject("c_c").getString("body"));
        assertEquals(2, mServer.state().comments.size());
        assertTrue(mServer.state().comments.get(1).toString().contains("少吃甜食"));
    }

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
