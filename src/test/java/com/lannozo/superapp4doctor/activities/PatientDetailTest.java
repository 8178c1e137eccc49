/*
 * Drives the patient detail screen end to end: log in, open the detail for uin 20001, edit the
 * remark, then open the patient's group chat. Each step waits on the app through mDriver, which
 * comes from the superclass, and then checks both the screen and the requests and state that
 * mDriver.server() recorded. All steps share one activity and one request log, so they depend on
 * running in this order. For example, the remark's success is checked in the server's user record
 * before the fan-group label is awaited.
 */
package com.lannozo.superapp4doctor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannozo.superapp4doctor.StandInTest;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.plugins.FunsManager.FunsGroupDataManager;
import com.lannozo.superapp4doctor.stubserver.StubServer;
import com.lannozo.superapp4doctor.ui.chatting.GroupChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PatientDetailTest extends StandInTest {

    /**
     * The seed file path goes to the superclass. This test doesn't set the values asserted below,
     * such as uin 20001 and ids 700001 and 5002, so they must match that seed.
     */
    public PatientDetailTest() {
        super("src/test/resources/seeds/patients.json");
    }

    @Test
    public void patientDetailShowsTheArchiveSavesTheRemarkAndOpensTheFansGroupChat() throws Exception {
        mDriver.logIn("13800000001", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatientDetailActivity.class);
        intent.putExtra("uin", 20001L);
        // setup() runs the activity through create, start and resume, so its loading is already
        // under way when the wait below starts.
        PatientDetailActivity detail = Robolectric.buildActivity(PatientDetailActivity.class, intent).setup().get();
        final TextView archiveName = (TextView) detail.findViewById(R.id.tv_patient_name2);
        // The wait has a 30000 ms limit. It needs both the expected name and isShown(), so a view
        // that is filled but not yet visible doesn't end it.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "张三".equals(archiveName.getText().toString()) && archiveName.isShown();
            }
        }, 30000);
        // get(0) reads the first logged request of that kind and throws if the detail never sent
        // one.
        assertEquals(700001L, mDriver.server().requests("b_d_d_r_q_o").get(0).json.getLong("o_i"));
        // 张三's card has no phone: its row doesn't show
        assertTrue(!detail.findViewById(R.id.tv_patient_phone).isShown());

        detail.findViewById(R.id.tv_information).performClick();
        mDriver.idle();
        // idle() let the click's dialog appear, so the latest dialog is the remark editor.
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText text = (EditText) dialog.findViewById(R.id.text_to_edit);
        // Clearing the field exercises the empty-input path. The same EditText is reused for the
        // real remark below.
        text.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mDriver.idle();
        // an empty remark keeps the dialog open and says so
        assertTrue(dialog.isShowing());
        assertEquals(detail.getString(R.string.empty_input), ShadowToast.getTextOfLatestToast());

        text.setText("周三复诊");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The check runs straight after the click, with no idle, so a non-empty remark must
        // dismiss the dialog at once, before any server reply.
        assertTrue(!dialog.isShowing());
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The remark ends up inside the server user's company field among other data, so
                // containment is checked rather than equality.
                return mDriver.server().state().users.get(20001L).company.contains("周三复诊");
            }
        }, 30000);
        // The change request names the patient by uin 20001 under o_u_u.
        StubServer.Request change = mDriver.server().requests("c_u_i_c_b_o").get(0);
        assertEquals(20001L, change.json.getLong("o_u_u"));
        assertEquals("周三复诊", ((TextView) detail.findViewById(R.id.tv_information)).getText().toString());

        // 张三 is a fan of the team's WeChat account in the group 糖友: its label shows, and his chat joins that group and opens it
        final TextView groupName = (TextView) detail.findViewById(R.id.tv_group_name);
        // The label is checked only after the singleton FunsGroupDataManager knows the fan user,
        // because the group name depends on that data.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return FunsGroupDataManager.getInstance().getFunsUser("oFan001") != null
                        && groupName.isShown() && "糖友".equals(groupName.getText().toString());
            }
        }, 30000);
        detail.findViewById(R.id.btn_msg_chat).performClick();
        // Opening the chat is asynchronous. peekNextStartedActivity only looks at the queue
        // without consuming it, so openNext can still build that activity.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        }, 30000);
        // The join request must name group 5002, and the chat then receives the same id as its
        // conversation_id extra.
        assertEquals(5002L, mDriver.server().requests("g_o_j").get(0).json.getLong("g_i"));
        GroupChatActivity chat = mDriver.openNext(GroupChatActivity.class);
        assertEquals(5002L, chat.getIntent().getLongExtra("conversation_id", 0));
    }
}
