/*
 * Drives the fans manager screen against the stub server and checks its list: fans outside any
 * group appear one per row, each other group as a single row with its member count. It also checks
 * that the screen asked the server for the account's info with w_g_o_i and for team 301's groups
 * with w_g_g_i.
 */
package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lannozo.superapp4doctor.AppDriver;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.plugins.FunsManager.FunsGroupDataManager;
import com.lannozo.superapp4doctor.stubserver.State;
import com.lannozo.superapp4doctor.ui.FunsManager.FunsCreateGroupActivity;
import com.lannozo.superapp4doctor.ui.FunsManager.FunsGroupInfoActivity;
import com.lannozo.superapp4doctor.ui.FunsManager.FunsManagerActivity;
import com.lannozo.superapp4doctor.ui.FunsManager.FunsUserDetailActivity;
import com.lannozo.superapp4doctor.ui.common.EditTextActivity;
import com.lannozo.superapp4doctor.ui.common.SelectListActivity;
import com.lannozo.superapp4doctor.ui.FunsManager.adapter.FunsListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Job 21: the WeChat fans groups of the team's public account, from the workbench item. */
public class WeChatFansTest extends WeChatFansScreen {

    @Test
    public void theFansListShowsTheTeamsFansByGroup() throws Exception {
        FunsManagerActivity fans = openFansManager();
        ListView list = (ListView) fans.findViewById(R.id.lv_funsmanager_list);
        // ungrouped fans one by one, the other groups as rows with their counts
        waitForRows(list, "[Alice, Bob, 复诊 (1), 糖友 (1)]");
        // The screen may send w_g_o_i more than once, so the check asks only for at least one
        // request rather than exactly one.
        assertTrue(mDriver.server().requests("w_g_o_i").size() > 0);
        // The first w_g_g_i request must carry the team id 301 under t_i; getLong throws if the
        // key is absent, which fails the test.
        assertEquals(301L, mDriver.server().requests("w_g_g_i").get(0).json.getLong("t_i"));
    }
}
