/*
 * Checks that the team's creator can list the team's doctors from the mine tab and make one an
 * admin. The test waits for two list entries and for member 10002 to be in the chat user cache,
 * then opens that member's detail page and checks its layout order and non-admin state. It
 * confirms the admin dialog and waits for the admin label. It then checks the server's stored role
 * value, the changed row text and that the dialog closed.
 */
package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.data.CTeamDoctorInfo;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.ui.Settings.MyTeamListActivity;
import com.lannozo.superapp4doctor.ui.TeamManager.TeamMemberDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The mine tab's team row for the team's creator: the team's doctors, and making one an admin. */
@RunWith(RobolectricTestRunner.class)
public class TeamMembersTest extends MineScreen {

    /**
     * The member with uin 10002 is found by uin rather than by position, because the order of the
     * two list entries is not fixed.
     */
    @Test
    public void theCreatorListsTheTeamsDoctorsAndMakesOneAdmin() throws Exception {
        MainActivity main = mDriver.logIn("13800000001", "123456");
        mDriver.showTab(main, 3, R.id.rl_item_team).performClick();
        MyTeamListActivity list = mDriver.openNext(MyTeamListActivity.class);
        final ListView doctors = (ListView) list.findViewById(R.id.lv_doctor_list);
        // the list, and the nurse as a user the app knows (the row opens her page only then)
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions must hold: two entries in the adapter, and a cached user for uin
                // 10002.
                return doctors.getAdapter().getCount() == 2 && ChatStorage.instance().getUserInCache(10002L) != null;
            }
        }, 60000);
        // If entry 0 has uin 10002 the position is 0, otherwise 1. With exactly two entries this
        // finds her either way, and the next line re-checks the result.
        int nurse = ((CTeamDoctorInfo) doctors.getAdapter().getItem(0)).getmDocUin() == 10002L ? 0 : 1;
        assertEquals(10002L, ((CTeamDoctorInfo) doctors.getAdapter().getItem(nurse)).getmDocUin());
        // A null view is enough here because the list's item listener is driven by position and
        // id, both set to her position.
        doctors.performItemClick(null, nurse, nurse);
        final TeamMemberDetailActivity detail = mDriver.openNext(TeamMemberDetailActivity.class);
        // her name and phone come before the delete button
        ViewGroup page = (ViewGroup) detail.findViewById(R.id.btn_del).getParent();
        assertTrue(page.indexOfChild(detail.findViewById(R.id.tv_detail)) < page.indexOfChild(detail.findViewById(R.id.btn_del)));
        assertEquals("设置为管理员", ((TextView) detail.findViewById(R.id.tv_set_admin)).getText().toString());
        // Before the change the admin label is GONE, taking no space, and the row offers to set
        // admin.
        assertEquals(View.GONE, detail.findViewById(R.id.iv_label_admin).getVisibility());

        detail.findViewById(R.id.rl_setting_admin).performClick();
        // the confirm button gets its action when the dialog's show has run (onShow)
        mDriver.idle();
        // The latest dialog shown by the app is the confirmation; it is cast to AlertDialog so its
        // positive button can be reached.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return detail.findViewById(R.id.iv_label_admin).getVisibility() == View.VISIBLE;
            }
        }, 60000);
        // The server state for team 301 must now hold 2 under "i_t" for doctor 10002, showing the
        // confirmation reached the server and was stored.
        assertEquals(2, mDriver.server().state().teams.get(301L).doctors.get(10002L).getInt("i_t"));
        assertEquals("取消管理员权限", ((TextView) detail.findViewById(R.id.tv_set_admin)).getText().toString());
        assertFalse(confirm.isShowing());
    }
}
