package com.lannozo.superapp4doctor.ui;


import android.view.View;
import android.widget.TextView;

import com.lannozo.superapp4doctor.AppDriver;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;

import java.util.concurrent.Callable;

/**
 * What the tests of the care items of the workbench (self-check, appointments, blood sugar,
 * doctor visits) share: the stand-in with their seed, logging in, tapping an item. Each test class runs in its own JVM (surefire
 * reuseForks=false), as the app keeps its session in singletons.
 */
public abstract class CareWorkbenchTestBase {

    private static final String SEED = "src/test/resources/seeds/sugar_selfcheck_appointments.json";

    protected final AppDriver mDriver = new AppDriver();
    protected StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = mDriver.startServer(SEED);
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** Logs the doctor in from the login screen and opens the main screen (AppDriver.logIn). */
    protected MainActivity logIn() throws Exception {
        return mDriver.logIn("13800000001", "123456");
    }

    /** Waits until the workbench item is shown and tappable, then taps it. */
    protected void tap(final MainActivity main, final int id) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View view = main.findViewById(id);
                return view != null && view.getVisibility() == View.VISIBLE && view.hasOnClickListeners();
            }
        });
        main.findViewById(id).performClick();
    }

    /** Runs the app until the condition holds (the app's delayed posts, list refreshes 1 s later, come due). */
    protected void waitFor(final Callable<Boolean> condition) throws Exception {
        mDriver.idleUntil(condition, 60000);
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
