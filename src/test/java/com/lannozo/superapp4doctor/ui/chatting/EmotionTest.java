package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.EmotionManager;

import org.junit.Test;

/**
 * Opens a chat, shows the emotion panel, taps its first emotion and checks that the input then
 * holds exactly that emotion's code, drawn as a single picture.
 */
public class EmotionTest extends ChatScreenTest {

    @Test
    public void choosingAnEmotionPutsItsCodeInTheInput() throws Exception {
        // Type 1 with id 20001 opens the chat with the seed's patient.
        GroupChatActivity chat = openChat(1, 20001L, "张三");
        chat.findViewById(R.id.emotion_show).performClick();
        mDriver.idle();
        // The panel's pages are GridViews inside the ViewPager; child 0 is the first page once
        // idling has laid it out.
        GridView page = (GridView) ((ViewPager) chat.findViewById(R.id.EmotionPager)).getChildAt(0);
        // The adapter's items are strings that EmotionManager turns into the code that the input
        // receives.
        String emo = (String) page.getAdapter().getItem(0);
        View tile = page.getAdapter().getView(0, null, page);
        // the panel shows the emotion's picture, not its name
        assertEquals(View.VISIBLE, tile.findViewById(R.id.emotion_grid_image).getVisibility());
        assertEquals(View.GONE, tile.findViewById(R.id.emotion_grid_text).getVisibility());
        tile.performClick();
        String code = EmotionManager.EmoToEncodeString(emo);
        // An empty code would make the input check below pass on an empty input, so it is ruled
        // out first.
        assertTrue(code != null && !code.isEmpty());
        Editable input = ((EditText) chat.findViewById(R.id.edittext_msg_to_send)).getText();
        assertEquals(code, input.toString());
        // and the input shows the code as that picture
        ImageSpan[] spans = input.getSpans(0, input.length(), ImageSpan.class);
        // Exactly one ImageSpan means the whole code is shown as one picture, with no text left
        // over.
        assertEquals(1, spans.length);
        assertNotNull(((BitmapDrawable) spans[0].getDrawable()).getBitmap());
    }
}
