/*
 * Drives one Bluetooth LE card reader session: it connects over GATT to the address given in the
 * starting intent, detects which supported reader is there, authenticates it and starts
 * auto-polling, then reads the serial number of the next inserted card and returns it as the
 * activity result when that card is removed. Control moves only through callbacks. connectReader
 * passes mGattCallback to connectGatt, the connected state triggers detectReader, and detection
 * registers listeners and activates the reader. Notification setup then leads to authenticate, and
 * successful authentication starts polling and powers on the card. mConnectState drives the action
 * bar menu, and mReaderState and mCardState make each setup step and card transition act once.
 * When the intent carries the pairing request code, the activity only authenticates, saves the
 * address to preferences and finishes.
 */
package com.zalreria.antterminalUI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.acs.bluetooth.Acr1255uj1Reader;
import com.acs.bluetooth.Acr3901us1Reader;
import com.acs.bluetooth.BluetoothReader;
import com.acs.bluetooth.BluetoothReaderGattCallback;
import com.acs.bluetooth.BluetoothReaderManager;
import com.zalreria.antterminal.R;
import com.zalreria.antterminal.app.ApplicationContext;
import com.zalreria.antterminal.app.Config;
import com.zalreria.antterminalManagement.PrefManager;
import com.zalreria.antterminalManagement.Utils;

import java.io.UnsupportedEncodingException;

/**
 * Most reader and GATT callbacks below are wrapped in runOnUiThread, so view updates and changes
 * to the state fields are made on the UI thread.
 */
