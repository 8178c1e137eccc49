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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private static final String SEED = "src/test/resources/seeds/groups.json";

    private final AppDriver mDriver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        mDriver.startServer(SEED);
        mDriver.logIn("13800000001", "123456", 10001L);
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    private State state() {
        return mDriver.server().state();
    }

    @Test
    public void aDiscussionWithTwoChosenDoctorsIsCreatedAndItsChatOpens() throws Exception {
        CreateDiscussActivity create = Robolectric.buildActivity(CreateDiscussActivity.class).setup().get();
        final ListView list = (ListView) create.findViewById(R.id.lv_contact);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                list.measure(0, 0);
                list.layout(0, 0, 480, 2000);
                return shadowOf(list).findIndexOfItemContainingText("陈医生") >= 0
                        && shadowOf(list).findIndexOfItemContainingText("李护士") >= 0;
            }
        }, 15000);
        shadowOf(list).clickFirstItemContainingText("李护士");
        shadowOf(list).clickFirstItemContainingText("陈医生");
        ((EditText) create.findViewById(R.id.discussion_name)).setText("会诊");
        create.findViewById(R.id.tv_sure).performClick();
        final int before = state().groups.size();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return create.isFinishing();
            }
        }, 15000);
        State.Group made = null;
        for (State.Group g : state().groups.values()) {
            if ("会诊".equals(g.name)) {
                made = g;
            }
        }
        assertNotNull(made);
        assertEquals(1, made.type);
        List<Long> members = new ArrayList<Long>(made.members.keySet());
        assertTrue(members.contains(10001L) && members.contains(10002L) && members.contains(10003L));
        assertEquals(3, members.size());
        assertEquals(99, made.members.get(10001L).identity);
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(made.id, chat.getLongExtra("conversation_id", 0));
        assertEquals("会诊", chat.getStringExtra("conversation_name"));
        mDriver.openNext(GroupChatActivity.class);
    }

    /** Waits until the app has the group and its members' users in its cache. */
    private void waitForGroup(final long gid, final int members) throws Exception {
        mDriver.idleUntil(new Callable<Boolean>() {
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
    private static void clickTile(GridView grid, String text) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if (text.equals(((TextView) tile.findViewById(R.id.item_text)).getText().toString())) {
                tile.findViewById(R.id.item_image).performClick();
                return;
            }
        }
        throw new AssertionError("no tile " + text);
    }

    private static boolean hasTile(GridView grid, String text) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if (text.equals(((TextView) tile.findViewById(R.id.item_text)).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** Opens the group's chat and its info screen from the chat's toolbar, as a user does. */
    private <T extends android.app.Activity> T openInfo(long gid, String name, Class<T> cls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class);
        intent.putExtra("conversation_id", gid);
        intent.putExtra("conversation_name", name);
        intent.putExtra("conversation_type", 0);
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        chat.findViewById(R.id.toolbar_right).performClick();
        return mDriver.openNext(cls);
    }

    @Test
    public void aDiscussionIsRenamedGivenAMemberMutedAndLeft() throws Exception {
        waitForGroup(6001L, 3);
        final DiscussInfoActivity info = openInfo(6001L, "病例讨论", DiscussInfoActivity.class);
        final TextView name = (TextView) info.findViewById(R.id.discuss_name);
        assertEquals("病例讨论", name.getText().toString());
        assertEquals("3人", ((TextView) info.findViewById(R.id.member_count)).getText().toString());

        // renaming through EditTextActivity
        info.findViewById(R.id.discuss_header_layout).performClick();
        EditTextActivity edit = mDriver.openNext(EditTextActivity.class);
        ((EditText) edit.findViewById(R.id.et_content)).setText("疑难病例讨论");
        edit.findViewById(R.id.toolbar_right_text).performClick();
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "疑难病例讨论".equals(name.getText().toString());
            }
        }, 10000);
        assertEquals("疑难病例讨论", state().groups.get(6001L).name);

        // adding a colleague through ChooseUserActivity
        GridView grid = (GridView) info.findViewById(R.id.member_grid);
        clickTile(grid, "增加");
        final ChooseUserActivity choose = mDriver.openNext(ChooseUserActivity.class);
        final ListView list = (ListView) choose.findViewById(R.id.lv_add_member);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                list.measure(0, 0);
                list.layout(0, 0, 480, 2000);
                return shadowOf(list).findIndexOfItemContainingText("周医生") >= 0;
            }
        }, 15000);
        list.getChildAt(shadowOf(list).findIndexOfItemContainingText("周医生")).findViewById(R.id.btn_check).performClick();
        choose.findViewById(R.id.toolbar_right_text).performClick();
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent,
                shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        final TextView count = (TextView) info.findViewById(R.id.member_count);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "4人".equals(count.getText().toString());
            }
        }, 10000);
        assertNotNull(state().groups.get(6001L).member(10004L));
        assertTrue(hasTile(grid, "周医生"));

        // muting: kept by the app, shown again when the screen opens
        ((CheckBox) info.findViewById(R.id.switch_donot_disturb)).performClick();
        assertTrue(CommonUtils.isSwitchOnDonotDisturb(6001L));
        assertTrue(((CheckBox) openInfo(6001L, "疑难病例讨论", DiscussInfoActivity.class).findViewById(R.id.switch_donot_disturb)).isChecked());

        // leaving
        info.findViewById(R.id.exit_discuss).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return info.isFinishing();
            }
        }, 10000);
        assertEquals(null, state().groups.get(6001L).member(10001L));
        assertEquals(null, ChatStorage.instance().getGroupInCache(6001L));
    }

    @Test
    public void aGroupMemberIsMadeAdminFromTheirInformation() throws Exception {
        waitForGroup(5001L, 3);
        GroupInfoActivity info = openInfo(5001L, "糖尿病管理团队", GroupInfoActivity.class);
        final GridView admins = (GridView) info.findViewById(R.id.admin_grid);
        assertTrue(!hasTile(admins, "张三"));
        info.findViewById(R.id.group_member_layout).performClick();
        GroupMemberActivity patients = mDriver.openNext(GroupMemberActivity.class);
        final ListView list = (ListView) patients.findViewById(R.id.lv_patients);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                list.measure(0, 0);
                list.layout(0, 0, 480, 2000);
                return shadowOf(list).findIndexOfItemContainingText("张三") >= 0;
            }
        }, 10000);
        list.getChildAt(shadowOf(list).findIndexOfItemContainingText("张三")).performClick();
        PersonalInformationActivity person = mDriver.openNext(PersonalInformationActivity.class);
        final TextView admin = (TextView) person.findViewById(R.id.admin_manger);
        assertEquals("添加管理员", admin.getText().toString());
        person.findViewById(R.id.admin_manger_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "移除管理员".equals(admin.getText().toString());
            }
        }, 10000);
        assertEquals(2, state().groups.get(5001L).member(20001L).identity);
        assertEquals(1, mDriver.server().requests("g_o_i_2").size());
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return hasTile(admins, "张三");
            }
        }, 10000);
    }

    private View requestRow(final ListView list, final String name) throws Exception {
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                list.measure(0, 0);
                list.layout(0, 0, 480, 2000);
                return shadowOf(list).findIndexOfItemContainingText(name) >= 0;
            }
        }, 10000);
        return list.getChildAt(shadowOf(list).findIndexOfItemContainingText(name));
    }

    @Test
    public void joinRequestsPushedShowInTheNoticeListAndAreApprovedWithANicknameOrRejected() throws Exception {
        waitForGroup(5001L, 3);
        mDriver.server().command("b_g_r_s", 10004L, new JSONObject("{\"u_u\":10004,\"g_i\":5001,\"r_o\":{\"c\":\"周医生申请\"}}"));
        mDriver.server().command("b_g_r_s", 10003L, new JSONObject("{\"u_u\":10003,\"g_i\":5001,\"r_o\":{\"c\":\"陈医生申请\"}}"));
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ChatStorage.instance().getApplications(1, Long.MAX_VALUE, 10).size() == 2;
            }
        }, 15000);
        GroupInfoNoticeActivity notices = Robolectric.buildActivity(GroupInfoNoticeActivity.class).setup().get();
        ListView list = (ListView) notices.findViewById(R.id.lv_request);

        // approving, then naming the new member in the group
        requestRow(list, "周医生").findViewById(R.id.rl_item_contact).performClick();
        final JoinGroupApplicationDetailActivity detail = mDriver.openNext(JoinGroupApplicationDetailActivity.class);
        detail.findViewById(R.id.btn_accept).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return detail.isFinishing();
            }
        }, 10000);
        GiveNicknameActivity nickname = mDriver.openNext(GiveNicknameActivity.class);
        ((EditText) nickname.findViewById(R.id.edit_nickname)).setText("周主任");
        nickname.findViewById(R.id.toolbar_right_text).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mDriver.server().requests("g_s_c_n").size() == 1
                        && "周主任".equals(state().groups.get(5001L).member(10004L).nick);
            }
        }, 10000);
        assertEquals(1, state().joinRequests.get(1L).status);
        mDriver.openNext(GroupInfoNoticeActivity.class);

        // rejecting with a reason
        requestRow(list, "陈医生").findViewById(R.id.rl_item_contact).performClick();
        JoinGroupApplicationDetailActivity detail2 = mDriver.openNext(JoinGroupApplicationDetailActivity.class);
        detail2.findViewById(R.id.btn_reject).performClick();
        final RejectApplicationActivity reject = mDriver.openNext(RejectApplicationActivity.class);
        ((EditText) reject.findViewById(R.id.et_reject_reason)).setText("名额已满");
        reject.findViewById(R.id.toolbar_right_text).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return state().joinRequests.get(2L).status == 2;
            }
        }, 10000);
        assertEquals("名额已满", state().joinRequests.get(2L).disposeText);
        assertEquals(null, state().groups.get(5001L).member(10003L));
        GroupInfoNoticeActivity after = mDriver.openNext(GroupInfoNoticeActivity.class);
        ListView afterList = (ListView) after.findViewById(R.id.lv_request);
        assertEquals(View.VISIBLE, requestRow(afterList, "陈医生").findViewById(R.id.tv_already_agreed).getVisibility());
        assertEquals(View.VISIBLE, requestRow(afterList, "周医生").findViewById(R.id.tv_already_agreed).getVisibility());
    }
}
