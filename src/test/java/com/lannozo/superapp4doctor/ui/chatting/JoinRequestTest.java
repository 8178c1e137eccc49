/*
 * Drives a group join request from push to decision against the stub server with the groups seed.
 * Two requests for group 5001 are pushed. The notice list is reached from the conversation tab.
 * One applicant is approved and named, and the other is rejected with a reason. A second request
 * from the rejected user is then approved straight from the list row. Each step waits with
 * idleUntil on ChatStorage's cache or on the server's State before asserting. The test expects the
 * server to number the three requests 1, 2 and 3 in the order they were pushed.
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

/** Join requests in GroupInfoNoticeActivity: approving with a nickname, rejecting. */
@RunWith(RobolectricTestRunner.class)
public class JoinRequestTest extends GroupScreens {

    @Test
    public void joinRequestsPushedShowInTheNoticeListAndAreApprovedWithANicknameOrRejected() throws Exception {
        // Pushes start only once group 5001 and the users of at least three members are in the
        // app's cache.
        GroupScreens.waitForGroup(mDriver, 5001L, 3);
        // Each "b_g_r_s" command pushes a join request from the given uin for group 5001, with its
        // text under r_o.c; two pushes here, from 10004 and 10003.
        mDriver.server().command("b_g_r_s", 10004L, new JSONObject("{\"u_u\":10004,\"g_i\":5001,\"r_o\":{\"c\":\"周医生申请\"}}"));
        mDriver.server().command("b_g_r_s", 10003L, new JSONObject("{\"u_u\":10003,\"g_i\":5001,\"r_o\":{\"c\":\"陈医生申请\"}}"));
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends when ChatStorage returns exactly two applications for these
                // arguments, one per push.
                return ChatStorage.instance().getApplications(1, Long.MAX_VALUE, 10).size() == 2;
            }
        }, 15000);
        // the main screen, opened again, lists the requests in a group-info-notice row that opens the notice list
        mMain = Robolectric.buildActivity(com.lannozo.superapp4doctor.activities.MainActivity.class).setup().get();
        // The tab's list is laid out by requestRow until a row containing "群通知" exists, and
        // tapping that row starts GroupInfoNoticeActivity.
        GroupScreens.requestRow(mDriver, (ListView) mDriver.showTab(mMain, 1, R.id.conversation_list), "群通知").performClick();
        GroupInfoNoticeActivity notices = mDriver.openNext(GroupInfoNoticeActivity.class);
        ListView list = (ListView) notices.findViewById(R.id.lv_request);

        // approving, then naming the new member in the group
        GroupScreens.requestRow(mDriver, list, "周医生").findViewById(R.id.rl_item_contact).performClick();
        // Declared final because the anonymous Callable below polls it.
        final JoinGroupApplicationDetailActivity detail = mDriver.openNext(JoinGroupApplicationDetailActivity.class);
        detail.findViewById(R.id.btn_accept).performClick();
        // Only after the detail screen finishes is GiveNicknameActivity expected as the next
        // started screen.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return detail.isFinishing();
            }
        }, 10000);
        final GiveNicknameActivity nickname = mDriver.openNext(GiveNicknameActivity.class);
        // no registration info for 周医生: the suggestion holds no placeholder of the detail screen
        assertEquals("周医生_家属", ((EditText) nickname.findViewById(R.id.edit_nickname)).getText().toString());
        ((EditText) nickname.findViewById(R.id.edit_nickname)).setText("周主任");
        // The wait needs three things together: the nickname screen finished, exactly one g_s_c_n
        // request, and the server's member record for 10004 in 5001 holding the typed nick.
        nickname.findViewById(R.id.toolbar_right_text).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return nickname.isFinishing() && mDriver.server().requests("g_s_c_n").size() == 1
                        && "周主任".equals(state().groups.get(5001L).member(10004L).nick);
            }
        }, 10000);
        // Status 1 is what the server holds for the approved request; the rejected one is checked
        // for status 2 below.
        assertEquals(1, state().joinRequests.get(1L).status);
        // After the nickname screen closes, the notice list is expected as the next started
        // screen; the existing list view is reused for the next row lookup.
        mDriver.openNext(GroupInfoNoticeActivity.class);

        // rejecting with a reason
        GroupScreens.requestRow(mDriver, list, "陈医生").findViewById(R.id.rl_item_contact).performClick();
        JoinGroupApplicationDetailActivity detail2 = mDriver.openNext(JoinGroupApplicationDetailActivity.class);
        // Rejecting opens RejectApplicationActivity for a reason rather than finishing the detail
        // screen.
        detail2.findViewById(R.id.btn_reject).performClick();
        final RejectApplicationActivity reject = mDriver.openNext(RejectApplicationActivity.class);
        ((EditText) reject.findViewById(R.id.et_reject_reason)).setText("名额已满");
        // The wait ends once the reason screen has finished and request 2 has reached status 2 on
        // the server.
        reject.findViewById(R.id.toolbar_right_text).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return reject.isFinishing() && state().joinRequests.get(2L).status == 2;
            }
        }, 10000);
        // The reason is kept as disposeText, and user 10003 must not have become a member of 5001.
        assertEquals("名额已满", state().joinRequests.get(2L).disposeText);
        assertEquals(null, state().groups.get(5001L).member(10003L));
        // In a fresh notice screen, tv_already_agreed is visible on both handled rows, the
        // rejected one as well as the approved one.
        GroupInfoNoticeActivity after = mDriver.openNext(GroupInfoNoticeActivity.class);
        ListView afterList = (ListView) after.findViewById(R.id.lv_request);
        assertEquals(View.VISIBLE, GroupScreens.requestRow(mDriver, afterList, "陈医生").findViewById(R.id.tv_already_agreed).getVisibility());
        assertEquals(View.VISIBLE, GroupScreens.requestRow(mDriver, afterList, "周医生").findViewById(R.id.tv_already_agreed).getVisibility());

        // 陈医生 asks again (the newest row comes first), and 同意 in the list approves her there
        mDriver.server().command("b_g_r_s", 10003L, new JSONObject("{\"u_u\":10003,\"g_i\":5001,\"r_o\":{\"c\":\"再次申请\"}}"));
        // A third stored application shows that the new push adds a row instead of replacing the
        // rejected one.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ChatStorage.instance().getApplications(1, Long.MAX_VALUE, 10).size() == 3;
            }
        }, 15000);
        // Built directly, not through the main screen, so its list loads all three stored
        // requests.
        GroupInfoNoticeActivity again = Robolectric.buildActivity(GroupInfoNoticeActivity.class).setup().get();
        final ListView againList = (ListView) again.findViewById(R.id.lv_request);
        // requestRow returns the first row containing the text; with the newest first, that is the
        // new request, whose btn_agree must be visible.
        View agree = GroupScreens.requestRow(mDriver, againList, "陈医生").findViewById(R.id.btn_agree);
        assertEquals(View.VISIBLE, agree.getVisibility());
        agree.performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The list is laid out again on every poll so that child 0, the newest row,
                // reflects the adapter after the approval.
                againList.measure(0, 0);
                againList.layout(0, 0, 480, 2000);
                return againList.getChildAt(0).findViewById(R.id.tv_already_agreed).getVisibility() == View.VISIBLE;
            }
        }, 10000);
        // Request 3 reaches status 1 through the list's button alone, without the detail screen.
        assertEquals(1, state().joinRequests.get(3L).status);
    }
}
