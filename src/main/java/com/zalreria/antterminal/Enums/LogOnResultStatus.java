package com.zalreria.antterminal.Enums;

/**
 * Status of log on to server.
 */
public enum LogOnResultStatus {
//region enum def
    Ok(1),
    UserHasMoreAccounts(2),
    Failed(3),
    ;
//endregion

//region private fields
    private final int statusValue;
//endregion

//region constructor
    private LogOnResultStatus(int statusValue ){
        this.statusValue = statusValue;
    }
//endregion

//region public methods
    public int getValue() {
        return this.statusValue;
    }
    /**
     * Inverse of getValue; any code outside 1 to 3 returns null. Keep these cases in step with the
     * constructor values.
     */
    public static LogOnResultStatus getStatus(int status) {
        switch (status) {
            case 1:
                return Ok;
            case 2:
                return UserHasMoreAccounts;
            case 3:
                return Failed;
            default:
                return null;
        }
    }
//endregion
}
