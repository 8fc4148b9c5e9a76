/*
 * Lets an administrator bind a scanned RFID code to the user passed in the launching intent.
 * onCreate reads that user and shows their name in the label. Each scan delivered to
 * processRfidInput starts a background task that sends the user id and raw code to the admin
 * service. When the service reports the code as assigned, an OK dialog returns RESULT_OK with a
 * true flag and closes the screen. Otherwise the dialog names the user who already holds the code,
 * and the screen stays open for another scan.
 */
package com.zalreria.antterminalUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zalreria.antterminal.R;
import com.zalreria.antterminal.communication.AdminCommunication;
import com.zalreria.antterminal.communication.IAdminCommunication;
import com.zalreria.antterminal.communication.results.AssignRfidResult;
import com.zalreria.antterminal.communication.results.UserRfidPermission;
import com.zalreria.antterminal.custom.RfidAbstractActivity;
import com.zalreria.antterminalManagement.MessageManager;
import com.zalreria.antterminalUI.AsyncTasks.ErrorMessageProcess;
import com.zalreria.antterminalUI.AsyncTasks.UserAsyncTask;

public class RfidLoaderActivity extends RfidAbstractActivity {

	/**
	 * Intent extra key under which the caller must place a serializable UserRfidPermission.
	 * onCreate casts it and uses it with no null check, so launching without it fails when the
	 * label is set.
	 */
	public static final String USER_KEY = "USER";

	/**
	 * Result extra key. It is set only on a successful assignment, and then it carries true.
	 */
	public static final String USER_ASSIGN_RESULT = "USER_ASSIGN";

	private UserRfidPermission user;
	private IAdminCommunication adminCommunication = new AdminCommunication();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_rfid_loader);

		user = (UserRfidPermission) getIntent().getSerializableExtra(USER_KEY);

		TextView textViewLabel = (TextView) findViewById(R.id.txt_rfid_assign_user_activity_label);
		textViewLabel.setText(getResources().getString(
				R.string.rfid_assign_activity_label, user.getUserName()));
	}

	/**
	 * Each scanned code starts a new task, so two quick scans send two separate requests.
	 */
	@Override
	protected void processRfidInput(String rawRfid) {
		SendRfidUserAsyncTask task = new SendRfidUserAsyncTask(this,
				new ErrorMessageProcess() {

					@Override
					public void processError(String exception) {
						MessageManager.showErrorMessage(
								RfidLoaderActivity.this, exception);
					}
				}, user, rawRfid);
		task.execute();
	}

	private class SendRfidUserAsyncTask extends
			UserAsyncTask<Void, Void, AssignRfidResult> {

		/**
		 * Shadows the outer field, but holds the same object that processRfidInput passes in.
		 */
		private UserRfidPermission user;
		private String code;

		public SendRfidUserAsyncTask(Activity activity,
				ErrorMessageProcess errorMesssageProcess,
				UserRfidPermission user, String code) {
			super(activity, errorMesssageProcess);

			this.user = user;
			this.code = code;
		}

		@Override
		protected AssignRfidResult doWorkInBackground(Void... params)
				throws Exception {
			return adminCommunication.SetUserRfid(user.getUserId(), code);
		}

		@Override
		protected void onAfterPostWork(final AssignRfidResult result) {

			// A null result is skipped, and no dialog is shown.
			if (result != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						RfidLoaderActivity.this);
				String message;
				if (result.isAssigned()) {
					// Marks the user object held by this screen as using RFID. The caller is told
					// through the result extra.
					user.setUsingRfid(true);

					message = getResources().getString(
							R.string.rfid_assign_activity_code_assigned);

					// Copied into a final local so the click listener can put it in the result. On
					// this branch it is true.
					final boolean isAssigned = result.isAssigned();
					builder.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.putExtra(USER_ASSIGN_RESULT,
											isAssigned);
									// The result is set before finish so the caller's
									// onActivityResult receives RESULT_OK with the flag.
									setResult(RESULT_OK, intent);
									finish();
								}
							});
				} else {
					message = getResources()
							.getString(
									R.string.rfid_assign_activity_code_notassigned,
									result.getExistingUserName());

					// With a null listener, OK only dismisses the dialog and the activity stays
					// open.
					builder.setPositiveButton(R.string.Ok, null);
				}


				builder.setMessage(message).create().show();
			}
		}
	}
}
