/*
 * Reads and writes single string or long values in the app's default SharedPreferences. Writes use
 * apply, so a change is visible in memory at once and reaches disk asynchronously.
 */
package com.zalreria.antterminalManagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefManager {

    /**
     * These keys hold epoch-millisecond values: the server time, the local time when it was saved,
     * and the server time of the last complete update.
     */
    public static final String PREF_SERVER_TIME = "pref_server_time";
    public static final String PREF_TIME_SAVED_SERVER_TIME = "pref_time_saved_server_time";
    public static final String PREF_LAST_UPDATE = "pref_last_update";


    public static String getStringPreference(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static SharedPreferences.Editor setStringPreference(Context context, String key, String value) {
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPreferencesEditor.putString(key, value);
        sharedPreferencesEditor.apply();

        // The returned editor has already been applied; any further puts on it take effect only
        // after another apply or commit.
        return sharedPreferencesEditor;
    }
    public static Long getLongPreference(Context context, String key, Long defaultValue) {
        // defaultValue is unboxed for getLong, so a null default throws NullPointerException.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
    }

    public static SharedPreferences.Editor setLongPreference(Context context, String key, Long value) {
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPreferencesEditor.putLong(key, value);
        sharedPreferencesEditor.apply();

        return sharedPreferencesEditor;
    }
}
