/*
 * Checks notifications while the app is in the background: with the main screen paused and
 * stopped, each pushed patient message adds one notification. Tapping the latest notification must
 * bring back the same MainActivity instance, which then opens the chat with that sender. The other
 * patient's unread count stays in the conversation list.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

public class NotificationTest extends ChatScreenTest {

    @Test
    public void aMessagePushedWhileTheAppIsAwayRaisesANotificationWhoseTapOpensThatChat() throws Exception {
        // the user leaves the app (Home): the main screen pauses and stops
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mMain);
        // Pause and stop are driven by hand through the instrumentation, as the system would do
        // when the user leaves.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(mMain);
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The first message comes from 20002; the second comes from the sender whose chat the tap
        // must open, so the two notifications can be told apart.
        patientSends(20002, "明天复诊吗");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getAllNotifications().size() == 1;
            }
        });
        patientSends("胸口有点闷");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getAllNotifications().size() == 2 && row("赵敏") != null;
            }
        });
        // Index 1 is the notification raised by the second message.
        Notification n = shadowOf(nm).getAllNotifications().get(1);
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("胸口有点闷"));
        assertEquals("张三", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // the tap brings the main screen back (singleTask: onNewIntent), which opens that chat
        n.contentIntent.send();
        // assertSame proves the tap reached the existing main screen rather than a new instance.
        assertSame(mMain, mDriver.openNext(MainActivity.class));
        GroupChatActivity chat = mDriver.openNext(GroupChatActivity.class);
        // Conversation id 20001, not 20002, shows that the tap opened the notification's own chat.
        assertEquals(20001L, chat.getIntent().getLongExtra("conversation_id", 0));
        // and the list keeps the other patient's unread count
        assertEquals("1", ((TextView) row("赵敏").findViewById(R.id.conversation_unread)).getText().toString());
    }
}
