/*
 * Maps Android key codes for the digits 0-9 and the letters a-f to their lowercase characters. The
 * sixteen entries form a hexadecimal alphabet built once in a static initializer.
 */
package com.zalreria.antterminalManagement;

import android.view.KeyEvent;

import java.util.HashMap;

public class KeyCodes {
    private static HashMap<Integer,String> keyCodes = null;
    static {
        keyCodes = new HashMap<>();
        keyCodes.put(KeyEvent.KEYCODE_0, "0");
        keyCodes.put(KeyEvent.KEYCODE_1, "1");
        keyCodes.put(KeyEvent.KEYCODE_2, "2");
        keyCodes.put(KeyEvent.KEYCODE_3, "3");
        keyCodes.put(KeyEvent.KEYCODE_4, "4");
        keyCodes.put(KeyEvent.KEYCODE_5, "5");
        keyCodes.put(KeyEvent.KEYCODE_6, "6");
        keyCodes.put(KeyEvent.KEYCODE_7, "7");
        keyCodes.put(KeyEvent.KEYCODE_8, "8");
        keyCodes.put(KeyEvent.KEYCODE_9, "9");

        keyCodes.put(KeyEvent.KEYCODE_A, "a");
        keyCodes.put(KeyEvent.KEYCODE_B, "b");
        keyCodes.put(KeyEvent.KEYCODE_C, "c");
        keyCodes.put(KeyEvent.KEYCODE_D, "d");
        keyCodes.put(KeyEvent.KEYCODE_E, "e");
        keyCodes.put(KeyEvent.KEYCODE_F, "f");
    }

    /**
     * Returns null for any key outside those sixteen; for example, KEYCODE_G yields null.
     */
    public static String GetStringFromKeyCode(int keyCode) {
        return keyCodes.get(keyCode);
    }
}
