/*
 * Lazily creates one shared TimeManager with a one-second tick for the keyboard. Resetting stops
 * it and drops its actions but keeps the instance for reuse.
 */
package com.zalreria.antterminalManagement;

public class TimeManagerProvider {
    private static TimeManager keyboardTimeManager = null;

    public static TimeManager getKeyboardTimeManager() {
        if (keyboardTimeManager == null) {
            keyboardTimeManager = new TimeManager();
        }
        return keyboardTimeManager;
    }

    public static void resetTimeManagers() {
        if (keyboardTimeManager != null) {
            keyboardTimeManager.stop();
            keyboardTimeManager.clearActions();
        }
    }

}
