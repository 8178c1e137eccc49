/*
 * Shared setup for the contacts tab tests. Before each test body it starts the StubServer from
 * seeds/contacts.json, logs in as 13800000001 and moves the main pager to page 2; after the test
 * it stops the driver. The helpers wait by idling the app through AppDriver.idleUntil. Before
 * every check they lay the main screen out, so the pager's pages and their views exist, and they
 * read list contents straight from the adapters.
 */
package com.lannozo.superapp4doctor.ui.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.AppDriver;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.stubserver.StubServer;
import com.lannozo.superapp4doctor.utils.ContactsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The contacts tab and the screens it opens, against the stand-in seeded with seeds/contacts.json. */
@RunWith(RobolectricTestRunner.class)
public abstract class ContactsScreen {

    /**
     * There is one driver per test instance. mMain is set in setUp and used by every helper that
     * looks views up.
     */
    protected final AppDriver mDriver = new AppDriver();
    protected MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mDriver.startServer("src/test/resources/seeds/contacts.json");
        mMain = mDriver.logIn("13800000001", "123456");
        ((ViewPager) mMain.findViewById(R.id.id_viewpager)).setCurrentItem(2);
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    protected StubServer server() {
        return mDriver.server();
    }

    protected void waitFor(final Callable<Boolean> condition) throws Exception {
        // Each poll first lays out the main window and only then asks the condition, so views
        // inside pager pages can be found. The wait gives up after 30000 ms.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                layOut();
                return condition.call();
            }
        }, 30000);
    }

    /** Lays the main screen out as a frame would, so the pager's pages exist. */
    protected void layOut() {
        View root = mMain.getWindow().getDecorView();
        // The root gets a fixed, exact 480 by 400 size. The letter bar touch in ContactsTest
        // computes its y from the bar's height, so it depends on this layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 400);
    }

    /** Names shown in a list's user rows (header rows left out). */
    protected static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list instead of a NullPointerException, so waits can poll
        // before the list is set. Items that are not User are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof User) {
                names.add(((User) item).getNickname());
            }
        }
        return names;
    }

    protected static void touch(View view, float y) {
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at x 1 is sent, with no ACTION_UP, and its down time and event time
        // are both the current uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
    }

    protected void waitForFriends() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) mMain.findViewById(R.id.lv_contact);
                // Ready only when the tab shows exactly 12 user rows and none of them has an empty
                // nickname.
                return list != null && names(list).size() == 12 && !names(list).contains("");
            }
        });
    }

    /**
     * Static, so it works with any driver. It polls for up to 30000 ms until the adapter exists
     * and holds exactly count items, without laying anything out.
     */
    protected static void waitForCount(AppDriver driver, final ListView list, final int count) throws Exception {
        driver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        }, 30000);
    }

}
