package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

import java.util.Arrays;

/**
 * Stand-in for the ACS SDK's ACR3901U-S1 reader: it must be bonded before notifications are
 * enabled; the bond itself is the platform's.
 */
public class Acr3901us1Reader extends BluetoothReader {

    Acr3901us1Reader(BluetoothGatt gatt) {
        super(gatt);
    }

    @Override
    byte[] masterKey() {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 0xFF);
        return key;
    }

    public boolean startBonding() {
        return gatt.getDevice().createBond();
    }

    public boolean getBatteryStatus() {
        return true;
    }
}
