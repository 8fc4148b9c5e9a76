package com.zalreria.antterminal.Exceptions;

import android.app.Activity;

import com.google.code.microlog4android.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger of messages and errors. Logging is disabled in this version, all methods do nothing.
 */
public class MyLogger {
    private final static boolean IS_TEST_VERSION = false;
    private static Logger logger;

    /**
     * Empty body, so calling it with any Activity has no effect.
     */
    public static void createLogger(Activity caller) {

    }

    private static String nowToString() {
        // Pattern gives digits and underscores only, no spaces or colons.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        return sdf.format(new Date());
    }

    public static void addMessage(String s) {

    }

    public static void addError(String message, Throwable throwable) {
    }
}
