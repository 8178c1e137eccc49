package com.lannozo.superapp4doctor.ui;

import com.lannozo.superapp4doctor.StandInTest;

/** What the mine tab's tests share: the stand-in with the mine seed. */
public abstract class MineScreen extends StandInTest {

    protected MineScreen() {
        super("src/test/resources/seeds/mine.json");
    }
}
