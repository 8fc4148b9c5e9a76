/*
 * Drives absence planning from the keypad to the server. planning() syncs, opens the terminal
 * screen with a PIN and taps the absence button. pick() sets each date preference through the date
 * picker fragment, and confirm() taps a button in the list's last row. One test checks that the
 * picked range shows up as exactly one matching server line. The other checks that a range ending
 * before it starts brings the failure toast and that cancel then closes the screen.
 */
package com.zalreria.antterminalUI;

import static com.zalreria.antterminal.TerminalHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.zalreria.antterminal.R;
import com.zalreria.antterminal.TerminalTest;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Planning an absence from the terminal screen, its dates picked in the date picker. */
public class AbscencePlanningActivityTest extends TerminalTest {

    /**
     * The sync has to run before the PIN 1234 is typed. Tapping the absence button must finish the
     * terminal screen, and the activity next(terminal) returns is the one the tests drive.
     */
    static AbscencePlanningActivity planning() throws Exception {
        KeyboardActivity keypad = keypad();
        runSync();
        TerminalActivity terminal = TerminalActivityTest.terminal(keypad, "1234");
        terminal.findViewById(R.id.btn_abscence).performClick();
        assertTrue(terminal.isFinishing());
        return next(terminal);
    }

    /** Opens a date preference's picker, picks the day that many days from today and taps OK. */
    static Calendar pick(AbscencePlanningActivity planning, String key, int daysFromToday) {
        clickPreference(planning, key);
        idle();
        // The picker is looked up by the fragment tag "Datepickerdialog", so the preference click
        // has to have shown it before this lookup.
        DatePickerDialog picker = (DatePickerDialog) planning.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // The target day is today plus daysFromToday, and Calendar carries over month and year
        // ends: two days after the 30th of a 31-day month is the 1st of the next month.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // The day is selected first and then confirmed with the OK button, the order a user would
        // follow.
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
        return day;
    }

    /**
     * The buttons are looked up in the child view at the last adapter position, so this only works
     * while every row of the list has a child view.
     */
    static void confirm(AbscencePlanningActivity planning, int button) {
        ListView list = planning.getListView();
        list.getChildAt(list.getCount() - 1).findViewById(button).performClick();
    }

    @Test
    public void pickedAbsenceReachesTheServer() throws Exception {
        final AbscencePlanningActivity planning = planning();
        Calendar from = pick(planning, "pref_abscence_from", 2);
        Calendar to = pick(planning, "pref_abscence_to", 4);
        // The from preference's title shows the picked date as dd.MM.yyyy.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(from.getTime()),
                planning.findPreference("pref_abscence_from").getTitle().toString());

        confirm(planning, R.id.bt_ok);
        waitFor(planning::isFinishing);
        assertEquals(planning.getString(R.string.abscence_inserted), lastToast());
        // The server line uses yyyy-MM-dd with midnight times and the PIN's user 101, and exactly
        // one such line must exist.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(from.getTime());
        String lastDay = new SimpleDateFormat("yyyy-MM-dd").format(to.getTime());
        assertEquals(1, serverLines("ABSENCE user=101 type=1 from=" + day + " 00:00:00 to=" + lastDay + " 00:00:00").size());
    }

    @Test
    public void refusedAbsenceShowsTheErrorAndCancelCloses() throws Exception {
        final AbscencePlanningActivity planning = planning();
        pick(planning, "pref_abscence_from", 5);
        // The range runs from five days ahead to three days ahead, so it is backwards. The insert
        // is expected to fail, and the screen must stay open.
        pick(planning, "pref_abscence_to", 3);
        confirm(planning, R.id.bt_ok);
        waitForToast(planning.getString(R.string.abscence_failed));
        assertFalse(planning.isFinishing());

        confirm(planning, R.id.bt_cancel);
        assertTrue(planning.isFinishing());
    }
}
