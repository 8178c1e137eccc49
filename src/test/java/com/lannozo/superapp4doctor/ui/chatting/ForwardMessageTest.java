package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.ui.Contact.ContactForwardSelectActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Receives a patient's message in a chat, long-presses it, chooses 转发 from the popup, picks a
 * colleague in the contact picker, confirms, and hands the picker's result back to the chat. The
 * stub server must then hold exactly one direct message from the doctor to that colleague with the
 * same text. longPress and position search the view tree and the adapter so that off-screen or
 * nested views are found.
 */
public class ForwardMessageTest extends ChatScreenTest {

    private static final String TEXT = "空腹血糖7.8，要加药吗";

    /** Long-presses the first long-clickable view under v that brings up a popup menu. */
    private static boolean longPress(View v) {
        // Only long-clickable views are pressed, and a press counts only if a popup window exists
        // afterwards; otherwise the search goes on into the children.
        if (v.isLongClickable() && v.performLongClick()
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (longPress(((ViewGroup) v).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The position of the row showing text in the list's adapter, or -1. */
    private static int position(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows are built afresh through getView, so positions off screen are found too.
            if (withText(adapter.getView(i, null, list), text) != null) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aPatientsMessageForwardedToAColleagueReachesHimOnTheServer() throws Exception {
        final GroupChatActivity chat = openChat(1, 20001L, "张三");
        patientSends(TEXT);
        final ListView messages = (ListView) chat.findViewById(R.id.listview);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The patient's message comes in by server push, so the wait allows 40 seconds.
                return messages.getChildCount() > 0 && withText(messages, TEXT) != null;
            }
        }, 40000);
        View row = withText(messages, TEXT);
        // The row is climbed up to the list's direct child, so the long-press search covers the
        // whole row and not just its text view.
        while (row.getParent() != messages) {
            row = (View) row.getParent();
        }
        longPress(row);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        withText(menu.getContentView(), "转发").performClick();

        // The chat starts the picker for a result; the picker is built with that same intent so it
        // gets the chat's extras.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ContactForwardSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        ContactForwardSelectActivity select = Robolectric.buildActivity(ContactForwardSelectActivity.class, pick.intent)
                .setup().get();
        final ListView contacts = (ListView) select.findViewById(R.id.lv_contact);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return position(contacts, "李护士") >= 0;
            }
        }, 40000);
        int at = position(contacts, "李护士");
        // performItemClick is given the row view, position and item id, as a real tap on the list
        // would be.
        contacts.performItemClick(contacts.getAdapter().getView(at, null, contacts), at, contacts.getAdapter().getItemId(at));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // "确定"
        mDriver.idle();
        // Handing the picker's result back to the chat makes the chat send the forwarded message.
        shadowOf(chat).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                List<JSONObject> stored = mServer.state().p2p.get("10001:10002");
                // Exactly one stored message is required, so a doubled forward never satisfies the
                // wait.
                return stored != null && stored.size() == 1;
            }
        }, 40000);
        // Direct messages are stored under the key "sender:receiver", here doctor 10001 to
        // colleague 10002.
        JSONObject msg = mServer.state().p2p.get("10001:10002").get(0);
        // The forward is sent as the doctor (10001), not as the patient 20001 who wrote it, and
        // keeps the single text item unchanged.
        assertEquals(10001L, msg.getLong("u_f"));
        assertEquals(10002L, msg.getLong("u_t"));
        JSONObject item = msg.getJSONObject("d").getJSONArray("c_l").getJSONObject(0);
        assertEquals("txt", item.getString("t"));
        assertEquals(TEXT, item.getString("c"));
    }
}
