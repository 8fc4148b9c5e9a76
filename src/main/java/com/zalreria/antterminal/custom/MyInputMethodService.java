package com.zalreria.antterminal.custom;

import android.inputmethodservice.InputMethodService;

/**
 * Input method of the terminal: it shows no soft keyboard, so only the keypad and the RFID reader
 * type.
 */
public class MyInputMethodService extends InputMethodService {
}
