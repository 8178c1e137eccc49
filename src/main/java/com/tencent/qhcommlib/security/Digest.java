package com.tencent.qhcommlib.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digest that answers in lower-case hex, two digits per byte (MD5 gives 32 characters).
 * The algorithm is any name MessageDigest knows, e.g. "MD5", "SHA-1" or "SHA-256". An instance
 * is not thread-safe; each digest call starts from a fresh state.
 */
public class Digest {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static final int BUFFER_SIZE = 8192;

    private final MessageDigest mMessageDigest;

    /**
     * @throws NoSuchAlgorithmException when the platform has no provider for the algorithm
     */
    public Digest(String algorithm) throws NoSuchAlgorithmException {
        mMessageDigest = MessageDigest.getInstance(algorithm);
    }

    /**
     * Digest of the string's UTF-8 bytes.
     */
    public String digest(String s) {
        mMessageDigest.reset();
        return toHex(mMessageDigest.digest(s.getBytes(UTF_8)));
    }

    /**
     * Digest of everything left in the stream. The stream is read to its end but not closed.
     */
    public String digest(InputStream in) throws IOException {
        mMessageDigest.reset();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            mMessageDigest.update(buffer, 0, read);
        }
        return toHex(mMessageDigest.digest());
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
