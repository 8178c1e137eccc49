package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.AppDriver;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.stubserver.State;
import com.lannozo.superapp4doctor.ui.common.EditTextActivity;
import com.lannozo.superapp4doctor.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the group screens' tests share: the stand-in with the groups seed, the logged-in main screen,
 * waiting for a group, tapping grid tiles and list rows.
 */
public abstract class GroupScreens {

    private static final String SEED = "src/test/resources/seeds/groups.json";

    protected final AppDriver mDriver = new AppDriver();

    protected com.lannozo.superapp4doctor.activities.MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mDriver.startServer(SEED);
        mMain = mDriver.logIn("13800000001", "123456");
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    protected State state() {
        return mDriver.server().state();
    }

    /** Waits until the app has the group and its members' users in its cache. */
    static void waitForGroup(AppDriver driver, final long gid, final int members) throws Exception {
        driver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Group g = ChatStorage.instance().getGroupInCache(gid);
                if (g == null || g.getMembers().size() < members) {
                    return false;
                }
                for (Long uin : g.getMembers().keySet()) {
                    if (ChatStorage.instance().getUserInCache(uin) == null) {
                        return false;
                    }
                }
                return true;
            }
        }, 15000);
    }

    /** Clicks the grid tile whose text is the given one, as a tap on its picture. */
    static void clickTile(GridView grid, String text) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if (text.equals(((TextView) tile.findViewById(R.id.item_text)).getText().toString())) {
                tile.findViewById(R.id.item_image).performClick();
                return;
            }
        }
        throw new AssertionError("no tile " + text);
    }

    static boolean hasTile(GridView grid, String text) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if (text.equals(((TextView) tile.findViewById(R.id.item_text)).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** Opens the group's chat and its info screen from the chat's toolbar, as a user does. */
    static <T extends android.app.Activity> T openInfo(AppDriver driver, long gid, String name, Class<T> cls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class);
        intent.putExtra("conversation_id", gid);
        intent.putExtra("conversation_name", name);
        intent.putExtra("conversation_type", 0);
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        chat.findViewById(R.id.toolbar_right).performClick();
        return driver.openNext(cls);
    }

    /** The laid-out row of the list that shows that text, once it is there. */
    public static View requestRow(AppDriver driver, final ListView list, final String name) throws Exception {
        driver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                list.measure(0, 0);
                list.layout(0, 0, 480, 2000);
                return shadowOf(list).findIndexOfItemContainingText(name) >= 0;
            }
        }, 10000);
        return list.getChildAt(shadowOf(list).findIndexOfItemContainingText(name));
    }
}
