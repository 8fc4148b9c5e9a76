/*
 * Tests the log-on form. The input is a server prefix with an email, plus a password. The outcomes
 * are the keypad for an admin of one company, or a message for bad input, an unknown server or a
 * wrong password. It also checks what the form remembers for the next launch: the last input and,
 * for the IP(...) form, the server destination.
 */
package com.zalreria.antterminalUI;

import static com.zalreria.antterminal.TerminalHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.widget.EditText;
import android.widget.TextView;

import com.zalreria.antterminal.R;
import com.zalreria.antterminal.TerminalTest;
import com.zalreria.antterminal.communication.AbstractCommunication;
import com.zalreria.antterminalManagement.PersistRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LogOnActivityTest extends TerminalTest {

    @Test
    public void adminWithOneCompanyLogsOnToTheKeypad() throws Exception {
        // With one company, log-on goes straight to the keypad with FLOK set and saves the whole
        // input, prefix included, as the last email.
        final Activity activity = logOn(launch(), "localhost:" + OFFICE, OFFICE_PASSWORD);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent keypad = shadowOf(activity).getNextStartedActivity();
        assertEquals(KeyboardActivity.class.getName(), keypad.getComponent().getClassName());
        assertTrue(keypad.getBooleanExtra("FLOK", false));
        assertEquals("localhost:" + OFFICE, PersistRepository.GetLastLogEmail(activity));

        final Activity keyboard = start(keypad);
        assertEquals("Zalreria s.r.o.", ((TextView) keyboard.findViewById(R.id.txt_companyName)).getText().toString());
    }

    @Test
    public void launcherOpensTheLogOnFormWithTheLastInput() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof LogOnActivity);
        // On a first launch nothing has been stored, so the field is empty.
        assertEquals("", ((EditText) activity.findViewById(R.id.txt_email)).getText().toString());

        PersistRepository.SetLastLogEmail(activity, "localhost:" + OFFICE);
        Activity again = launch();
        assertEquals("localhost:" + OFFICE, ((EditText) again.findViewById(R.id.txt_email)).getText().toString());
    }

    @Test
    public void refusedInputAndWrongPasswordStayOnTheForm() throws Exception {
        final Activity activity = launch();
        // A bad email and an empty password both fail local validation in a dialog. The reset
        // clears the shadow's latest dialog, so the second check cannot pass on the first one's
        // message.
        logOn(activity, "localhost:not-an-email", OFFICE_PASSWORD);
        assertEquals(activity.getString(R.string.valid_logOn), dialogMessage());
        ShadowAlertDialog.reset();
        logOn(activity, "localhost:" + OFFICE, "");
        assertEquals(activity.getString(R.string.valid_logOn), dialogMessage());

        // A prefix naming no known server is reported in a toast that quotes the input.
        logOn(activity, "mars:" + OFFICE, OFFICE_PASSWORD);
        assertEquals(activity.getString(R.string.unknown_server, "mars:" + OFFICE), lastToast());

        // Only the wrong password needs the server's answer, so its toast is awaited and nothing
        // must have been started.
        logOn(activity, "localhost:" + OFFICE, "wrong");
        waitForToast(activity.getString(R.string.log_on_fail));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void customServerAddressIsUsedAndRemembered() throws Exception {
        final Activity activity = logOn(launch(), "IP(http:localhost:5910):" + OFFICE, OFFICE_PASSWORD);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Pair<AbstractCommunication.ServerDestination, String> destination = PersistRepository.GetLastServerDestination(activity);
        assertEquals(AbstractCommunication.ServerDestination.CUSTOM, destination.first);
        assertEquals("http://localhost:5910", destination.second);
    }
}
