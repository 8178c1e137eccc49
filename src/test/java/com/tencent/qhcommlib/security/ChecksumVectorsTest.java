/*
 * Checks CRC64, MD5 and SHA-1 against fixed check values, and checks that the String overloads
 * hash the UTF-8 bytes of the text. Each test builds its own objects, so no state carries from one
 * test to another. The third test reuses one Digest to show that an earlier call leaves nothing
 * behind.
 */
package com.tencent.qhcommlib.security;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.junit.Test;

/** CRC-64/XZ and the hex digests against published check values. */
public class ChecksumVectorsTest {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    @Test
    public void crc64MatchesTheXzCheckValueForBytesAndUtf8Strings() {
        assertEquals(0x995DC9BBDF1939FAL, CRC64.getValue("123456789".getBytes(UTF_8)));
        assertEquals(0x995DC9BBDF1939FAL, CRC64.getValue("123456789"));
        // Chinese characters take several bytes in UTF-8, so this holds only if the String
        // overload encodes as UTF-8.
        assertEquals(CRC64.getValue("医生".getBytes(UTF_8)), CRC64.getValue("医生"));
        // Empty bytes and a null string both give 0, so the result cannot tell them apart.
        assertEquals(0L, CRC64.getValue(new byte[0]));
        assertEquals(0L, CRC64.getValue((String) null));
    }

    @Test
    public void digestsAreLowerCaseHexOfUtf8Bytes() throws Exception {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", new MD5().digest(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new MD5().digest("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new Digest("SHA-1").digest("abc"));
        // The stream overload must read the same bytes the String overload encodes.
        assertEquals(new Digest("MD5").digest("血糖"),
                new Digest("MD5").digest(new ByteArrayInputStream("血糖".getBytes(UTF_8))));
    }

    @Test
    public void oneInstanceGivesTheSameDigestEveryTime() throws Exception {
        Digest digest = new Digest("MD5");
        // The result is discarded; any state left over from this call would change the "abc"
        // digest below.
        digest.digest("first");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", digest.digest("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", digest.digest(new ByteArrayInputStream("abc".getBytes(UTF_8))));
    }
}
