package com.zalreria.antterminal.app;

/**
 * UPDATE_INTERVAL is 10 * 60 * 1000 = 600000 ms, ten minutes.
 */
public class Config {
//region public static final
    /** Time interval in ms for check new update on server */
    public static final int UPDATE_INTERVAL = 10 * 60 * 1000;
    public static final String PREF_BLE_DEVICE_ADDR = "PREF_BLE_DEVICE_ADDR";

    /**
     * Request codes 109 to 113 must stay distinct so each result can be told apart.
     */
    public static final int REQ_ENABLE_BT = 109;
    public static final int REQ_BLE_PAIR_DEVICE = 110;
    public static final int REQ_UPDATE_CODE = 111;
    public static final int REQ_BLE_SCAN_DEVICES = 112;
    public static final int REQ_BLE_READ_RFID = 113;

    public static final String BR_ACTION_UPDATE_FIN = "broadcast_update_finished";
// endregion
}
