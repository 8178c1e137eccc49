/*
 * Checks two things in the one-to-one chat with 20001. First, a "main_activity.broadcast.action"
 * broadcast sent from another installed package starts no screen. Second, text sent in the chat is
 * stored by the server under "10001:20001", shows as the list row's last message, and goes out in
 * a p_o_m request addressed to 20001.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.lannozo.superapp4doctor.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

public class OneToOneChatTest extends ChatScreenTest {

    @Test
    public void textSentInAOneToOneChatReachesTheServerAndTheList() throws Exception {
        // another installed app's broadcast opens no chat: it lacks the main screen's permission
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(otherApp);
        Context other = app.createPackageContext("com.example.other", 0);
        // Empties the queue of started activities so that the null check below can only see what
        // the broadcast starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens opened so far
        }
        Intent intent = new Intent("main_activity.broadcast.action");
        intent.putExtra("type", 1);
        intent.putExtra("uin", 20001L);
        intent.putExtra("name", "张三");
        other.sendBroadcast(intent);
        // Idling lets any receiver run before the queue is checked.
        mDriver.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        GroupChatActivity chat = openChat(1, 20001L, "张三");
        send(chat, "明天来复查");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The server keys one-to-one history by the pair of uins joined with a colon; the
                // list row must also show the sent text.
                List<JSONObject> stored = mServer.state().p2p.get("10001:20001");
                return stored != null && stored.size() == 1 && "明天来复查".equals(rowMessage("张三"));
            }
        });
        // The first item in d.c_l is a text item ("txt") whose c is the typed text.
        JSONObject item = mServer.state().p2p.get("10001:20001").get(0).getJSONObject("d").getJSONArray("c_l").getJSONObject(0);
        assertEquals("txt", item.getString("t"));
        assertEquals("明天来复查", item.getString("c"));
        StubServer.Request req = mServer.requests("p_o_m").get(0);
        // u_t under i is the uin the p_o_m request was sent to.
        assertEquals(20001L, req.json.getJSONObject("i").getLong("u_t"));
    }
}
