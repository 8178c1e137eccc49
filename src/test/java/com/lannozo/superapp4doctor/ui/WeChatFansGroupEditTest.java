/*
 * Walks through one fans-group lifecycle on team 301's WeChat account. The test creates a group
 * from the fans manager and moves an ungrouped fan into it from her detail screen. It then renames
 * the group from its info screen's popup menu. Each step sends a request that is checked by its
 * JSON field, checks the server state, and waits for the fans list rows to settle. Child screens
 * return their results through returnResult, since the screens pass data back as activity results.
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
public class WeChatFansGroupEditTest extends WeChatFansScreen {

    /**
     * The stages share the new group's id, so they must run in order: create, then move, then
     * rename.
     */
    @Test
    public void aNewGroupIsCreatedAFanMovedIntoItFromTheFansDetailAndTheGroupRenamed() throws Exception {
        final FunsManagerActivity fans = openFansManager();
        final ListView list = (ListView) fans.findViewById(R.id.lv_funsmanager_list);
        waitForRows(list, "[Alice, Bob, 复诊 (1), 糖友 (1)]");

        // create: the toolbar's "new group" opens the create screen
        fans.findViewById(R.id.toolbar_right_text).performClick();
        final FunsCreateGroupActivity create = mDriver.openNext(FunsCreateGroupActivity.class);
        ((EditText) create.findViewById(R.id.et_content)).setText("新组");
        create.findViewById(R.id.create_funs_group).performClick();
        // The create screen finishes itself once the group is made; the wait fails at the 60000
        // limit otherwise.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return create.isFinishing();
            }
        }, 60000);
        assertEquals("新组", mDriver.server().requests("w_g_c").get(0).json.getString("g_n"));
        // groupId returns -1 for a missing name, so requiring at least 100 also proves the server
        // stored the group.
        final int newId = groupId("新组");
        assertTrue(newId >= 100);
        // Without passing the result back, the fans manager would not learn of the new group, and
        // the list wait below would time out.
        returnResult(fans, create);
        // The new group shows with count 0, and it sorts between the other two because 新 (U+65B0)
        // falls between 复 (U+590D) and 糖 (U+7CD6).
        waitForRows(list, "[Alice, Bob, 复诊 (1), 新组 (0), 糖友 (1)]");

        // a fan's detail, and the move into the new group from its group row
        tapRow(list, "Alice");
        final FunsUserDetailActivity detail = mDriver.openNext(FunsUserDetailActivity.class);
        assertEquals("Alice", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
        final TextView groupName = (TextView) detail.findViewById(R.id.tv_group_name);
        // Alice starts outside any group, so her detail shows the ungrouped label.
        assertEquals("未分组", groupName.getText().toString());
        detail.findViewById(R.id.rl_item_group).performClick();
        SelectListActivity select = mDriver.openNext(SelectListActivity.class);
        ListView options = (ListView) select.findViewById(R.id.lv_options);
        // The options are maps keyed by "option"; the scan keeps the last match and leaves pos at
        // -1 if no option matches.
        int pos = -1;
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if ("新组".equals(((java.util.Map<?, ?>) options.getAdapter().getItem(i)).get("option"))) {
                pos = i;
            }
        }
        options.performItemClick(null, pos, pos);
        // The choice reaches the detail screen only through this result, which starts the move
        // request.
        returnResult(detail, select);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "新组".equals(groupName.getText().toString());
            }
        }, 60000);
        // The "w_g_m_l" request names the new group in "t_g", and the server now stores fan
        // oFan001 under that id.
        assertEquals(newId, mDriver.server().requests("w_g_m_l").get(0).json.getInt("t_g"));
        assertEquals(newId, account().fans.get("oFan001").groupId);
        detail.finish();

        // rename: the group's screen, its menu, the name editor
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !rows(list).contains("Alice");
            }
        }, 60000);
        tapRow(list, "新组");
        FunsGroupInfoActivity info = mDriver.openNext(FunsGroupInfoActivity.class);
        info.findViewById(R.id.toolbar_right).performClick();
        // The rename entry is in a popup window rather than the activity's layout, so it is found
        // through the latest popup the app showed.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_rename_funsgroup).performClick();
        EditTextActivity edit = mDriver.openNext(EditTextActivity.class);
        ((EditText) edit.findViewById(R.id.et_content)).setText("随访");
        // The toolbar's right text saves the edited name and finishes the editor, which
        // returnResult then asserts.
        edit.findViewById(R.id.toolbar_right_text).performClick();
        returnResult(info, edit);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "随访".equals(account().groups.get(newId));
            }
        }, 60000);
        // The "w_g_c_n" request identifies the renamed group by "i".
        assertEquals(newId, mDriver.server().requests("w_g_c_n").get(0).json.getInt("i"));
        // The final rows now show count 1 for the renamed group, which sorts last because 随
        // (U+968F) is above 糖 (U+7CD6).
        waitForRows(list, "[Bob, 复诊 (1), 糖友 (1), 随访 (1)]");
    }
}
