/*
 * Checks the first-letter rule on the shared HanyuPinyinHelper instance. A Chinese first character
 * gives its pinyin initial, and any other first character comes back upper-cased. Empty or null
 * input gives '\0'. Also checks that isAlphabetic accepts only ASCII letters.
 */
package com.tencent.qhcommlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first-letter rule that sorts contacts under their alphabet headers. */
public class HanyuPinyinHelperTest {

    @Test
    public void firstLetterIsThePinyinInitialOrTheCharacterItselfUppercased() {
        HanyuPinyinHelper helper = HanyuPinyinHelper.getInstance();
        assertEquals('Z', helper.getFirstLetterUpperCase("张医生"));
        assertEquals('L', helper.getFirstLetterUpperCase("李"));
        assertEquals('W', helper.getFirstLetterUpperCase("wang"));
        // A digit has no upper case, so it comes back unchanged.
        assertEquals('7', helper.getFirstLetterUpperCase("7床"));
        // '\0' means there is no first letter, both for an empty string and for null.
        assertEquals('\0', helper.getFirstLetterUpperCase(""));
        assertEquals('\0', helper.getFirstLetterUpperCase(null));
    }

    @Test
    public void onlyAsciiLettersAreAlphabetic() {
        assertTrue(HanyuPinyinHelper.isAlphabetic('a'));
        assertTrue(HanyuPinyinHelper.isAlphabetic('Z'));
        assertFalse(HanyuPinyinHelper.isAlphabetic('张'));
        // Fullwidth Ａ is a Unicode letter but not ASCII, so it is rejected.
        assertFalse(HanyuPinyinHelper.isAlphabetic('Ａ'));
        assertFalse(HanyuPinyinHelper.isAlphabetic('1'));
    }
}
