/*
 * Checks EmotionManager's persistence and rendering with a Robolectric Application. load replaces
 * whatever recent list is in memory with the one last saved. ContentToSpannable turns known
 * bracket codes into ImageSpans over the unchanged text and leaves unknown codes as plain
 * characters.
 */
package com.lannozo.superapp4doctor.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The recent list outlives the process; codes without pictures stay text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EmotionManagerStorageTest {

    @Test
    public void recentListIsRestoredBySaveAndLoad() {
        Application app = RuntimeEnvironment.getApplication();
        EmotionManager.AddRecentEmotion("微笑");
        EmotionManager.AddRecentEmotion("玫瑰");
        EmotionManager.save(app);

        // Added after save, so load must discard it: OK is absent from the expected list.
        EmotionManager.AddRecentEmotion("OK");
        EmotionManager.load(app);

        // Newest first, with the del key appended at the end.
        assertEquals("[玫瑰, 微笑, del]", EmotionManager.GetRecentEmotions().toString());
    }

    @Test
    public void codesWithoutAPictureStayReadableText() {
        Application app = RuntimeEnvironment.getApplication();
        EmotionManager.load(app);
        CharSequence shown = EmotionManager.ContentToSpannable(app, "好[微笑][未知]", 18);
        assertEquals("好[微笑][未知]", shown.toString());
        // [微笑] shows as its picture (emotion_000), [未知] stays text
        ImageSpan[] spans = ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // The span covers only [微笑]: it starts at 1 after the leading character and ends at 5
        // exclusive, the four characters of the code.
        assertEquals(1, ((Spanned) shown).getSpanStart(spans[0]));
        assertEquals(5, ((Spanned) shown).getSpanEnd(spans[0]));
        // null content yields an empty result and no exception.
        assertEquals("", EmotionManager.ContentToSpannable(app, null, 18).toString());
    }
}
