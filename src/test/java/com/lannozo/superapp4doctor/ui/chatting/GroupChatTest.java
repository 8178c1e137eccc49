package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class GroupChatTest extends ChatScreenTest {

    @Test
    public void textSentInAGroupChatReachesTheServerAndTheList() throws Exception {
        colleagueSays("明天查房吗");
        GroupChatActivity chat = openChat(6, 5001L, "糖尿病管理团队");
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list).contains("left: 明天查房吗");
            }
        });
        // typed one after the other: each is sent once the last holds the server's sequence id (its own notice
        // and the send's answer have come back)
        send(chat, "今天查房");
        waitUntilStored(list, 1, "今天查房");
        send(chat, "九点开始");
        waitUntilStored(list, 2, "九点开始");
        assertEquals(10001L, mServer.state().groups.get(5001L).messages.get(1).getLong("u_u"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String shown = rowMessage("糖尿病管理团队");
                return shown != null && shown.contains("九点开始");
            }
        });
        colleagueSays("收到");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list).contains("left: 收到");
            }
        });
        assertEquals(Arrays.asList("left: 明天查房吗", "right: 今天查房", "right: 九点开始", "left: 收到"), rows(list));
        // a group of type 0 offers no video call (GroupChatActivity.configVideoChat)
        chat.findViewById(R.id.btn_add_more).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.attach_vedio).getVisibility());

        // the member button of a group not yet stored opens its info screen
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, GroupChatActivity.class);
        intent.putExtra("conversation_id", 5999L);
        intent.putExtra("conversation_name", "新群");
        intent.putExtra("conversation_type", 0);
        GroupChatActivity unstored = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens opened so far
        }
        unstored.findViewById(R.id.toolbar_right).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GroupInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5999L, next.getLongExtra("group_id", 0));
    }

    /** Waits until the server holds the group's message number n with this text and the chat's last row its sequence id. */
    private void waitUntilStored(final ListView list, final int n, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<JSONObject> stored = mServer.state().groups.get(5001L).messages;
                if (stored.size() <= n) {
                    return false;
                }
                assertEquals(text, stored.get(n).getJSONObject("d").getJSONArray("c_l").getJSONObject(0).getString("c"));
                ChatEntry entry = (ChatEntry) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
                return text.equals(entry.getText()) && entry.getSequenceId() == stored.get(n).getLong("s_i");
            }
        });
    }

    /** A colleague (李护士, 10002) writes in the group from her phone. */
    private void colleagueSays(String text) throws Exception {
        JSONObject info = new JSONObject().put("u_u", 10002).put("g_i", 5001).put("d", new JSONObject()
                .put("c_l", new JSONArray().put(new JSONObject().put("t", "txt").put("c", text))));
        assertEquals(0, mServer.command("p_g_m", 10002, new JSONObject().put("i", info)).getInt("r"));
    }

    /** The chat's rows as shown: side and text, or the centred line of a marker row. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView marker = (TextView) row.findViewById(R.id.tv_MissMsg);
            rows.add(marker.getVisibility() == View.VISIBLE ? marker.getText().toString()
                    : (row.findViewById(R.id.iv_send_status) != null ? "right: " : "left: ")
                    + ((TextView) row.findViewById(R.id.tv_chatcontent)).getText());
        }
        return rows;
    }
}
