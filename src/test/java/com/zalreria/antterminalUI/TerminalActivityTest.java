/*
 * Robolectric tests of the terminal screen that the keypad opens after a user's PIN. Each screen
 * test builds the keypad, runs a sync, types a PIN and takes the TerminalActivity the keypad
 * started. The tests then check the shown data and balances, the auto-close timer, the settings
 * button, an event's path from button to queue to server and back as the running event, and the
 * wait dialog closing with the screen. The last test calls TerminalCommunication directly, with no
 * screen. The terminal and text helpers hold the shared open-and-read steps.
 */
package com.zalreria.antterminalUI;

import static com.zalreria.antterminal.TerminalHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalreria.antterminal.Enums.InsertEventResult;
import com.zalreria.antterminal.R;
import com.zalreria.antterminal.TerminalTest;
import com.zalreria.antterminal.communication.TerminalCommunication;
import com.zalreria.antterminalManagement.PersistRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The terminal screen of one user: data, event buttons, recording an event and its sync. */
public class TerminalActivityTest extends TerminalTest {

    /** The keypad after a sync, with the terminal screen that a PIN opens. */
    static TerminalActivity terminal(final KeyboardActivity keypad, String pin) throws Exception {
        // Types the PIN and waits until the keypad has a started activity. peekNextStartedActivity
        // leaves the intent queued, so next can still take it and return the opened screen.
        KeyboardActivityTest.type(keypad, pin);
        waitFor(() -> shadowOf(keypad).peekNextStartedActivity() != null);
        return next(keypad);
    }

