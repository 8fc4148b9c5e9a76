/*
 * Robolectric tests of the users list that the settings screen opens from the prefer_rfids
 * preference. users() walks keypad, settings and that preference to the list. row() and choose()
 * tap a row and pick a popup entry. The wedge test follows an assignment through
 * RfidLoaderActivity and hands its result back by hand. The BLE test drives BLEreaderActivity
 * through BleReaderTest's fake links and BluetoothReader's static card, then checks the dialog,
 * the server line and the row mark. tearDown takes the card off after each test.
 */
package com.zalreria.antterminalUI;

import static com.zalreria.antterminal.TerminalHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.acs.bluetooth.BluetoothReader;
import com.zalreria.antterminal.R;
import com.zalreria.antterminal.TerminalTest;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The RFID users list: the marks, assigning a code by the wedge reader or by BLE, removing codes. */
public class UsersSettingsActivityTest extends TerminalTest {
    // rows of the office company's users, in the server's order
    static final int JANA = 0;
    /**
     * Row positions in the list, valid only while the server sends the users in this order.
     * Position 2 is not used here.
     */
    static final int PETER = 1;
    static final int IVAN = 3;

    @After
    public void tearDown() {
        // The card lives in a static field of BluetoothReader, so without this the next test would
        // start with a card present.
        BluetoothReader.removeCard();
    }

    static UsersSettingsActivity users() throws Exception {
        final SettingsActivity settings = settings(keypad());
        clickPreference(settings, "prefer_rfids");
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        return next(settings);
    }

    static View row(UsersSettingsActivity users, int position) {
        // Idles 100 ms so the list can fill before it is read. getChildAt counts only the rows on
        // screen, so a position matches a row only while the list is not scrolled.
        idleFor(100);
        ListView list = users.findViewById(R.id.list_users);
        return list.getChildAt(position);
    }

    /** Taps a user's row and picks an entry of the popup it shows. */
    static void choose(UsersSettingsActivity users, int position, int item) {
        ListView list = users.findViewById(R.id.list_users);
        // Passes the row's view and adapter id, as a real tap on the row would.
        list.performItemClick(row(users, position), position, list.getItemIdAtPosition(position));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // performIdentifierAction is true only when the popup has and handles this item, so a
        // missing entry fails here.
        assertTrue(popup.getMenu().performIdentifierAction(item, 0));
    }

    @Test
    public void wedgeReaderAssignsACodeRefusesAUsedOneAndRemoveClearsTheCodes() throws Exception {
        final UsersSettingsActivity users = users();
        // At the start Jana's row shows the rfid mark and Peter's does not.
        assertEquals(View.VISIBLE, row(users, JANA).findViewById(R.id.rfid_active).getVisibility());
        assertEquals(View.INVISIBLE, row(users, PETER).findViewById(R.id.rfid_active).getVisibility());

        choose(users, PETER, UsersSettingsActivity.UPDATE_RFID_POPUP_ID);
        ShadowActivity.IntentForResult request = shadowOf(users).getNextStartedActivityForResult();
        // The chosen entry starts the loader for a result. The test starts it itself from the
        // recorded intent and later feeds its result back.
        final RfidLoaderActivity loader = start(request.intent);

        // This code already belongs to Jana: the dialog names her and the loader stays open.
        wedgeRead(loader, "04a1b2c3");
        waitFor(() -> dialogMessage().equals(loader.getString(R.string.rfid_assign_activity_code_notassigned, "Jana Nováková")));
        assertFalse(loader.isFinishing());

        // A free code is accepted. Confirming the dialog finishes the loader and sends the code
        // for Peter, who is user 102 in the server line.
        wedgeRead(loader, "0a0b0c0d");
        waitFor(() -> dialogMessage().equals(loader.getString(R.string.rfid_assign_activity_code_assigned)));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(loader.isFinishing());
        assertTrue(serverLines("RFID user=").contains("RFID user=102 code=0a0b0c0d"));

        // Robolectric does not pass results between activities the test started by hand.
        // receiveResult hands the loader's code and intent to the list, which then marks Peter's
        // row.
        shadowOf(users).receiveResult(request.intent, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());
        assertEquals(View.VISIBLE, row(users, PETER).findViewById(R.id.rfid_active).getVisibility());

        // Removing the code clears the mark, and the server must log the removal for user 102.
        choose(users, PETER, UsersSettingsActivity.REMOVE_RFID_POPUP_ID);
        waitFor(() -> dialogMessage().equals(users.getString(R.string.rfid_assign_code_deleted)));
        assertEquals(View.INVISIBLE, row(users, PETER).findViewById(R.id.rfid_active).getVisibility());
        assertTrue(serverLines("RFID REMOVED").contains("RFID REMOVED user=102"));
    }

