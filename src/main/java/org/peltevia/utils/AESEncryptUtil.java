/*
 * Encrypts a string to bytes and decrypts bytes back with AES in ECB mode with PKCS5 padding,
 * using the key string's bytes as the AES key. main shows the round trip: it encrypts a sample,
 * renders the ciphertext as uppercase hex, then decryptHex parses that hex back into bytes and
 * decrypts it with its own key string, which must match the one used to encrypt.
 */
package org.peltevia.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptUtil {
    private static byte[] getKeyBytes(String key) {
        return key != null ? key.getBytes() : new byte[24];
    }

    /**
     * Any failure, such as a key length other than 16, 24 or 32 bytes, is caught and printed, and
     * null is returned.
     */
    private static byte[] encrypt(String str, String key) {
        byte[] reg = null;
        try {
            byte[] enCodeFormat = getKeyBytes(key);
            SecretKeySpec secretKey = new SecretKeySpec(enCodeFormat, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] byteContent = str.getBytes("utf-8");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            reg = cipher.doFinal(byteContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reg;
    }

    private static byte[] decrypt(byte[] content, String key) {
        byte[] reg = null;
        try {
            byte[] enCodeFormat = getKeyBytes(key);
            SecretKeySpec secretKey = new SecretKeySpec(enCodeFormat, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            reg = cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reg;
    }

    private static String decryptHex(String str) {
        byte[] input = null;
        if (str != null) {
            // An empty string leaves input null, so decrypt fails inside its try block and null is
            // returned.
            if (str.length() <= 0) {
                input = null;
            } else {
                input = new byte[str.length() / 2];
                for (int i = 0; i < str.length() / 2; ++i) {
                    // Each pair of hex digits becomes one byte, high digit times 16 plus low
                    // digit; "7F" gives 7*16+15 = 127, while "FF" gives 255, which the cast wraps
                    // to -1. An odd trailing digit is ignored.
                    input[i] = (byte) (Integer.parseInt(str.substring(i * 2, i * 2 + 1), 16) * 16 + Integer.parseInt(str.substring(i * 2 + 1, i * 2 + 2), 16));
                }
            }
            byte[] decrypt = decrypt(input, "YOUR_AES_KEY_16B");
            if (decrypt != null) {
                return new String(decrypt);
            }
        }
        return null;
    }

    public static void main(String[] args) {
        String content = "hello abcdefggsdfasdfasdf";
        //密钥，长度须为16、24或32字节
        String password = "YOUR_AES_KEY_16B";

        byte[] result = encrypt(content, password);
        // 转化为Hex
        String hex;
        if (result == null) {
            hex = null;
        } else {
            StringBuffer sb = new StringBuffer();
            String tempStr = "";
            for (int n = 0; n < result.length; n ++) {
                // Masking with 0xFF makes the byte unsigned, and single digits get a leading zero
                // so every byte is two characters: 0x0A becomes "0A" after upper-casing.
                tempStr = (Integer.toHexString(result[n] & 0XFF));
                if (tempStr.length() == 1) {
                    sb.append("0" + tempStr);
                } else {
                    sb.append(tempStr);
                }

            }
            hex = sb.toString().toUpperCase();
        }


        System.out.println("加密前：" + content);
        System.out.println("加密后:" + hex);

        String decryHex = decryptHex(hex);

        System.out.println("解密后：" + decryHex);
    }
}