    /**
     * Reads the current text of the view with this id as a String. It throws ClassCastException if
     * that view is not a TextView.
     */
    static String text(TerminalActivity terminal, int id) {
        return ((TextView) terminal.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUsersDataAndEventButtonsThenClosesAfterTheReturnDuration() throws Exception {
        KeyboardActivity keypad = keypad();
        runSync();
        final TerminalActivity terminal = terminal(keypad, "1234");
        // the offline user first, then the data the server sends
        waitFor(() -> "-1:15".equals(text(terminal, R.id.txt_month_saldo)));

        assertEquals("Jana Nováková", text(terminal, R.id.txt_logged_user));
        // The date is compared as two-digit day and month with a four-digit year, e.g. 02.01.2030,
        // taken from the clock at assert time.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(terminal, R.id.txt_terminal_date));
        // Without SetShowTotalBalance, the label is the month-only text and the total balance
        // field stays empty. The next test shows the opposite.
        assertEquals(terminal.getString(R.string.txt_saldo_month_only), text(terminal, R.id.label_txt_saldo));
        assertEquals("", text(terminal, R.id.txt_saldo));
        // A negative month balance such as -1:15 must be drawn in saldo_minus.
        assertEquals(terminal.getColor(R.color.saldo_minus), ((TextView) terminal.findViewById(R.id.txt_month_saldo)).getCurrentTextColor());
        assertEquals("168:00", text(terminal, R.id.txt_pay_time));
        assertEquals("12 days", text(terminal, R.id.txt_remained_time_off));
        assertEquals("Arrival", ((Button) terminal.getWindow().getDecorView().findViewWithTag("1")).getText().toString());
        assertEquals("Holiday", ((Button) terminal.getWindow().getDecorView().findViewWithTag("6")).getText().toString());
        assertEquals(View.INVISIBLE, terminal.findViewById(R.id.layout_settings).getVisibility());

        // The screen must still be open 1000 ms before GetReturnDuration × 1000 ms and closing
        // exactly at that point. With a value of 30, it is open after 29000 ms and finishing after
        // 1000 ms more.
        idleFor(PersistRepository.GetReturnDuration(terminal) * 1000 - 1000);
        assertFalse(terminal.isFinishing());
        idleFor(1000);
        assertTrue(terminal.isFinishing());
    }

    @Test
    public void totalBalanceOneHolidayAndTheAdminsSettingsButton() throws Exception {
        KeyboardActivity keypad = keypad();
        // The setting is stored on the keypad before the sync and before the PIN, so it is already
        // in place when the terminal screen starts.
        PersistRepository.SetShowTotalBalance(keypad, true);
        runSync();
        final TerminalActivity terminal = terminal(keypad, "5678");
        waitFor(() -> "+2:00".equals(text(terminal, R.id.txt_month_saldo)));

        assertEquals(terminal.getString(R.string.txt_saldo), text(terminal, R.id.label_txt_saldo));
        assertEquals("-3:45", text(terminal, R.id.txt_saldo));
        assertEquals("+2:00", text(terminal, R.id.txt_month_saldo));
        assertEquals(terminal.getColor(R.color.saldo_plus), ((TextView) terminal.findViewById(R.id.txt_month_saldo)).getCurrentTextColor());
        assertEquals("1 day", text(terminal, R.id.txt_remained_time_off));
        // For this user the settings layout is visible, while for 1234 it is INVISIBLE.
        assertEquals(View.VISIBLE, terminal.findViewById(R.id.layout_settings).getVisibility());

        // Clicks the first touchable view inside the settings layout. The next started activity
        // must be SettingsActivity.
        terminal.findViewById(R.id.layout_settings).getTouchables().get(0).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(terminal).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordedEventIsQueuedSyncedAndShownAsTheLastEvent() throws Exception {
        KeyboardActivity keypad = keypad();
        runSync();
        final TerminalActivity terminal = terminal(keypad, "4321");
        // The button tagged 3 records the event: the screen finishes and a toast names the event,
        // here Business trip.
        terminal.getWindow().getDecorView().findViewWithTag("3").performClick();
        waitFor(terminal::isFinishing);
        assertEquals(terminal.getString(R.string.event_inserted_message, "Business trip"), lastToast());

        // The event reaches the server only once the started service runs. Afterwards exactly one
        // line for user 103 with type 3 must exist.
        runStartedService();
        assertTrue(serverLines("EVENT user=103 type=3").size() == 1);

        // Opening the same user again shows the just-recorded event as the running one, in the
        // colour #00BBEA.
        final TerminalActivity again = terminal(keypad, "4321");
        waitFor(() -> "Business trip".equals(text(again, R.id.terminalRunningEvent)));
        assertEquals(Color.parseColor("#00BBEA"), ((TextView) again.findViewById(R.id.terminalRunningEvent)).getCurrentTextColor());
        again.findViewById(R.id.btn_back).performClick();
        // The back button finishes the screen at once, with no idling in between.
        assertTrue(again.isFinishing());
    }

    @Test
    public void screenClosedWhileAnEventIsRecordedTakesItsWaitDialogAlong() throws Exception {
        final KeyboardActivity keypad = keypad();
        runSync();
        KeyboardActivityTest.type(keypad, "4321");
        waitFor(() -> shadowOf(keypad).peekNextStartedActivity() != null);
        Intent intent = shadowOf(keypad).getNextStartedActivity();
        // The activity is built by hand from the keypad's intent instead of through terminal(), so
        // the test holds the controller and can drive pause, stop and destroy.
        ActivityController<TerminalActivity> terminal = Robolectric.buildActivity(TerminalActivity.class, intent).setup();
        // the recording is still at work when the screen goes
        List<Runnable> atWork = new ArrayList<>();
        // overrideExecutor only collects the AsyncTask runnables and never runs them. The
        // recording therefore never completes and its wait dialog stays showing.
        ShadowPausedAsyncTask.overrideExecutor(atWork::add);
        terminal.get().getWindow().getDecorView().findViewWithTag("3").performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());

        // Destroying the screen must dismiss that dialog. If it does not, the dialog would still
        // be showing with no activity behind it, and the assertion fails.
        terminal.pause().stop().destroy();
        assertFalse(wait.isShowing());
    }

    @Test
    public void serverRefusesEventsPastTheDailyLimit() throws Exception {
        keypad();
        TerminalCommunication communication = new TerminalCommunication();
        for (int i = 0; i < 6; i++) {
            // The concatenation gives 08:00:00 through 08:05:00 on one day for user 102 and type
            // 1. The pattern only holds while i stays below 10.
            assertEquals(InsertEventResult.Ok, communication.InsertEventFromTerminal(102, 1, "2030-01-02 08:0" + i + ":00"));
        }
        // The seventh event on the same day is refused with LimitConstraint rather than Failed.
        assertEquals(InsertEventResult.LimitConstraint, communication.InsertEventFromTerminal(102, 1, "2030-01-02 09:00:00"));
        // Type 99 on a fresh day gives Failed, so this failure does not come from the daily limit.
        assertEquals(InsertEventResult.Failed, communication.InsertEventFromTerminal(102, 99, "2030-01-03 09:00:00"));
    }
}
