package com.talrero.jms.util;

/**
 * Hexadecimal conversion both ways, for the text form of transaction ids
 * (formatId:gtridHex:bqualHex).
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtil() {
    }

    /** Returns two lower-case hex digits per byte. */
    public static String convert(byte[] data) {
        StringBuffer buffer = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            buffer.append(DIGITS[(data[i] >> 4) & 0xF]);
            buffer.append(DIGITS[data[i] & 0xF]);
        }
        return buffer.toString();
    }

    /**
     * Parses hex digits of either case.
     * @throws IllegalArgumentException for an odd length or a non-hex digit
     */
    public static byte[] convert(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException(hex);
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException(hex);
            }
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
