package com.zalreria.antterminalUI.AsyncTasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.zalreria.antterminal.Exceptions.ExceptionHandler;
import com.zalreria.antterminal.Exceptions.LogOffException;
import com.zalreria.antterminalUI.LogOnActivity;

/**
 * Custom Async task object that abstracts the error handling and message processing
 * So that the caller only needs the doRealWork and onPostWork Does not need to worry about error handling
 */
public class ExceptionAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Activity associated to this async task, required for error handling and UI messaging
     */
    protected Activity activity;

    /**
     * The error message process callback
     */
    protected ErrorMessageProcess errorMessageProcess;

    /**
     * The error that could have occurred
     */
    protected Exception error;

    public ExceptionAsyncTask(Activity activity){
        // No error callback, so the exception handler receives null.
        this(activity, null);
    }

    public ExceptionAsyncTask(Activity activity, ErrorMessageProcess errorMessageProcess) {
        this.activity = activity;
        this.errorMessageProcess = errorMessageProcess;
    }

    /**
     * Final; any exception from doRealWork is stored in error and handled on the UI thread
     */
    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return doRealWork(params);
        }
        catch (Exception e) {
            // The result is null whenever error is set, so onPostWork must cope with a null
            // result.
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (error != null) {
            // A LogOffException sends the user back to LogOnActivity with the UWLF extra.
            // CLEAR_TOP drops the activities above it if it is already in the stack.
            if (error instanceof LogOffException) {
                Intent finishActivity = new Intent(activity, LogOnActivity.class);
                finishActivity.putExtra("UWLF", true);
                finishActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(finishActivity);
            }
            else {
                ExceptionHandler exceptionHandler = new ExceptionHandler("Exception Async task");
                exceptionHandler.processException(error, activity, this.errorMessageProcess);
            }
        }
        // Runs even after an error, once log-off navigation or the handler has been started.
        onPostWork(result);
    }

    /**
     * Returns null by default. Subclasses override this to do the background work.
     */
    protected Result doRealWork(Params... params) throws Exception{
        return null;
    }

    /**
     * Processes the results, runs on the UI thread
     */
    protected void onPostWork(Result result) {

    }
}
