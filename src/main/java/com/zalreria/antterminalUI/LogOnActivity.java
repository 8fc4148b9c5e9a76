/*
 * Restores the cookie store and the last server destination on creation. On the log-on tap it
 * checks the email and password, switches the destination if the input names a server, and logs
 * the admin on in the background. The reply picks the next screen: the keypad on success, the
 * company choice when the admin has several accounts, or an error message. The typed input and the
 * destination are saved only after the server accepts the credentials, and a flag left by the
 * settings screen makes this screen close itself when it is shown again.
 */
package com.zalreria.antterminalUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import com.zalreria.antterminal.R;
import com.zalreria.antterminal.communication.AbstractCommunication;
import com.zalreria.antterminal.communication.AbstractCommunication.ServerDestination;
import com.zalreria.antterminal.communication.AccountCommunication;
import com.zalreria.antterminal.communication.ConnectionHelper;
import com.zalreria.antterminal.communication.IAccountCommunication;
import com.zalreria.antterminal.communication.PersistCookieStore;
import com.zalreria.antterminal.communication.results.LogOnResult;
import com.zalreria.antterminalManagement.EmailValidator;
import com.zalreria.antterminalManagement.LogOnInputHelper;
import com.zalreria.antterminalManagement.MessageManager;
import com.zalreria.antterminalManagement.PersistRepository;
import com.zalreria.antterminalManagement.TempRepository;
import com.zalreria.antterminalUI.AsyncTasks.ErrorMessageProcess;
import com.zalreria.antterminalUI.AsyncTasks.UserAsyncTask;
import com.zalreria.antterminalUI.Entities.SelectCompanyInfo;

/**
 * The launcher: the admin logs the terminal on with "email", "server:email" or
 * "IP(scheme:host[:port]):email" and a password. It stays in the back stack, so settings come back
 * to it for log off and exit.
 */
public class LogOnActivity extends Activity {

    private IAccountCommunication accountCommunication = new AccountCommunication();
    /**
     * Pair of the server kind and its custom address; it starts as the saved destination, is
     * replaced only by input that names a server, and rememberLogOn saves whichever is current.
     */
    private Pair<ServerDestination, String> serverDestination;
    private EditText txtEmail;
    private EditText txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_on);

        // The store is created only when none exists yet, so a store already set in this process
        // keeps its cookies.
        if (!ConnectionHelper.cookieStoreExists()) {
            ConnectionHelper.SetCookieStore(new PersistCookieStore(this));
        }
        // The saved destination is made active before any request, so input that is only an email
        // goes to the server used last.
        serverDestination = PersistRepository.GetLastServerDestination(this);
        AbstractCommunication.setServerDestination(serverDestination);

        txtEmail = (EditText) findViewById(R.id.txt_email);
        txtPassword = (EditText) findViewById(R.id.txt_password);
        txtEmail.setText(PersistRepository.GetLastLogEmail(this));

        // the server logged the terminal off
        if (getIntent().getBooleanExtra("UWLF", false)) {
            MessageManager.showWarningMessage(this, getText(R.string.log_on_again));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings, Exit: back here with the flag set closes the application
        if (TempRepository.isExitApplication()) {
            TempRepository.setExitApplication(false);
            finish();
        }
    }

    public void onClickLogOn(View view) {
        String input = txtEmail.getText().toString().trim();
        String password = txtPassword.getText().toString();
        LogOnInputHelper inputHelper = new LogOnInputHelper(input);

        // Only the email part of the input is validated, so a server prefix does not fail the
        // check; an empty password or an invalid email shows a dialog and nothing is sent.
        if (password.equals("") || !EmailValidator.isValidEmail(inputHelper.getEmail())) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.valid_logOn)
                    .setPositiveButton(R.string.Ok, null).create().show();
            return;
        }

        if (inputHelper.hasServerInput()) {
            // Building the pair can throw IllegalArgumentException for a server name that is not
            // known; the error then names the whole input, no request is sent and the previous
            // destination stays active.
            try {
                serverDestination = new Pair<>(inputHelper.getServer(), inputHelper.getCustomAdress());
            } catch (IllegalArgumentException e) {
                MessageManager.showErrorMessage(this, getString(R.string.unknown_server, input));
                return;
            }
            AbstractCommunication.setServerDestination(serverDestination);
        }

        // The full input, prefix included, goes to the task so that rememberLogOn saves it and the
        // next start prefills the field with the same text.
        new LogOnAsyncTask(input, inputHelper.getEmail(), password).execute();
    }

    private class LogOnAsyncTask extends UserAsyncTask<Void, Void, LogOnResult> {
        private String input;
        private String email;
        private String password;

        public LogOnAsyncTask(String input, String email, String password) {
            super(LogOnActivity.this, new ErrorMessageProcess() {
                @Override
                public void processError(String errorMessage) {
                    MessageManager.showErrorMessage(LogOnActivity.this, errorMessage);
                }
            });
            this.input = input;
            this.email = email;
            this.password = password;
        }

        @Override
        protected LogOnResult doWorkInBackground(Void... params) throws Exception {
            return accountCommunication.TryLogOnAdmin(email, password, false, PersistRepository.GetLanguage(LogOnActivity.this));
        }

        @Override
        protected void onAfterPostWork(LogOnResult result) {
            // A null result or a null status gets no message here.
            if (result == null || result.getStatus() == null) {
                return;
            }
            switch (result.getStatus()) {
                case Ok:
                    rememberLogOn();
                    PersistRepository.SetLastServerTime(LogOnActivity.this, result.getTime());
                    // A company is saved as the last used one only when the reply lists exactly
                    // one.
                    if (result.getCompanies().size() == 1) {
                        PersistRepository.SetLastUsedCompany(LogOnActivity.this, result.getCompanies().get(0).getName());
                    }
                    Intent keyboard = new Intent(LogOnActivity.this, KeyboardActivity.class);
                    keyboard.putExtra("FLOK", true);
                    startActivity(keyboard);
                    break;
                case UserHasMoreAccounts:
                    rememberLogOn();
                    // The companies and the email travel to the company choice through
                    // TempRepository, not on the intent.
                    TempRepository.setSelectCompanyInfo(new SelectCompanyInfo(result.getCompanies(), email));
                    startActivity(new Intent(LogOnActivity.this, SelectCompanyActivity.class));
                    break;
                // A failed log on saves neither the input nor the destination.
                case Failed:
                    MessageManager.showErrorMessage(LogOnActivity.this, getText(R.string.log_on_fail));
                    break;
            }
        }

        private void rememberLogOn() {
            // Input and destination are saved together, so the prefilled text and the saved
            // destination match on the next start.
            PersistRepository.SetLastLogEmail(LogOnActivity.this, input);
            PersistRepository.SetLastServerDestination(LogOnActivity.this, serverDestination.first, serverDestination.second);
        }
    }
}
