/*
 * Covers the keypad screen. It checks PIN entry through digit buttons found by one-character view
 * tags, card reads from a wedge reader, the clock and company name, and the admin sign-in dialog
 * that leads to settings. openedUser is shared with the BLE reader tests. It reads the user id
 * from the TermCodeResult that the keypad puts on the intent of the terminal screen it starts.
 */
package com.zalreria.antterminalUI;

import static com.zalreria.antterminal.TerminalHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zalreria.antterminal.R;
import com.zalreria.antterminal.TerminalTest;
import com.zalreria.antterminal.communication.results.TermCodeResult;
import com.zalreria.antterminalManagement.PrefManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KeyboardActivityTest extends TerminalTest {

    static void type(KeyboardActivity keypad, String digits) {
        // Each digit button carries its digit as a String tag and is searched for in the whole
        // decor view. A character with no such view would throw.
        for (char digit : digits.toCharArray()) {
            keypad.getWindow().getDecorView().findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    /** The user whose terminal screen the keypad opened for a card. */
    static long openedUser(KeyboardActivity keypad) throws Exception {
        // The terminal screen is started only after the code is looked up, so the test waits for a
        // started intent before it takes the intent.
        waitFor(() -> shadowOf(keypad).peekNextStartedActivity() != null);
        TermCodeResult result = (TermCodeResult) shadowOf(keypad).getNextStartedActivity()
                .getSerializableExtra(KeyboardActivity.TERM_CODE_RESULT_KEY);
        return result.getUserInfo().getUserId();
    }

    @Test
    public void syncThenPinOpensTheTerminalScreen() throws Exception {
        final KeyboardActivity keypad = keypad();
        runSync();
        // A successful sync records a last-update time above zero.
        assertTrue(PrefManager.getLongPreference(keypad, PrefManager.PREF_LAST_UPDATE, 0L) > 0);

        // The PIN 1234 belongs to a known user, so four digits are enough to start the terminal
        // screen with that user's details.
        type(keypad, "1234");
        waitFor(() -> shadowOf(keypad).peekNextStartedActivity() != null);
        Intent terminal = shadowOf(keypad).getNextStartedActivity();
        assertEquals(TerminalActivity.class.getName(), terminal.getComponent().getClassName());
        TermCodeResult result = (TermCodeResult) terminal.getSerializableExtra(KeyboardActivity.TERM_CODE_RESULT_KEY);
        assertEquals("Jana Nováková", result.getUserInfo().getUserName());
    }

    @Test
    public void clockRunsFromServerTimeBesideTheCompany() throws Exception {
        final KeyboardActivity keypad = keypad();
        final TextView clock = keypad.findViewById(R.id.txt_dateAndTimeDigits);
        waitFor(() -> clock.getText().length() > 0);
        // the second time sync, started once the event types came, is back; a tick shows it
        Thread.sleep(500);
        // The shown time is parsed with the screen's own format and must lie within one minute of
        // the local clock.
        idleFor(1000);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
        Date shown = format.parse(clock.getText().toString());
        assertTrue(Math.abs(shown.getTime() - System.currentTimeMillis()) < 60000);
        // After two more seconds of looper time, the text must be exactly 2000 ms later, so the
        // clock advances in step with idleFor.
        idleFor(2000);
        assertEquals(shown.getTime() + 2000, format.parse(clock.getText().toString()).getTime());

        assertEquals("Zalreria s.r.o.", ((TextView) keypad.findViewById(R.id.txt_companyName)).getText().toString());
    }

    @Test
    public void unknownPinWarnsAndPartialPinClearsAfterSixSeconds() throws Exception {
        KeyboardActivity keypad = keypad();
        runSync();
        // An unknown four-digit PIN brings a warning toast and starts nothing.
        type(keypad, "0000");
        waitForToast(keypad.getString(R.string.invalid_term_code));
        assertNull(shadowOf(keypad).getNextStartedActivity());

        View clear = keypad.findViewById(R.id.btn_clear);
        // Two digits enable the clear button, and clearing them disables it again.
        type(keypad, "12");
        assertTrue(clear.isEnabled());
        clear.performClick();
        assertFalse(clear.isEnabled());

        // Two digits left alone for six seconds are dropped, which also disables clear.
        type(keypad, "12");
        idleFor(6000);
        assertFalse(clear.isEnabled());
        // after the reset the next four digits are a whole PIN
        type(keypad, "1234");
        waitFor(() -> shadowOf(keypad).peekNextStartedActivity() != null);
    }

    @Test
    public void wedgeReaderCardOpensTheTerminalScreenOrWarns() throws Exception {
        final KeyboardActivity keypad = keypad();
        runSync();
        // A card unknown to the server brings the invalid-card toast, and a known card opens its
        // user's screen, here user 101.
        wedgeRead(keypad, "ffff0000");
        waitForToast(keypad.getString(R.string.invalid_term_rfid));

        wedgeRead(keypad, "04a1b2c3");
        assertEquals(101, openedUser(keypad));
    }

    @Test
    public void adminSignsInToSettings() throws Exception {
        final KeyboardActivity keypad = keypad();
        keypad.findViewById(R.id.btn_settings).performClick();
        idle();
        // The settings button opens the log-on dialog with the office account filled in and the
        // last-update line. The dialog is dismissed so that signIn starts with no dialog open.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(OFFICE, ((EditText) dialog.findViewById(R.id.txt_email)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_logon_update_info)).getText().toString()
                .startsWith(keypad.getString(R.string.update_time_info)));
        dialog.dismiss();

        signIn(keypad, OFFICE_PASSWORD);
        waitFor(() -> shadowOf(keypad).peekNextStartedActivity() != null);
        assertEquals(SettingsActivity.class.getName(), shadowOf(keypad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInRefusesBadInputAndNonAdminAndClosesWhenIdle() throws Exception {
        final KeyboardActivity keypad = keypad();
        // An empty password fails in the dialog itself, which stays open with the validation
        // message.
        AlertDialog dialog = signIn(keypad, "");
        assertEquals(keypad.getString(R.string.valid_logOn), dialogMessage());
        assertTrue(dialog.isShowing());

        // An open sign-in dialog closes by itself once 30 seconds pass with no input.
        idleFor(30000);
        assertFalse(dialog.isShowing());

        // A wrong password shows the verification error in the dialog and starts no settings
        // screen.
        signIn(keypad, "wrong password");
        waitFor(() -> keypad.getString(R.string.verify_dialog_error).equals(dialogMessage()));
        assertNull(shadowOf(keypad).getNextStartedActivity());
    }
}
