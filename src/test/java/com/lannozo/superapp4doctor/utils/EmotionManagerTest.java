/*
 * Covers EmotionManager's static helpers without an Android runtime: a name encoded as its
 * bracketed code, recognising the del key, the classic list laid out as pages of twenty faces each
 * closed by del, and the recent list's size limit, order and removal of repeats.
 */
package com.lannozo.superapp4doctor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Emotion codes in message text, the delete key in the panel pages, and the recent list. */
public class EmotionManagerTest {

    @Test
    public void emotionsAreWrittenAsTheirNameInBrackets() {
        assertEquals("[微笑]", EmotionManager.EmoToEncodeString("微笑"));
        assertEquals("[OK]", EmotionManager.EmoToEncodeString("OK"));
        // The delete key and unknown names have no code; only the delete key deletes.
        assertNull(EmotionManager.EmoToEncodeString("del"));
        assertNull(EmotionManager.EmoToEncodeString("不存在"));
        assertTrue(EmotionManager.IsDelEmo("del"));
        assertFalse(EmotionManager.IsDelEmo("微笑"));
        assertFalse(EmotionManager.IsDelEmo(null));
    }

    @Test
    public void everyPageOfTwentyEmotionsEndsWithTheDeleteKey() {
        List<String> classic = EmotionManager.GetClassicEmotions();
        // Ninety faces in pages of 20 need five pages, the last holding 10, hence five del keys
        // and 95 entries.
        assertEquals(90 + 5, classic.size());
        assertEquals("微笑", classic.get(0));
        for (int i = 0; i < classic.size(); i++) {
            // Page ends fall every 21 entries (20 faces plus del) and at the last entry, which
            // closes the short final page: indices 20, 41, 62, 83 and 94.
            boolean pageEnd = (i + 1) % 21 == 0 || i == classic.size() - 1;
            assertEquals("index " + i, pageEnd, EmotionManager.IsDelEmo(classic.get(i)));
        }
    }

    @Test
    public void recentListKeepsTheLastTwentyPicksNewestFirstWithoutRepeats() {
        // Collects only the faces, so the indices below are face positions and not list positions.
        List<String> faces = new ArrayList<String>();
        for (String emo : EmotionManager.GetClassicEmotions()) {
            if (!EmotionManager.IsDelEmo(emo)) {
                faces.add(emo);
            }
        }
        // Twenty-one distinct picks overflow the 20-face list by one and push out faces.get(0).
        for (int i = 0; i < 21; i++) {
            EmotionManager.AddRecentEmotion(faces.get(i));
        }
        // Re-picking face 5 moves it to the front instead of adding a copy; del and an unknown
        // name add nothing.
        EmotionManager.AddRecentEmotion(faces.get(5));
        EmotionManager.AddRecentEmotion("del");
        EmotionManager.AddRecentEmotion("不存在");

        List<String> recent = EmotionManager.GetRecentEmotions();
        assertEquals(21, recent.size());
        // Resulting order: face 5, then faces 20 down to 1 without 5, which is 20 faces in all,
        // then the del key at index 20.
        assertEquals(faces.get(5), recent.get(0));
        assertEquals(faces.get(20), recent.get(1));
        assertEquals(faces.get(1), recent.get(19));
        assertTrue(EmotionManager.IsDelEmo(recent.get(20)));
        assertEquals(recent.indexOf(faces.get(5)), recent.lastIndexOf(faces.get(5)));
        assertFalse(recent.contains(faces.get(0)));
    }
}
