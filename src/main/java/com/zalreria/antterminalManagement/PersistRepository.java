/*
 * Stores app settings and login history in a private SharedPreferences file, with a getter and
 * setter pair for each key; the setters write synchronously through commit. The server-time
 * methods go through PrefManager's default preferences instead. A saved server time, paired with
 * the local time it was saved, lets GetAktualTime estimate the current server time from the device
 * clock. The last server destination is kept as its enum name together with an optional custom
 * address.
 */
package com.zalreria.antterminalManagement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.zalreria.antterminal.communication.AbstractCommunication.ServerDestination;

import java.util.Date;

public class PersistRepository {
    private static final String SETTINGS_PREF_FILE = "settingsPref";
    private static final String LANGUAGE_KEY = "language";
    private static final String WAS_RESTART = "was_restart";
    private static final String RETURN_DURATION_KEY = "return_duration";
    private static final String LAST_LOG_EMAIL = "last_log_email";
    private static final String LAST_USED_COMPANY = "last_used_company";
    private static final String LAST_SERVER_DESTINATION = "last_server_dest";
    private static final String LAST_SERVER_DESTINATION_CUSTOM_ADDRESS = "last_server_dest_custom_address";
    private static final String SHOW_TOTAL_BALANCE = "show_total_balance";

    public static void SetLanguage(Activity activity, String languageCode) {
        // Each setter opens a fresh editor and calls commit, which writes on the calling thread
        // before returning, unlike the apply calls in PrefManager.
        SharedPreferences.Editor pref = activity.getSharedPreferences(SETTINGS_PREF_FILE, Activity.MODE_PRIVATE).edit();
        pref.putString(LANGUAGE_KEY, languageCode);
        pref.commit();
    }

    public static String GetLanguage(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(SETTINGS_PREF_FILE, Activity.MODE_PRIVATE);
        // Falls back to the sk code when no language has been saved.
        return pref.getString(LANGUAGE_KEY, "sk");
    }


    public static void SetReturnDuration(Activity activity, int milliseconds) {
        SharedPreferences.Editor pref = activity.getSharedPreferences(SETTINGS_PREF_FILE, Activity.MODE_PRIVATE).edit();
        pref.putInt(RETURN_DURATION_KEY, milliseconds);
        pref.commit();
    }

    public static int GetReturnDuration(Activity activity) {
        // Returned when no duration has been stored yet; the setter stores its int as given, with
        // no unit conversion.
        int defaultValue = 15;
        SharedPreferences pref = activity.getSharedPreferences(SETTINGS_PREF_FILE, Activity.MODE_PRIVATE);
        return pref.getInt(RETURN_DURATION_KEY, defaultValue);
    }

    public static void SetLastLogEmail(Activity activity, String email) {
        SharedPreferences.Editor pref = activity.getSharedPreferences(SETTINGS_PREF_FILE, Activity.MODE_PRIVATE).edit();
        pref.putString(LAST_LOG_EMAIL, email);
        pref.commit();
    }

    public static String GetLastLogEmail(Activity activity) {
        // A non-null default, returned when no email has been saved.
        String defaultEmail = "";
        SharedPreferences pref = activity.getSharedPreferences(SETTINGS_PREF_FILE, Activity.MODE_PRIVATE);
        return pref.getString(LAST_LOG_EMAIL, defaultEmail);
    }

    public static void SetLastUsedCompany(Activity activity, String company) {
        SharedPreferences.Editor pref = activity.getSharedPreferences(SETTINGS_PREF_FILE, Activity.MODE_PRIVATE).edit();
        pref.putString(LAST_USED_COMPANY, company);
        pref.commit();
    }

    public static String GetLastUsedCompany(Activity activity) {
        String defaultCompany = "";
        SharedPreferences pref = activity.getSharedPreferences(SETTINGS_PREF_FILE, Activity.MODE_PRIVATE);
        return pref.getString(LAST_USED_COMPANY, defaultCompany);
    }

