/*
 * Checks mentions in the group chat with 5001. Typing "@" with the caret after it must start
 * MentionMemberActivity. Picking a member must put "@name " in the input. The sent message's item
 * must carry that member's uin in its mention data on the server. Robolectric records the picker's
 * result on the picker's shadow without delivering it, so the test hands it to the chat itself
 * with receiveResult.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lannozo.superapp4doctor.R;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

public class MentionTest extends ChatScreenTest {

    @Test
    public void typingAtPicksAMemberAndTheMessageMentionsThem() throws Exception {
        GroupChatActivity chat = openChat(6, 5001L, "糖尿病管理团队");
        EditText input = (EditText) chat.findViewById(R.id.edittext_msg_to_send);
        input.setText("@");
        input.setSelection(1);
        // The picker is expected as the very next started screen once "@" is typed with the caret
        // at position 1.
        final MentionMemberActivity picker = mDriver.openNext(MentionMemberActivity.class);
        final ListView members = (ListView) picker.findViewById(R.id.lv_member_lists);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter a = members.getAdapter();
                // The adapter can still be null before the members load, so the loop guards it and
                // waitFor polls again.
                for (int i = 0; a != null && i < a.getCount(); i++) {
                    if (withText(a.getView(i, null, members), "李护士") != null) {
                        // A freshly inflated row view is clicked, not a child of the list, and the
                        // wait ends at the first match.
                        a.getView(i, null, members).performClick();
                        return true;
                    }
                }
                return false;
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's own intent and its recorded result code and data go to the chat as if the
        // picker had finished.
        shadowOf(chat).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        mDriver.idle();
        assertEquals("@李护士 ", input.getText().toString());
        chat.findViewById(R.id.btn_send).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mServer.state().groups.get(5001L).messages.size() == 1;
            }
        });
        // The item's "o" field is itself a JSON string, so it is parsed again before reading at.i.
        JSONObject item = mServer.state().groups.get(5001L).messages.get(0).getJSONObject("d").getJSONArray("c_l").getJSONObject(0);
        // each mention: [offset, length, uin]
        assertEquals(10002L, new JSONObject(item.getString("o")).getJSONObject("at").getJSONArray("i").getJSONArray(0).getLong(2));
    }
}
