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

        EmotionManager.AddRecentEmotion("OK");
        EmotionManager.load(app);

        assertEquals("[玫瑰, 微笑, del]", EmotionManager.GetRecentEmotions().toString());
    }

    @Test
    public void codesWithoutAPictureStayReadableText() {
        Application app = RuntimeEnvironment.getApplication();
        EmotionManager.load(app);
        CharSequence shown = EmotionManager.ContentToSpannable(app, "好[微笑][未知]", 18);
        assertEquals("好[微笑][未知]", shown.toString());
        assertEquals(0, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
        assertEquals("", EmotionManager.ContentToSpannable(app, null, 18).toString());
    }
}
