/*
 * Builds a form from the event types the keypad holds: a list of types, two date-time pickers and
 * a confirm row. On OK a background task sends the user id from the intent, the chosen type id and
 * both times as text to the server. It then reads the reply body to choose between an info message
 * that closes the screen and an error message that keeps it open. Cancel closes the screen without
 * sending anything.
 */
package com.zalreria.antterminalUI;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.zalreria.antterminal.R;
import com.zalreria.antterminal.communication.HttpResponseUtil;
import com.zalreria.antterminal.communication.ITerminalCommunication;
import com.zalreria.antterminal.communication.TerminalCommunication;
import com.zalreria.antterminal.communication.results.EventType;
import com.zalreria.antterminalManagement.MessageManager;
import com.zalreria.antterminalUI.AsyncTasks.ErrorMessageProcess;
import com.zalreria.antterminalUI.AsyncTasks.UserAsyncTask;
import com.zalreria.antterminalUI.Preference.ConfirmPreference;
import com.zalreria.antterminalUI.Preference.DateTimePreference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Plans an absence of the user in the "USER_ID_KEY" extra: its type, the first and the last day.
 */
public class AbscencePlanningActivity extends PreferenceActivity {

    public static final String USER_ID_KEY = "USER_ID_KEY";

    private ITerminalCommunication terminalCommunication = new TerminalCommunication();
    private ListPreference typePref;
    private DateTimePreference fromPref;
    private DateTimePreference toPref;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.abscence_planning);

        // Names and ids are filled in the same loop, so entry i and value i of the list always
        // describe the same event type.
        List<String> names = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (EventType eventType : KeyboardActivity.eventTypes.values()) {
            names.add(eventType.getEventName());
            // A ListPreference keeps its values as strings, so the numeric type is stored as text
            // here and parsed back with Long.parseLong on confirm.
            ids.add(Integer.toString(eventType.getEventType()));
        }
        typePref = (ListPreference) findPreference("pref_abscence_type");
        typePref.setEntries(names.toArray(new String[0]));
        typePref.setEntryValues(ids.toArray(new String[0]));
        // Selecting the first entry gives the list a value before the user touches it; with no
        // event types the list stays empty and has no value set.
        if (!ids.isEmpty()) {
            typePref.setValueIndex(0);
        }

        fromPref = (DateTimePreference) findPreference("pref_abscence_from");
        toPref = (DateTimePreference) findPreference("pref_abscence_to");
        fromPref.setActivity(this);
        toPref.setActivity(this);

        ConfirmPreference confirmPref = (ConfirmPreference) findPreference("pref_abscence_confirm");
        confirmPref.setListener(new ConfirmPreference.ConfirmPreferenceListener() {
            @Override
            public void onOkClick() {
                // The type id is read when OK is pressed, so the entry chosen last is the one
                // sent.
                new InsertAbscenceAsyncTask(Long.parseLong(typePref.getValue())).execute();
            }

            @Override
            public void onCancelClick() {
                finish();
            }
        });
    }

    private class InsertAbscenceAsyncTask extends UserAsyncTask<Void, Void, Boolean> {
        private long typeId;

        public InsertAbscenceAsyncTask(long typeId) {
            super(AbscencePlanningActivity.this, new ErrorMessageProcess() {
                @Override
                public void processError(String errorMessage) {
                    MessageManager.showErrorMessage(AbscencePlanningActivity.this, errorMessage);
                }
            });
            this.typeId = typeId;
        }

        @Override
        protected Boolean doWorkInBackground(Void... params) throws Exception {
            // the form in which the sync sends event dates
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The user id falls back to 0 when the intent lacks the extra. Both times go through
            // the same pattern, a 24-hour clock with seconds, in the device's default time zone.
            HttpResponse response = terminalCommunication.InsertNonattendanceFromTerminal(
                    getIntent().getLongExtra(USER_ID_KEY, 0), typeId,
                    sdf.format(new Date(fromPref.getTime())), sdf.format(new Date(toPref.getTime())));
            // Success is judged only from the body text, so the whole entity is read into a string
            // before the check; true means the absence was inserted.
            return !HttpResponseUtil.isErrorOnServer(EntityUtils.toString(response.getEntity()));
        }

        @Override
        protected void onAfterPostWork(Boolean inserted) {
            // A null result gets no message here; only true and false lead to a message.
            if (inserted == null) {
                return;
            }
            if (inserted) {
                MessageManager.showInfoMessage(AbscencePlanningActivity.this, getText(R.string.abscence_inserted));
                finish();
            } else {
                MessageManager.showErrorMessage(AbscencePlanningActivity.this, getText(R.string.abscence_failed));
            }
        }
    }
}
