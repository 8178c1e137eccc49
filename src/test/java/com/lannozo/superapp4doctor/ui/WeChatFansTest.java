package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lannozo.superapp4doctor.AppDriver;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.ui.FunsManager.FunsManagerActivity;
import com.lannozo.superapp4doctor.ui.FunsManager.adapter.FunsListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Job 21: the WeChat fans groups of the team's public account, from the workbench item. */
@RunWith(RobolectricTestRunner.class)
public class WeChatFansTest {

    private final AppDriver mDriver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        mDriver.startServer("src/test/resources/seeds/wechat.json");
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    private FunsManagerActivity openFansManager() throws Exception {
        final MainActivity main = mDriver.logInAndOpenMain("13800000001", "123456");
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                View item = main.findViewById(R.id.rl_item_funsmanager);
                return item != null && item.getVisibility() == View.VISIBLE;
            }
        }, 15000);
        main.findViewById(R.id.rl_item_funsmanager).performClick();
        return mDriver.openNext(FunsManagerActivity.class);
    }

    /** The rows of the fans list: "group name (count)" for groups, the nickname for fans. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            FunsListItem item = (FunsListItem) adapter.getItem(i);
            if (item.getType() == FunsListItem.TYPE_GROUP) {
                rows.add(item.getmGroupName() + " (" + item.getmGroupCount() + ")");
            } else if (item.getType() == FunsListItem.TYPE_PERSON) {
                rows.add(item.getmPersonName());
            }
        }
        Collections.sort(rows);
        return rows;
    }

    private void waitForRows(final ListView list, final String expected) throws Exception {
        try {
            mDriver.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return rows(list).toString().equals(expected);
                }
            }, 15000);
        } finally {
            assertEquals(expected, rows(list).toString());
        }
    }

    @Test
    public void theFansListShowsTheTeamsFansByGroup() throws Exception {
        FunsManagerActivity fans = openFansManager();
        ListView list = (ListView) fans.findViewById(R.id.lv_funsmanager_list);
        // ungrouped fans one by one, the other groups as rows with their counts
        waitForRows(list, "[Alice, Bob, 复诊 (1), 糖友 (1)]");
        assertTrue(mDriver.server().requests("w_g_o_i").size() > 0);
        assertEquals(301L, mDriver.server().requests("w_g_g_i").get(0).json.getLong("t_i"));
    }
}
