/*
 * Builds the create-discussion screen directly, ticks two colleagues, names the discussion and
 * confirms. It then checks the group the stub server stored (type, members, the creator's
 * identity) and that the chat screen is started with the new group's id and name.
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

/** Creating a discussion from CreateDiscussActivity. */
@RunWith(RobolectricTestRunner.class)
public class CreateDiscussionTest extends GroupScreens {

    @Test
    public void aDiscussionWithTwoChosenDoctorsIsCreatedAndItsChatOpens() throws Exception {
        CreateDiscussActivity create = Robolectric.buildActivity(CreateDiscussActivity.class).setup().get();
        final ListView list = (ListView) create.findViewById(R.id.lv_contact);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The list creates its child views only when measured and laid out, and
                // findIndexOfItemContainingText searches those children; 2000 pixels is tall
                // enough for every contact row to exist.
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
        // The screen finishes once the server has created the discussion, so the group can then be
        // looked up.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return create.isFinishing();
            }
        }, 15000);
        State.Group made = null;
        // Groups are scanned by name; if several were named the same, the last one found would be
        // checked.
        for (State.Group g : state().groups.values()) {
            if ("会诊".equals(g.name)) {
                made = g;
            }
        }
        assertNotNull(made);
        assertEquals(1, made.type);
        List<Long> members = new ArrayList<Long>(made.members.keySet());
        // The creator 10001 and the two chosen colleagues 10002 and 10003 make exactly three
        // members.
        assertTrue(members.contains(10001L) && members.contains(10002L) && members.contains(10003L));
        assertEquals(3, members.size());
        // The creator is stored with identity 99.
        assertEquals(99, made.members.get(10001L).identity);
        // peekNextStartedActivity does not consume the intent, so openNext below can still take
        // it.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(made.id, chat.getLongExtra("conversation_id", 0));
        assertEquals("会诊", chat.getStringExtra("conversation_name"));
        mDriver.openNext(GroupChatActivity.class);
    }
}