public class BLEreaderActivity extends Activity {
	public final static String DEFAULT_1255_APDU_COMMAND = "FF B0 00 04 01";
	public final static String DEFAULT_1255_ESCAPE_COMMAND = "E0 00 00 18 00";
	/**
	 * This key is plain text. onReaderDetection turns its UTF-8 bytes into hex text, so
	 * authenticate can parse it the same way as the 3901 key. Its 16 characters give 16 bytes.
	 */
	public final static String DEFAULT_1255_MASTER_KEY = "ACR1255U-J1 Auth";
	private static final String DEFAULT_3901_APDU_COMMAND = "80 84 00 00 08";
	private static final String DEFAULT_3901_ESCAPE_COMMAND = "02";
	/**
	 * Written as space-separated hex pairs, which is the form authenticate passes to
	 * Utils.getTextinHexBytes.
	 */
	static final String DEFAULT_3901_MASTER_KEY = "FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF";
	/**
	 * Result extra key. finishCardReader fills it only when a serial was read.
	 */
	public static final String EXTRAS_CARD_SERIAL_NUM = "EXTRA_CARD_SERIAL_NUM";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    /**
     * Read in onCreate. connectReader and the bond receiver look up the device by this address,
     * and it is saved to preferences after authentication.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private static final String APDU_COMMAND = "apduCommand";
    private static final String ESCAPE_COMMAND = "escapeCommand";
    private static final String RESPONSE_APDU = "responseApdu";
    private static final String ESCAPE_RESPONSE = "escapeResponse";
    private static final String DEVICE_INFO_MANUFACTURER_NAME_STRING = "manufacturerName";
    private static final String DEVICE_INFO_MODEL_NUM_STRING = "modelNum";
    private static final String DEVICE_INFO_SERIAL_NUM_STRING = "serialNum";
    private static final String DEVICE_INFO_HW_REV_STRING = "hwRev";
    private static final String DEVICE_INFO_FW_REV_STRING = "fwRev";
    private static final String DEVICE_INFO_SYSTEM_ID = "systemId";
    /**
     * Sent by readCardSerialNum on card insertion. The hex text of the reply becomes the serial
     * unless it equals the status below.
     */
    public static final String APDU_COMMAND_SERIAL_NUM = "FF CA 00 00 00";    
    /**
     * A reply whose trimmed hex text equals this string is skipped, so the serial stays null.
     */
    public static final String APDU_COMMAND_SERIAL_NUM_ERRCODE = "63 00";
    private static final String BATTERY_LEVEL_STRING = "batteryLv";
    private static final String BATTERY_LEVEL_2_STRING = "batteryLv2";
    private static final String BATTERY_STATUS_STRING = "batteryStatus";
    private static final String BATTERY_STATUS_2_STRING = "batteryStatus2";
    private static final String ATR_STRING = "atr";
    private static final String SLOT_STATUS_STRING = "cardStatus";
    private static final String SLOT_STATUS_2_STRING = "cardStatus2";
    private static final String AUTHENTICATION_KEY = "authenticatinKey";
	public final static String TAG = BLEreaderActivity.class.getSimpleName();
	/**
	 * Stages held in mReaderState. The callbacks compare with >=, so the numeric order of these
	 * values matters.
	 */
	public final static int STATE_NOT_AUTHENTICATED = 0;
	public final static int STATE_AUTHENTICATED = 1;
	public final static int STATE_POLLING = 2;
	public final static int STATE_CARD_ON = 3;
	/**
	 * Set by connectReader, and closed and cleared when a disconnected state is reported, whether
	 * it succeeded or failed.
	 */
	private BluetoothGatt mBluetoothGatt;
	private BluetoothReaderManager mBluetoothReaderManager;
	/**
	 * One callback object serves every connection attempt. It is handed both to connectGatt and to
	 * detectReader.
	 */
	private BluetoothReaderGattCallback mGattCallback;	
	/**
	 * Non-null only between reader detection and disconnection. Every command helper checks it
	 * first and returns early when it is null.
	 */
	private BluetoothReader mBluetoothReader;
	private TextView mTxtResponse;
	private String mDeviceAddress;
	private ProgressDialog mProgressDialog;
	/**
	 * Hex text of the authentication key for the detected reader type, parsed in authenticate.
	 */
	private String mMasterKey;
	// Connection state: disconnected, connecting, connected or disconnecting
	private int mConnectState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * Moves forward for one detected reader: NOT_AUTHENTICATED, then AUTHENTICATED, then POLLING,
	 * and starts again at NOT_AUTHENTICATED for the next one. The ">=" checks in the callbacks rely
	 * on this so that each step runs once even if a callback fires again.
	 */
	private int mReaderState = STATE_NOT_AUTHENTICATED;
	/**
	 * Last status from the card status listener (absent or present). It starts unknown, so the
	 * first report of present counts as an insertion.
	 */
	private int mCardState = BluetoothReader.CARD_STATUS_UNKNOWN;
	/**
	 * Cleared at each card insertion and filled from the serial APDU reply. finishCardReader reads
	 * it when the card is removed.
	 */
	private String mCardSerialNum = null;
	/**
	 * Escape commands sent by startPolling and stopPolling. The two differ only in their last
	 * byte.
	 */
	public static final byte[] AUTO_POLLING_START = new byte[] { (byte) 0xE0, 0x00, 0x00, 0x40, 0x01 };	
	public static final byte[] AUTO_POLLING_STOP = new byte[] { (byte) 0xE0, 0x00, 0x00, 0x40, 0x00 };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blereader);
		// May be null if the caller left out the extra. connectReader then logs and returns false
		// without connecting.
		mDeviceAddress = getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS);	
		
		findUiViews();

		// The callback must exist before connectReader, at the end of onCreate, passes it to
		// connectGatt.
		mGattCallback = new BluetoothReaderGattCallback();

		// Register listener to GATT callback
		mGattCallback.setOnConnectionStateChangeListener(new BluetoothReaderGattCallback.OnConnectionStateChangeListener() {
			@Override
			public void onConnectionStateChange(final BluetoothGatt gatt, final int state,
					final int newState) {
				runOnUiThread(new Runnable() {
					public void run() {
						// state is the GATT status and newState the profile state. Any failure
						// resets the connection state to disconnected whatever newState is.
						if (state != BluetoothGatt.GATT_SUCCESS) {

							// Failure action
							updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
							if (newState == BluetoothProfile.STATE_CONNECTED) {

								// Connect failure action
								mTxtResponse.setText(R.string.connect_fail);

							} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

								// Disconnect failure action: the link is gone all the same, so the
								// reader is dropped and the GATT client closed as below.
								mTxtResponse.setText(R.string.disconnect_fail);
								mBluetoothReader = null;
								if (mBluetoothGatt != null) {
									mBluetoothGatt.close();
									mBluetoothGatt = null;
								}
							}

							invalidateOptionsMenu();

							return;
						}

						// Success action
						updateConnectionState(newState);
						// On a successful connect, reader detection starts. Its result arrives in
						// the detection listener registered below.
						if (newState == BluetoothProfile.STATE_CONNECTED) {

							// Detect the connected reader
							if (mBluetoothReaderManager != null) {
								mBluetoothReaderManager.detectReader(gatt, mGattCallback);

							}

						} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
							// With the reader cleared, every command helper refuses further calls
							// until another reader is detected.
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
	
		// Initialize reader manager.
		mBluetoothReaderManager = new BluetoothReaderManager();
		// The manager is created before connectReader is called below, so it is already set when a
		// connected state is reported.
		mBluetoothReaderManager.setOnReaderDetectionListener(new BluetoothReaderManager.OnReaderDetectionListener() {
			@Override
			public void onReaderDetection(BluetoothReader reader) {

				// Only the two supported reader types continue. Any other type is disconnected,
				// and the method returns before the reader field is set.
				if (reader instanceof Acr3901us1Reader) {
					Log.v(TAG, "On Acr3901us1Reader Detected.");
				} 
				else if (reader instanceof Acr1255uj1Reader) {
					Log.v(TAG, "On Acr1255uj1Reader Detected.");
				} 
				else {

					// Unsupported reader type
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(BLEreaderActivity.this,
									"The device is not supported!", Toast.LENGTH_SHORT).show();
							// disconnectReader sets DISCONNECTING when a GATT client exists. The
							// next line then forces the state to DISCONNECTED.
							Log.v(TAG, "Disconnect reader!!!");
							disconnectReader();
							updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
						}
					});
					return;
				}
				
				// The stage is reset to the first one so the >= guards in the authentication and
				// polling callbacks run again for this reader.
				mBluetoothReader = reader;
				mReaderState = STATE_NOT_AUTHENTICATED;
				// Listeners are registered before activateReader starts bonding or notification
				// setup, because those completions drive authentication.
				setListener(mBluetoothReader);
				activateReader(mBluetoothReader);
				
				// Set master key according to type of reader
				if (mBluetoothReader instanceof Acr3901us1Reader) {
					mMasterKey = DEFAULT_3901_MASTER_KEY;
				}
				else if (mBluetoothReader instanceof Acr1255uj1Reader) {
					try {
						mMasterKey = Utils.toHexString(DEFAULT_1255_MASTER_KEY.getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});	

		// Starts the first connection. The rest of the setup is driven by the callbacks registered
		// above.
		connectReader();

		// Prevent soft keyboard from displaying if an EditText takes focused
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }
	

	private void findUiViews() {
		mTxtResponse = (TextView) findViewById(R.id.textView_CardReaderResult);
	}


	/**
	 * The listeners are set on the mBluetoothReader field, so the field must already hold the
	 * detected reader when this runs.
	 */
	private void setListener(BluetoothReader reader) {
	
		// Card status change listener (absent or present)
		mBluetoothReader.setOnCardStatusChangeListener(new BluetoothReader.OnCardStatusChangeListener() {
			@Override
			public void onCardStatusChange(BluetoothReader bluetoothReader, final int status) {
				Log.i(TAG, "mCardStatusListener status card: " + status);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mTxtResponse.setText(getCardStatusString(status));
						// A change from any status other than present to present starts the serial
						// read. Repeated present reports do nothing.
						if (mCardState != BluetoothReader.CARD_STATUS_PRESENT
								&& status == BluetoothReader.CARD_STATUS_PRESENT) {
							readCardSerialNum();
						}
						// Only a change from present to absent finishes the activity. An absent
						// report after the initial unknown status does not.
						if (mCardState == BluetoothReader.CARD_STATUS_PRESENT
								&& status == BluetoothReader.CARD_STATUS_ABSENT) {
							finishCardReader();						
						}						
						// The status is stored last, so both checks above compare against the
						// previous status.
						mCardState = status;
					}
				});
			}
		});
	
		// Set listener for authentication complete
		mBluetoothReader.setOnAuthenticationCompleteListener(new BluetoothReader.OnAuthenticationCompleteListener() {
			@Override
			public void onAuthenticationComplete(BluetoothReader bluetoothReader, final int errorCode) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (errorCode == BluetoothReader.ERROR_SUCCESS) {
					
							mTxtResponse.setText(getString(R.string.reader_authenticate_success));
						
							// Store device address in pref for auto connect
							PrefManager.setStringPreference(ApplicationContext.getContext(),
								Config.PREF_BLE_DEVICE_ADDR, mDeviceAddress);
						
							// Return the result and finish activity when started for pairing
							// When started with the "requestCode" extra set to REQ_BLE_PAIR_DEVICE, only
							// authentication is wanted. The address is saved and the activity ends
							// without polling.
							if ( getIntent().getIntExtra("requestCode",-1) == Config.REQ_BLE_PAIR_DEVICE ) {
								setResult(Activity.RESULT_OK);
								finish();
								return;
							}
						
							// Stops a repeated success callback from starting polling a second
							// time for the same reader.
							if (mReaderState >= STATE_AUTHENTICATED) {
								return;
							}
							mReaderState = STATE_AUTHENTICATED;
						
							// Auto-polling
							startPolling(new BluetoothReader.OnEscapeResponseAvailableListener() {
								@Override
								public void onEscapeResponseAvailable(BluetoothReader bluetoothReader,
										final byte[] response, final int errorCode) {
									Log.d(TAG, "onEscapeResponseAvailable: " + getResponseString(response, errorCode));
									// After a failed reply the stage stays at AUTHENTICATED, and
									// the card is not powered on.
									if (errorCode != BluetoothReader.ERROR_SUCCESS) {
										return;
									}

									// Only the first successful escape reply powers on the card.
									// Later replies on this listener are ignored.
									if (mReaderState >= STATE_POLLING) {
										return;
									}
									mReaderState = STATE_POLLING;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											powerOnCard();
										}
									});
								}
							});
						} else {
							mTxtResponse.setText(getString(R.string.reader_authenticate_failure));
						}
					}
				});
			}
		});

	
		// Set listener for ATR availability
		mBluetoothReader.setOnAtrAvailableListener(new BluetoothReader.OnAtrAvailableListener() {
			@Override
			public void onAtrAvailable(BluetoothReader bluetoothReader, byte[] atr, final int errorCode) {
				// A null ATR is treated as a failure and logged by its error code, otherwise the
				// ATR bytes are logged as hex.
				if (atr == null) {
					Log.d(TAG,"setOnAtrAvailableListener err: "+getErrorString(errorCode));
				} 
				else {
					Log.d(TAG,"setOnAtrAvailableListener atr= "+Utils.toHexString(atr));
				}
			}
		});
	
		// Set listener for card power off command response
		mBluetoothReader.setOnCardPowerOffCompleteListener(new BluetoothReader.OnCardPowerOffCompleteListener() {
			@Override
			public void onCardPowerOffComplete(BluetoothReader bluetoothReader, final int errorCode) {
				Log.d(TAG,"onCardPowerOffComplete: "+getErrorString(errorCode));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		});
	
		// Battery level notifications exist only on this reader type, hence the type check before
		// the cast.
		if (mBluetoothReader instanceof Acr1255uj1Reader) {
			((Acr1255uj1Reader) mBluetoothReader)
					.setOnBatteryLevelAvailableListener(new Acr1255uj1Reader.OnBatteryLevelAvailableListener() {
						@Override
						public void onBatteryLevelAvailable(BluetoothReader bluetoothReader,
								final int batteryLevel, int status) {
							Log.i(TAG, "mBatteryLevelListener data: " + batteryLevel);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
								}
							});
						}
					});
		}
	
		// Set listener for card status command response
		mBluetoothReader.setOnCardStatusAvailableListener(new BluetoothReader.OnCardStatusAvailableListener() {
			@Override
			public void onCardStatusAvailable(BluetoothReader bluetoothReader,
					final int cardStatus, final int errorCode) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (errorCode != BluetoothReader.ERROR_SUCCESS) {
							Log.i(TAG, "onCardStatusAvailable err: " + getErrorString(errorCode));
						} else {
							Log.i(TAG, "onCardStatusAvailable status: " + getCardStatusString(cardStatus));
						}
					}
				});
			}
		});
	
		// Set listener for enable notification completed; authenticates once notifications are on
		mBluetoothReader.setOnEnableNotificationCompleteListener(new BluetoothReader.OnEnableNotificationCompleteListener() {
				@Override
				public void onEnableNotificationComplete(BluetoothReader bluetoothReader, final int result) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Authentication starts only once notifications are enabled. On
							// failure the setup chain stops here with a toast.
							if (result != BluetoothGatt.GATT_SUCCESS) {
								Toast.makeText(BLEreaderActivity.this,
										"The device is unable to set notification!", Toast.LENGTH_SHORT).show();
							} else {
								Log.d(TAG, "The device is ready to use!");
								authenticate();
							}
						}
					});
				}
			});
	}
	
	
	/**
	 * Called when the card is removed. Both branches report RESULT_OK, so the caller tells success
	 * apart by whether the serial extra is present.
	 */
	private void finishCardReader() {	
		// Return finishing result Intent. The Intent will passed back to the class that started BLEreaderActivity
		Intent i = new Intent();
		if (mCardSerialNum != null) {
			i.putExtra(EXTRAS_CARD_SERIAL_NUM, mCardSerialNum);
			setResult(RESULT_OK, i);
			finish();
		}
		else {
			// finish current activity and return intent without a serial number
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	/**
	 * Parses mMasterKey into bytes and asks the reader to authenticate, and the outcome arrives in
	 * the authentication-complete listener. When parsing yields null or no bytes, only a log line
	 * is written and no authentication is requested.
	 */
	private void authenticate() {
		if (mBluetoothReader == null) {
			showMessage(getString(R.string.card_reader_not_ready));
			return;
		}


		// Transform master key to byte array
		byte[] masterKey = Utils.getTextinHexBytes(mMasterKey);
		if (masterKey != null && masterKey.length > 0) {
			boolean result = mBluetoothReader.authenticate(masterKey);

			// A false return is shown to the user as "reader not ready". A true return only shows
			// that authentication is in progress.
			if (!result) {
				showMessage(getString(R.string.card_reader_not_ready));
			} else {
				showMessage(getString(R.string.reader_authenticating));
				Log.i(TAG, "Authenticating...");
			}

		} else {
			Log.i(TAG, "authenticate: Character format error!");
		}		
	}
	
	private void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns true once the start command has been handed to the reader. The reader's reply goes
	 * to the given listener, not to this return value.
	 */
	private boolean startPolling(BluetoothReader.OnEscapeResponseAvailableListener listener) {
		if (mBluetoothReader == null) {
			Log.i(TAG, getString(R.string.card_reader_not_ready));
			return false;
		}
		mBluetoothReader.setOnEscapeResponseAvailableListener(listener);
		boolean result = mBluetoothReader.transmitEscapeCommand(AUTO_POLLING_START);
		if (!result) {
			Log.i(TAG, getString(R.string.card_reader_not_ready));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Called from onDestroy. Returns false when no reader is detected or the send returns false,
	 * and logs "reader not ready" in both cases.
	 */
	private boolean stopPolling() {
		if (mBluetoothReader == null) {
			Log.i(TAG, getString(R.string.card_reader_not_ready));
			return false;
		}
		boolean result = mBluetoothReader.transmitEscapeCommand(AUTO_POLLING_STOP);
		if (!result) {
			Log.i(TAG, getString(R.string.card_reader_not_ready));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Called once the first successful polling reply arrives. Returns false, with a log line, when
	 * no reader is detected or the library call returns false.
	 */
	private boolean powerOnCard() {
		if (mBluetoothReader == null) {
			Log.i(TAG, getString(R.string.card_reader_not_ready));
			return false;
		}
		boolean result = mBluetoothReader.powerOnCard();
		if (!result) {
			Log.i(TAG, getString(R.string.card_reader_not_ready));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Called from onDestroy before polling is stopped. It follows the same false-and-log pattern
	 * as powerOnCard.
	 */
	private boolean powerOffCard() {
		if (mBluetoothReader == null) {
			Log.i(TAG, getString(R.string.card_reader_not_ready));
			return false;
		}
		boolean result = mBluetoothReader.powerOffCard();
		if (!result) {
			Log.i(TAG, getString(R.string.card_reader_not_ready));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Installs the reply listener before sending. Because the listener is replaced on each call,
	 * only the listener of the latest call receives replies. Text that does not parse to any bytes
	 * is logged and not sent.
	 */
	private boolean transmitApdu(String commandString, BluetoothReader.OnResponseApduAvailableListener listener) {
		if (mBluetoothReader == null) {
			Log.d(TAG, getString(R.string.card_reader_not_ready));
			return false;
		}
		mBluetoothReader.setOnResponseApduAvailableListener(listener);
		byte[] command = Utils.getTextinHexBytes(commandString);
		if (command != null && command.length > 0) {
			boolean result = mBluetoothReader.transmitApdu(command);
			if (!result) {
				Log.d(TAG,"transmitApdu: "+ getString(R.string.card_reader_not_ready));
				return false;
			} else { return true; }
		} else {
			Log.d(TAG,"transmitApdu: Character format error!");
			return false;
		}
	}

	/**
	 * Unlike transmitApdu, this sets no reply listener and returns nothing. Failures are only
	 * logged.
	 */
	private void transmitEscape( String commandString ) {
		if (mBluetoothReader == null) {
			Log.d(TAG,getString(R.string.card_reader_not_ready));
			return;
		}
		byte[] command = Utils.getTextinHexBytes(commandString);
		if (command != null && command.length > 0) {
			boolean result = mBluetoothReader.transmitEscapeCommand(command);
			if (!result) {
				Log.d(TAG,"transmitEscape: "+getString(R.string.card_reader_not_ready));
			}
		}
		else {
			Log.d(TAG,"transmitEscape: Character format error!");
		}
	}

	/**
	 * Only an Acr1255uj1Reader supports this call, and other readers return silently. The level
	 * arrives in the battery listener set in setListener.
	 */
	private void getBatteryLevel() {
		if (mBluetoothReader == null) {
			Log.d(TAG,getString(R.string.card_reader_not_ready));
			return;
		}
		else if (!(mBluetoothReader instanceof Acr1255uj1Reader))
			return;
			
		boolean result = ((Acr1255uj1Reader) mBluetoothReader).getBatteryLevel();
		if (!result) {
			Log.d(TAG,getString(R.string.card_reader_not_ready));
		}
	}

	/**
	 * Only an Acr3901us1Reader supports this call. Any other reader type returns silently.
	 */
	private void getBatteryStatus() {
		if (mBluetoothReader == null) {
			Log.d(TAG,getString(R.string.card_reader_not_ready));
			return;
		}
		else if (!(mBluetoothReader instanceof Acr3901us1Reader))
			return;
		
		boolean result = ((Acr3901us1Reader) mBluetoothReader).getBatteryStatus();
		if (!result) {
			Log.d(TAG,getString(R.string.card_reader_not_ready));
		}
	}

	/**
	 * The status arrives in the card-status-available listener, which only logs it.
	 */
	private void getCardStatus() {
		if (mBluetoothReader == null) {
			Log.i(TAG, getString(R.string.card_reader_not_ready));
			return;
		}
		boolean result = mBluetoothReader.getCardStatus();
		if (!result) {
			Log.i(TAG, getString(R.string.card_reader_not_ready));
		}
	}

	/**
	 * The two reader types start differently. The 3901 begins bonding, and the bond receiver
	 * enables notifications once it is bonded, while the 1255 enables notifications at once. Both
	 * paths end in the notification-complete listener, which authenticates.
	 */
	private void activateReader(BluetoothReader bluetoothReader) {
		if (bluetoothReader == null) {
			return;
		}

		if (bluetoothReader instanceof Acr3901us1Reader) {
			((Acr3901us1Reader) mBluetoothReader).startBonding();
		} else if (mBluetoothReader instanceof Acr1255uj1Reader) {
			mBluetoothReader.enableNotification(true);
		}

	}

	/**
	 * Any previous serial is cleared first, so a failed reply or the skipped status reply leaves
	 * it null, and finishCardReader then returns no serial.
	 */
	private void readCardSerialNum() {
		mCardSerialNum = null;
		
		// Transmit first APDU sequence
		transmitApdu(APDU_COMMAND_SERIAL_NUM, new BluetoothReader.OnResponseApduAvailableListener() {
			@Override
			public void onResponseApduAvailable(BluetoothReader bluetoothReader,
					final byte[] apdu, final int errorCode) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A failed reply changes neither the text view nor the serial.
						if (errorCode == BluetoothReader.ERROR_SUCCESS) {
							String apduString = Utils.toHexString(apdu);
							mTxtResponse.setText(getResponseString(apdu, errorCode));	
							Log.d(TAG,"onResponseApduAvailable apdu = " + apduString);
							
							// Skip the error status response
							if (apduString != null && apduString.trim().equals(APDU_COMMAND_SERIAL_NUM_ERRCODE))
								return;
							else 
							{    
								mCardSerialNum = apduString.trim();
							}
						}
					}
				});
			}
		});
	}
	
	
    /**
     * The bond receiver is registered here and unregistered in onPause, so bond changes are seen
     * only while the activity is in the foreground. A progress dialog left over from bonding is
     * dismissed when the activity resumes.
     */
    @Override
    protected void onResume() {
        Log.i(TAG,"onResume()");
    	super.onResume(); 
        
        // Register for system Bluetooth events
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(mBroadcastReceiver, filter);
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
        }

    }
    
    @Override
    protected void onPause() {
    	Log.i(TAG,"onPause()");
    	super.onPause(); 

        // Unregister for system Bluetooth events
		unregisterReceiver(mBroadcastReceiver);
    }
    
    @Override
    protected void onStop() {
    	Log.i(TAG,"onStop()");
    	super.onStop(); 
    }

    /**
     * Power-off and stop-polling are tried first while the link may still be up. Any exception is
     * ignored so that disconnectReader still runs.
     */
    @Override
    protected void onDestroy() {
    	Log.i(TAG,"onDestroy()"); 
    	super.onDestroy();    	    	
    	try  {
        	powerOffCard();    		
        	stopPolling();
    	} catch (Exception e) {
    		// ignored
    	}        
    	disconnectReader();
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
	}

	
	// Action bar 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from mConnectState. updateConnectionState calls
        // invalidateOptionsMenu, so this runs again after every state change.
        getMenuInflater().inflate(R.menu.reader, menu);

		if (mConnectState == BluetoothProfile.STATE_CONNECTED) {
			menu.findItem(R.id.menu_connect).setVisible(false);
			menu.findItem(R.id.menu_connecting).setVisible(false);
			menu.findItem(R.id.menu_disconnect).setVisible(true);
		} else if (mConnectState == BluetoothProfile.STATE_CONNECTING) {
			menu.findItem(R.id.menu_connect).setVisible(false);
			menu.findItem(R.id.menu_connecting).setVisible(true);
			menu.findItem(R.id.menu_disconnect).setVisible(false);
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			// While connecting, the refresh item shows an indeterminate progress view.
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		} else {
			menu.findItem(R.id.menu_connect).setVisible(true);
			menu.findItem(R.id.menu_connecting).setVisible(false);
			menu.findItem(R.id.menu_disconnect).setVisible(false);
		}
		
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

		switch (id) {
			case R.id.menu_connect:
				Log.v(TAG, "Start to connect!!!");
				connectReader();
				return true;
	
			case R.id.menu_disconnect:
			// The connecting item also acts as cancel: choosing it disconnects the pending
			// attempt.
			case R.id.menu_connecting:
				Log.v(TAG, "Start to disconnect!!!");
				disconnectReader();
				return true;
	
			case android.R.id.home:
				onBackPressed();
				return true;
		}

        return super.onOptionsItemSelected(item);
    }	    
    
    /**
     * Sets DISCONNECTED and returns false when Bluetooth is unavailable. It returns false without
     * changing the state when the address is missing or the device lookup fails. On success it
     * returns true before any connection result is known.
     */
    private boolean connectReader() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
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

		// Previously connected device
		if (mBluetoothGatt != null) {
			Log.i(TAG, "Clear old GATT connection");
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		} 

		// Empty device address
		if (mDeviceAddress == null) {
			Log.w(TAG, "Device address empty. Unable to connect.");
			return false;
		}

		// Connect to the device
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
		if (device == null) {
			Log.w(TAG, "Device not found. Unable to connect.");
			return false;
		}
		// The state is set to connecting before the call. The callback later moves it to connected,
		// or to disconnected on failure. autoConnect is false, so this is a direct connection attempt.
		updateConnectionState(BluetoothProfile.STATE_CONNECTING);
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);

		return true;
	}
    
	private void disconnectReader() {
		// With no GATT client there is nothing to disconnect, so the state is simply set to
		// disconnected.
		if (mBluetoothGatt == null) {
			updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
			return;
		}

		// This only starts the disconnect. close() and clearing the reader happen in the callback
		// when the disconnected state arrives.
		updateConnectionState(BluetoothProfile.STATE_DISCONNECTING);
		mBluetoothGatt.disconnect();
	}

	/**
	 * For example, 57 gives "57%", while -1 or 101 give "Unknown.".
	 */
	private String getBatteryLevelString(int batteryLevel) {
		if (batteryLevel >= 0 && batteryLevel <= 100) {
			return String.valueOf(batteryLevel) + "%";
		} else {
			return "Unknown.";
		}
	}
	/**
	 * Maps reader status codes to text: absent, present, powered, power saving. Anything else
	 * counts as unknown.
	 */
	public static String getCardStatusString(int cardStatus) {
		if (cardStatus == BluetoothReader.CARD_STATUS_ABSENT) {
			return ApplicationContext.getContext().getString(R.string.card_absent);
		}
		else if (cardStatus == BluetoothReader.CARD_STATUS_PRESENT) {
			return ApplicationContext.getContext().getString(R.string.card_present);
		}
		else if (cardStatus == BluetoothReader.CARD_STATUS_POWERED) {
			return ApplicationContext.getContext().getString(R.string.card_powered);
		}
		else if (cardStatus == BluetoothReader.CARD_STATUS_POWER_SAVING_MODE) {
			return ApplicationContext.getContext().getString(R.string.card_power_safe);
		}
		else {
			return "The card status is unknown.";
		}
	}
	/**
	 * For example, a successful reply gives its bytes as hex text, a success with a null or empty
	 * reply gives an empty string, and a failure gives the message from getErrorString.
	 */
	public static String getResponseString(byte[] response, int errorCode) {
		if (errorCode == BluetoothReader.ERROR_SUCCESS) {
			if (response != null && response.length > 0) {
				return Utils.toHexString(response);
			} else {
				return "";
			}
		} else {
			return getErrorString(errorCode);
		}
	}
	
	/**
	 * Every assignment to mConnectState after initialisation goes through here, and each one also
	 * refreshes the action bar menu.
	 */
	private void updateConnectionState(int state) {
		mConnectState = state;
		invalidateOptionsMenu();
	}
	
	/**
	 * For example, 0 gives "No battery.", 254 gives full, 255 gives USB plugged, and any other
	 * value, such as 50, reads as low.
	 */
	private String getBatteryStatusString(int batteryStatus) {
		if (batteryStatus == 0) {
			return "No battery.";
		} else if (batteryStatus == 254) {
			return "The battery is full.";
		} else if (batteryStatus == 255) {
			return "The USB is plugged.";
		} else {
			return "The battery is low.";
		}
	}
	
    /**
     * Acts only while an Acr3901us1Reader is detected, so bond changes before detection or for
     * other reader types are ignored. It reads the bond state of the device at mDeviceAddress, not
     * of the device in the broadcast.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!(mBluetoothReader instanceof Acr3901us1Reader))
				return;
			
			// Bond state changed
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				Log.i(TAG, "ACTION_BOND_STATE_CHANGED");

				if (mBluetoothReaderManager == null) {
					Log.w(TAG, "Unable to initialize BluetoothReaderManager.");
					return;
				}

				BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				if (bluetoothManager == null) {
					Log.w(TAG, "Unable to initialize BluetoothManager.");
					return;
				}

				BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
				if (bluetoothAdapter == null) {
					Log.w(TAG, "Unable to initialize BluetoothAdapter.");
					return;
				}

				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
				if (device == null) {
					return;
				}
				final int bondstate = device.getBondState();
				Log.i(TAG, "BroadcastReceiver - getBondState. state = "
						+ getBondingStatusString(bondstate));

				// Enable notification after bonded
				if (bondstate == BluetoothDevice.BOND_BONDED && mBluetoothReader != null) {
					// Bonded is the point where the 3901 path joins the 1255 path by enabling
					// notifications.
					mBluetoothReader.enableNotification(true);
				}
				// A new dialog is shown for each bonding broadcast. Any other bond state dismisses
				// the current one.
				if (bondstate == BluetoothDevice.BOND_BONDING) {
					mProgressDialog = ProgressDialog.show(
					context, 
					"ACR3901U-S1", 
					"Bonding...");
				} else {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}					
				}
				
				runOnUiThread(new Runnable() {
					public void run() {
						mTxtResponse.setText(getBondingStatusString(bondstate));
					}
				});
			}
		}
	};	
	
	
	
	/**
	 * Maps the three bond states to text. Any other value gives "BOND UNKNOWN.".
	 */
	public static String getBondingStatusString(int bondStatus) {
		String bondStatusString = "";
		switch (bondStatus) {
		case BluetoothDevice.BOND_BONDED:
			bondStatusString = ("BOND BONDED");
			break;
		case BluetoothDevice.BOND_NONE:
			bondStatusString = ("BOND NONE");
			break;
		case BluetoothDevice.BOND_BONDING:
			bondStatusString = ("BOND BONDING");
			break;
		default:
			bondStatusString = ("BOND UNKNOWN.");
		}
		return bondStatusString;
	}

	/**
	 * Maps numeric error codes to messages. Code 0 gives an empty string and unlisted codes give
	 * "Unknown error.". For example, 1002 gives "Timeout." and 8 gives "Authentication is
	 * failed.".
	 */
	public static String getErrorString(int errorCode) {
		if (errorCode == 0) {
			return "";
		} else if (errorCode == 1) {
			return "The checksum is invalid.";
		} else if (errorCode == 2) {
			return "The data length is invalid.";
		} else if (errorCode == 3) {
			return "The command is invalid.";
		} else if (errorCode == 4) {
			return "The command ID is unknown.";
		} else if (errorCode == 5) {
			return "The card operation failed.";
		} else if (errorCode == 6) {
			return "Authentication is required.";
		} else if (errorCode == 7) {
			return "The battery is low.";
		} else if (errorCode == 1000) {
			return "Error characteristic is not found.";
		} else if (errorCode == 1001) {
			return "Write command to reader is failed.";
		} else if (errorCode == 1002) {
			return "Timeout.";
		} else if (errorCode == 8) {
			return "Authentication is failed.";
		} else if (errorCode == 1005) {
			return "Undefined error.";
		} else if (errorCode == 1006) {
			return "Received data error.";
		} else {
			return "Unknown error.";
		}
	}
	
    
}
