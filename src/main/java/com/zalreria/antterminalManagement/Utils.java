package com.zalreria.antterminalManagement;

import java.util.Locale;

public class Utils {

    /**
     * Upper-case hex pairs split by one space: {0x63, 0x00} gives "63 00". Null gives null.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Inverse of toHexString; spaces are ignored. Null for null or for text that is not hex pairs.
     */
    public static byte[] getTextinHexBytes(String text) {
        if (text == null)
            return null;
        String hex = text.replace(" ", "");
        if (hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*"))
            return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
