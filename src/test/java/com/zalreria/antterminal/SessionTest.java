package com.zalreria.antterminal;

import static com.zalreria.antterminal.TerminalHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalreria.antterminal.communication.TerminalCommunication;
import com.zalreria.antterminalManagement.AuthCookieManager;
import com.zalreria.antterminalManagement.PrefManager;
import com.zalreria.antterminalUI.KeyboardActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** The session across a restart of the process, and when the background sync may run. */
public class SessionTest extends TerminalTest {

    @Test
    public void sessionSurvivesARestartOfTheProcess() throws Exception {
        keypad();
        // the process dies; the system brings the keypad back in a new one
        freshProcess();
        start(new Intent(app(), KeyboardActivity.class));

        assertTrue(AuthCookieManager.isAuthenticated());
        assertTrue(new TerminalCommunication().TestConnection());
        runSync();
        assertTrue(PrefManager.getLongPreference(app(), PrefManager.PREF_LAST_UPDATE, 0L) > 0);
    }

    /** Fires the sync alarm; true when the receiver asked for the sync service. */
    static boolean alarmStartsSync() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        idle();
        return shadowOf(app()).getNextStartedService() != null;
    }

    @Test
    public void syncRunsOnlyWithASessionAndANetwork() throws Exception {
        keypad();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(alarmStartsSync());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(alarmStartsSync());
        AuthCookieManager.unAuthenticated();
        assertFalse(alarmStartsSync());
    }
}
