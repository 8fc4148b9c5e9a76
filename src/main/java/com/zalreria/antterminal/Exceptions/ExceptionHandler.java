package com.zalreria.antterminal.Exceptions;

import android.app.Activity;
import android.util.Log;

import com.zalreria.antterminal.R;
import com.zalreria.antterminal.communication.AccountCommunication;
import com.zalreria.antterminal.communication.IAccountCommunication;
import com.zalreria.antterminalUI.AsyncTasks.ErrorMessageProcess;

/**
 * Logs errors, reports them to the server and turns them into messages for the user. As the
 * default uncaught exception handler it hands the error on to the handler it replaced.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final long REPORT_WAIT = 5000;
    private final String name;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ExceptionHandler(String name) {
        this.name = name;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Logs the error; with report true it also sends it to the server, off the calling thread. It
     * never throws.
     */
    public void LogError(Throwable throwable, Thread thread, boolean report) {
        logAndReport(throwable, thread, report);
    }

    private Thread logAndReport(Throwable throwable, Thread thread, boolean report) {
        Log.e(name, "Error in thread " + thread.getName(), throwable);
        MyLogger.addError(name, throwable);
        if (!report)
            return null;
        final String message = name + ": " + Log.getStackTraceString(throwable);
        Thread reportThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IAccountCommunication accountCommunication = new AccountCommunication();
                    accountCommunication.LogError(message);
                } catch (Exception e) {
                    Log.e(name, "Error report failed", e);
                }
            }
        });
        reportThread.start();
        return reportThread;
    }

    /**
     * Hands a readable message of the exception to errorMessageProcess, if there is one.
     */
    public void processException(Exception exception, Activity activity, ErrorMessageProcess errorMessageProcess) {
        LogError(exception, Thread.currentThread(), false);
        String message = exception instanceof CustomException
                ? ((CustomException) exception).getOwnMessage() : exception.getMessage();
        if (message == null)
            message = activity.getString(R.string.error);
        if (errorMessageProcess != null)
            errorMessageProcess.processError(message);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The previous handler usually ends the process, so the report gets a few seconds first.
        try {
            logAndReport(throwable, thread, true).join(REPORT_WAIT);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (previousHandler != null)
            previousHandler.uncaughtException(thread, throwable);
    }
}
