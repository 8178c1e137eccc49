/*
 * Checks the quick-reply flow end to end: a message is sent in a chat, its row in the message list
 * is long-pressed, and the popup's 添加到快捷回复 entry is clicked. The sentence picker opened from the
 * chat must then list that text first. The recursive longPress helper walks the row's view tree
 * because the long-click handler may sit on any descendant, and it judges success by a popup
 * window having appeared.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

public class QuickReplyTest extends ChatScreenTest {

    /** Long-presses the first long-clickable view under v; true once a popup menu is up. */
    private boolean longPress(View v) {
        // Depth-first search that stops at the first view whose long click is handled and leaves a
        // popup registered with the application shadow; a handled long click that shows no popup
        // keeps the search going.
        if (v.isLongClickable() && v.performLongClick()
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (longPress(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aReplySavedFromTheLongPressMenuIsOfferedByThePicker() throws Exception {
        final GroupChatActivity chat = openChat(1, 20001L, "张三");
        send(chat, "请按时服药");
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        // The list fills asynchronously after sending, so poll until some child shows the sent
        // text before searching it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0 && withText(list, "请按时服药") != null;
            }
        });
        View row = withText(list, "请按时服药");
        // withText may return a nested TextView, so climb to the direct child of the ListView and
        // start the long press from the whole row.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        longPress(row);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        withText(menu.getContentView(), "添加到快捷回复").performClick();
        chat.findViewById(R.id.attach_sentence).performClick();
        // The picker is taken as the next activity started by the click on the sentence
        // attachment.
        PickMessageActivity picker = mDriver.openNext(PickMessageActivity.class);
        ListView replies = picker.getListView();
        // Builds the first row straight from the adapter instead of from laid-out children, so the
        // check does not depend on the picker's list having been measured.
        View first = replies.getAdapter().getView(0, null, replies);
        assertEquals("请按时服药", ((TextView) first.findViewById(R.id.message_text)).getText().toString());
    }
}
