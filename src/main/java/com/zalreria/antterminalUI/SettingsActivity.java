/*
 * Settings screen built from the preferences XML, with an action wired to each preference. Log off
 * calls the account service in the background and then returns to the log-on screen. Exit goes
 * straight to log-on with the exit flag stored in TempRepository. Change company opens
 * SelectCompanyActivity. The RFID entry fetches users with RFID permissions and opens
 * UsersSettingsActivity with them. BLE pairing starts a scan, and a successful result shows a
 * toast. Return duration and show-total-balance changes are written to PersistRepository, and the
 * duration summary is read back from there.
 */
package com.zalreria.antterminalUI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.zalreria.antterminal.R;
import com.zalreria.antterminal.app.Config;
import com.zalreria.antterminal.communication.AccountCommunication;
import com.zalreria.antterminal.communication.AdminCommunication;
import com.zalreria.antterminal.communication.IAccountCommunication;
import com.zalreria.antterminal.communication.IAdminCommunication;
import com.zalreria.antterminal.communication.results.RfidSectionResult;
import com.zalreria.antterminalManagement.MessageManager;
import com.zalreria.antterminalManagement.PersistRepository;
import com.zalreria.antterminalManagement.TempRepository;
import com.zalreria.antterminalUI.AsyncTasks.ErrorMessageProcess;
import com.zalreria.antterminalUI.AsyncTasks.UserAsyncTask;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Extra key under which the RFID user list is passed to UsersSettingsActivity.
	 */
	public static final String RFID_RESULT_KEY = "RFID_RESULT";

	private IAccountCommunication accountCommunication = new AccountCommunication();
	private IAdminCommunication adminCommunication = new AdminCommunication();

	/**
	 * Kept as a field so refreshDurationSummary can update its summary after each change.
	 */
	private ListPreference durationPref;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		Preference prefer_log_off = findPreference("prefer_log_off");
		prefer_log_off
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Log off contacts the server first, then returns to log-on with the exit
						// flag cleared.
						new LogOffAsyncTask(SettingsActivity.this, false)
								.execute();
						return true;
					}
				});


		Preference prefer_exit = findPreference("prefer_exit");
		prefer_exit
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Exit skips the server call and goes straight to log-on with the exit
						// flag set.
						startLogOnActivity(true);
						return true;
					}
				});

		final Preference changeCompanyPref = findPreference("prefer_change_company");
		changeCompanyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, SelectCompanyActivity.class);
				startActivity(intent);
				return true;
			}
		});

		// Enabled only when selection info is present, because SelectCompanyActivity reads that
		// info when it starts.
		changeCompanyPref.setEnabled(TempRepository.getSelectCompanyInfo() != null);

		durationPref = (ListPreference) findPreference("pref_ReturnDuration");
		durationPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The list's entry values must be integer strings. For example, "15" is
						// stored as 15, and a non-numeric value throws NumberFormatException.
						PersistRepository.SetReturnDuration(
								SettingsActivity.this,
								Integer.parseInt(newValue.toString()));
						// Runs after saving, because the summary reads the duration back from
						// PersistRepository rather than from newValue.
						refreshDurationSummary();
						// Returning true also lets the preference store the new value itself.
						return true;
					}
				});

		Preference prefer_rfids = findPreference("prefer_rfids");
		prefer_rfids
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Loads the users with RFID permission in the background. Errors are shown
						// as a message on this screen.
						new RfidUsersAsyncTask(SettingsActivity.this, new ErrorMessageProcess() {
							@Override
							public void processError(String exception) {
								MessageManager.showErrorMessage(SettingsActivity.this, exception);
							}
						}).execute();
						return true;
					}
				});

        Preference prefer_pair_ble = findPreference("prefer_pair_ble");
        prefer_pair_ble.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this, BLEdeviceScanActivity.class);
                intent.putExtra(BLEdeviceScanActivity.EXTRA_PAIR_DEVICE, true);
                // The request code must match the one checked in onActivityResult.
                startActivityForResult(intent, Config.REQ_BLE_PAIR_DEVICE);
                return true;
            }
        });

		final CheckBoxPreference showTotalBalancePref = (CheckBoxPreference) findPreference("prefer_show_total_balance");
		// The initial check state comes from PersistRepository, not from the preference's own
		// stored value.
		showTotalBalancePref.setChecked(PersistRepository.GetShowTotalBalance(this));
        showTotalBalancePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A checkbox preference passes a Boolean, so toString followed by parseBoolean
                // gives back the same flag.
                PersistRepository.SetShowTotalBalance(SettingsActivity.this, Boolean.parseBoolean(newValue.toString()));
                return true;
            }
        });

		// Sets the summary on first display, so the stored duration shows before any change is
		// made.
		refreshDurationSummary();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code used when starting the BLE pairing scan
		if (resultCode == RESULT_OK && requestCode == Config.REQ_BLE_PAIR_DEVICE) {
            Toast.makeText(this, getString(R.string.ble_reader_paired), Toast.LENGTH_SHORT).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

	private void refreshDurationSummary() {
		// getString fills the stored duration into the resource text. For example, 30 is placed
		// into its placeholder.
		durationPref.setSummary(String.format(getResources().getString(
				R.string.selected_duration,
				PersistRepository.GetReturnDuration(SettingsActivity.this))));
	}

	private void startLogOnActivity(boolean exitApplication) {
		// The flag is stored before log-on starts so the log-on screen can read it.
		TempRepository.setExitApplication(exitApplication);
		Intent intent = new Intent(this, LogOnActivity.class);
		// CLEAR_TOP means that if a LogOnActivity is already in the task, the activities above it,
		// this one included, are closed and it comes to the front.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private class LogOffAsyncTask extends UserAsyncTask<Void, Void, Boolean> {

		private boolean exitApplication;

		public LogOffAsyncTask(Activity activity, boolean exitApplication) {
			super(activity, new ErrorMessageProcess() {
				@Override
				public void processError(String exception) {
					MessageManager.showErrorMessage(SettingsActivity.this,
							exception);
				}
			});

			this.exitApplication = exitApplication;
		}

		@Override
		protected Boolean doWorkInBackground(Void... params) throws Exception {
			return accountCommunication.LogOff();
		}

		@Override
		protected void onAfterPostWork(Boolean booleanResult) {
			// Any non-null reply, true or false, leads to log-on. Only a null reply stops it.
			if (booleanResult != null) {
				startLogOnActivity(exitApplication);
			}
		}
	}

	private class RfidUsersAsyncTask extends
			UserAsyncTask<Void, Void, RfidSectionResult> {

		public RfidUsersAsyncTask(Activity activity,
				ErrorMessageProcess errorMessageProcess) {
			super(activity, errorMessageProcess);
		}

		@Override
		protected RfidSectionResult doWorkInBackground(Void... params)
				throws Exception {
			return adminCommunication.GetUsersWithRfidPermissions();
		}

		@Override
		protected void onAfterPostWork(RfidSectionResult result) {
			// A null result opens nothing.
			if (result != null) {
				Intent intent = new Intent(activity,
						UsersSettingsActivity.class);
				// The whole result object travels as an intent extra to the users screen.
				intent.putExtra(RFID_RESULT_KEY, result);
				// Started from the activity handed to the task, which here is this settings
				// screen.
				activity.startActivity(intent);
			}
		}
	}
}
