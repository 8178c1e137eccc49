package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;

import org.junit.Test;

import java.util.concurrent.Callable;

/**
 * Two messages pushed by a patient must show as one conversation row with the latest text and an
 * unread badge of 2.
 */
public class ConversationListTest extends ChatScreenTest {

    @Test
    public void aPushedMessageShowsInTheListWithItsUnreadCount() throws Exception {
        patientSends("血糖有点高");
        patientSends("今天空腹9.1");
        // Waiting for the second text means both pushes have arrived before the badge is read.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "今天空腹9.1".equals(rowMessage("张三"));
            }
        });
        TextView badge = (TextView) row("张三").findViewById(R.id.conversation_unread);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }
}
