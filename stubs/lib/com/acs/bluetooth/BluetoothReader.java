/*
 * Readers answer from in-process state rather than a device. One static card serves every reader,
 * a static list holds the live ones, and each answer is posted to the main looper. A listener
 * therefore fires only after the call returns and that looper runs. Calls made before
 * authentication return false or report ERROR_AUTHENTICATION_REQUIRED.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the ACS Bluetooth reader SDK (a device library no registry serves). A reader answers
 * each call later through its listener, as a device would: notification, authentication with its
 * type's master key, escape commands (auto polling on/off), card power on/off and the APDU
 * FF CA 00 00 00, answered with the present card's serial and 90 00. A run puts a card on the
 * readers with putCard and takes it off with removeCard; polling readers whose link is up report
 * the change.
 */
public class BluetoothReader {
    public static final int CARD_STATUS_UNKNOWN = 0;
    public static final int CARD_STATUS_ABSENT = 1;
    public static final int CARD_STATUS_PRESENT = 2;
    public static final int CARD_STATUS_POWERED = 3;
    public static final int CARD_STATUS_POWER_SAVING_MODE = 255;

    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_INVALID_COMMAND = 3;
    public static final int ERROR_CARD_OPERATION = 5;
    public static final int ERROR_AUTHENTICATION_REQUIRED = 6;
    public static final int ERROR_AUTHENTICATION_FAILED = 8;

