package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * Stand-in for the ACS Bluetooth reader SDK (a device library no registry serves): detects the
 * reader type of a connected device from its advertised name and answers through its listener.
 */
public class BluetoothReaderManager {

    public interface OnReaderDetectionListener {
        void onReaderDetection(BluetoothReader reader);
    }

    private OnReaderDetectionListener readerDetectionListener;

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        readerDetectionListener = listener;
    }

    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
        String name = gatt.getDevice().getName();
        final BluetoothReader reader;
        if (name != null && name.startsWith("ACR1255U-J1")) {
            reader = new Acr1255uj1Reader(gatt);
        } else if (name != null && name.startsWith("ACR3901U-S1")) {
            reader = new Acr3901us1Reader(gatt);
        } else {
            reader = new BluetoothReader(gatt);
        }
        BluetoothReader.answer(new Runnable() {
            @Override
            public void run() {
                if (readerDetectionListener != null) {
                    readerDetectionListener.onReaderDetection(reader);
                }
            }
        });
        return true;
    }
}
