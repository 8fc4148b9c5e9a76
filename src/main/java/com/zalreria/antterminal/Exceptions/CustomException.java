package com.zalreria.antterminal.Exceptions;

/**
 * Own implementation of exception. To save first exception and improve communication of errors
 */
@SuppressWarnings("serial")
public class CustomException extends Exception {
//region Private fields
    private String ownMessage;
    private Exception exceptionBefore;
//endregion

//region Constructor
    public CustomException(String message, Exception e) {
        // The message is not passed to Exception, so getMessage() is null; read it with
        // getOwnMessage.
        super();
        this.ownMessage = message;
        this.exceptionBefore = e;
    }
//endregion

//region Public methods
    public String getOwnMessage() {
        // Requires a non-null exceptionBefore; gives own message, a newline, then the wrapped
        // localized message.
        return this.ownMessage + "\n " + this.exceptionBefore.getLocalizedMessage();
    }
    public Exception getExceptionBefore() {
        return this.exceptionBefore;
    }
//endregion
}
