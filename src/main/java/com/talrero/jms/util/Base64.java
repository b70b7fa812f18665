package com.talrero.jms.util;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648, padded, no line breaks), used for the password on the wire and by
 * StringConversionUtil, which relies on an 8-byte value encoding to exactly 12 characters.
 */
public class Base64 {

    private Base64() {
    }

    /** Encodes the UTF-8 bytes of a string. */
    public static String encode(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Encodes bytes to the ASCII bytes of their Base64 form. */
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    /** Decodes the ASCII bytes of a Base64 form. */
    public static byte[] decode(byte[] data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
