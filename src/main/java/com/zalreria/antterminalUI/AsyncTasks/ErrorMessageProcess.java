package com.zalreria.antterminalUI.AsyncTasks;

/**
 * Does nothing by default. Subclass it and pass it to the task constructors to adjust error
 * messages.
 */
public class ErrorMessageProcess {

    /**
     * Override this method to adjust the error messages etc.
     * @param error The error message sent back with the result
     */
    public void processError(String error) {

    }

}
