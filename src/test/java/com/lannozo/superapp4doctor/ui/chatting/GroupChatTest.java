package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.lannozo.superapp4doctor.R;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

public class GroupChatTest extends ChatScreenTest {

    @Test
    public void textSentInAGroupChatReachesTheServerAndTheList() throws Exception {
        GroupChatActivity chat = openChat(6, 5001L, "糖尿病管理团队");
        send(chat, "今天查房");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String shown = rowMessage("糖尿病管理团队");
                return mServer.state().groups.get(5001L).messages.size() == 1 && shown != null && shown.contains("今天查房");
            }
        });
        JSONObject msg = mServer.state().groups.get(5001L).messages.get(0);
        assertEquals(10001L, msg.getLong("u_u"));
        assertEquals("今天查房", msg.getJSONObject("d").getJSONArray("c_l").getJSONObject(0).getString("c"));
        // a group of type 0 offers no video call (GroupChatActivity.configVideoChat)
        chat.findViewById(R.id.btn_add_more).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.attach_vedio).getVisibility());
    }
}
