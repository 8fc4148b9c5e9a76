/*
 * Scans for Bluetooth LE devices while the screen is in front and shows each new one as a row with
 * its name and address. Scanning starts in onResume, after asking the user to turn Bluetooth on if
 * it is off, and stops in onPause or when a row is tapped. The tap opens the reader screen for
 * that device, and whatever result that screen returns is passed unchanged to this screen's caller
 * before it closes.
 */
package com.zalreria.antterminalUI;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zalreria.antterminal.R;
import com.zalreria.antterminal.app.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the BLE devices in range. The picked one is handed to BLEreaderActivity, whose result goes
 * back to this screen's caller: a paired reader (extra EXTRA_PAIR_DEVICE) or a card's serial.
 */
public class BLEdeviceScanActivity extends ListActivity {

    public static final String EXTRA_PAIR_DEVICE = "EXTRA_PAIR_DEVICE";

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Kept in step with mDevicesAdapter: a device and its row are appended together, so a list
     * position is also an index into this list.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mDevicesAdapter;
    private boolean mScanning = false;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The scan callback may arrive off the main thread; posting the update there keeps the
            // list, its adapter and the contains check on one thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A device is reported again on every advertisement, so only its first
                    // sighting adds a row; contains compares devices by address.
                    if (!mDevices.contains(device)) {
                        mDevices.add(device);
                        String name = device.getName() != null ? device.getName() : getString(R.string.unknown_device);
                        mDevicesAdapter.add(name + "\n" + device.getAddress());
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mDevicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(mDevicesAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If Bluetooth is off the system is asked to enable it; when the user agrees this screen
        // resumes again and then starts the scan, while a refusal closes it in onActivityResult.
        if (!mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Config.REQ_ENABLE_BT);
        } else {
            scanLeDevice(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanLeDevice(false);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        BluetoothDevice device = mDevices.get(position);
        scanLeDevice(false);
        Intent intent = new Intent(this, BLEreaderActivity.class);
        intent.putExtra(BLEreaderActivity.EXTRAS_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(BLEreaderActivity.EXTRAS_DEVICE_NAME, device.getName());
        // In pairing mode the reader screen learns it through a requestCode extra, while the
        // request code of the call itself stays REQ_BLE_READ_RFID, so onActivityResult forwards
        // the result in both modes.
        if (getIntent().getBooleanExtra(EXTRA_PAIR_DEVICE, false)) {
            intent.putExtra("requestCode", Config.REQ_BLE_PAIR_DEVICE);
        }
        startActivityForResult(intent, Config.REQ_BLE_READ_RFID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Config.REQ_ENABLE_BT && resultCode != RESULT_OK) {
            finish();
        } else if (requestCode == Config.REQ_BLE_READ_RFID) {
            setResult(resultCode, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void scanLeDevice(boolean enable) {
        if (enable && !mScanning) {
            // mScanning takes the return value of startLeScan, so a scan that failed to start
            // leaves it false and the next enable call tries again.
            mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else if (!enable && mScanning) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
}
