/*
 * Builds MD5 digests and renders them as lowercase hex. FileUtils reuses newDigest and toHex to
 * hash files in chunks. Failures for MD5 or UTF-8, which Java requires every platform to support,
 * are rethrown unchecked.
 */
package com.baidu.movie.moviepro.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of text; null for null.
     */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            return toHex(newDigest().digest(text.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new digest each call, since a MessageDigest keeps state between updates.
     */
    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte gives two characters, high nibble first; the mask drops sign bits from the
            // shift, so byte 0xAB (-85) gives "a" then "b".
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }
}
