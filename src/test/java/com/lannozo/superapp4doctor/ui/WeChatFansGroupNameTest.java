/*
 * Checks that the create-group screen refuses a blank name and an existing one. Each attempt must
 * show its own toast, and the screen stays open. No create request may reach the server, and the
 * server still stores three groups.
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
public class WeChatFansGroupNameTest extends WeChatFansScreen {

    /**
     * The first two groups must be listed before the toolbar button is pressed, so the screen has
     * the existing names to compare against.
     */
    @Test
    public void aBlankOrAlreadyUsedGroupNameIsRefusedWithTheScreensToast() throws Exception {
        FunsManagerActivity fans = openFansManager();
        waitForRows((ListView) fans.findViewById(R.id.lv_funsmanager_list), "[Alice, Bob, 复诊 (1), 糖友 (1)]");
        fans.findViewById(R.id.toolbar_right_text).performClick();
        FunsCreateGroupActivity create = mDriver.openNext(FunsCreateGroupActivity.class);
        EditText name = (EditText) create.findViewById(R.id.et_content);
        // Each case pairs an input with its expected toast: three spaces test that a blank name is
        // caught after trimming, and an existing group name tests the duplicate check.
        String[][] cases = {{"   ", "输入的分组名字不合法，请重新输入"}, {"糖友", "输入的分组名字已存在，请重新输入"}};
        for (String[] c : cases) {
            name.setText(c[0]);
            create.findViewById(R.id.create_funs_group).performClick();
            // Idling lets the toast be posted before its text is read.
            mDriver.idle();
            // The input is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            // Resetting clears the recorded toast, so the next case cannot pass on the previous
            // case's text.
            ShadowToast.reset();
        }
        assertTrue(!create.isFinishing());
        // Both refusals happen before any request, so no "w_g_c" request is recorded.
        assertTrue(mDriver.server().requests("w_g_c").isEmpty());
        assertEquals(3, account().groups.size());
    }
}
