/*
 * Serves as the base for the fans-group tests on team 301's WeChat public account, starting from
 * wechat.json and uninitialising the fans data manager after each test. openFansManager logs in,
 * waits for the workbench item and opens the fans manager. rows turns the list into sorted
 * strings, and waitForRows waits for a given string. tapRow opens a row by its exact text, and
 * returnResult passes a finished screen's result back. account and groupId read the server's state
 * for the account.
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

import com.lannozo.superapp4doctor.StandInTest;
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
@RunWith(RobolectricTestRunner.class)
public abstract class WeChatFansScreen extends StandInTest {

    /**
     * Every test built on this class starts from wechat.json.
     */
    protected WeChatFansScreen() {
        super("src/test/resources/seeds/wechat.json");
    }

    @After
    public void endSession() {
        // as a logout does (LoginManager): the fans cache and its listeners go with the session
        FunsGroupDataManager.getInstance().unInit();
    }

    /**
     * The item shows only after login has loaded the account, so it is clicked only once visible;
     * the wait fails at the 60000 limit.
     */
    protected FunsManagerActivity openFansManager() throws Exception {
        final MainActivity main = mDriver.logIn("13800000001", "123456");
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                View item = main.findViewById(R.id.rl_item_funsmanager);
                return item != null && item.getVisibility() == View.VISIBLE;
            }
        }, 60000);
        main.findViewById(R.id.rl_item_funsmanager).performClick();
        return mDriver.openNext(FunsManagerActivity.class);
    }

    /** The rows of the fans list: "group name (count)" for groups, the nickname for fans. */
    protected static List<String> rows(ListView list) {
        // Types other than group and person are skipped. Sorting makes the result independent of
        // adapter order, so two groups with one fan each and fans Bob and Alice give "[Alice, Bob,
        // 复诊 (1), 糖友 (1)]".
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
        // String's natural order compares UTF-16 code units, so Latin nicknames sort before
        // Chinese group names.
        Collections.sort(rows);
        return rows;
    }

    protected void waitForRows(final ListView list, final String expected) throws Exception {
        // The finally block runs even when the wait times out, so the failure becomes a comparison
        // that shows the actual rows. After a successful wait it passes.
        try {
            mDriver.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return rows(list).toString().equals(expected);
                }
            }, 60000);
        } finally {
            assertEquals(expected, rows(list).toString());
        }
    }

    /** Taps the row whose text (as rows() writes it) starts with the given text. */
    protected static void tapRow(ListView list, String text) {
        // Matching uses exact equality with the group name, without rows()'s count suffix, or with
        // the nickname. The first match is clicked, with a null view, and an AssertionError is
        // thrown if nothing matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FunsListItem item = (FunsListItem) list.getAdapter().getItem(i);
            String row = item.getType() == FunsListItem.TYPE_GROUP ? item.getmGroupName() : item.getmPersonName();
            if (text.equals(row)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Hands a finished screen's result back to the screen that started it, as Android does. */
    protected static void returnResult(Activity caller, Activity finished) {
        // The finished screen must already be finishing, or the result it holds may not be final.
        assertTrue(finished.isFinishing());
        // The finished screen's own intent is passed as the request, together with its result code
        // and result intent, so the caller's shadow can route them to onActivityResult.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    protected State.WxAccount account() {
        // Reads the live server state each time, so callers see changes the app has made since
        // login.
        return mDriver.server().state().wx.get(301L);
    }

    protected int groupId(String name) {
        // The scan is linear and returns the first key whose name matches, in the map's iteration
        // order, or -1 when none does.
        for (java.util.Map.Entry<Integer, String> g : account().groups.entrySet()) {
            if (g.getValue().equals(name)) {
                return g.getKey();
            }
        }
        return -1;
    }

}
