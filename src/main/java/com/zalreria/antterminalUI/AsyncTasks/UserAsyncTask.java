/*
 * Shows a blocking "waiting" progress dialog while a background job runs, then passes the job's
 * result to subclasses. Calls follow the AsyncTask order: onPreExecute shows the dialog on the UI
 * thread, and doRealWork forwards to doWorkInBackground on the worker thread. The parent's
 * onPostExecute handles any stored exception first, and then onPostWork dismisses the dialog and
 * calls onAfterPostWork. If the work throws, onAfterPostWork still runs, with a null result.
 */
package com.zalreria.antterminalUI.AsyncTasks;

import android.app.Activity;
import android.app.ProgressDialog;

import com.zalreria.antterminal.R;
import com.zalreria.antterminal.custom.DialogActivity;

public abstract class UserAsyncTask<Params, Progress, Result> extends ExceptionAsyncTask<Params, Progress, Result> {

    /**
     * Both public constructors pass true, so onPostWork always tries to dismiss the dialog.
     */
    private boolean dismissDialog;
    protected ProgressDialog progress;
    private DialogActivity dialogActivity;

    public UserAsyncTask(Activity activity, ErrorMessageProcess errorMessageProcess) {
        this(activity, errorMessageProcess, true);
    }

    /**
     * A DialogActivity argument picks this more specific overload, which also keeps the activity
     * so onPreExecute can hand it the dialog.
     */
    public UserAsyncTask(DialogActivity activity, ErrorMessageProcess errorMessageProcess){
        this(activity, errorMessageProcess, true);
        dialogActivity = activity;
    }

    private UserAsyncTask(Activity activity, ErrorMessageProcess errorMessageProcess, boolean dismissDialog) {
        super(activity, errorMessageProcess);
        this.dismissDialog = dismissDialog;
    }

    @Override
    protected void onPreExecute(){
        progress = new ProgressDialog(this.activity);
        progress.setTitle(null);
        progress.setMessage(this.activity.getResources().getText(R.string.waiting));
        progress.setIndeterminate(false);
        // Not cancelable, so the back key cannot close the dialog while the work is still running.
        progress.setCancelable(false);
        progress.show();
        // The activity gets the dialog that shows, so that its destroy can dismiss it.
        if (dialogActivity != null) {
            dialogActivity.setProgressDialog(progress);
        }
        super.onPreExecute();
    }

    /**
     * Final so that no one overrides it
     */
    @Override
    protected final Result doRealWork(Params... params) throws Exception{
        return doWorkInBackground(params);
    }

    @Override
    protected final void onPostWork(Result result){
        if (this.dismissDialog){
            if (progress != null && progress.isShowing()){
                progress.dismiss();
            }
        }
        onAfterPostWork(result);
    }

    /**
     * Run on the worker thread
     */
    protected abstract Result doWorkInBackground(Params... params) throws Exception;

    /**
     * Run on the UI thread after the post work
     */
    protected abstract void onAfterPostWork(Result result);

}