    private static final byte[] APDU_GET_SERIAL = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};
    private static final byte[] ATR = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01};

    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader reader, int status);
    }

    public interface OnAuthenticationCompleteListener {
        void onAuthenticationComplete(BluetoothReader reader, int errorCode);
    }

    public interface OnAtrAvailableListener {
        void onAtrAvailable(BluetoothReader reader, byte[] atr, int errorCode);
    }

    public interface OnCardPowerOffCompleteListener {
        void onCardPowerOffComplete(BluetoothReader reader, int errorCode);
    }

    public interface OnCardStatusAvailableListener {
        void onCardStatusAvailable(BluetoothReader reader, int cardStatus, int errorCode);
    }

    public interface OnEnableNotificationCompleteListener {
        void onEnableNotificationComplete(BluetoothReader reader, int result);
    }

    public interface OnEscapeResponseAvailableListener {
        void onEscapeResponseAvailable(BluetoothReader reader, byte[] response, int errorCode);
    }

    public interface OnResponseApduAvailableListener {
        void onResponseApduAvailable(BluetoothReader reader, byte[] apdu, int errorCode);
    }

    /** Serial of the card lying on the readers, null while there is none. */
    private static byte[] card;
    private static final List<BluetoothReader> readers = new ArrayList<>();

    protected final BluetoothGatt gatt;
    private boolean notifying;
    private boolean authenticated;
    private boolean polling;

    private OnCardStatusChangeListener cardStatusChangeListener;
    private OnAuthenticationCompleteListener authenticationCompleteListener;
    private OnAtrAvailableListener atrAvailableListener;
    private OnCardPowerOffCompleteListener cardPowerOffCompleteListener;
    private OnCardStatusAvailableListener cardStatusAvailableListener;
    private OnEnableNotificationCompleteListener enableNotificationCompleteListener;
    private OnEscapeResponseAvailableListener escapeResponseAvailableListener;
    private OnResponseApduAvailableListener responseApduAvailableListener;

    BluetoothReader(BluetoothGatt gatt) {
        this.gatt = gatt;
        synchronized (readers) {
            readers.add(this);
        }
    }

    /** The key this type of reader accepts; a reader of unknown type has none. */
    byte[] masterKey() {
        return null;
    }

    static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** A reader whose link went down reports nothing more; the next link detects a new one. */
    static void linkDown(BluetoothGatt gatt) {
        synchronized (readers) {
            for (Iterator<BluetoothReader> it = readers.iterator(); it.hasNext(); ) {
                if (it.next().gatt == gatt) {
                    it.remove();
                }
            }
        }
    }

    public static void putCard(byte[] serial) {
        card = serial;
        notifyReaders(CARD_STATUS_PRESENT);
    }

    public static void removeCard() {
        card = null;
        notifyReaders(CARD_STATUS_ABSENT);
    }

    private static void notifyReaders(final int status) {
        List<BluetoothReader> current;
        synchronized (readers) {
            current = new ArrayList<>(readers);
        }
        for (final BluetoothReader reader : current) {
            // Only readers that turned auto polling on get the change, and only through putCard or
            // removeCard.
            if (reader.polling) {
                answer(new Runnable() {
                    @Override
                    public void run() {
                        if (reader.cardStatusChangeListener != null) {
                            reader.cardStatusChangeListener.onCardStatusChange(reader, status);
                        }
                    }
                });
            }
        }
    }

    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        cardStatusChangeListener = listener;
    }

    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        authenticationCompleteListener = listener;
    }

    public void setOnAtrAvailableListener(OnAtrAvailableListener listener) {
        atrAvailableListener = listener;
    }

    public void setOnCardPowerOffCompleteListener(OnCardPowerOffCompleteListener listener) {
        cardPowerOffCompleteListener = listener;
    }

    public void setOnCardStatusAvailableListener(OnCardStatusAvailableListener listener) {
        cardStatusAvailableListener = listener;
    }

    public void setOnEnableNotificationCompleteListener(OnEnableNotificationCompleteListener listener) {
        enableNotificationCompleteListener = listener;
    }

    public void setOnEscapeResponseAvailableListener(OnEscapeResponseAvailableListener listener) {
        escapeResponseAvailableListener = listener;
    }

    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        responseApduAvailableListener = listener;
    }

    public boolean enableNotification(boolean enable) {
        notifying = enable;
        answer(new Runnable() {
            @Override
            public void run() {
                if (enableNotificationCompleteListener != null) {
                    enableNotificationCompleteListener.onEnableNotificationComplete(BluetoothReader.this, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
        return true;
    }

    public boolean authenticate(byte[] key) {
        if (!notifying) {
            return false;
        }
        // This stub only compares the key with masterKey(), where the ACS readers run a mutual
        // authentication with the device. A base reader, whose key is null, never authenticates.
        authenticated = masterKey() != null && Arrays.equals(masterKey(), key);
        final int errorCode = authenticated ? ERROR_SUCCESS : ERROR_AUTHENTICATION_FAILED;
        answer(new Runnable() {
            @Override
            public void run() {
                if (authenticationCompleteListener != null) {
                    authenticationCompleteListener.onAuthenticationComplete(BluetoothReader.this, errorCode);
                }
            }
        });
        return true;
    }

    public boolean transmitEscapeCommand(byte[] command) {
        byte[] response = null;
        int errorCode = ERROR_SUCCESS;
        if (!authenticated) {
            errorCode = ERROR_AUTHENTICATION_REQUIRED;
        } else if (command.length == 5 && command[0] == (byte) 0xE0 && command[3] == 0x40) {
            // auto polling on (last byte 01) or off (00)
            polling = command[4] == 0x01;
            response = new byte[]{(byte) 0xE1, 0x00, 0x00, 0x40, command[4]};
        } else {
            errorCode = ERROR_INVALID_COMMAND;
        }
        final byte[] escapeResponse = response;
        final int escapeError = errorCode;
        answer(new Runnable() {
            @Override
            public void run() {
                if (escapeResponseAvailableListener != null) {
                    escapeResponseAvailableListener.onEscapeResponseAvailable(BluetoothReader.this, escapeResponse, escapeError);
                }
            }
        });
        return true;
    }

    public boolean powerOnCard() {
        if (!authenticated) {
            return false;
        }
        // The ATR is a fixed value whenever a card is present, not read from the card.
        final byte[] atr = card != null ? ATR : null;
        answer(new Runnable() {
            @Override
            public void run() {
                if (atrAvailableListener != null) {
                    atrAvailableListener.onAtrAvailable(BluetoothReader.this, atr, atr != null ? ERROR_SUCCESS : ERROR_CARD_OPERATION);
                }
            }
        });
        return true;
    }

    public boolean powerOffCard() {
        if (!authenticated) {
            return false;
        }
        answer(new Runnable() {
            @Override
            public void run() {
                if (cardPowerOffCompleteListener != null) {
                    cardPowerOffCompleteListener.onCardPowerOffComplete(BluetoothReader.this, ERROR_SUCCESS);
                }
            }
        });
        return true;
    }

    public boolean transmitApdu(byte[] apdu) {
        if (!authenticated) {
            return false;
        }
        final byte[] response;
        // Only the get-serial APDU is answered from the card. A 4-byte serial gives 6 bytes,
        // ending in 90 00. Every APDU, whatever its result, is reported with ERROR_SUCCESS.
        if (Arrays.equals(apdu, APDU_GET_SERIAL)) {
            byte[] serial = card;
            if (serial != null) {
                response = Arrays.copyOf(serial, serial.length + 2);
                response[serial.length] = (byte) 0x90;
                response[serial.length + 1] = 0x00;
            } else {
                response = new byte[]{0x63, 0x00};
            }
        } else {
            // instruction not supported
            response = new byte[]{0x6A, (byte) 0x81};
        }
        answer(new Runnable() {
            @Override
            public void run() {
                if (responseApduAvailableListener != null) {
                    responseApduAvailableListener.onResponseApduAvailable(BluetoothReader.this, response, ERROR_SUCCESS);
                }
            }
        });
        return true;
    }

    public boolean getCardStatus() {
        // Only PRESENT or ABSENT is ever reported, never POWERED or power-saving mode.
        final int status = card != null ? CARD_STATUS_PRESENT : CARD_STATUS_ABSENT;
        answer(new Runnable() {
            @Override
            public void run() {
                if (cardStatusAvailableListener != null) {
                    cardStatusAvailableListener.onCardStatusAvailable(BluetoothReader.this, status, ERROR_SUCCESS);
                }
            }
        });
        return true;
    }
}
