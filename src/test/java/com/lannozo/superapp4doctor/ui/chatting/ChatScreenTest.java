/*
 * Base for the chat screen tests: before each test it starts a stub server from AppDriver.SEED,
 * logs the doctor in and keeps the main activity; after each test it stops the driver. Its helpers
 * read conversation rows of the messages tab, open a chat through the main screen's broadcast,
 * type and send text, push a patient's message through the server's p_o_m command and search a
 * view tree for a text. Subclasses call them in that order: a server-side action, then a wait on
 * the screen.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.AppDriver;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public abstract class ChatScreenTest {


    /**
     * JUnit creates a new instance for each test method, so every test gets its own driver.
     */
    protected final AppDriver mDriver = new AppDriver();
    protected StubServer mServer;
    protected MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // The server is started before logging in, so the login talks to it.
        mServer = mDriver.startServer(AppDriver.SEED);
        mMain = mDriver.logIn("13800000001", "123456");
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** The conversation row named name in the messages tab, as the list shows it; null while absent. */
    protected View row(String name) {
        ListView list = (ListView) mMain.findViewById(R.id.conversation_list);
        ListAdapter adapter = list.getAdapter();
        // Each row is built afresh through getView with no recycled view, so rows scrolled off
        // screen are found too; with no adapter yet the loop does not run and null comes back.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView tv = (TextView) row.findViewById(R.id.conversation_name);
            // Rows without a name view are skipped rather than failing the cast's result.
            if (tv != null && name.equals(tv.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    protected String rowMessage(String name) {
        View row = row(name);
        // A missing row yields null, which callers' wait conditions treat as "not yet".
        return row == null ? null : ((TextView) row.findViewById(R.id.conversation_message)).getText().toString();
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Every wait in these tests gives up after 15 seconds.
        mDriver.idleUntil(condition, 15000);
    }

    /** Opens a chat as the app's contact and group screens do: the main screen's broadcast. */
    protected GroupChatActivity openChat(int type, long id, String name) {
        // The action and the extras type, uin and name are what the main screen's receiver reads
        // to start the chat.
        Intent intent = new Intent("main_activity.broadcast.action");
        intent.putExtra("type", type);
        intent.putExtra("uin", id);
        intent.putExtra("name", name);
        mMain.sendBroadcast(intent);
        // The broadcast is delivered only when the looper runs, so idling is needed before
        // openNext can find the started chat.
        mDriver.idle();
        return mDriver.openNext(GroupChatActivity.class);
    }

    protected void send(GroupChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edittext_msg_to_send)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    /** What a patient's phone sends to the doctor: p_o_m from 20001. */
    protected void patientSends(String text) throws Exception {
        patientSends(20001, text);
    }

    protected void patientSends(long patient, String text) throws Exception {
        // One text item; the patient is both u_u and u_f, and the message goes to u_t 10001, the
        // doctor logged in by setUp.
        JSONObject item = new JSONObject().put("t", "txt").put("c", text);
        JSONObject info = new JSONObject().put("u_u", patient).put("u_f", patient).put("u_t", 10001)
                .put("d", new JSONObject().put("c_l", new org.json.JSONArray().put(item)));
        // A result code r other than 0 fails here at once, instead of in a later wait that would
        // only time out.
        assertEquals(0, mServer.command("p_o_m", patient, new JSONObject().put("i", info)).getInt("r"));
    }

    /** The TextView under v showing text, or null. */
    protected static View withText(View v, String text) {
        // Depth-first: the view itself is tested first, then its children in order, and the first
        // exact match wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
