package com.zalreria.antterminal.Enums;

/**
 * Numeric codes convert through getValue and getEnum; Ok is 3 here, whereas in LogOnResultStatus
 * Ok is 1.
 */
public enum UserTermCodeResult {
//region enum def
    UserNotFound(1),
    PermissionDenied(2),
    Ok(3),
    ;
//endregion

//region private fields
    private final int value;
//endregion

//region constructor
    private UserTermCodeResult(int value) {
        this.value = value;
    }
//endregion

//region public methods
    public int getValue(){
        return this.value;
    }
    /**
     * Codes other than 1 to 3 return null.
     */
    public static UserTermCodeResult getEnum(int status) {
        switch (status) {
            case 1:
                return UserNotFound;
            case 2:
                return PermissionDenied;
            case 3:
                return Ok;
            default:
                return null;
        }
    }
//endregion
}
