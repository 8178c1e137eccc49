package com.tencent.qhcommlib.security;

import java.nio.charset.Charset;

/**
 * CRC-64 as used by xz and Go's crc64.ECMA (the ECMA-182 polynomial, bit-reflected, with the
 * register started at and finally XORed with all ones). Its check value, for the ASCII bytes of
 * "123456789", is 0x995DC9BBDF1939FA.
 */
public final class CRC64 {

    /**
     * ECMA-182 polynomial 0x42F0E1EBA9EA3693, bit-reversed for the LSB-first table.
     */
    private static final long POLY_REFLECTED = 0xC96C5795D7870F42L;

    private static final long INITIAL = 0xFFFFFFFFFFFFFFFFL;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final long[] TABLE = new long[256];

    static {
        for (int n = 0; n < 256; n++) {
            long crc = n;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ POLY_REFLECTED : crc >>> 1;
            }
            TABLE[n] = crc;
        }
    }

    private CRC64() {
    }

    /**
     * Checksum of the whole buffer. A null buffer gives 0, the same as an empty one.
     */
    public static long getValue(final byte[] buffer) {
        if (buffer == null) {
            return 0L;
        }
        long crc = INITIAL;
        for (byte b : buffer) {
            crc = TABLE[(int) ((crc ^ b) & 0xFF)] ^ (crc >>> 8);
        }
        return crc ^ INITIAL;
    }

    /**
     * Checksum of the string's UTF-8 bytes. A null string gives 0.
     */
    public static long getValue(final String in) {
        return in == null ? 0L : getValue(in.getBytes(UTF_8));
    }
}
