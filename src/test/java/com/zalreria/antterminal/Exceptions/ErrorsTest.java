package com.zalreria.antterminal.Exceptions;

import static com.zalreria.antterminal.TerminalHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalreria.antterminal.R;
import com.zalreria.antterminal.TerminalTest;
import com.zalreria.antterminal.communication.AdminCommunication;
import com.zalreria.antterminal.communication.ConnectionHelper;
import com.zalreria.antterminalUI.KeyboardActivity;
import com.zalreria.antterminalUI.LogOnActivity;

import org.apache.http.cookie.Cookie;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

/** Errors: server errors become messages, a logged-off terminal goes to log on, crashes are reported. */
public class ErrorsTest extends TerminalTest {

    @Test
    public void communicationErrorBecomesAnErrorMessage() throws Exception {
        Activity activity = logOn(launch(), "IP(http:localhost:5919):" + OFFICE, OFFICE_PASSWORD);
        waitFor(() -> lastToast() != null);
        assertTrue(lastToast(), lastToast().contains("localhost:5919"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serverErrorStatusThrowsItsCleanedMessage() throws Exception {
        // a session without a company: the admin has two and chose none yet
        final Activity activity = logOn(launch(), "localhost:" + ADMIN, ADMIN_PASSWORD);
        // This admin's log on returns more than one account, so the screen started is the company
        // choice and the session still has no company when the admin call is made.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        try {
            new AdminCommunication().GetUsersWithRfidPermissions();
            fail("no error");
        } catch (InternalServerErrorException e) {
            assertEquals("Internal server error: No company selected", e.getMessage());
        }
    }

    @Test
    public void terminalLoggedOffByTheServerGoesBackToLogOn() throws Exception {
        final KeyboardActivity keypad = keypad();
        // the session ends on the server, as when another client logs it off
        String session = null;
        for (Cookie cookie : ConnectionHelper.GetCookieStore().getCookies()) {
            if (cookie.getName().equals(".ASPXAUTH"))
                session = cookie.getValue();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:5910/AttendanceTerminal/LogOff").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cookie", ".ASPXAUTH=" + session);
        assertEquals(200, connection.getResponseCode());

        // The admin sign-in is the next request made with the ended session; the keypad must
        // answer by starting log on with UWLF set and the cookies cleared, and the started log-on
        // screen shows the log-on-again warning.
        signIn(keypad, OFFICE_PASSWORD);
        waitFor(() -> shadowOf(keypad).peekNextStartedActivity() != null);
        Intent intent = shadowOf(keypad).getNextStartedActivity();
        assertEquals(LogOnActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("UWLF", false));
        assertTrue(ConnectionHelper.GetCookieStore().getCookies().isEmpty());
        Activity logOn = start(intent);
        assertEquals(logOn.getString(R.string.log_on_again), lastToast());
    }

    @Test
    public void uncaughtExceptionIsReportedToTheServer() throws Exception {
        keypad();
        // Opening the keypad installs the handler as the default, so a crash on a new thread
        // reaches it.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("terminal crash 42");
        });
        crashing.start();
        crashing.join();
        // The prefix joins the handler's name with the exception's first line, as logAndReport
        // builds the report; polling is needed because the report goes out on its own thread.
        waitFor(() -> !serverLines("ERROR Keyboard Activty Exception handler: java.lang.IllegalStateException: terminal crash 42").isEmpty());
    }
}
