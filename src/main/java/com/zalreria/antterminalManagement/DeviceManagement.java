/*
 * Keeps the terminal device awake and ready for input. It holds a partial CPU wake lock, sets the
 * system Wi-Fi sleep policy to never, and starts the custom input method service, each step driven
 * from an Activity.
 */
package com.zalreria.antterminalManagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.zalreria.antterminal.custom.MyInputMethodService;

public class DeviceManagement {
    private static PowerManager.WakeLock wakeLock = null;

    public static void turnOffCPUSleep(Activity activity) {
        // The static lock is reused so repeated calls do not stack acquisitions. A new lock is
        // created only when none exists or the previous one is no longer held.
        if(wakeLock == null || !wakeLock.isHeld()){
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZalreriaWakeLock");
            wakeLock.acquire();
        }
    }

    public static void turnOffWifiSleep(Activity activity) {
        // turn off Sleep from WIFI source
        Settings.System.putInt(activity.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
    }

    public static void runInputMethodService(Activity activity) {
        Intent intent = new Intent(activity, MyInputMethodService.class);
        activity.startService(intent);
    }

}
