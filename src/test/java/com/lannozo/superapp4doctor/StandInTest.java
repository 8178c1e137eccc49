package com.lannozo.superapp4doctor;

import org.junit.After;
import org.junit.Before;

/** What the app's screen tests share: the server stand-in started with a seed before each test, stopped after. */
public abstract class StandInTest {

    protected final AppDriver mDriver = new AppDriver();

    private final String mSeed;

    protected StandInTest(String seed) {
        mSeed = seed;
    }

    @Before
    public void startStandIn() throws Exception {
        mDriver.startServer(mSeed);
    }

    @After
    public void stopStandIn() {
        mDriver.stop();
    }
}