    public static void SetWasRestart(Activity activity, boolean wasRestart){
        SharedPreferences.Editor pref = activity.getSharedPreferences(SETTINGS_PREF_FILE, Activity.MODE_PRIVATE).edit();
        pref.putBoolean(WAS_RESTART, wasRestart);
        pref.commit();
    }

    public static boolean GetWasRestart(Activity activity){
        // Reads false until SetWasRestart has stored a value.
        boolean defaultWasRestart = false;
        SharedPreferences pref = activity.getSharedPreferences(SETTINGS_PREF_FILE, Activity.MODE_PRIVATE);
        return pref.getBoolean(WAS_RESTART, defaultWasRestart);
    }

    public static void SetLastServerDestination(Activity activity, ServerDestination serverDestination, String customServerAddress) {
        SharedPreferences.Editor pref = activity.getSharedPreferences(SETTINGS_PREF_FILE, Activity.MODE_PRIVATE).edit();
        // Stored by enum name so GetLastServerDestination can restore it with valueOf;
        // serverDestination must not be null.
        pref.putString(LAST_SERVER_DESTINATION, serverDestination.name());
        // Putting a null string removes the key, so the getter's null default then reads back
        // null.
        pref.putString(LAST_SERVER_DESTINATION_CUSTOM_ADDRESS, customServerAddress);
        pref.commit();
    }

    public static Pair<ServerDestination, String> GetLastServerDestination(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(SETTINGS_PREF_FILE, Activity.MODE_PRIVATE);

        String serverDestName = pref.getString(LAST_SERVER_DESTINATION, "");
        ServerDestination serverDest;
        // With nothing saved, the destination falls back to APP. A saved name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        if (!serverDestName.equals(""))
            serverDest = ServerDestination.valueOf(serverDestName);
        else
            serverDest = ServerDestination.APP;

        String customServerAddress = pref.getString(LAST_SERVER_DESTINATION_CUSTOM_ADDRESS, null);

        return new Pair<>(serverDest, customServerAddress);
    }

    public static void SetLastServerTime(Context context, Date serverTime) {
        // A null time is ignored, and the previously saved pair stays in place.
        if (serverTime != null) {
            PrefManager.setLongPreference(context, PrefManager.PREF_SERVER_TIME, serverTime.getTime());
            // Saving the local moment alongside the server time lets GetAktualTime compute the
            // offset between the two clocks.
            PrefManager.setLongPreference(context, PrefManager.PREF_TIME_SAVED_SERVER_TIME, System.currentTimeMillis());
        }
    }

    public static Date GetAktualTime(Context context) {
        long savedServerTime = PrefManager.getLongPreference(context, PrefManager.PREF_SERVER_TIME, System.currentTimeMillis());
        long savedTime = PrefManager.getLongPreference(context, PrefManager.PREF_TIME_SAVED_SERVER_TIME, System.currentTimeMillis());
        // Adds the saved offset to the current local time. For example, a server time of 10:00:00
        // saved at local 09:59:50 gives a +10 s offset, so local 10:05:00 reads as 10:05:10. With
        // nothing saved, both defaults are the current time, so the result is close to the local
        // clock.
        return new Date(System.currentTimeMillis() + (savedServerTime - savedTime));
    }

    public static void SetShowTotalBalance(Activity activity, boolean showTotalBalance) {
        SharedPreferences.Editor pref = activity.getSharedPreferences(SETTINGS_PREF_FILE, Activity.MODE_PRIVATE).edit();
        pref.putBoolean(SHOW_TOTAL_BALANCE, showTotalBalance);
        pref.commit();
    }

    public static boolean GetShowTotalBalance(Activity activity) {
        // Reads false until SetShowTotalBalance has stored a value.
        boolean defaultValue = false;
        SharedPreferences pref = activity.getSharedPreferences(SETTINGS_PREF_FILE, Activity.MODE_PRIVATE);
        return pref.getBoolean(SHOW_TOTAL_BALANCE, defaultValue);
    }
}
