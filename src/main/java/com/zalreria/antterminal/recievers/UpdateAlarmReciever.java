/*
 * Starts UpdateService when a broadcast arrives, but only if an unexpired auth cookie exists, the
 * device reports a connection, and the service's static running flag is false.
 */
package com.zalreria.antterminal.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalreria.antterminal.communication.CommonFunctions;
import com.zalreria.antterminal.services.UpdateService;
import com.zalreria.antterminalManagement.AuthCookieManager;

public class UpdateAlarmReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("UpdateAlarmReciever","Alarm Set");

        if (AuthCookieManager.isAuthenticated()) {
            if (!CommonFunctions.isInternetConect(context))
                return;
            // UpdateService sets serviceRunning itself, so an alarm that fires during a sync sends
            // no second start request.
            if(!UpdateService.serviceRunning)
                context.startService(new Intent(context, UpdateService.class));
        }
    }
}