    @Test
    public void bleReaderReadsACardForRfid2() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The adapter is switched on and the device at READER_1255 is given an ACR1255U-J1 name,
        // so the picker treats it as that reader type.
        shadowOf(adapter.getRemoteDevice(BleReaderTest.READER_1255)).setName("ACR1255U-J1-Terminal");
        final UsersSettingsActivity users = users();

        choose(users, IVAN, UsersSettingsActivity.UPDATE_RFID2_POPUP_ID);
        BleReaderTest.Pick pick = new BleReaderTest.Pick(users, BleReaderTest.READER_1255);
        final BLEreaderActivity reader = pick.reader;

        // Checked twice, after the first link and after the reconnect, against the success text of
        // the result view.
        Callable<Boolean> authenticated = () -> reader.getString(R.string.reader_authenticate_success).contentEquals(
                ((android.widget.TextView) reader.findViewById(R.id.textView_CardReaderResult)).getText());
        BleReaderTest.link(BleReaderTest.READER_1255, BluetoothProfile.STATE_CONNECTED);
        waitFor(authenticated);
        // An empty menu from a throwaway PopupMenu lets the test call onCreateOptionsMenu. While
        // connected, only disconnect may be visible.
        Menu menu = new PopupMenu(reader, null).getMenu();
        reader.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_disconnect).isVisible());
        assertFalse(menu.findItem(R.id.menu_connect).isVisible());

        // the link is lost, and the menu connects again
        BleReaderTest.lost(BleReaderTest.READER_1255);
        // The lost link must close the last GATT before the menu's connect item links again.
        assertTrue(BleReaderTest.lastGattClosed(BleReaderTest.READER_1255));
        assertTrue(shadowOf(reader).clickMenuItem(R.id.menu_connect));
        BleReaderTest.link(BleReaderTest.READER_1255, BluetoothProfile.STATE_CONNECTED);
        waitFor(authenticated);

        // putCard reports a present card to polling readers, and idle runs the posted answers.
        // After removeCard the reader finishes. Its result is the serial followed by 90 00, in
        // spaced hex: 11 22 33 44 gives 11 22 33 44 90 00.
        BluetoothReader.putCard(new byte[]{0x11, 0x22, 0x33, 0x44});
        idle();
        BluetoothReader.removeCard();
        waitFor(reader::isFinishing);
        assertEquals("11 22 33 44 90 00", shadowOf(reader).getResultIntent().getStringExtra(BLEreaderActivity.EXTRAS_CARD_SERIAL_NUM));

        // Returning the reader's result to the list makes it send that text as user 104's second
        // code and mark Ivan's row.
        pick.returnResults(users);
        waitFor(() -> dialogMessage().equals(users.getString(R.string.rfid2_assign_activity_code_assigned)));
        assertTrue(serverLines("RFID user=").contains("RFID user=104 code=11 22 33 44 90 00"));
        assertEquals(View.VISIBLE, row(users, IVAN).findViewById(R.id.rfid_active).getVisibility());
    }
}
