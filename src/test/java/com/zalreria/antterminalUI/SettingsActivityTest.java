/*
 * Drives the admin settings screen reached from the keypad. It covers log off, exit, the
 * return-duration list, the total-balance checkbox and changing company. Company choice goes
 * through SelectCompanyActivity, where choose() makes the list pick. choose() is used once after a
 * multi-company admin logs on and again from settings.
 */
package com.zalreria.antterminalUI;

import static com.zalreria.antterminal.TerminalHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.TextView;

import com.zalreria.antterminal.R;
import com.zalreria.antterminal.TerminalTest;
import com.zalreria.antterminalManagement.AuthCookieManager;
import com.zalreria.antterminalManagement.PersistRepository;

import org.junit.Test;

/** The admin's settings: log off, exit, return duration, total balance, change company. */
public class SettingsActivityTest extends TerminalTest {

    @Test
    public void logOffEndsTheSessionAndShowsTheLogOnForm() throws Exception {
        final SettingsActivity settings = settings(keypad());
        assertTrue(AuthCookieManager.isAuthenticated());
        // Log off must drop the authentication and start the log-on form with CLEAR_TOP, so the
        // screens above it leave the stack. The form started from that intent stays open.
        clickPreference(settings, "prefer_log_off");
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);

        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertFalse(AuthCookieManager.isAuthenticated());
        Activity logOn = start(intent);
        assertTrue(logOn instanceof LogOnActivity);
        assertFalse(logOn.isFinishing());
    }

    @Test
    public void exitClosesTheApp() throws Exception {
        SettingsActivity settings = settings(keypad());
        // Exit also returns to the log-on form, but that form is already finishing, so the app
        // closes.
        clickPreference(settings, "prefer_exit");
        Activity logOn = next(settings);
        assertTrue(logOn instanceof LogOnActivity);
        assertTrue(logOn.isFinishing());
    }

    @Test
    public void returnDurationAndTotalBalanceAreKept() throws Exception {
        SettingsActivity settings = settings(keypad());
        clickPreference(settings, "pref_ReturnDuration");
        AlertDialog dialog = (AlertDialog) ((ListPreference) settings.findPreference("pref_ReturnDuration")).getDialog();
        ListView durations = dialog.getListView();
        // Picking row index 3 stores a return duration of 30, and the summary then shows that
        // value.
        durations.performItemClick(durations.getChildAt(3), 3, 3);
        // the dismissal the list posts to the dialog's window, which Robolectric does not run
        dialog.dismiss();
        idle();
        assertEquals(30, PersistRepository.GetReturnDuration(settings));
        assertEquals(settings.getString(R.string.selected_duration, 30),
                settings.findPreference("pref_ReturnDuration").getSummary().toString());

        // One click checks the total-balance box and saves the choice.
        clickPreference(settings, "prefer_show_total_balance");
        assertTrue(((CheckBoxPreference) settings.findPreference("prefer_show_total_balance")).isChecked());
        assertTrue(PersistRepository.GetShowTotalBalance(settings));
    }

    /** Picks a company in the company list. */
    static KeyboardActivity choose(final SelectCompanyActivity select, int position) throws Exception {
        ListView list = select.findViewById(R.id.list_companies);
        // The pick passes the adapter's item id for that row, and the screen it opens is returned
        // as the new keypad.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        waitFor(() -> shadowOf(select).peekNextStartedActivity() != null);
        return next(select);
    }

    @Test
    public void adminWithMoreCompaniesChoosesOneAndChangesItInSettings() throws Exception {
        // An admin with more than one company gets the company list instead of the keypad.
        final Activity logOn = logOn(launch(), "localhost:" + ADMIN, ADMIN_PASSWORD);
        waitFor(() -> shadowOf(logOn).peekNextStartedActivity() != null);
        SelectCompanyActivity select = next(logOn);
        // Row 1 picks the second company, and the keypad must show that company's name.
        final KeyboardActivity keypad = choose(select, 1);
        assertEquals("Zalreria Servis s.r.o.", ((TextView) keypad.findViewById(R.id.txt_companyName)).getText().toString());

        signIn(keypad, ADMIN_PASSWORD);
        waitFor(() -> shadowOf(keypad).peekNextStartedActivity() != null);
        SettingsActivity settings = next(keypad);
        // Change company is enabled for this admin. Picking row 0 in the list it opens switches
        // the keypad back to the first company.
        assertTrue(settings.findPreference("prefer_change_company").isEnabled());
        clickPreference(settings, "prefer_change_company");
        KeyboardActivity changed = choose(next(settings), 0);
        assertEquals("Zalreria s.r.o.", ((TextView) changed.findViewById(R.id.txt_companyName)).getText().toString());
        // requests still go through after two answers without a body
        runSync();
    }
}
