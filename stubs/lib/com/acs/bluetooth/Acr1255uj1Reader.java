/*
 * getBatteryLevel always reports 100 with ERROR_SUCCESS, posted to the main looper, instead of
 * reading a device.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the ACS SDK's ACR1255U-J1 reader: notifications are enabled directly, and it
 * reports its battery level.
 */
public class Acr1255uj1Reader extends BluetoothReader {

    public interface OnBatteryLevelAvailableListener {
        void onBatteryLevelAvailable(BluetoothReader reader, int batteryLevel, int status);
    }

    private OnBatteryLevelAvailableListener batteryLevelListener;

    Acr1255uj1Reader(BluetoothGatt gatt) {
        super(gatt);
    }

    @Override
    byte[] masterKey() {
        return "ACR1255U-J1 Auth".getBytes(StandardCharsets.UTF_8);
    }

    public void setOnBatteryLevelAvailableListener(OnBatteryLevelAvailableListener listener) {
        batteryLevelListener = listener;
    }

    public boolean getBatteryLevel() {
        answer(new Runnable() {
            @Override
            public void run() {
                if (batteryLevelListener != null) {
                    batteryLevelListener.onBatteryLevelAvailable(Acr1255uj1Reader.this, 100, ERROR_SUCCESS);
                }
            }
        });
        return true;
    }
}
