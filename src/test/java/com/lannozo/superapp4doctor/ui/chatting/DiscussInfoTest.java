/*
 * Opens the info screen of discussion 6001 and runs four changes in order, each checked on screen
 * and in the stub server's state: renaming through EditTextActivity, adding a colleague through
 * ChooseUserActivity, turning on do-not-disturb, and leaving. Robolectric does not pass activity
 * results back by itself, so each child screen's result is handed to the info screen by hand.
 * Leaving comes last because it finishes the screen.
 */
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Renaming, adding to, muting and leaving a discussion from DiscussInfoActivity. */
@RunWith(RobolectricTestRunner.class)
public class DiscussInfoTest extends GroupScreens {

    @Test
    public void aDiscussionIsRenamedGivenAMemberMutedAndLeft() throws Exception {
        // The discussion must be loaded with its three members first, so the name and count can be
        // read right away.
        GroupScreens.waitForGroup(mDriver, 6001L, 3);
        final DiscussInfoActivity info = GroupScreens.openInfo(mDriver, 6001L, "病例讨论", DiscussInfoActivity.class);
        final TextView name = (TextView) info.findViewById(R.id.discuss_name);
        assertEquals("病例讨论", name.getText().toString());
        assertEquals("3人", ((TextView) info.findViewById(R.id.member_count)).getText().toString());

        // renaming through EditTextActivity
        info.findViewById(R.id.discuss_header_layout).performClick();
        EditTextActivity edit = mDriver.openNext(EditTextActivity.class);
        ((EditText) edit.findViewById(R.id.et_content)).setText("疑难病例讨论");
        edit.findViewById(R.id.toolbar_right_text).performClick();
        // The info screen's own request intent is passed back with the editor's result code and
        // data, so its onActivityResult runs as if the editor had returned.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The rename goes through the server before the title changes, so the title is polled.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "疑难病例讨论".equals(name.getText().toString());
            }
        }, 10000);
        assertEquals("疑难病例讨论", state().groups.get(6001L).name);

        // adding a colleague through ChooseUserActivity
        GridView grid = (GridView) info.findViewById(R.id.member_grid);
        GroupScreens.clickTile(grid, "增加");
        final ChooseUserActivity choose = mDriver.openNext(ChooseUserActivity.class);
        final ListView list = (ListView) choose.findViewById(R.id.lv_add_member);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                list.measure(0, 0);
                // Laying out the list creates its rows; with the list at the top and not scrolled,
                // the child index found equals the row's position.
                list.layout(0, 0, 480, 2000);
                return shadowOf(list).findIndexOfItemContainingText("周医生") >= 0;
            }
        }, 15000);
        // The row's check button is clicked, not the row itself.
        list.getChildAt(shadowOf(list).findIndexOfItemContainingText("周医生")).findViewById(R.id.btn_check).performClick();
        choose.findViewById(R.id.toolbar_right_text).performClick();
        // The chooser's result is handed back the same way as the editor's.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent,
                shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        final TextView count = (TextView) info.findViewById(R.id.member_count);
        // The count going from 3人 to 4人 shows the server accepted the new member.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "4人".equals(count.getText().toString());
            }
        }, 10000);
        assertNotNull(state().groups.get(6001L).member(10004L));
        assertTrue(GroupScreens.hasTile(grid, "周医生"));

        // muting: kept by the app, shown again when the screen opens
        ((CheckBox) info.findViewById(R.id.switch_donot_disturb)).performClick();
        // The switch is kept on the phone, so the check reads CommonUtils rather than the server.
        assertTrue(CommonUtils.isSwitchOnDonotDisturb(6001L));
        // A second info screen, built fresh, must show the switch checked from that kept value.
        assertTrue(((CheckBox) GroupScreens.openInfo(mDriver, 6001L, "疑难病例讨论", DiscussInfoActivity.class).findViewById(R.id.switch_donot_disturb)).isChecked());

        // leaving
        info.findViewById(R.id.exit_discuss).performClick();
        // In this dialog the negative button is the one that goes on to leave.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The screen must finish and the group must also leave the local cache; this can
                // take up to 40 seconds.
                return info.isFinishing() && ChatStorage.instance().getGroupInCache(6001L) == null;
            }
        }, 40000);
        // The group still exists on the server, so get does not return null; only the doctor's own
        // membership is gone.
        assertEquals(null, state().groups.get(6001L).member(10001L));
    }
}
