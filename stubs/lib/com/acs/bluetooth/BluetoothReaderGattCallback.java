package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

/**
 * Stand-in for the ACS Bluetooth reader SDK (a device library no registry serves): the GATT
 * callback that hands connection changes on to its listener; the readers of a link that went down
 * fall silent.
 */
public class BluetoothReaderGattCallback extends BluetoothGattCallback {

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int state, int newState);
    }

    private OnConnectionStateChangeListener connectionStateChangeListener;

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        connectionStateChangeListener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState != BluetoothProfile.STATE_CONNECTED) {
            BluetoothReader.linkDown(gatt);
        }
        if (connectionStateChangeListener != null) {
            connectionStateChangeListener.onConnectionStateChange(gatt, status, newState);
        }
    }
}
