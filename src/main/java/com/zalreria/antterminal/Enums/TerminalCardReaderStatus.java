package com.zalreria.antterminal.Enums;

/**
 * Status of RFID reader connected to terminal
 */
public enum TerminalCardReaderStatus {
    /**
     * Unset is a third state, distinct from Disconnected.
     */
    Connected, Disconnected, Unset}
