package com.zalreria.antterminalUI;

import static com.zalreria.antterminal.TerminalHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zalreria.antterminal.R;
import com.zalreria.antterminal.TerminalHost;
import com.zalreria.antterminalManagement.PersistRepository;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogOnActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    @Test
    public void adminWithOneCompanyLogsOnToTheKeypad() throws Exception {
        final Activity activity = logOn(launch(), "localhost:" + OFFICE, OFFICE_PASSWORD);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent keypad = shadowOf(activity).getNextStartedActivity();
        assertEquals(KeyboardActivity.class.getName(), keypad.getComponent().getClassName());
        assertTrue(keypad.getBooleanExtra("FLOK", false));
        assertEquals("localhost:" + OFFICE, PersistRepository.GetLastLogEmail(activity));

        final Activity keyboard = start(keypad);
        assertEquals("Zalreria s.r.o.", ((TextView) keyboard.findViewById(R.id.txt_companyName)).getText().toString());
    }
}
