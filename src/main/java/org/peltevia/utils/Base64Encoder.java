package org.peltevia.utils;

/**
 * Standard Base64 alphabet with padding, but a space follows every 15 groups (60 characters),
 * including after the last group.
 */
public final class Base64Encoder {


    private static final char[] alphabet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();

    public static String encode(byte[] arrayOfByte) {
        int i = 0;
        int count = 0;
        // A null array throws here. An empty array returns "".
        int j = arrayOfByte.length;
        StringBuffer localStringBuffer = new StringBuffer(
                j * 3 / 2);
        int k = j - 3;
        while (i <= k) {
            int m = ((0xFF & arrayOfByte[i]) << 16) |
                    ((0xFF & arrayOfByte[(i + 1)]) << 8) |
                    (0xFF & arrayOfByte[(i + 2)]);
            localStringBuffer.append(alphabet[(0x3F & m >> 18)]);
            localStringBuffer.append(alphabet[(0x3F & m >> 12)]);
            localStringBuffer.append(alphabet[(0x3F & m >> 6)]);
            localStringBuffer.append(alphabet[(m & 0x3F)]);
            i += 3;

            count ++;

            // a space after every 15 groups
            if (count > 14) {
                localStringBuffer.append(" ");
                count = 0;
            }
        }
        // Two leftover bytes give three characters plus "=". One leftover byte gives two plus
        // "==". For example, 4 bytes encode to 8 characters.
        if (i == j - 2) {
            int n = ((0xFF & arrayOfByte[i]) << 16) |
                    ((0xFF & arrayOfByte[(i + 1)]) << 8);
            localStringBuffer.append(alphabet[(0x3F & n >> 18)]);
            localStringBuffer.append(alphabet[(0x3F & n >> 12)]);
            localStringBuffer.append(alphabet[(0x3F & n >> 6)]);
            localStringBuffer.append("=");
        } else if (i == j - 1) {
            int i1 = (0xFF & arrayOfByte[i]) << 16;
            localStringBuffer.append(alphabet[(0x3F & i1 >> 18)]);
            localStringBuffer.append(alphabet[(0x3F & i1 >> 12)]);
            localStringBuffer.append("==");
        }
        return localStringBuffer.toString();
    }
}
