/*
 * Checks the weighted length used for input limits, where ASCII counts 1 and any other character
 * counts 2. Also checks the cut index that trims a string to fit such a limit without splitting a
 * surrogate pair.
 */
package com.tencent.qhcommlib.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Input limits count ASCII as 1 and every other character as 2. */
public class ChatUtilsTest {

    @Test
    public void lengthCountsAsciiOnceAndOtherCharactersTwice() {
        assertEquals(0, ChatUtils.getStringSingleCharLen(null));
        assertEquals(5, ChatUtils.getStringSingleCharLen("ab 12"));
        assertEquals(6, ChatUtils.getStringSingleCharLen("张医生"));
        // Fullwidth Ａ is not ASCII, so the total is 2 + 1 + 1 = 4.
        assertEquals(4, ChatUtils.getStringSingleCharLen("Ａb1"));
        // One emoji is a surrogate pair: two chars, one character, length 2.
        assertEquals(3, ChatUtils.getStringSingleCharLen("a\uD83D\uDE00"));
    }

    @Test
    public void cutIndexKeepsTheLongestPrefixWithinTheLimit() {
        // "ab" weighs 2, and adding 医 would make 4, which is over 3, so the cut falls at 2; a
        // limit of 4 lets 医 in, giving 3.
        assertEquals(2, ChatUtils.getStringCutShortEndIndex("ab医生", 3));
        assertEquals(3, ChatUtils.getStringCutShortEndIndex("ab医生", 4));
        assertEquals(4, ChatUtils.getStringCutShortEndIndex("ab医生", 16));
        // With a limit of 2 the emoji would bring the weight to 3, so the cut falls at 1 rather
        // than between the two chars of the pair.
        assertEquals(1, ChatUtils.getStringCutShortEndIndex("a\uD83D\uDE00b", 2));
        assertEquals(3, ChatUtils.getStringCutShortEndIndex("a\uD83D\uDE00b", 3));
        // 医生 weighs 4 and a brings it to 5; adding b would make 6, so the prefix ends after a at
        // exactly the limit.
        String cut = "医生abc".substring(0, ChatUtils.getStringCutShortEndIndex("医生abc", 5));
        assertEquals("医生a", cut);
        assertEquals(5, ChatUtils.getStringSingleCharLen(cut));
    }
}
