/*
 * Opens group 5001's info, goes to its member list and then to a patient's personal information,
 * and makes that member an admin through the confirm dialog. It checks the button's label
 * flipping, the identity the stub server stored, the single g_o_i_2 request, and the patient's
 * tile appearing among the admins on the info screen.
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

/** Making a member an admin from PersonalInformationActivity. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminTest extends GroupScreens {

    @Test
    public void aGroupMemberIsMadeAdminFromTheirInformation() throws Exception {
        // The group must be loaded with its three members before its info screen opens.
        GroupScreens.waitForGroup(mDriver, 5001L, 3);
        GroupInfoActivity info = GroupScreens.openInfo(mDriver, 5001L, "糖尿病管理团队", GroupInfoActivity.class);
        final GridView admins = (GridView) info.findViewById(R.id.admin_grid);
        // The member must not be an admin before the change, or the final check would prove
        // nothing.
        assertTrue(!GroupScreens.hasTile(admins, "张三"));
        info.findViewById(R.id.group_member_layout).performClick();
        GroupMemberActivity patients = mDriver.openNext(GroupMemberActivity.class);
        final ListView list = (ListView) patients.findViewById(R.id.lv_patients);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                list.measure(0, 0);
                // Laying out the list creates its rows; the child index found is then used as the
                // row to tap.
                list.layout(0, 0, 480, 2000);
                return shadowOf(list).findIndexOfItemContainingText("张三") >= 0;
            }
        }, 10000);
        list.getChildAt(shadowOf(list).findIndexOfItemContainingText("张三")).performClick();
        PersonalInformationActivity person = mDriver.openNext(PersonalInformationActivity.class);
        final TextView admin = (TextView) person.findViewById(R.id.admin_manger);
        // The label reads 添加管理员 while the member is not an admin and 移除管理员 once they are.
        assertEquals("添加管理员", admin.getText().toString());
        person.findViewById(R.id.admin_manger_layout).performClick();
        // The negative button is the one that confirms the change in this dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "移除管理员".equals(admin.getText().toString());
            }
        }, 10000);
        // The server stores an admin with identity 2.
        assertEquals(2, state().groups.get(5001L).member(20001L).identity);
        // Exactly one g_o_i_2 request must have been sent for the single change.
        assertEquals(1, mDriver.server().requests("g_o_i_2").size());
        // The info screen stays alive beneath the others, and its admin grid must refresh to show
        // the new admin.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return GroupScreens.hasTile(admins, "张三");
            }
        }, 10000);
    }
}
