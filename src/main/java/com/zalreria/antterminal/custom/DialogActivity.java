/*
 * Activity base that holds an optional progress dialog and dismisses it when the activity is
 * destroyed. onDestroy is final, so subclasses put their own teardown in onDestroyInherited, which
 * runs after the dismissal.
 */
package com.zalreria.antterminal.custom;

import android.app.Activity;
import android.app.ProgressDialog;

public abstract class DialogActivity extends Activity {
	
	protected ProgressDialog progressDialog;
	
	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
	
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		tryDismissDialog();
		onDestroyInherited();
	}
	
	protected void onDestroyInherited() {
		
	}
	
	public void tryDismissDialog() {
		// Skips a null or hidden dialog, so repeated calls do nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
