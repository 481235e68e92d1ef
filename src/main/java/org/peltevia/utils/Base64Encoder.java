/*
 * Encodes bytes as standard Base64, three input bytes to four characters, padding the final one or
 * two leftover bytes with "=" and inserting a space after every 15 full groups.
 */
package org.peltevia.utils;

public final class Base64Encoder {


    private static final char[] alphabet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();

    public static String encode(byte[] bytes) {
        int i = 0;
        int count = 0;
        int length = bytes.length;
        StringBuffer out = new StringBuffer(
                length * 3 / 2);
        int lastGroupStart = length - 3;
        // lastGroupStart is length - 3, so the loop runs only while three bytes remain; for 7
        // bytes it encodes indices 0–2 and 3–5 and stops at i = 6.
        while (i <= lastGroupStart) {
            int group = ((0xFF & bytes[i]) << 16) |
                    ((0xFF & bytes[(i + 1)]) << 8) |
                    (0xFF & bytes[(i + 2)]);
            out.append(alphabet[(0x3F & group >> 18)]);
            out.append(alphabet[(0x3F & group >> 12)]);
            out.append(alphabet[(0x3F & group >> 6)]);
            out.append(alphabet[(group & 0x3F)]);
            i += 3;

            count ++;

            // a space after every 15 groups
            if (count > 14) {
                out.append(" ");
                count = 0;
            }
        }
        // Two leftover bytes give three characters and one "="; one leftover byte gives two
        // characters and "==". Empty input produces an empty string.
        if (i == length - 2) {
            int group = ((0xFF & bytes[i]) << 16) |
                    ((0xFF & bytes[(i + 1)]) << 8);
            out.append(alphabet[(0x3F & group >> 18)]);
            out.append(alphabet[(0x3F & group >> 12)]);
            out.append(alphabet[(0x3F & group >> 6)]);
            out.append("=");
        } else if (i == length - 1) {
            int group = (0xFF & bytes[i]) << 16;
            out.append(alphabet[(0x3F & group >> 18)]);
            out.append(alphabet[(0x3F & group >> 12)]);
            out.append("==");
        }
        return out.toString();
    }
}
