package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.EmotionManager;

import org.junit.Test;

public class EmotionTest extends ChatScreenTest {

    @Test
    public void choosingAnEmotionPutsItsCodeInTheInput() throws Exception {
        GroupChatActivity chat = openChat(1, 20001L, "张三");
        chat.findViewById(R.id.emotion_show).performClick();
        mDriver.idle();
        GridView page = (GridView) ((ViewPager) chat.findViewById(R.id.EmotionPager)).getChildAt(0);
        String emo = (String) page.getAdapter().getItem(0);
        page.getAdapter().getView(0, null, page).performClick();
        String code = EmotionManager.EmoToEncodeString(emo);
        assertTrue(code != null && !code.isEmpty());
        assertEquals(code, ((EditText) chat.findViewById(R.id.edittext_msg_to_send)).getText().toString());
    }
}
