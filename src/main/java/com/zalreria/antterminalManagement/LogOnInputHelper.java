/*
 * Splits one login text field into an optional server choice and an email. Parsing happens once in
 * the constructor, and the results are exposed through getters. Input starting with IP( names a
 * custom server as scheme:host[:port] closed by "):". Other input may put a server name before a
 * colon, and input without a colon is taken as the email alone.
 */
package com.zalreria.antterminalManagement;

import android.util.Log;

import com.zalreria.antterminal.communication.AbstractCommunication.ServerDestination;

public class LogOnInputHelper {

    public static final String CUSTOM_SERVER_ENCOSURE_START = "IP(";
    /**
     * String.split treats this as a regex, which is why the parenthesis is escaped.
     */
    public static final String CUSTOM_SERVER_ENCOSURE_END = "\\):";
    public static final String CUSTOM_SERVER_PARTS_SEPARATOR = ":";

    public static final String SERVER_AND_EMAIL_SEPARATOR = ":";
    private static final String TAG = LogOnInputHelper.class.getSimpleName();

    private String input;
    private String serverName;
    private String customAddress;
    private String email;

    public LogOnInputHelper(String input) {
        this.input = input;
        this.serverName = null;
        this.customAddress = null;
        this.email = null;
        parseInput();
    }

    public boolean hasServerInput() {
        return this.serverName != null;
    }

    public ServerDestination getServer() {
        if (this.serverName == null)
            return null;
        // The stored name is upper-cased to match the enum constant. An unknown name makes valueOf
        // throw IllegalArgumentException.
        return ServerDestination.valueOf(this.serverName.toUpperCase());
    }

    public String getCustomAdress() {
        return this.customAddress;
    }

    public String getEmail() {
        return this.email;
    }

    private void parseInput() {
        if (this.input.startsWith(CUSTOM_SERVER_ENCOSURE_START)) {
            String subMail = this.input.substring(CUSTOM_SERVER_ENCOSURE_START.length());
            String[] inputParts = subMail.split(CUSTOM_SERVER_ENCOSURE_END);
            if (inputParts.length == 1) {
                this.serverName = null;
                this.customAddress = null;
                this.email = null;
                Log.e(TAG, "parseInput: Invalid login input format " + this.input);
            } else {
                this.serverName = ServerDestination.CUSTOM.toString();
                this.customAddress = serverDefToServerAddress(inputParts[0]);
                this.email = inputParts[1];
            }
        } else {
            String[] inputParts = this.input.split(SERVER_AND_EMAIL_SEPARATOR);
            if (inputParts.length == 1) {
                this.serverName = null;
                this.customAddress = null;
                this.email = inputParts[0];
            } else {
                this.serverName = inputParts[0];
                this.customAddress = null;
                this.email = inputParts[1];
            }
        }
    }

    private String serverDefToServerAddress(String serverDef) {
        String[] serverDefParts = serverDef.split(CUSTOM_SERVER_PARTS_SEPARATOR);
        if (serverDefParts.length < 2)
            return null;
        else if (serverDefParts.length < 3)
            return serverDefParts[0] + "://" + serverDefParts[1];
        else
            return serverDefParts[0] + "://" + serverDefParts[1] + ":" + serverDefParts[2];
    }

    public String getInput() {
        return input;
    }
}
