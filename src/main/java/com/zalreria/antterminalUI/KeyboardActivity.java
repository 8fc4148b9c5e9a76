/*
 * Runs the terminal's idle screen: a four-digit keypad and an optional Bluetooth card reader,
 * whose codes and card serials both go through sendUserKey to the server, with an Ok result
 * opening TerminalActivity. onCreate restores the cookie store and server destination, loads event
 * types, fetches server time and schedules a 3-hour resync, while the keyboard TimeManager calls
 * doAction on each tick to redraw the clock. The reader path runs connectReader, the GATT
 * connection callback, reader detection, activation by bonding or notifications, authentication
 * with mBleMasterKey, automatic polling and card power-on. mReaderState and mBleConnectState are
 * shared by these callbacks and read by getCardReaderStatus to drive the panel icons. A settings
 * button verifies an admin login before SettingsActivity opens, and the lifecycle methods pause,
 * resume or release the time sync and the reader.
 */
package com.zalreria.antterminalUI;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.acs.bluetooth.Acr1255uj1Reader;
import com.acs.bluetooth.Acr3901us1Reader;
import com.acs.bluetooth.BluetoothReader;
import com.acs.bluetooth.BluetoothReaderGattCallback;
import com.acs.bluetooth.BluetoothReaderManager;
import com.zalreria.antterminal.Enums.TerminalCardReaderStatus;
import com.zalreria.antterminal.Enums.UserTermCodeResult;
import com.zalreria.antterminal.Exceptions.ExceptionHandler;
import com.zalreria.antterminal.R;
import com.zalreria.antterminal.app.ApplicationContext;
import com.zalreria.antterminal.app.Config;
import com.zalreria.antterminal.communication.AbstractCommunication;
import com.zalreria.antterminal.communication.AccountCommunication;
import com.zalreria.antterminal.communication.ConnectionHelper;
import com.zalreria.antterminal.communication.IAccountCommunication;
import com.zalreria.antterminal.communication.ITerminalCommunication;
import com.zalreria.antterminal.communication.PersistCookieStore;
import com.zalreria.antterminal.communication.TerminalCommunication;
import com.zalreria.antterminal.communication.results.EventType;
import com.zalreria.antterminal.communication.results.EventTypesResult;
import com.zalreria.antterminal.communication.results.TermCodeResult;
import com.zalreria.antterminal.communication.results.VerifyAdminResult;
import com.zalreria.antterminal.custom.RfidAbstractActivity;
import com.zalreria.antterminal.database.TbEventType;
import com.zalreria.antterminal.recievers.UpdateAlarmReciever;
import com.zalreria.antterminalManagement.AuthCookieManager;
import com.zalreria.antterminalManagement.DeviceManagement;
import com.zalreria.antterminalManagement.EmailValidator;
import com.zalreria.antterminalManagement.ITimerAction;
import com.zalreria.antterminalManagement.LogOnInputHelper;
import com.zalreria.antterminalManagement.MessageManager;
import com.zalreria.antterminalManagement.PersistRepository;
import com.zalreria.antterminalManagement.PrefManager;
import com.zalreria.antterminalManagement.TempRepository;
import com.zalreria.antterminalManagement.TimeManager;
import com.zalreria.antterminalManagement.TimeManagerProvider;
import com.zalreria.antterminalManagement.UIManager;
import com.zalreria.antterminalManagement.Utils;
import com.zalreria.antterminalUI.AsyncTasks.ErrorMessageProcess;
import com.zalreria.antterminalUI.AsyncTasks.ExceptionAsyncTask;
import com.zalreria.antterminalUI.AsyncTasks.UserAsyncTask;

import java.io.UnsupportedEncodingException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ITimerAction so the shared keyboard TimeManager can push ticks into doAction. Most
 * state is per instance, but eventTypes is static, so it outlives a single activity instance.
 */
public class KeyboardActivity extends RfidAbstractActivity implements ITimerAction {

    // TERM ACCESS CODE RESULT KEY (UIK)
    public static final String TERM_CODE_RESULT_KEY = "UIK";

    // Tag for Logging
    private final String TAG = "KeyboardActivity";

    /**
     * Number of digits that completes a code: OnClickDigitButton sends the buffer and clears it
     * when its length reaches this value, so a keypad code is always exactly four tag strings
     * long.
     */
    private final int MAX_LENGTH_PASSWORD = 4;
    /**
     * Delay in ms (6 s) after the last non-final digit before timerRunnableRP clears a partly
     * typed code.
     */
    private final int RESET_PASSWORD_TIME = 6000;
    /**
     * Idle time in ms (30 s) after which timerRunnableVerify closes the admin dialogs. Every edit
     * in either dialog field restarts this countdown through RefreshVerifyTimer.
     */
    private final int CLOSE_DIALOG_TIME = 30000;
    /**
     * Used both for the first post in planTimeSynchronization and for every self-repost in
     * timerRunnableSyncTime, so fetches are spaced 3 * 60 * 60 * 1000 = 10,800,000 ms apart.
     */
    private final int SYNCHRONIZE_TIME_AFTER = 3 * 60 * 60 * 1000; // 3 hours in ms

    /**
     * Enabled while digits are buffered and disabled by resetPassword, so its state shows whether
     * the buffer holds anything.
     */
    private Button clearButton;
    private TextView dateTime;
    private TextView companyNameTextView;

    /**
     * Server clients used only inside background work methods of the async tasks below.
     */
    private ITerminalCommunication terminalCommunication = new TerminalCommunication();
    private IAccountCommunication accountCommunication = new AccountCommunication();

    /**
     * Clock format for doAction: day.month.year, a comma, then 24-hour time with seconds.
     */
    private final Format dateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");

    /**
     * Static map from an event type number, as a decimal string, to its EventType. It stays null
     * until initEventTypes first runs; initializeTerminal loads from the server only while it is
     * null, and OnClickDigitButton refuses to send a code while it is null.
     */
    public static HashMap<String, EventType> eventTypes;

    // Used to remember typed password chars
    private String password = "";

    // activity was on background
    // this flag stores the information whether the activity
    // was on background. Used to synchronize time when the activity
    // appears on top again
    private boolean activityWasOnBackground = false;

    /**
     * Set by the startActivity override so that the next onPause knows it was caused by opening a
     * child screen and keeps the clock and sync running. onPause clears it after reading it.
     */
    private boolean startingNextActivity = false;

    // used for clearing password after the timer ends
    private Handler timerHandlerRP = new Handler();
    /**
     * Posted after each non-final digit. OnClickDigitButton removes pending posts before each
     * digit, so only the timer from the latest digit can fire.
     */
    private Runnable timerRunnableRP = new Runnable() {

        @Override
        public void run() {
            resetPassword();
        }
    };

    // admin access dialog
    private AlertDialog verifyDialog;
    // auxiliary alerts
    private AlertDialog verifyValidateDialog;

    // Timer for validating the dialog
    private Handler timerHandlerVerify = new Handler();
    /**
     * Closes the validation alert first, then the login dialog, whichever are still showing.
     * Scheduled only by RefreshVerifyTimer.
     */
    private Runnable timerRunnableVerify = new Runnable() {
        @Override
        public void run() {
            if (verifyValidateDialog != null && verifyValidateDialog.isShowing()) {
                verifyValidateDialog.dismiss();
            }
            if (verifyDialog != null && verifyDialog.isShowing()) {
                verifyDialog.dismiss();
            }
        }
    };

