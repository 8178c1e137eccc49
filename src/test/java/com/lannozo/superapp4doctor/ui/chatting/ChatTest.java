package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final AppDriver mDriver = new AppDriver();
    private StubServer mServer;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mServer = mDriver.startServer(AppDriver.SEED);
        mMain = mDriver.logIn("13800000001", "123456");
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** The conversation row named name in the messages tab, as the list shows it; null while absent. */
    private View row(String name) {
        ListView list = (ListView) mMain.findViewById(R.id.conversation_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView tv = (TextView) row.findViewById(R.id.conversation_name);
            if (tv != null && name.equals(tv.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private String rowMessage(String name) {
        View row = row(name);
        return row == null ? null : ((TextView) row.findViewById(R.id.conversation_message)).getText().toString();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        mDriver.idleUntil(condition, 15000);
    }

    /** Opens a chat as the app's contact and group screens do: the main screen's broadcast. */
    private GroupChatActivity openChat(int type, long id, String name) {
        Intent intent = new Intent("main_activity.broadcast.action");
        intent.putExtra("type", type);
        intent.putExtra("uin", id);
        intent.putExtra("name", name);
        mMain.sendBroadcast(intent);
        mDriver.idle();
        return mDriver.openNext(GroupChatActivity.class);
    }

    private void send(GroupChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edittext_msg_to_send)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void textSentInAOneToOneChatReachesTheServerAndTheList() throws Exception {
        GroupChatActivity chat = openChat(1, 20001L, "张三");
        send(chat, "明天来复查");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<JSONObject> stored = mServer.state().p2p.get("10001:20001");
                return stored != null && stored.size() == 1 && "明天来复查".equals(rowMessage("张三"));
            }
        });
        JSONObject item = mServer.state().p2p.get("10001:20001").get(0).getJSONObject("d").getJSONArray("c_l").getJSONObject(0);
        assertEquals("txt", item.getString("t"));
        assertEquals("明天来复查", item.getString("c"));
        StubServer.Request req = mServer.requests("p_o_m").get(0);
        assertEquals(20001L, req.json.getJSONObject("i").getLong("u_t"));
    }
}
