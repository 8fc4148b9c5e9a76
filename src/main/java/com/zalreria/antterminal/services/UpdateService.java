/*
 * Runs one background sync for each start intent. It first uploads locally queued events and
 * deletes the rows the server accepted, then refreshes the saved server time, the user table and
 * the event types. Each step catches its own failures and reports success as a boolean, so one
 * failing step does not stop the others. The saved server time is copied into the last-update
 * preference only when all three refresh steps succeed. A public static flag is set in onStart and
 * cleared in onDestroy, so other code can see whether the service is alive.
 */
package com.zalreria.antterminal.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.zalreria.antterminal.Enums.InsertEventResult;
import com.zalreria.antterminal.Exceptions.MyLogger;
import com.zalreria.antterminal.communication.ITerminalCommunication;
import com.zalreria.antterminal.communication.TerminalCommunication;
import com.zalreria.antterminal.communication.results.EventTypesResult;
import com.zalreria.antterminal.database.TbEventFront;
import com.zalreria.antterminal.database.TbUser;
import com.zalreria.antterminalManagement.PersistRepository;
import com.zalreria.antterminalManagement.PrefManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends IntentService {
    /**
     * Static, so it is shared with every caller in the same process; it is true from onStart until
     * onDestroy.
     */
    public static boolean serviceRunning = false;
    private ITerminalCommunication terminalCommunication;

    public UpdateService() {
        super("UPDATE service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any intent is handled, so the update methods can
        // rely on it being set.
        terminalCommunication = new TerminalCommunication();
    }

    @Override
    public void onStart(Intent intent, int startid) {
        // Set before super.onStart, which queues the intent for onHandleIntent on the
        // IntentService worker thread.
        serviceRunning = true;

        super.onStart(intent, startid);
    }

    @Override
    public void onDestroy() {
        serviceRunning = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Uploads queued events first; whether this succeeds plays no part in the last-update
            // decision below.
            sendEventFront();

            boolean serverTimeUpdated = updateServerTime();

            boolean usersUpdated = updateUsers();
            boolean eventInfoUpdated = updateEventTypes();

            if (usersUpdated && serverTimeUpdated && eventInfoUpdated) {
                // Reads back the value updateServerTime just stored. With the 0 default and the >
                // 0 check, a missing time never overwrites the last update.
                long serverTime = PrefManager.getLongPreference(this, PrefManager.PREF_SERVER_TIME, 0L);
                if (serverTime > 0)
                    PrefManager.setLongPreference(this, PrefManager.PREF_LAST_UPDATE, serverTime);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean updateUsers() {
        boolean usersUpdated = false;
        try {
            String result = terminalCommunication.GetAllUsersInfo();
            if (result != null) {
                JSONArray usersArray = new JSONArray(result);
                int cntInserted = 0;
                for (int i = 0; i < usersArray.length(); i++) {
                    try {
                        JSONObject user = usersArray.getJSONObject(i);
                        // A user counts only when TbUser.insert returns a positive id. A record
                        // missing any of the five keys throws JSONException and is skipped without
                        // ending the loop.
                        long id = TbUser.insert(user.getLong("UserId"), user.getString("UserName"), user.getString("Pass"), user.getString("RFid"), user.getBoolean("IsAdmin"));
                        if (id > 0)
                            cntInserted++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // An empty array, or one where no insert succeeded, leaves the result false, which
                // blocks the last-update write.
                if (cntInserted > 0)
                    usersUpdated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return usersUpdated;
    }

    private boolean updateServerTime() {
        boolean serverTimeUpdated = false;
        try {
            Date serverTime = terminalCommunication.GetServerTime();

            if (serverTime != null) {
                PersistRepository.SetLastServerTime(this, serverTime);
                serverTimeUpdated = true;
            }

        } catch (Exception e) {
            MyLogger.addError("cannot get server time from ws", e);
        }
        return serverTimeUpdated;
    }

    private boolean updateEventTypes() {
        boolean eventInfoUpdated = false;
        try {
            EventTypesResult result = terminalCommunication.GetAttendanceEventTypes(true);
            // The fetched types are not stored here. Success only means a non-null result with at
            // least one type.
            if (result != null && result.getEventTypes() != null && result.getEventTypes().size() > 0) {
                eventInfoUpdated = true;
            }

        } catch (Exception e) {
            MyLogger.addError("Nepodarilo sa stiahnut zoznam eventov", e);
        }
        return eventInfoUpdated;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendEventFront() {
        Cursor cursor = TbEventFront.getFront();
        if (cursor != null) {
            // Stored times are epoch milliseconds and are sent as text in this pattern in the
            // device's default time zone; for example, 0 becomes 1970-01-01 00:00:00 under UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            LinkedList<Long> sendEventId = new LinkedList<>();
            try {
                // Each row is sent on its own. A failure for one row is logged and the loop moves
                // on, so only rows the server accepted with Ok are collected for deletion.
                while (cursor.moveToNext()) {
                    long fkUserId = cursor.getLong(cursor.getColumnIndex(TbEventFront.FK_USER_ID));
                    long fkEventId = cursor.getLong(cursor.getColumnIndex(TbEventFront.EVENT_ID));
                    long serverTime = cursor.getLong(cursor.getColumnIndex(TbEventFront.SERVER_TIME));
                    String serverTimeString = sdf.format(new Date(serverTime));
                    try {
                        InsertEventResult result = terminalCommunication.InsertEventFromTerminal(fkUserId, fkEventId, serverTimeString);
                        if (result == InsertEventResult.Ok) {
                            long id = cursor.getLong(cursor.getColumnIndex(TbEventFront.ID));
                            sendEventId.addLast(id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyLogger.addError("nepodarolo sa odoslat udalost na server userId=" + fkUserId + ", evId=" + fkEventId, e);
                    }
                    catch (Error error){
                        error.printStackTrace();
                        MyLogger.addError("nepodarolo sa odoslat udalost na server userId=" + fkUserId + ", evId=" + fkEventId, error);
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                MyLogger.addError("nepodarolo sa export udalosti", e);
            }

            // Accepted rows are deleted only after iteration ends. Rows that failed or were not
            // accepted stay queued for the next run.
            if (sendEventId.size() > 0) {
                for (Long sId : sendEventId) {
                    TbEventFront.delete(sId);
                }

            }
        }
    }
}