    // used to synchronize time with server periodically
    private Handler timerHandlerSyncTime = null;
    /**
     * Self-rescheduling sync step: it starts a server time fetch, then posts itself again on the
     * same handler. The chain only ends when stopPeriodTimeHandlers removes all callbacks and sets
     * the handler to null on the main thread.
     */
    private Runnable timerRunnableSyncTime = new Runnable() {

        @Override
        public void run() {
            synchronizeTime();
            timerHandlerSyncTime.postDelayed(this, SYNCHRONIZE_TIME_AFTER);
        }
    };

    // asynctasks which could need cancelling
    private UserAsyncTask<Void, Void, Date> timeSyncAsyncTask;
    /**
     * References to the most recently started task of each kind; each new start replaces the
     * field.
     */
    private SendTerminalPasswordAsyncTask sendCodeAsyncTask;
    private AsyncTask<Void, Void, EventTypesResult> initializationAsyncTask;

    /* Bluetooth GATT */
    // Bluetooth device address
    private String mBleDeviceAddress;
    /**
     * Hex text of the reader's authentication key, chosen by reader model in onReaderDetection and
     * parsed to bytes in authenticate.
     */
    private String mBleMasterKey;
    // Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter;
    // Bluetooth manager
    private BluetoothReaderManager mBluetoothReaderManager;
    // Bluetooth reader
    private BluetoothReader mBluetoothReader;
    // Bluetooth GATT (Generic Attribute Profile) client
    private BluetoothGatt mBluetoothGatt;
    // Bluetooth GATT callback
    private BluetoothReaderGattCallback mGattCallback;
    // Bluetooth connection state
    private int mBleConnectState = BluetoothProfile.STATE_DISCONNECTED;
    // Reader state: not authenticated, authenticated, polling started
    private int mReaderState = BLEreaderActivity.STATE_NOT_AUTHENTICATED;
    // Card state
    private int mCardState = BluetoothReader.CARD_STATUS_UNKNOWN;
    // Dialog
    private ProgressDialog mProgressDialog;
    // NFC chipcard unique id
    private String mCardSerialNum = null;
    // Timer to request card reader to power up card
    private Timer timerRepeatCardReaquest = new Timer();
    /**
     * Period in ms (4 s) between the repeated power-on checks of startRepeatReaderRequest.
     */
    private final int repeatCardReqeustInterval = 4000;
    /**
     * Holds the task that was scheduled last, so a new polling start can cancel it before
     * scheduling another.
     */
    private TimerTask repeatCardRequestTask;

