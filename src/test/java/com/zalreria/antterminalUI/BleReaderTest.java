/*
 * Exercises the paired BLE card reader through Robolectric's Bluetooth shadows. setUp turns the
 * adapter on and names two remote devices. link() and lost() play the radio by simulating GATT
 * connection changes, and BluetoothReader.putCard and removeCard place and lift a card. The keypad
 * tests store a reader address, bring the link up and expect a card to open user 103's terminal
 * screen. Pick walks from the scan screen to the reader screen and carries results back, and the
 * last test covers a scan started with Bluetooth off.
 */
package com.zalreria.antterminalUI;

import static com.zalreria.antterminal.TerminalHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import com.acs.bluetooth.BluetoothReader;
import com.zalreria.antterminal.R;
import com.zalreria.antterminal.TerminalTest;
import com.zalreria.antterminal.app.Config;
import com.zalreria.antterminalManagement.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The paired BLE card reader: on the keypad (both reader types), pairing it and reading a card for RFID2. */
public class BleReaderTest extends TerminalTest {
    /**
     * The two addresses get the names of two reader models in setUp, which gives the two reader
     * types the keypad tests cover.
     */
    static final String READER_1255 = "00:11:22:33:44:55";
    static final String READER_3901 = "00:11:22:33:44:66";
    /**
     * A card read of these bytes is expected to open user 103's terminal screen.
     */
    static final byte[] CARD = {0x04, (byte) 0xD5, (byte) 0xE6, (byte) 0xF7};

    BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Every test starts with the adapter enabled, and the scan test switches it off again for
        // its own case.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(READER_1255)).setName("ACR1255U-J1-Terminal");
        shadowOf(adapter.getRemoteDevice(READER_3901)).setName("ACR3901U-S1-Terminal");
    }

    @After
    public void tearDown() {
        // BluetoothReader keeps the card in static state, so lifting it here stops a card from
        // carrying into the next test.
        BluetoothReader.removeCard();
    }

    /** The radio: the reader's GATT link comes up or goes down. */
    static void link(String address, int newState) {
        // GATT_SUCCESS with the new state models a normal connect or disconnect. idle() then gives
        // the app its turn before the caller checks the screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, newState);
        idle();
    }

    /** The radio: the reader's link is lost or its connection times out (GATT status 8). */
    static void lost(String address) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    /**
     * The newest GATT object is last in the shadow's list, so this checks the latest connection
     * attempt. An empty list would throw.
     */
    static boolean lastGattClosed(String address) {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
        return shadowOf(gatts.get(gatts.size() - 1)).isClosed();
    }

    /** A card put on the reader and taken off again: the user whose terminal screen the keypad opens. */
    static long cardUser(KeyboardActivity keypad) throws Exception {
        // The card is lifted right after the read, so the reader is empty again before openedUser
        // waits for the started terminal screen.
        BluetoothReader.putCard(CARD);
        idle();
        BluetoothReader.removeCard();
        return KeyboardActivityTest.openedUser(keypad);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pairedReaderOnTheKeypadConnectsAndACardOpensTheTerminalScreen() throws Exception {
        PrefManager.setStringPreference(app(), Config.PREF_BLE_DEVICE_ADDR, READER_1255);
        final KeyboardActivity keypad = keypad();
        runSync();
        // With an address stored but no link yet, the disconnected icon must show after the sync.
        assertTrue(shown(keypad, R.id.imgReaderDisconnected));

        link(READER_1255, BluetoothProfile.STATE_CONNECTED);
        waitFor(() -> shown(keypad, R.id.imgReaderConnected));

        assertEquals(103, cardUser(keypad));

        link(READER_1255, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shown(keypad, R.id.imgReaderDisconnected));
        // Counting GATT objects before and after the tap shows that tapping the reader panel while
        // disconnected starts exactly one new connection attempt.
        int gatts = shadowOf(adapter.getRemoteDevice(READER_1255)).getBluetoothGatts().size();
        keypad.findViewById(R.id.panelCardReaderInfo).performClick();
        assertEquals(gatts + 1, shadowOf(adapter.getRemoteDevice(READER_1255)).getBluetoothGatts().size());
        // A link lost with a non-success status must leave the newly opened GATT closed.
        lost(READER_1255);
        assertTrue(lastGattClosed(READER_1255));
    }

    @Test
    public void pairedBondingReaderOnTheKeypadReadsACard() throws Exception {
        PrefManager.setStringPreference(app(), Config.PREF_BLE_DEVICE_ADDR, READER_3901);
        final KeyboardActivity keypad = keypad();
        runSync();

        // For this reader type, the bond is completed and its state-change broadcast sent after
        // the link comes up, and only then is the connected icon awaited.
        link(READER_3901, BluetoothProfile.STATE_CONNECTED);
        // the radio: the reader's bond is made
        shadowOf(adapter.getRemoteDevice(READER_3901)).setBondState(BluetoothDevice.BOND_BONDED);
        keypad.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        waitFor(() -> shown(keypad, R.id.imgReaderConnected));

        assertEquals(103, cardUser(keypad));
    }

    /** The scan screen a caller started and the reader screen picked in it. */
    static final class Pick {
        /**
         * Each step's request, screen and intent are kept so that returnResults can pass results
         * back along the same chain in reverse.
         */
        ShadowActivity.IntentForResult scanRequest;
        BLEdeviceScanActivity scan;
        Intent readIntent;
        BLEreaderActivity reader;

        /** Starts the scan screen, lets the radio find the reader and picks it. */
        Pick(Activity caller, String address) throws Exception {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The caller must just have started the scan screen for a result, and this takes that
            // request.
            scanRequest = shadowOf(caller).getNextStartedActivityForResult();
            scan = start(scanRequest.intent);
            // The one registered LE scan callback reports the device with signal -50 and no
            // advertising data, which puts it in the list.
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(address), -50, new byte[0]);
            idle();
            ListView list = scan.getListView();
            // Picking the first row must stop scanning, leaving no scan callbacks, and must start
            // the reader screen under REQ_BLE_READ_RFID.
            list.performItemClick(list.getChildAt(0), 0, 0);
            assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
            ShadowActivity.IntentForResult readRequest = shadowOf(scan).getNextStartedActivityForResult();
            assertEquals(Config.REQ_BLE_READ_RFID, readRequest.requestCode);
            readIntent = readRequest.intent;
            reader = start(readIntent);
        }

        /** Hands the finished reader screen's result to the scan screen, and that one's to the caller. */
        void returnResults(Activity caller) {
            assertTrue(reader.isFinishing());
            // Results travel from the reader screen to the scan screen and then to the caller,
            // each with the intent of the request that started that screen. Each screen must
            // already be finishing before its result is taken.
            shadowOf(scan).receiveResult(readIntent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
            assertTrue(scan.isFinishing());
            shadowOf(caller).receiveResult(scanRequest.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
            idle();
        }
    }

    @Test
    public void settingsPairABondingReader() throws Exception {
        SettingsActivity settings = settings(keypad());
        clickPreference(settings, "prefer_pair_ble");
        Pick pick = new Pick(settings, READER_3901);
        final BLEreaderActivity reader = pick.reader;
        // The reader screen learns that it is pairing rather than reading from the requestCode
        // extra on its intent.
        assertEquals(Config.REQ_BLE_PAIR_DEVICE, reader.getIntent().getIntExtra("requestCode", -1));

        // the menu cancels the pending connection and connects again
        assertTrue(shadowOf(reader).clickMenuItem(R.id.menu_connecting));
        // The GATT count is taken after the cancel, so the connect that follows must add exactly
        // one new GATT object.
        int gatts = shadowOf(adapter.getRemoteDevice(READER_3901)).getBluetoothGatts().size();
        assertTrue(shadowOf(reader).clickMenuItem(R.id.menu_connect));
        assertEquals(gatts + 1, shadowOf(adapter.getRemoteDevice(READER_3901)).getBluetoothGatts().size());

        link(READER_3901, BluetoothProfile.STATE_CONNECTED);
        // the radio: the reader's bond is made
        shadowOf(adapter.getRemoteDevice(READER_3901)).setBondState(BluetoothDevice.BOND_BONDED);
        reader.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // With the bond made, the reader screen in pairing mode finishes on its own.
        waitFor(reader::isFinishing);

        pick.returnResults(settings);
        assertEquals(settings.getString(R.string.ble_reader_paired), lastToast());
        // Pairing stores the reader's address under the same preference that the keypad tests set
        // by hand.
        assertEquals(READER_3901, PrefManager.getStringPreference(settings, Config.PREF_BLE_DEVICE_ADDR, null));
    }

    @Test
    public void scanAsksToTurnBluetoothOnAndClosesWhenRefused() throws Exception {
        shadowOf(adapter).setEnabled(false);
        SettingsActivity settings = settings(keypad());
        clickPreference(settings, "prefer_pair_ble");
        // The scan screen is started from the intent of the request the settings click made.
        BLEdeviceScanActivity scan = start(shadowOf(settings).getNextStartedActivityForResult().intent);

        ShadowActivity.IntentForResult enable = shadowOf(scan).getNextStartedActivityForResult();
        // With the adapter off, the scan screen first asks for Bluetooth to be enabled under
        // REQ_ENABLE_BT, and a cancelled answer makes it finish.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(Config.REQ_ENABLE_BT, enable.requestCode);
        shadowOf(scan).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertTrue(scan.isFinishing());
    }
}
