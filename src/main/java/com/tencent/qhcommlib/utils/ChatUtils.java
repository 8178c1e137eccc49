package com.tencent.qhcommlib.utils;

/**
 * Text length in half-width units, for input limits: an ASCII character counts 1, any other
 * character (Chinese, full-width forms, emoji) counts 2, so a limit of 16 allows 16 letters or 8
 * Chinese characters. A surrogate pair is one character and counts 2.
 */
public final class ChatUtils {

    private ChatUtils() {
    }

    /**
     * Length of the whole string in half-width units; null or empty gives 0.
     */
    public static int getStringSingleCharLen(String str) {
        if (str == null) {
            return 0;
        }
        int len = 0;
        int i = 0;
        while (i < str.length()) {
            int codePoint = str.codePointAt(i);
            len += getCodePointLen(codePoint);
            i += Character.charCount(codePoint);
        }
        return len;
    }

    /**
     * End index (exclusive) of the longest prefix whose length is at most maxLen half-width
     * units. It never splits a surrogate pair. For example "ab医生" with maxLen 3 gives 2, and with
     * maxLen 4 gives 3.
     */
    public static int getStringCutShortEndIndex(String str, int maxLen) {
        if (str == null) {
            return 0;
        }
        int len = 0;
        int i = 0;
        while (i < str.length()) {
            int codePoint = str.codePointAt(i);
            len += getCodePointLen(codePoint);
            if (len > maxLen) {
                break;
            }
            i += Character.charCount(codePoint);
        }
        return i;
    }

    private static int getCodePointLen(int codePoint) {
        return codePoint < 0x80 ? 1 : 2;
    }
}
