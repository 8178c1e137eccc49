package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

public class NotificationTest extends ChatScreenTest {

    @Test
    public void aMessagePushedWhileTheAppIsAwayRaisesANotification() throws Exception {
        // the user leaves the app (Home): the main screen pauses and stops
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mMain);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(mMain);
        patientSends("胸口有点闷");
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getAllNotifications().size() == 1;
            }
        });
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("胸口有点闷"));
        assertEquals("张三", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }
}
