package com.zalreria.antterminal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreria.antterminal.communication.AbstractCommunication;
import com.zalreria.antterminal.communication.ConnectionHelper;
import com.zalreria.antterminal.database.Database;
import com.zalreria.antterminal.database.MyDbHelper;
import com.zalreria.antterminal.services.UpdateService;
import com.zalreria.antterminalManagement.TempRepository;
import com.zalreria.antterminalManagement.TimeManagerProvider;
import com.zalreria.antterminalUI.KeyboardActivity;
import com.zalreria.antterminalUI.SettingsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part in the tests: the attendance server stand-in as a separate process, a fresh
 * process for the app in each test, starting the activities the app asked for, and waiting for its
 * background work.
 */
public final class TerminalHost {
    public static final String ADMIN = "admin@zalreria.sk";
    public static final String ADMIN_PASSWORD = "admin123";
    public static final String OFFICE = "office@zalreria.sk";
    public static final String OFFICE_PASSWORD = "office123";

    private static final int PORT = 5910;
    private static final List<String> serverLines = new ArrayList<>();
    private static Process server;

    private TerminalHost() {
    }

    /** Starts the server stand-in once for the test run; fails if the port is taken already. */
    public static synchronized void startServer() throws Exception {
        if (server != null)
            return;
        if (listening())
            fail("Port " + PORT + " is taken: stop the server stand-in there, the tests start their own.");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/server/AttendanceServer.java", String.valueOf(PORT))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (serverLines) {
                        serverLines.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 30000;
        while (!listening()) {
            if (System.currentTimeMillis() > end)
                fail("The server stand-in did not start: " + serverLines);
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("localhost", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Lines the server stand-in printed that start with prefix. */
    public static List<String> serverLines(String prefix) {
        List<String> lines = new ArrayList<>();
        synchronized (serverLines) {
            for (String line : serverLines) {
                if (line.startsWith(prefix))
                    lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Robolectric keeps the app's static fields from test to test; a fresh process has none. Also
     * the database helper is bound to this test's application.
     */
    public static void freshProcess() throws Exception {
        KeyboardActivity.eventTypes = null;
        ConnectionHelper.SetCookieStore(null);
        setStatic(TempRepository.class, "selectCompanyInfo", null);
        TempRepository.setExitApplication(false);
        setStatic(TimeManagerProvider.class, "keyboardTimeManager", null);
        UpdateService.serviceRunning = false;
        AbstractCommunication.setServerDestination(new android.util.Pair<AbstractCommunication.ServerDestination, String>(
                AbstractCommunication.ServerDestination.APP, null));
        Field helper = Database.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(Database.getInstance(), new MyDbHelper(app()));
        ShadowToast.reset();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the launcher does: starts the manifest's launcher activity. */
    public static Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull("no launcher activity", intent);
        return start(intent);
    }

    /** Starts the activity an intent names, as the system does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that activity asked for last. */
    public static <T extends Activity> T next(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return start(intent);
    }

    /** Types the log-on input and password on the log-on form and taps log on. */
    public static Activity logOn(Activity logOn, String input, String password) {
        ((EditText) logOn.findViewById(R.id.txt_email)).setText(input);
        ((EditText) logOn.findViewById(R.id.txt_password)).setText(password);
        logOn.findViewById(R.id.btn_log_on).performClick();
        return logOn;
    }

    /** Launches the app, logs on with a one-company admin and opens the keypad it starts. */
    public static KeyboardActivity keypad() throws Exception {
        final Activity logOn = logOn(launch(), "localhost:" + OFFICE, OFFICE_PASSWORD);
        waitFor(() -> shadowOf(logOn).peekNextStartedActivity() != null);
        KeyboardActivity keypad = next(logOn);
        waitFor(() -> KeyboardActivity.eventTypes != null);
        return keypad;
    }

    /** Opens the keypad's admin sign-in, types the password (the email is prefilled) and signs in. */
    public static AlertDialog signIn(KeyboardActivity keypad, String password) {
        keypad.findViewById(R.id.btn_settings).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txt_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** The settings screen, reached from the keypad by the admin's sign-in. */
    public static SettingsActivity settings(final KeyboardActivity keypad) throws Exception {
        signIn(keypad, OFFICE_PASSWORD);
        waitFor(() -> shadowOf(keypad).peekNextStartedActivity() != null);
        return next(keypad);
    }

    /** A keyboard-wedge RFID reader: the code's keys, then Enter, to the activity's key callback. */
    public static void wedgeRead(Activity activity, String code) {
        for (char c : code.toCharArray()) {
            int keyCode = Character.isDigit(c) ? KeyEvent.KEYCODE_0 + (c - '0') : KeyEvent.KEYCODE_A + (c - 'a');
            activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
        activity.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    public static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Fires the app's repeating sync alarm and runs the service it starts, as the system does. */
    public static void runSync() throws Exception {
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        assertFalse("no alarm is scheduled", alarms.getScheduledAlarms().isEmpty());
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        idle();
        runStartedService();
    }

    /** Runs the service the app asked for last until it stops itself. */
    @SuppressWarnings("unchecked")
    public static void runStartedService() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service was started", intent);
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        final IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(type, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** Taps the preference with that key in a preference screen's list. */
    public static void clickPreference(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        Preference preference = activity.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        fail("no preference " + key);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds: the app's background work is real. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not reached; last toast: " + lastToast());
            Thread.sleep(20);
        }
    }

    /** Text of the last toast, the coloured messages included. */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null)
            return null;
        if (toast.getView() != null) {
            TextView text = toast.getView().findViewById(R.id.toast_message_text);
            return text.getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    public static void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(lastToast()));
    }

    /** The visible texts of a view tree, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0)
                texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
