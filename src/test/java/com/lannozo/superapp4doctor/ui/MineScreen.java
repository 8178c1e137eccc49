package com.lannozo.superapp4doctor.ui;

import com.lannozo.superapp4doctor.AppDriver;

import org.junit.After;
import org.junit.Before;

/** What the mine tab's tests share: the stand-in with the mine seed, stopped after each test. */
public abstract class MineScreen {

    protected final AppDriver mDriver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        mDriver.startServer("src/test/resources/seeds/mine.json");
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }
}
