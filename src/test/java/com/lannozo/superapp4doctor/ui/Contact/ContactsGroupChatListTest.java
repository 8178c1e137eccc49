/*
 * Checks that the group chat list opened from the contacts tab shows the user's two stored groups,
 * and that tapping one opens its chat. The test first waits, through ContactsScreen.waitFor, until
 * ChatStorageWrapper holds two groups that have the current user as a member and the header row
 * exists. It then clicks through to GroupChatListActivity and on to GroupChatActivity, taking each
 * screen with AppDriver.openNext.
 */
package com.lannozo.superapp4doctor.ui.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.ui.chatting.GroupChatActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The group chats of the contacts tab's header (GroupChatListActivity), seeds/contacts.json. */
public class ContactsGroupChatListTest extends ContactsScreen {

    @Test
    public void theGroupChatListShowsTheGroupsAndOpensOne() throws Exception {
        // the list reads the groups the app has stored, with the user among their members
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only groups in which LocalStorage.getCurUin() is a member are counted. The wait
                // ends only when exactly two such groups are stored and the header row has been
                // laid out.
                int mine = 0;
                for (Group group : ChatStorageWrapper.instance().getGroup()) {
                    if (group.getSpecificMember(LocalStorage.getCurUin()) != null) {
                        mine++;
                    }
                }
                return mine == 2 && mMain.findViewById(R.id.rl_item_group_list) != null;
            }
        });
        mMain.findViewById(R.id.rl_item_group_list).performClick();
        GroupChatListActivity groups = mDriver.openNext(GroupChatListActivity.class);
        final ListView list = (ListView) groups.findViewById(R.id.contacts_group_chat_list);
        waitForCount(mDriver, list, 2);
        List<String> names = new ArrayList<String>();
        View diabetes = null;
        // Rows are built straight from the adapter with no convertView, so they can be read even
        // if the ListView has not laid them out. The row whose item id is 5001 is kept to be
        // clicked later.
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
            if (list.getAdapter().getItemId(i) == 5001L) {
                diabetes = row;
            }
        }
        assertEquals(2, names.size());
        assertTrue(names.toString(), names.contains("糖尿病讨论组") && names.contains("内分泌科室群"));

        // If neither of the two rows has id 5001, diabetes is still null here and this call
        // throws.
        diabetes.performClick();
        mDriver.idle();
        GroupChatActivity chat = mDriver.openNext(GroupChatActivity.class);
        assertEquals(5001L, chat.getIntent().getLongExtra("conversation_id", 0));
        assertEquals("糖尿病讨论组", chat.getIntent().getStringExtra("conversation_name"));
        // Once the chat is opened, the list screen must already be finishing.
        assertTrue(groups.isFinishing());
    }
}