    /**
     * Startup order matters: the cookie store and server destination must exist before any
     * request, time managers are reset after a restart before the clock is registered, and then
     * event types, time sync, the update alarm and the Bluetooth setup follow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // replace exception handler if neccessary
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            // The instanceof check sees a handler installed by an earlier instance, so it is
            // installed only once per process.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler("Keyboard Activty Exception handler"));
        }

        // cookie store does not exist - restore it from the persisted store
        if (!ConnectionHelper.cookieStoreExists()) {
            ConnectionHelper.SetCookieStore(new PersistCookieStore(this));
            // The server destination is restored together with the cookie store, so requests after
            // a process restart go to the last used server with its cookies.
            AbstractCommunication.setServerDestination(PersistRepository.GetLastServerDestination(this));
        }

        setContentView(R.layout.activity_keyboard);
        clearButton = (Button) findViewById(R.id.btn_clear);

        // Company Name
        companyNameTextView = (TextView) findViewById(R.id.txt_companyName);
        dateTime = (TextView) findViewById(R.id.txt_dateAndTimeDigits);

        // update company name
        String companyName = PersistRepository.GetLastUsedCompany(this);
        // The stored company name is shown on screen and also copied into TempRepository for the
        // admin settings.
        companyNameTextView.setText(companyName);

        // init temp repository for admin settings
        TempRepository.lastUsedEmail = PersistRepository.GetLastLogEmail(this);
        TempRepository.lastUsedCompany = companyName;

        // check if there is a flag if the terminal comes from a restart
        boolean isFromRestart = PersistRepository.GetWasRestart(this);
        if (isFromRestart) {
            // The flag is cleared right after the reset, so only the first onCreate after an
            // onDestroy resets the time managers; onDestroy sets the flag again.
            TimeManagerProvider.resetTimeManagers();
            PersistRepository.SetWasRestart(this, false);
        }

        // Get TimeManager for keyboard and register for time printing
        TimeManager mKeyboardTimeManager = TimeManagerProvider.getKeyboardTimeManager();
        // From here on the manager calls doAction for each tick, which redraws the dateTime view.
        mKeyboardTimeManager.registerAction(this);

        // SynchronizeTime is used at start and to initialize the TimeManager.
        if (getIntent().getBooleanExtra("FLOK", false) || isFromRestart) {
            // Either the FLOK extra or a restart triggers an immediate fetch. initializeTerminal
            // also syncs after a successful event type load, so two fetches may run at startup and
            // both results get applied.
            synchronizeTime();
        }

        // start periodic time sync with server time
        planTimeSynchronization();

        // Initialize the terminal (gets events from server and synchronizes time)
        initializeTerminal();

        // Kiosk setup: the navigation bar is hidden and the CPU is kept from sleeping so the
        // terminal stays usable.
        UIManager.hideNavigationBar(this);
        DeviceManagement.turnOffCPUSleep(this);

        Intent silentUpdateIntent = new Intent(this, UpdateAlarmReciever.class);
        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on each
        // onCreate, so setRepeating replaces the existing alarm instead of adding another one.
        PendingIntent pendingAlarmLoop = PendingIntent.getBroadcast(this, Config.REQ_UPDATE_CODE, silentUpdateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Every 10 minutes. The first broadcast fires immediately, and RTC_WAKEUP wakes the device
        // for it.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), Config.UPDATE_INTERVAL, pendingAlarmLoop);

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter can be null on a device without Bluetooth; getCardReaderStatus then reports
        // Unset and the reader setup below is skipped.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth adapter is initialized
        if (mBluetoothAdapter == null ||getCardReaderStatus() == TerminalCardReaderStatus.Unset) {
        } else {
            // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
            // fire an intent to display a dialog asking the user to grant permission to enable it.
            if (!mBluetoothAdapter.isEnabled()) {
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // REQ_ENABLE_BT is matched in onActivityResult to start the reader once
                    // Bluetooth is on.
                    startActivityForResult(enableBtIntent, Config.REQ_ENABLE_BT);
                }
            }
        }

        // The tap listener is only attached when a reader address is stored and an adapter exists.
        // Tapping the panel reruns the whole connection sequence in initBleCardReader, which
        // builds new callbacks each time.
        if (getCardReaderStatus() != TerminalCardReaderStatus.Unset) {
            // on click also try to reconnect the reader
            findViewById(R.id.panelCardReaderInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initBleCardReader();
                }
            });
        }

        // updates card reader ui
        initializeCardReaderUI();
    }

    /**
     * Builds the last-update line for the admin dialog from PREF_LAST_UPDATE, read as ms since the
     * epoch and formatted as day.month.year and hour:minute. A value of 0 or a missing value shows
     * the init_update_running text instead, and a formatting exception leaves only the prefix and
     * a space.
     */
    private String GetUpdateInfo() {
        long mls = PrefManager.getLongPreference(this, PrefManager.PREF_LAST_UPDATE, 0L);
        String updateTime = getString(R.string.update_time_info) + " ";
        if(mls > 0){
            try{
                final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                final Date resultdate = new Date(mls);
                updateTime += sdf.format(resultdate);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        else
            updateTime += getString(R.string.init_update_running);
        return updateTime;
    }

    /**
     * Applies a fetched server time to the keyboard TimeManager: it sets the time if the manager
     * is already running and starts it from that time otherwise, so the first successful sync is
     * what starts the clock.
     */
    private void onTimeSynchronized(Date serverTime) {
        if (serverTime != null) {
            TimeManager mKeyboardTimeManager = TimeManagerProvider.getKeyboardTimeManager();
            if (mKeyboardTimeManager.isRunning()) {
                mKeyboardTimeManager.setTime(serverTime);
            } else {
                mKeyboardTimeManager.start(serverTime);
            }
        }
        // no else case -> we don't stop the timemanager if server time not set
    }

    /**
     * timehandlers to synchronize SERVER and DEVICE time
     */
    private void startPeriodTimeHandlers() {
        // Counterpart of stopPeriodTimeHandlers: it resumes the keyboard TimeManager and schedules
        // the 3-hour chain again, which works because the stop method left the handler null.
        TimeManagerProvider.getKeyboardTimeManager().go();
        planTimeSynchronization();
    }

    /**
     * A handler is created and the first sync posted only while none exists, so calls from
     * onCreate and startPeriodTimeHandlers cannot start two chains.
     */
    private void planTimeSynchronization() {
        if (timerHandlerSyncTime == null) {
            timerHandlerSyncTime = new Handler();
            timerHandlerSyncTime.postDelayed(timerRunnableSyncTime, SYNCHRONIZE_TIME_AFTER);
        }
    }

    /**
     * Stops the clock ticks and drops every pending sync post, since
     * removeCallbacksAndMessages(null) clears all posts on that handler.
     */
    private void stopPeriodTimeHandlers() {
        TimeManagerProvider.getKeyboardTimeManager().stop();

        if (timerHandlerSyncTime != null) {
            timerHandlerSyncTime.removeCallbacksAndMessages(null);
            // Setting the handler to null lets the next planTimeSynchronization create a fresh
            // handler and a new chain.
            timerHandlerSyncTime = null;
        }
    }

    /**
     * Shutdown order: time handlers stop, the restart flag is set so the next onCreate resets the
     * time managers and syncs, and the reader is released before the Timer is cancelled.
     */
    @Override
    protected void onDestroy(){
        stopPeriodTimeHandlers();
        PersistRepository.SetWasRestart(this, true);

        safeDisconnectReader();
        if (timerRepeatCardReaquest != null) {
            // Cancelling the Timer discards the repeating power-on task and ends its thread; this
            // Timer cannot accept new tasks afterwards.
            timerRepeatCardReaquest.cancel();
        }

        super.onDestroy();
    }

    /**
     * Releases the reader only when one is configured: it powers off the card and stops polling,
     * ignores any exception from either, then begins the GATT disconnect. Called before opening
     * settings and on destroy.
     */
    private void safeDisconnectReader() {

        if (getCardReaderStatus() != TerminalCardReaderStatus.Unset) {
            try {
                // Stop the card polling if card is present
                powerOffCard();
                stopPolling();
            } catch (Exception e) {
                // ignore
            }

            // Runs even when the card commands threw, so the link is always asked to close.
            disconnectReader();
        }

    }

    /**
     * Toasts collected in MessageManager's garbage list, such as user-not-found warnings, are
     * removed so they don't stay over other screens.
     */
    @Override
    protected void onPause() {
        MessageManager.hideAndRemoveAllToastsInGarbage();
        // Pairs with the registerReceiver call in onResume, so each pause and resume cycle
        // registers and unregisters the bond receiver once.
        unregisterReceiver(mBluetoothBroadcastReceiver);
        // Only real backgrounding stops the clock and sync and marks the activity for a resync. A
        // pause caused by this activity's own startActivity keeps them running.
        if (!startingNextActivity) {
            activityWasOnBackground = true;
            stopPeriodTimeHandlers();
        }
        // Cleared on every pause, so the flag only covers the single pause that follows
        // startActivity.
        startingNextActivity = false;
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void startActivity(Intent intent) {
        // Flags the coming pause as caused by a child screen. Every launch from this class goes
        // through here, including TerminalActivity and SettingsActivity.
        startingNextActivity = true;
        super.startActivity(intent);
    }

    /**
     * On return from the background the server time is fetched again and the periodic handlers
     * restart, then the bond receiver is registered and a configured reader that is not polling is
     * reconnected.
     */
    @Override
    protected void onResume() {
        // if ending in onPause is not CAUSED BY A CHILD ACTIVITY, i.e. on background -> synchronize time
        if (activityWasOnBackground) {
            activityWasOnBackground = false;

            // One immediate fetch, then the clock resumes and the 3-hour chain is scheduled again.
            synchronizeTime();
            startPeriodTimeHandlers();
        }

        // Only bond state changes are received, and they matter only for the reader model that
        // bonds.
        IntentFilter bluetoothIntentFilter = new IntentFilter();
        bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mBluetoothBroadcastReceiver, bluetoothIntentFilter);

        // After onCreate, mReaderState is not yet polling, so a configured reader reports
        // Disconnected and the first resume starts the connection sequence. A reader already in
        // Connected state is left alone.
        if (getCardReaderStatus() == TerminalCardReaderStatus.Disconnected) {
            initBleCardReader();
        }

        super.onResume();
    }

    /**
     * Loads attendance event types in the background only while the static map is null. On success
     * it fills the map and syncs time; on a null result or list it shows a dialog whose retry
     * calls this method again and whose cancel or dismissal clears authentication and finishes the
     * activity.
     */
    public void initializeTerminal() {
        // doesnt need to get executed every time we come back from admin mode
        if (eventTypes == null) {
            initializationAsyncTask = new ExceptionAsyncTask<Void, Void, EventTypesResult>(this) {

                @Override
                protected EventTypesResult doRealWork(Void... args) throws Exception {
                    // A null result, a null list or an empty list gets exactly one more request;
                    // whatever the second call returns is used as is.
                    EventTypesResult result = terminalCommunication.GetAttendanceEventTypes(false);

                    // it can happen that some return result is not valid, we give the routine a second chance
                    if (result == null || result.getEventTypes() == null || result.getEventTypes().size() == 0) {
                        result = terminalCommunication.GetAttendanceEventTypes(false);
                    }

                    return result;
                }

                @Override
                protected void onPostWork(EventTypesResult result) {
                    // Only null is treated as a failure here; an empty list is accepted and
                    // produces an empty map.
                    if (result == null || result.getEventTypes() == null) {
                        new AlertDialog.Builder(KeyboardActivity.this)
                                .setTitle(getResources().getText(R.string.no_events_title))
                                .setMessage(getResources().getText(R.string.no_events))
                                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // recursively call this method, if it keeps null it will call this
                                        // method again until we get valid data
                                        initializeTerminal();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Authentication is cleared before finishing, so the user
                                        // must log in again to get back to this screen.
                                        AuthCookieManager.unAuthenticated();
                                        KeyboardActivity.this.finish();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        AuthCookieManager.unAuthenticated();
                                        KeyboardActivity.this.finish();
                                    }
                                }).show();
                    } else {
                        // Builds the static map from the server list, keyed by the type number as
                        // a string.
                        initEventTypes(result.getEventTypes());

                        // A successful load also fetches server time, so the clock is started even
                        // without the FLOK extra or a restart.
                        synchronizeTime();

                    }
                }
            };

            // Skipped when the map already exists, for example when coming back from settings, so
            // the earlier map is kept.
            initializationAsyncTask.execute();
        }
    }

    /**
     * Background fetch of server time: the result is stored in preferences, then passed to
     * onTimeSynchronized, which sets or starts the clock. Errors are shown through MessageManager
     * by the ErrorMessageProcess given to the base class.
     */
    private class SyncTimeAsyncTask extends UserAsyncTask<Void, Void, Date> {
        public SyncTimeAsyncTask() {
            super(KeyboardActivity.this, new ErrorMessageProcess() {
                @Override
                public void processError(String errorMessage) {
                    MessageManager.showErrorMessage(KeyboardActivity.this, errorMessage);
                }
            });
        }

        @Override
        protected Date doWorkInBackground(Void... params) throws Exception {
            Date serverTime = terminalCommunication.GetServerTime();

            // saving server time in preferences
            PersistRepository.SetLastServerTime(KeyboardActivity.this, serverTime);

            // The value is persisted before the clock is updated in onAfterPostWork.
            return serverTime;
        }

        @Override
        protected void onAfterPostWork(Date result) {
            onTimeSynchronized(result);
        }
    }

    /**
     * Maps the reader status to panel visibility: Unset hides the whole panel, Connected shows
     * only the connected icon and Disconnected shows only the disconnected icon. Called after each
     * state change so the icons follow mReaderState and mBleConnectState.
     */
    private void initializeCardReaderUI() {
        TerminalCardReaderStatus currentCardReaderStatus = this.getCardReaderStatus();

        switch (currentCardReaderStatus) {
            case Unset:
                findViewById(R.id.panelCardReaderInfo).setVisibility(View.GONE);
                break;
            case Connected:
                findViewById(R.id.panelCardReaderInfo).setVisibility(View.VISIBLE);
                findViewById(R.id.imgReaderConnected).setVisibility(View.VISIBLE);
                findViewById(R.id.imgReaderDisconnected).setVisibility(View.GONE);
                break;
            case Disconnected:
                findViewById(R.id.panelCardReaderInfo).setVisibility(View.VISIBLE);
                findViewById(R.id.imgReaderConnected).setVisibility(View.GONE);
                findViewById(R.id.imgReaderDisconnected).setVisibility(View.VISIBLE);
                break;
        }
    }

    private TerminalCardReaderStatus getCardReaderStatus() {
        // Each call also refreshes mBleDeviceAddress from preferences, so connectReader and the
        // bond receiver use the address read by the latest status check.
        mBleDeviceAddress = PrefManager.getStringPreference(this, Config.PREF_BLE_DEVICE_ADDR, null);

        // Connected needs both a connected GATT link and polling confirmed. A link that
        // is up but still authenticating reports Disconnected. Before mBluetoothAdapter is
        // assigned in onCreate, this always reports Unset.
        return mBleDeviceAddress == null || mBluetoothAdapter == null
                ? TerminalCardReaderStatus.Unset
                : mReaderState == BLEreaderActivity.STATE_POLLING && mBleConnectState == BluetoothProfile.STATE_CONNECTED
                ? TerminalCardReaderStatus.Connected
                : TerminalCardReaderStatus.Disconnected;
    }

    /**
     * Rebuilds the static map from the given list. A null list falls back to TbEventType.getAll
     * from the local table, and if that is also null the map is left empty but non-null, which
     * still lets OnClickDigitButton send codes.
     */
    private void initEventTypes(List<EventType> eventTypes) {
        if (eventTypes == null) {
            eventTypes = TbEventType.getAll();
        }

        // A new map is assigned before filling, so entries from an earlier load never carry over.
        KeyboardActivity.eventTypes = new HashMap<>();

        // no else case, trying to show a message box here would cause problems with displaying
        // dialogs after this one (e.g. loginDialog after not used KeyboardActivity for a while)
        if (eventTypes != null) {
            for (EventType eventType : eventTypes) {
                // Type 3, for example, is stored under the key "3"; if two entries share a number,
                // the later one in list order wins.
                KeyboardActivity.eventTypes.put(Integer.toString(eventType.getEventType()), eventType);
            }
        }
    }

    /**
     * Tick callback from the keyboard TimeManager: it shows the managed time, not the device
     * clock, so a synced clock displays server time.
     */
    @Override
    public void doAction(Date tickedTime) {
        String dateString = dateFormat.format(tickedTime);
        this.dateTime.setText(dateString);
    }

    /**
     * Opens the admin login dialog with the last used email filled in. The positive button's
     * handler is attached in onShow, so invalid input keeps the dialog open, and typing in either
     * field restarts the 30 s auto-close.
     */
    public void onClickSettings(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_signin, null);
        final EditText txtEmail = (EditText) dialogLayout.findViewById(R.id.txt_email);
        final EditText txtPass = (EditText) dialogLayout.findViewById(R.id.txt_password);
        final TextView txtUpdate = (TextView) dialogLayout.findViewById(R.id.tv_logon_update_info);

        // Last Loged in Email address
        String lastLoggedInEmail = PersistRepository.GetLastLogEmail(this);

        // Construct LogOnInputHelper with last loged in eMail
        final LogOnInputHelper inputHelper = new LogOnInputHelper(lastLoggedInEmail);

        txtEmail.setText(inputHelper.getEmail());
        txtEmail.addTextChangedListener(textWatcherVerify);
        txtPass.addTextChangedListener(textWatcherVerify);
        txtUpdate.setText(GetUpdateInfo());

        // The buttons get null listeners here because a builder listener always dismisses the
        // dialog; the real positive handler is attached in onShow.
        builder.setTitle(R.string.verify_dialog_title)
                .setMessage(R.string.verify_dialog_message)
                .setPositiveButton(R.string.verify, null)
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .setView(dialogLayout);

        verifyDialog = builder.create();

        verifyDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogI) {
                final AlertDialog dialog = (AlertDialog) dialogI;
                final EditText txtEmail = (EditText) dialog.findViewById(R.id.txt_email);
                final EditText txtPass = (EditText) dialog.findViewById(R.id.txt_password);
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // This replaces the default dismissing click, so OpenSettings alone decides
                // whether the dialog closes.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OpenSettings(txtEmail, txtPass, dialogI);
                    }
                });
            }
        });

        // Pressing Done in the password field submits the same way as the positive button.
        // Returning false leaves the IME's default handling in place.
        txtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        OpenSettings(txtEmail, txtPass, verifyDialog);
                        break;
                }
                return false;
            }
        });

        // Keeps the soft keyboard hidden and the layout unchanged when the dialog opens.
        verifyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The countdown starts before show, so an untouched dialog closes after CLOSE_DIALOG_TIME.
        RefreshVerifyTimer();

        verifyDialog.show();
    }

    /**
     * Submits only when the password is non-empty and the email passes EmailValidator. It then
     * dismisses the dialog and verifies the login in the background; otherwise an alert is shown
     * over the still open login dialog.
     */
    private void OpenSettings(EditText txtEmail, EditText txtPass, DialogInterface dialog) {
        String email = txtEmail.getText().toString();
        String password = txtPass.getText().toString();

        if (!password.equals("") && EmailValidator.isValidEmail(email)) {
            VerifyAdminAsyncTask verifyTask = new VerifyAdminAsyncTask(KeyboardActivity.this, password, email);
            verifyTask.execute();
            dialog.dismiss();
        } else {
            this.verifyValidateDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.valid_logOn)
                    .setPositiveButton(R.string.Ok, null).create();
            this.verifyValidateDialog.show();
        }
    }

    /**
     * Any pending dismissal is removed before a new one is posted, so only one 30 s countdown is
     * ever pending.
     */
    private void RefreshVerifyTimer() {
        this.timerHandlerVerify.removeCallbacksAndMessages(null);
        this.timerHandlerVerify.postDelayed(timerRunnableVerify, CLOSE_DIALOG_TIME);
    }

    /**
     * Shared by both fields; only onTextChanged does anything, restarting the countdown on each
     * edit.
     */
    private TextWatcher textWatcherVerify = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            RefreshVerifyTimer();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Appends the pressed button's tag text to the buffer. When the buffer reaches four characters
     * it is copied, cleared and sent if event types are loaded, so taps on the tags 1, 2, 3 and 4
     * send "1234". A shorter buffer enables Clear and arms the 6 s reset.
     */
    public void OnClickDigitButton(View view) {
        // makes sure the timer is reset, whenever a digit is pressed
        this.timerHandlerRP.removeCallbacksAndMessages(null);

        password += view.getTag().toString();
        if (password.length() == MAX_LENGTH_PASSWORD) {
            // Copied before resetPassword empties the field, so the code is kept for sending.
            String pass = password;
            resetPassword();

            if (eventTypes != null) {
                sendUserKey(false, pass);
            } else {
                // Without event types the typed code is dropped and only an error message is
                // shown.
                MessageManager.showErrorMessage(this, getResources().getText(R.string.no_events));
            }

        } else {
            // sets the timer to call resetPassword after 6 seconds
            this.clearButton.setEnabled(true);
            this.timerHandlerRP.postDelayed(timerRunnableRP, RESET_PASSWORD_TIME);
        }
    }

    /**
     * Shared by keypad input (isRfidInput false) and card input (true). Each call starts a new
     * task and replaces the stored reference.
     */
    private void sendUserKey(boolean isRfidInput, String code) {
        sendCodeAsyncTask = new SendTerminalPasswordAsyncTask(this, code, isRfidInput);
        sendCodeAsyncTask.execute();
    }

    // on settings button
    private class VerifyAdminAsyncTask extends UserAsyncTask<Void, Void, VerifyAdminResult> {
        /**
         * Holds the credentials for a single server check; a new task is built for each submit.
         */
        private Activity activity;
        private String password;
        private String email;
        private TextView validText;

        public VerifyAdminAsyncTask(Activity activity,
                                    String password, String email) {
            super(activity, new ErrorMessageProcess() {
                @Override
                public void processError(String errorMessage) {
                    MessageManager.showErrorMessage(KeyboardActivity.this, errorMessage);
                }
            });
            this.activity = activity;
            this.password = password;
            this.email = email;
        }

        @Override
        protected VerifyAdminResult doWorkInBackground(Void... args) throws Exception {
            return accountCommunication.VerifyAdmin(email, password);
        }

        @Override
        protected void onAfterPostWork(VerifyAdminResult verifyAdminResult) {
            if (verifyAdminResult == null) { // error case
                // show nothing
            } else if (verifyAdminResult.isAdmin()) {
                // The reader is released before leaving, so SettingsActivity starts while the link
                // is closing. On return, onResume sees Disconnected and reconnects.
                safeDisconnectReader();
                Intent i = new Intent(KeyboardActivity.this, SettingsActivity.class);
                KeyboardActivity.this.startActivity(i);
            } else {
                // User is no admin
                AlertDialog verifyErrorDialog = new AlertDialog.Builder(KeyboardActivity.this)
                        .setMessage(R.string.verify_dialog_error)
                        .setPositiveButton(R.string.Ok, null).create();

                verifyErrorDialog.show();
            }
        }
    }

    // sends the typed code or the card id to the server
    private class SendTerminalPasswordAsyncTask extends UserAsyncTask<Void, Void, TermCodeResult> {
        private Activity activity;
        private String password;
        private boolean isRfidInput;

        public SendTerminalPasswordAsyncTask(Activity activity,
                                             String password, boolean isRfidInput) {
            super(activity, new ErrorMessageProcess() {
                @Override
                public void processError(String errorMessage) {
                    MessageManager.showErrorMessage(KeyboardActivity.this, errorMessage);
                }
            });
            this.activity = activity;
            this.password = password;
            this.isRfidInput = isRfidInput;
        }

        @Override
        protected TermCodeResult doWorkInBackground(Void... args) throws Exception {
            // The same server call serves typed codes and card serials, told apart by isRfidInput.
            return terminalCommunication.GetUserInfoFromTerminalCode(password, isRfidInput, false);
        }

        @Override
        protected void onAfterPostWork(TermCodeResult termCodeResult) {
            if (termCodeResult == null) { // error case
                return;
            }

            // Ok reloads event types from the local table before TerminalActivity opens, with the
            // result passed as an extra under UIK.
            if (termCodeResult.getResult() == UserTermCodeResult.Ok) {
                // Passing null takes the TbEventType.getAll path of initEventTypes.
                initEventTypes(null);
                Intent i = new Intent(activity, TerminalActivity.class);
                i.putExtra(TERM_CODE_RESULT_KEY, termCodeResult);
                KeyboardActivity.this.startActivity(i);
            } else {
                // A failure result shows a warning: PermissionDenied has one fixed text,
                // UserNotFound picks its text by input kind, and any other code shows nothing.
                switch (termCodeResult.getResult()) {
                    case PermissionDenied:
                        MessageManager.showWarningMessage(activity,
                                activity.getResources().getText(R.string.permission_denied));
                        break;
                    case UserNotFound:
                        // Only user-not-found toasts are added to the garbage list, so onPause
                        // removes them.
                        if (isRfidInput) {
                            MessageManager.addToGarbage(MessageManager.showWarningMessage(activity,
                                    activity.getResources().getText(R.string.invalid_term_rfid)));
                        } else {
                            MessageManager.addToGarbage(MessageManager.showWarningMessage(activity,
                                    activity.getResources().getText(R.string.invalid_term_code)));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Card input from the base class's RFID path is handled exactly like a Bluetooth card read.
     */
    @Override
    protected void processRfidInput(String rfidInput) {
        this.sendUserKey(true, rfidInput);
    }

    public void OnClickClearButton(View view) {
        resetPassword();
    }

    private void synchronizeTime() {
        timeSyncAsyncTask = new SyncTimeAsyncTask();
        timeSyncAsyncTask.execute();
    }

    /**
     * Called by the Clear button, by the 6 s timer and after a complete code; it empties the
     * buffer and disables Clear.
     */
    private void resetPassword() {
        password = "";
        clearButton.setEnabled(false);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // <-- START NFC Chipcard support code -->

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused or cancelled enable request falls through to super and leaves the
        // reader untouched.
        if (requestCode == Config.REQ_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            // if bluetooth was enabled by the user, try to init reader access
            initBleCardReader();
        } else {
            // Only a successful enable request for REQ_ENABLE_BT starts the reader; every other
            // result goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Sets up the BLE card reader connection
    private void initBleCardReader() {

        // Starts a fresh reader connection: it builds a new GATT callback and reader manager, then
        // calls connectReader. The callbacks then run in order: connection state change,
        // detectReader, onReaderDetection, activateReader, bonding or notifications, authenticate,
        // startPolling, powerOnCard and the repeat task.
        initializeCardReaderUI();

        // GATT client
        mGattCallback = new BluetoothReaderGattCallback();
        // Set GATT callback listener
        mGattCallback.setOnConnectionStateChangeListener(new BluetoothReaderGattCallback.OnConnectionStateChangeListener() {

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int state, final int newState) {
                // GATT callbacks arrive off the UI thread, so every state change and UI update is
                // moved onto it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first argument is the GATT status; anything but success resets both
                        // states, updates the panel and skips the reader detection below.
                        if (state != BluetoothGatt.GATT_SUCCESS) {
                            // Handle error
                            mBleConnectState = BluetoothGatt.STATE_DISCONNECTED;
                            mReaderState = BLEreaderActivity.STATE_NOT_AUTHENTICATED;

                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                showToast(getString(R.string.connect_fail));
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                showToast(getString(R.string.disconnect_fail));
                                // The link is gone all the same: drop the reader and close the GATT.
                                mBluetoothReader = null;
                                if (mBluetoothGatt != null) {
                                    mBluetoothGatt.close();
                                    mBluetoothGatt = null;
                                }
                            }

                            initializeCardReaderUI();
                            invalidateOptionsMenu();
                            return;
                        }

                        // updateConnectionState always resets mReaderState. Every connection
                        // change therefore requires a fresh authentication and polling start
                        // before the status can become Connected again.
                        updateConnectionState(newState);

                        // Detect the reader on the new connection
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            // Detection needs the manager built further down in initBleCardReader,
                            // which exists by the time any connection event arrives.
                            if (mBluetoothReaderManager != null) {
                                mBluetoothReaderManager.detectReader(gatt, mGattCallback);
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            // On disconnect the reader is dropped and the GATT closed, so the next
                            // connectReader creates a new client.
                            mBluetoothReader = null;

                            if (mBluetoothGatt != null) {
                                mBluetoothGatt.close();
                                mBluetoothGatt = null;
                            }
                        }
                    }
                });
            }
        });

        // BluetoothReaderManager
        mBluetoothReaderManager = new BluetoothReaderManager();
        // Set detection listener
        mBluetoothReaderManager.setOnReaderDetectionListener(new BluetoothReaderManager.OnReaderDetectionListener() {

            @Override
            public void onReaderDetection(BluetoothReader reader) {
                // Handler for mobile authentication
                if (reader instanceof Acr3901us1Reader) {
                    Log.v(TAG, "On Acr3901us1Reader Detected.");
                } else if (reader instanceof Acr1255uj1Reader) {
                    Log.v(TAG, "On Acr1255uj1Reader Detected.");
                } else {
                    // An unsupported reader is disconnected on the UI thread and gets no listeners
                    // or key.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(KeyboardActivity.this, "The device is not supported!", Toast.LENGTH_SHORT).show();
                            Log.v(TAG, "Disconnect reader!!!");
                            disconnectReader();
                            updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                        }
                    });
                    return;
                }
                // The reader is stored before activation because activateReader uses
                // mBluetoothReader for the cast and call.
                mBluetoothReader = reader;
                // Set listener
                setBluetoothReaderListeners(reader);
                // Start authentication
                activateReader(reader);

                // The master key is assigned after activateReader, but it is only read by
                // authenticate, which runs from the enable-notification callback. The key is the
                // ACR1255's hex text of a fixed byte string, or the ACR3901's hex key.
                if (mBluetoothReader instanceof Acr3901us1Reader) {
                    mBleMasterKey = BLEreaderActivity.DEFAULT_3901_MASTER_KEY;
                } else if (mBluetoothReader instanceof Acr1255uj1Reader) {
                    try {
                        mBleMasterKey = Utils.toHexString("ACR1255U-J1 Auth".getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        connectReader();
    }

    /**
     * Every connection change, including CONNECTING and DISCONNECTING, demotes the reader to not
     * authenticated and refreshes the panel, so Connected requires a fresh authentication and
     * polling start.
     */
    private void updateConnectionState(int newState) {
        // Update reader state
        mBleConnectState = newState;
        mReaderState = BLEreaderActivity.STATE_NOT_AUTHENTICATED;
        // Update UI
        initializeCardReaderUI();
    }

    /**
     * The bonding model starts bonding, and the bond receiver enables notifications once it is
     * bonded. The other model enables notifications right away, and both paths then continue in
     * onEnableNotificationComplete and authenticate.
     */
    private void activateReader(BluetoothReader reader) {
        if (reader == null) {
            return;
        }

        // Handler for mobile authentication
        if (reader instanceof Acr3901us1Reader) {
            ((Acr3901us1Reader) mBluetoothReader).startBonding();
        } else if (mBluetoothReader instanceof Acr1255uj1Reader) {
            mBluetoothReader.enableNotification(true);
        }
    }

    /**
     * Returns false without connecting when the manager, adapter, stored address or remote device
     * is missing; the first two cases also mark the link disconnected. Any previous GATT is
     * disconnected and closed first, so only one client is kept.
     */
    private boolean connectReader() {

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.w(TAG, "Unable to initialize BluetoothManager.");

            updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            return false;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.w(TAG, "Unable to obtain a BluetoothAdapter.");

            updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            return false;
        }

        if (mBluetoothGatt != null) {
            Log.i(TAG, "Clear old GATT connection");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        // The address comes from the latest getCardReaderStatus call; initBleCardReader calls it
        // through initializeCardReaderUI just before.
        if (mBleDeviceAddress == null) {
            Log.w(TAG, "Device address empty. Unable to connect.");
            return false;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mBleDeviceAddress);
        if (device == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }
        // autoConnect is set, so the connection is established as soon as the device is available
        updateConnectionState(BluetoothProfile.STATE_CONNECTING);
        // CONNECTING is set first, so the panel shows Disconnected until polling starts.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);

        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection.
     */
    private void disconnectReader() {
        // Without a GATT the state is simply set to disconnected. Otherwise DISCONNECTING is set,
        // and the final DISCONNECTED arrives through the connection callback, which closes the
        // client.
        if (mBluetoothGatt == null) {
            updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        updateConnectionState(BluetoothProfile.STATE_DISCONNECTING);
        mBluetoothGatt.disconnect();
    }

    /**
     * Registers the reader callbacks; each one posts to the UI thread before touching activity
     * state. Card status changes drive the read-then-send flow: a card arriving triggers the UID
     * read, and the card leaving sends the stored serial.
     */
    private void setBluetoothReaderListeners(BluetoothReader bluetoothReader) {
        // Set card status listener
        bluetoothReader.setOnCardStatusChangeListener(new BluetoothReader.OnCardStatusChangeListener() {

            @Override
            public void onCardStatusChange(BluetoothReader bluetoothReader, final int status) {
                Log.i(TAG, "mCardStatusListener status card: " + status);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(BLEreaderActivity.getCardStatusString(status));

                        // Card State to present
                        if (mCardState != BluetoothReader.CARD_STATUS_PRESENT && status == BluetoothReader.CARD_STATUS_PRESENT) {
                            // Send APDU command to get the card ID
                            readCardSerialNum();
                        }

                        // Card State to absent
                        if (mCardState == BluetoothReader.CARD_STATUS_PRESENT && status == BluetoothReader.CARD_STATUS_ABSENT) {
                            finishCardReader();
                        }

                        // Stored after the edge checks, so they compare against the previous
                        // status: absent to present reads the UID, present to absent sends it, and
                        // present to present does nothing.
                        mCardState = status;

                    }
                });
            }
        });

         // Set reader authentication listener
        bluetoothReader.setOnAuthenticationCompleteListener(new BluetoothReader.OnAuthenticationCompleteListener() {
            @Override
            public void onAuthenticationComplete(BluetoothReader bluetoothReader, final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == BluetoothReader.ERROR_SUCCESS) {
                            // The reader address is saved again on each successful authentication.
                            PrefManager.setStringPreference(ApplicationContext.getContext(), Config.PREF_BLE_DEVICE_ADDR, mBleDeviceAddress);

                            // Avoid updating reader too frequency.
                            if (mReaderState >= BLEreaderActivity.STATE_AUTHENTICATED) {
                                return;
                            }
                            // Start automatic polling
                            mReaderState = BLEreaderActivity.STATE_AUTHENTICATED;
                            // Polling starts once per authentication. Its escape response moves
                            // the state to POLLING once, updates the panel, powers the card and
                            // starts the repeat task.
                            startPolling(new BluetoothReader.OnEscapeResponseAvailableListener() {
                                @Override
                                public void onEscapeResponseAvailable(BluetoothReader bluetoothReader, byte[] response, int errorCode) {
                                    Log.d(TAG, "onEscapeResponseAvailable: " + BLEreaderActivity.getResponseString(response, errorCode));

                                    // A failed escape response leaves the state at AUTHENTICATED,
                                    // so the status stays Disconnected.
                                    if (errorCode != BluetoothReader.ERROR_SUCCESS) {
                                        return;
                                    }

                                    // Avoid updating reader too frequency.
                                    if (mReaderState >= BLEreaderActivity.STATE_POLLING) {
                                        return;
                                    }
                                    // Start power on and polling card
                                    mReaderState = BLEreaderActivity.STATE_POLLING;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Update UI
                                            initializeCardReaderUI();
                                            powerOnCard();

                                            // start repeated card request (to make sure the reader is kept powered)
                                            startRepeatReaderRequest();
                                        }
                                    });
                                }
                            });
                        } else {
                            // Failed authentication only shows a toast; the state stays not
                            // authenticated until the next connection attempt.
                            showToast(KeyboardActivity.this.getString(R.string.reader_authenticate_failure));
                        }
                    }
                });
            }
        });

        // Set ATR available listener
        bluetoothReader.setOnAtrAvailableListener(new BluetoothReader.OnAtrAvailableListener() {
            @Override
            public void onAtrAvailable(BluetoothReader bluetoothReader, byte[] atr, int errorCode) {
                // The ATR is only logged; the card serial comes from the APDU response instead.
                if (atr != null) {
                    Log.d(TAG, "setOnAtrAvailableListener atr= " + Utils.toHexString(atr));
                }
            }
        });

        bluetoothReader.setOnCardPowerOffCompleteListener(new BluetoothReader.OnCardPowerOffCompleteListener() {
            @Override
            public void onCardPowerOffComplete(BluetoothReader bluetoothReader, int errorCode) {
                Log.d(TAG, "onCardPowerOffComplete: " + BLEreaderActivity.getErrorString(errorCode));
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
            }
        });

        // Handler for mobile authentication
        if (bluetoothReader instanceof Acr1255uj1Reader) {
            // Set battery level available listener
            ((Acr1255uj1Reader) bluetoothReader).setOnBatteryLevelAvailableListener(new Acr1255uj1Reader.OnBatteryLevelAvailableListener() {
                @Override
                public void onBatteryLevelAvailable(BluetoothReader bluetoothReader, final int batteryLevel, int errorCode) {
                    Log.i(TAG, "mBatteryLevelListener data: " + batteryLevel);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
        }

        bluetoothReader.setOnCardStatusAvailableListener(new BluetoothReader.OnCardStatusAvailableListener() {
            @Override
            public void onCardStatusAvailable(BluetoothReader bluetoothReader, final int cardStatus, final int errorCode) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Card status replies are only logged; card presence is handled by the
                        // status change listener.
                        if (errorCode != BluetoothReader.ERROR_SUCCESS) {
                            Log.e(TAG, "onCardStatusAvailable err: " + BLEreaderActivity.getErrorString(errorCode));
                        } else {
                            Log.d(TAG, "onCardStatusAvailable status: " + BLEreaderActivity.getCardStatusString(cardStatus));
                        }

                    }
                });
            }
        });

        // Set on enable notification complete listener
        bluetoothReader.setOnEnableNotificationCompleteListener(new BluetoothReader.OnEnableNotificationCompleteListener() {
            @Override
            public void onEnableNotificationComplete(BluetoothReader bluetoothReader, final int result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Notifications must be enabled before authentication. authenticate then
                        // reads mBleMasterKey, which onReaderDetection has set by this time.
                        if (result != BluetoothGatt.GATT_SUCCESS) {
                            Toast.makeText(KeyboardActivity.this, "The device is unable to set notification!", Toast.LENGTH_SHORT).show();
                        } else {
                            Log.d(TAG, "The device is ready to use!");
                            // Start authentication with master key
                            authenticate();
                        }
                    }
                });
            }
        });
    }

    /**
     * Called when the card is removed: it sends the UID read when the card was inserted. If that
     * read failed or returned the reader's error status, the serial is still null and a failure
     * toast is shown.
     */
    private void finishCardReader() {
        if (mCardSerialNum != null) {
            sendUserKey(true, mCardSerialNum);
        } else {
            showToast(getString(R.string.rfid_assign_activity_code_blefailed));
        }
    }

    /**
     * Parses mBleMasterKey from hex text to bytes; a key that fails to parse or is empty is only
     * logged. A false return from the reader shows not-ready, while true means completion arrives
     * later in onAuthenticationComplete.
     */
    private void authenticate() {
        if (mBluetoothReader == null) {
            showMessage(getString(R.string.card_reader_not_ready));
            return;
        }

        byte[] masterKey = Utils.getTextinHexBytes(mBleMasterKey);

        if (masterKey != null && masterKey.length > 0) {
            // Start authentication
            if (!mBluetoothReader.authenticate(masterKey)) {
                showMessage(getString(R.string.card_reader_not_ready));
            } else {
                // Update UI
                showMessage(getString(R.string.reader_authenticating));
                Log.i(TAG, "Authenticating...");
            }
        } else {
            Log.i(TAG, "authenticate: Character format error!");
        }
    }

    /**
     * Same short toast as showToast, used for authentication progress.
     */
    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The escape listener is installed before the start command is sent, so the response has a
     * handler when it arrives.
     */
    private boolean startPolling(BluetoothReader.OnEscapeResponseAvailableListener escapeListener) {
        if (mBluetoothReader == null) {
            Log.i(TAG, getString(R.string.card_reader_not_ready));
            return false;
        }

        // Set listener
        mBluetoothReader.setOnEscapeResponseAvailableListener(escapeListener);

        // Start auto polling
        if (!mBluetoothReader.transmitEscapeCommand(BLEreaderActivity.AUTO_POLLING_START)) {
            Log.i(TAG, getString(R.string.card_reader_not_ready));
            return false;
        }

        return true;
    }

    /**
     * Called only while releasing the reader; a false return is ignored there.
     */
    private boolean stopPolling() {
        if (mBluetoothReader == null) {
            Log.i(TAG, getString(R.string.card_reader_not_ready));
            return false;
        }

        // Stop auto polling
        if (!mBluetoothReader.transmitEscapeCommand(BLEreaderActivity.AUTO_POLLING_STOP)) {
            Log.i(TAG, getString(R.string.card_reader_not_ready));
            return false;
        }

        return true;
    }

    /**
     * Returns false only when there is no reader or the request could not be sent. It is called
     * both at the start of polling and by the repeat task.
     */
    private boolean powerOnCard() {
        if (mBluetoothReader == null) {
            Log.i(TAG, getString(R.string.card_reader_not_ready));
            return false;
        }

        if (!mBluetoothReader.powerOnCard()) {
            Log.i(TAG, getString(R.string.card_reader_not_ready));
            return false;
        }

        return true;
    }

    /**
     * Called while releasing the reader so the card is not left powered.
     */
    private boolean powerOffCard() {
        if (mBluetoothReader == null) {
            Log.i(TAG, getString(R.string.card_reader_not_ready));
            return false;
        }

        if (!mBluetoothReader.powerOffCard()) {
            Log.i(TAG, getString(R.string.card_reader_not_ready));
            return false;
        }

        return true;
    }

    /**
     * The response listener is replaced on every call, so only the latest command's handler is
     * active. The command is hex text parsed to bytes, and empty or unparseable text is rejected
     * before sending.
     */
    private boolean transmitApdu(String commandAPDU, BluetoothReader.OnResponseApduAvailableListener responseAPDUAvailableListener) {
        if (mBluetoothReader == null) {
            Log.d(TAG, getString(R.string.card_reader_not_ready));
            return false;
        }

        // Set listener
        mBluetoothReader.setOnResponseApduAvailableListener(responseAPDUAvailableListener);
        byte[] apduCommand = Utils.getTextinHexBytes(commandAPDU);

        if (apduCommand != null && apduCommand.length > 0) {
            // Start transmit ADPU command
            if (!mBluetoothReader.transmitApdu(apduCommand)) {
                Log.d(TAG, "transmitApdu: " + getString(R.string.card_reader_not_ready));
                return false;
            }
        } else {
            Log.d(TAG, "transmitApdu: Character format error!");
            return false;
        }

        return true;
    }

    /**
     * This fires immediately and then every 4,000 ms on the Timer thread. The work is posted to
     * the UI thread, and the card is only powered on while none is present. A reconnect's call
     * cancels the task of the connection before.
     */
    private void startRepeatReaderRequest() {
        if (timerRepeatCardReaquest == null) {
            return;
        }
        if (repeatCardRequestTask != null) {
            repeatCardRequestTask.cancel();
        }

        // The field is assigned inside the call, so it always holds the task just scheduled. With
        // fixed-rate scheduling, runs missed during a delay can follow each other closely to catch
        // up.
        timerRepeatCardReaquest.scheduleAtFixedRate(repeatCardRequestTask = new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The current card state is read on the UI thread, where the status
                        // listener also writes it.
                        if (mCardState != BluetoothReader.CARD_STATUS_PRESENT)
                            KeyboardActivity.this.powerOnCard();
                    }
                });
            }
        }, 0, repeatCardReqeustInterval);
    }

    private void readCardSerialNum() {
        // Cleared first, so finishCardReader sees null if this read fails or returns the error
        // status.
        mCardSerialNum = null;
        // APDU command to get the card UID
        transmitApdu("FF CA 00 00 00", new BluetoothReader.OnResponseApduAvailableListener() {
            @Override
            public void onResponseApduAvailable(BluetoothReader bluetoothReader, final byte[] apdu, final int errorCode) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // A failed transfer leaves the serial null.
                        if (errorCode != BluetoothReader.ERROR_SUCCESS) {
                            // Failed
                        } else {
                            // Update UI
                            String hex = Utils.toHexString(apdu);
                            // The whole response in hex text, trimmed, becomes the serial that is
                            // sent to the server.
                            Log.d(TAG, "onResponseApduAvailable apdu = " + hex);
                            // "63 00" is the error status of the reader
                            if (hex.trim().equals("63 00")) {
                                return;
                            }

                            // Remove spaces up and down
                            mCardSerialNum = hex.trim();
                        }
                    }
                });
            }
        });
    }

    /**
     * Handles bond changes for the bonding reader model. Once bonded it enables notifications,
     * which continues toward authentication; it shows a progress dialog while bonding and closes
     * it on any other bond state.
     */
    private final BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!(mBluetoothReader instanceof Acr3901us1Reader)) {
                // Only the ACR3901U-S1 reader needs bonding
                return;
            }

            // The stored address is resolved again here instead of taking the device from the
            // intent.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                Log.i(TAG, "ACTION_BOND_STATE_CHANGED");

                if (mBluetoothReaderManager == null) {
                    Log.w(TAG, "Unable to initialize BluetoothReaderManager.");
                    return;
                }

                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Log.w(TAG, "Unable to initialize BluetoothManager.");
                    return;
                }

                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    Log.w(TAG, "Unable to initialize BluetoothAdapter.");
                    return;
                }

                // The ACTION_BOND_STATE_CHANGED, or pairing, needs to be completed
                // before notifications can be enabled for each characteristic.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mBleDeviceAddress);
                if (device == null) {
                    return;
                }

                final int bond = device.getBondState();

                Log.i(TAG, "BroadcastReceiver - getBondState. state = " + BLEreaderActivity.getBondingStatusString(bond));
                // Handler for mobile authentication
                if ((bond == BluetoothDevice.BOND_BONDED) && (mBluetoothReader != null)) {
                    // Enabling notifications here is the bonding model's counterpart of the direct
                    // call in activateReader.
                    mBluetoothReader.enableNotification(true);
                }

                if (bond == BluetoothDevice.BOND_BONDING) {
                    // The dialog is bound to the broadcast's context, and a later non-bonding
                    // broadcast dismisses it.
                    mProgressDialog = ProgressDialog.show(context, "ACR3901U-S1", "Bonding...");
                } else {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }

                KeyboardActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, BLEreaderActivity.getBondingStatusString(bond));
                    }
                });
            }

        }
    };

    /**
     * The empty override keeps the user on this screen.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled on the terminal
    }
}
