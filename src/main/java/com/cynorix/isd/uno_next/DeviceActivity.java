/*
 * Drives the screens for one BLE device, named by the address in the launching intent. It binds
 * BleDeviceService, looks the device up in init, connects, and swaps page fragments in one
 * container as the user moves between them. Each page has a polling Runnable on mHandler that
 * sends one request per tick and re-posts itself. The connection callbacks in stateListener and
 * the response callbacks in deviceListener pick the next runnable by comparing each page with
 * mCurrentFragment. bGetDeviceInfo and bGetSensorStatus gate the polls, so device info is read
 * before any status request. A sensor firmware update sends the chosen file in 200-byte chunks,
 * and each next chunk waits for the device's acknowledgement in mDfuCallback.
 */
package com.cynorix.isd.uno_next;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.cynorix.isd.uno_next.adapter.CalibrationItem;
import com.cynorix.isd.uno_next.adapter.EngMoideItemAdapter;
import com.cynorix.isd.uno_next.adapter.MqttBrokerItem;
import com.cynorix.isd.uno_next.ble.BleDevice;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity for one BLE device. Polling is done by Handler runnables that re-post themselves; each
 * clears pending BLE runnables first, so only one poll loop runs at a time.
 *
 * Hosts the per-device screens as fragments in R.id.fragment_container. It binds BleDeviceService
 * and runs the device polling runnables on mHandler. mCurrentFragment is the one fragment on
 * screen, or null after a hide.
 */
public class DeviceActivity extends AppCompatActivity {

    public static final String TAG = DeviceActivity.class.getName();

    /**
     * Intent extra keys read in onCreate. Only EXTRA_DEVICE_ADDRESS is required: without it the
     * activity finishes before any layout is set.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRA_SHOW_BINDING = "SHOW_BINDING";
    public static final String EXTRA_START_MODE = "START_MODE";
    public static final String EXTRA_IS_ENGINEERING_MODE = "IS_ENGINEERING_MOD";

    /**
     * Accepted values of EXTRA_START_MODE. onCreate maps them to START_BIND, START_ERV or
     * START_WIFI, and any other value, or none, to START_SENSOR.
     */
    public static final String START_MODE_BIND = "BIND";
    public static final String START_MODE_ERV = "ERV";
    public static final String START_MODE_WIFI = "WIFI";

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult. FILE_SELECT_CODE
     * (0) is the fourth code and is handled in the same switch.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_LOCATION_ENABLE_CODE = 2;
    private static final int REQUEST_FW_DFU = 3;


    /**
     * Page codes kept in mStartMode and in onCreate's local start_mode. FRAGMENT_NONE (-1) and
     * FRAGMENT_ENG (4) use the same numbering, so one int can hold a launch mode, a restored page
     * or "nothing saved".
     */
    private static final int START_SENSOR = 0;
    private static final int START_BIND = 1;
    private static final int START_WIFI = 2;
    private static final int START_ERV = 3;
    /**
     * Request code for the document picker in showSensorDfuFileChooser. It shares the value 0 with
     * START_SENSOR, but the two are never compared with each other.
     */
    private static final int FILE_SELECT_CODE = 0;
    private static final int FRAGMENT_NONE = -1;
    private static final int FRAGMENT_ENG = 4;
    /**
     * Bundle key and values written by onSaveInstanceState and read back in onCreate. The ERV and
     * Wi-Fi pages are saved under the literal strings "ERV" and "WIFI" rather than constants, and
     * both ends must use the same strings.
     */
    public static final String FRAGMENT = "Fragment";
    public static final String FRAGMENT_SENSOR = "SENSOR";
    public static final String FRAGMENT_ENGINEER = "ENGINEER";

    /**
     * Poll intervals in milliseconds for postDelayed: the sensor page every 5000, the ERV pages
     * every 1000, and the settings page every 1500.
     */
    private static final int SENSOR_UPDATE_TIME = 5000;
    private static final int ERV_UPDATE_TIME = 1000;
    private static final int LIGHT_STATUS_DELAY = 1500;
    /**
     * After a successful Wi-Fi setup response, the first status poll waits 1000 ms and later ones
     * wait 2000 ms. The scan page polls every 5000 ms. wifi_status_timer holds whichever interval
     * applies.
     */
    private static final int WIFI_SETTING_STATUS_DELAY = 2000;
    private static final int WIFI_SETTING_STATUS_1st_DELAY = 1000;
    private static final int WIFI_SCAN_STATUS_DELAY = 5000;
    /**
     * Re-post intervals for the calibration and engineering-mode pollers. onDeviceInfoUpdate and
     * onControlModeResponse also use ENGMODE_STATUS_DELAY to schedule the next engineering poll.
     */
    private static final int CALIBRATION_STATUS_DELAY = 5000;
    private static final int ENGMODE_STATUS_DELAY = 5000;
    /**
     * Timeouts in milliseconds handed to EngModeFragment's send methods together with a runnable
     * that the fragment runs when no response arrives in time.
     */
    private static final int ENG_TEMP_DEGREE_UNIT_TIMER=5000;
    private static final int ENG_CONTROL_MODE_TIMER=10000;
    private static final int ENG_ERV_FILTER_RESET_TIMER=5000;
    private static final int ENG_BAUD_RATE_RESET_TIMER = 10000;
    private static final int ENG_WIFI_DFU_TIMER = 10000;
    private static final int MQTT_BROKER_STATUS_DELAY = 5000;
    private static final int DIALOG_TIMEOUT_TIMER = 10000;
    private static final int DIALOG_DONE_TIME = 3000;

    private static final int SPEED_LEVEL_MORE = 4;


    /**
     * Unit codes 0 for Celsius and 1 for Fahrenheit. They match the value byte this class passes
     * to sendTempDegreeUnitRequest.
     */
    public static final int TEMP_UNIT_IN_C = 0;
    public static final int TEMP_UNIT_IN_F = 1;

    private static final int SPEED_LEVEL_HIGH_IDX = 1;

    /**
     * Choices in showDfuModelSelectDialog. The chosen index is compared with MODEL_IDX_R and
     * MODEL_IDX_B to pick a firmware file-name prefix, and any other index, which is the W model,
     * gets the FL prefix.
     */
    private static final CharSequence [] model_items = { "UNO-**R (E.g. UNO-6SR)", "UNO-**W (E.g. UNO-9SW)", "UNO-**B (E.g. UNO-7TB)"};
    private static final int MODEL_IDX_R = 0;
    private static final int MODEL_IDX_W = 1;
    private static final int MODEL_IDX_B = 2;

    /**
     * Maximum bytes per DFU chunk. sendDfuPacket passes the chunk length as (byte) readLen, so a
     * full chunk of 200 goes out as the byte 0xC8, and a size above 255 would wrap.
     */
    private static final int BUFFER_SIZE = 200;

    /**
     * Prefixes and suffix for the firmware file names that are shown to the user and passed to
     * FwDfuActivity. The sensor prefix also appears literally in checkSensorFile's pattern, so the
     * two must change together.
     */
    private static final String FILE_NAME_FW_BA_START = "UNOBSB_";
    private static final String FILE_NAME_FW_FL_START = "UNOBFL_";
    private static final String FILE_NAME_FW_SN_START = "UNOBSN_";
    private static final String FILE_NAME_SENSOR_START = "UNOSNR_";
    private static final String FILE_NAME_FW_END = "_b01_app.zip";

    /**
     * Static counter that gives each activity instance its own id for log lines. onCreate copies
     * it into id and increments it.
     */
    static int next_id = 0;

    /**
     * Largest sensor DFU file handleDfu accepts: 150 * 1024 = 153600 bytes. A file of 160000 bytes
     * is refused with a toast.
     */
    private static final long MAX_FILE_SIZE = (150*1024);

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy. Almost every
     * path that sends a request checks it for null first.
     */
    private BleDeviceService mBleDeviceService;
    private BleDevice mBleDevice;
    /**
     * True from the moment the sensor-DFU picker is launched until resetDfuStatus. While it is
     * set, onPause and onDestroy keep the connection, stateListener starts no poll, and a
     * reconnect resumes the transfer.
     */
    private boolean isDfuStart;

    private ProgressDialog mDialog;

    /**
     * Address from the intent, used by init to find the BleDevice. onDestroy unbinds the service
     * only when it is non-null, because onCreate binds only after finding an address.
     */
    private String mDeviceAddress;
    /**
     * Page the activity was launched for. It decides where bindDone goes, and whether going back
     * from a Wi-Fi page returns to the sensor page or closes the activity.
     */
    private int mStartMode;

    /**
     * Set once a device-info reply carries a non-empty serial number, and cleared on each connect.
     * Until it is set, every poller sends getDeviceInfo instead of its own request.
     */
    private boolean bGetDeviceInfo;
    /**
     * Set by the first sensor status that arrives after device info, and cleared on each connect.
     * ErvUpdaterRunnable uses it to read sensor status once before it moves on to ERV status.
     */
    private boolean bGetSensorStatus;

    private TextView mTitleView;
    private TextView mHeaterTab;
    private TextView mIaqTab;
    private TextView mErvTab;
    /**
     * Clickable container of the ERV tab. Its background shows the selection, while mErvTab is the
     * label whose text and colour change.
     */
    private View mErvTabGroup;
    private View mTab;

    // fragment
    private SensorFragment sensorFragment;
    /**
     * Each page fragment is created once by its create method and then reused. The show methods
     * compare it with mCurrentFragment to choose between show() and replace(), and the callbacks
     * compare it the same way to find the page on screen.
     */
    private WifiSettingFragment wifiSettingFragment;
    private WifiScanFragment wifiScanFragment;
    private BindFragment bindFragment;
    private SettingFragment settingFragment;
    private CalibrationFragment calibrationFragment;
    private LineChartFragment lineChartFragment;
    private ErvControlFragment ervControlFragment;
    private ErvErrorFragment ervErrorFragment;
    private EngModeFragment engModeFragment;
    private ErvThresholdFragment ervThresholdFragment;

    private MqttBrokerSettingFragment mqttBrokerSettingFragment;

    private boolean hasErrorErv;
    /**
     * Set when FwDfuActivity is launched, so that the onPause that follows keeps the BLE
     * connection. onResume clears it.
     */
    private boolean isFwDfuActivity;
    /**
     * Bound state worked out in init. Engineering mode treats an unbound device as bound.
     */
    private boolean isBind;
    private ImageView mErvErrorIcon;
    private ImageView mReloadIcon;
    /**
     * Starts at the unknown model, so the first checkErvTab that sees a known model id sets the
     * tab label. After that the label changes only when the id changes.
     */
    private int erv_model_id = BleDevice.ERV_MODEL_UNKNOWN;
    /**
     * Set first thing in onPause and cleared in onResume. The runnables and most callbacks check
     * it and send nothing while the activity is in the background.
     */
    private boolean bPause;
    ArrayAdapter<String> speedLevelAdapter;

    /**
     * Created once by checkTabVisible and reused. onPause dismisses it and drops the reference.
     */
    private AlertDialog mNoErvDialog;
    private AlertDialog mTempUnitDialog;
    /**
     * The one page fragment on screen. Every routing decision compares fragments with it by
     * identity.
     */
    private Fragment mCurrentFragment;
    private int ervCount;
    private AlertDialog mLocationAlertDialog = null;
    /**
     * Records whether mLocationSettingReceiver is registered, so onPause unregisters it only once.
     * Unregistering a receiver that is not registered throws.
     */
    private boolean bRegisterLocation = false;

    /**
     * Watches for location-mode changes while the activity is resumed, and shows the blocking
     * location alert as soon as location is switched off.
     */
    private final BroadcastReceiver mLocationSettingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // This lock is the receiver object itself, not the activity, so it does not serialize
            // with the code that locks DeviceActivity.this.
            synchronized (this) {
                if (intent.getAction().equals(LocationManager.MODE_CHANGED_ACTION)) {
                    Log.d(TAG, "Location Changed");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A missing setting defaults to LOCATION_MODE_OFF, so an unreadable
                            // mode counts as off and also shows the alert.
                            int mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                            if (mode == Settings.Secure.LOCATION_MODE_OFF) {
                                showLocationAlertDialog();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Re-post interval of WifiStatusRunnable: WIFI_SCAN_STATUS_DELAY on the scan page, and
     * WIFI_SETTING_STATUS_DELAY while a setup result is awaited. Every path that starts the scan
     * poll resets it to the scan value first.
     */
    private int wifi_status_timer = WIFI_SCAN_STATUS_DELAY;

    /**
     * Read from the intent. Together with the device's engineering-mode flag it selects the
     * boot-mode page and lets an unbound device be polled.
     */
    private boolean isEngineerMode = false;

    // GATT service & characteristic
    BluetoothGatt mGatt;
    /**
     * Link handles, set only by a connected event for this device with all three non-null, and
     * cleared on Bluetooth off or a disconnect. Every service request receives them, and their
     * presence is what counts as connected.
     */
    BluetoothGattCharacteristic mTx;
    BluetoothGattCharacteristic mRx;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Open descriptor of the chosen DFU file. inputStream reads the file, and outputStream writes
     * each chunk into a cache file.
     */
    private ParcelFileDescriptor pfd = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private Uri mDfuUri;
    /**
     * Size of the DFU file from the descriptor. Together with writeSize it decides START, CONTINUE
     * and END, and it is the total shown in the progress dialog.
     */
    private long file_size = 0;
    /**
     * Set once the last chunk has been sent. The next success reply then ends the transfer instead
     * of sending another packet.
     */
    private boolean readEnd = false;
    /**
     * Bytes sent so far. Zero marks the first packet, which is sent with DFU_STATE_START.
     */
    private long writeSize = 0;
    /**
     * Set by the dialog's cancel button. sendDfuPacket then sends an END packet with no data.
     */
    private boolean isDfuAbort;
    /**
     * Created in onCreate on that thread's looper. It runs every poller and timeout runnable in
     * this class.
     */
    private Handler mHandler;
    /**
     * Message id returned by the last sendDFUCommand, with -1 before any packet has been sent.
     * mDfuCallback ignores replies that carry any other id.
     */
    private int dfu_MsgId = -1;

    /**
     * Progress dialog views for the sensor DFU. They are null while no dialog is shown, and
     * updateDfuDialog touches them only when mDfuDialog is non-null.
     */
    private AlertDialog mDfuDialog;
    private ProgressBar mDfuProgressBar;
    private Button mDfuCancelButton;
    private TextView mDfuDialogMessage;
    private ProgressBar mDfuProgressLoader;

    /**
     * Set the first time the outdated-firmware alert is shown, so it appears at most once per
     * activity instance.
     */
    private boolean bShowOldFWAlert;

    /**
     * Drives the chunk loop. Each success reply for the latest message id sends the next chunk, or
     * ends the update after the last one, and any other result ends it. The dialog is refreshed
     * after every step.
     */
    private BleDeviceService.OnDfuListener mDfuCallback = new BleDeviceService.OnDfuListener() {
        @Override
        public void onDfuResponse(byte msgId, byte result) {
            // Masking turns the signed byte into 0..255 before the compare: a message id of 200
            // arrives as -56 and becomes 200 again.
            Log.d(TAG, "onDfuResponse: msgId="+ (msgId&0xff) +" result="+result);
            if ((msgId&0xff) != dfu_MsgId){
                Log.e("@@~","onDfuResponse: dfu_MsgId="+dfu_MsgId+", response msgId ="+msgId);
                return;
            }
            // sendDfuPacket and resetDfuStatus synchronize on the same activity lock, so a reply
            // cannot interleave with a cancel from the dialog.
            synchronized (DeviceActivity.this) {
                if (isDfuStart && mDfuUri != null) {
                    if (result == DFU_RESULT_SUCCESS) {
                        // readEnd was set when the END packet went out, so this success
                        // acknowledges the final chunk.
                        if (readEnd) {
                            // End of stream
                            resetDfuStatus();
                        } else {
                            sendDfuPacket();
                        }
                    } else {
                        resetDfuStatus();
                    }
                    // After resetDfuStatus, isDfuStart is false, so this call closes the dialog.
                    // Otherwise it redraws the byte counts.
                    updateDfuDialog();
                }
            }
        }
    };

    /**
     * ERV-page poller. Each tick sends exactly one request, moving from device info to a single
     * sensor status and then to ERV status every 1000 ms. The flags only change when replies
     * arrive in deviceListener.
     */
    private Runnable ErvUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            if(!bPause && mBleDeviceService != null) {

                if (!bGetDeviceInfo) {
                    mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                } else if (!bGetSensorStatus) {
                    mBleDeviceService.getSensorStatus(mBleDevice, mGatt, mTx, mRx);
                } else {
                    mBleDeviceService.getErvStatus(mBleDevice, mGatt, mTx, mRx);
                }

                // Clears every poller, including a pending copy of this one, so only the post
                // below stays queued.
                removeAllBleDeviceRunnable();
                // Unlike the sensor and Wi-Fi pollers, this one re-posts even before device info
                // has arrived and without checking the bound state.
                mHandler.postDelayed(ErvUpdaterRunnable, ERV_UPDATE_TIME);
            }
        }
    };

    /**
     * Passed with ENG_BAUD_RATE_RESET_TIMER to the fragment's baud-rate reset request. When it
     * fires while the engineering page is still shown, it closes the fragment's wait dialog and
     * asks the user to reboot the device.
     */
    private Runnable EngBaudRateResetTimeout = new Runnable() {
        @Override
        public void run() {
            if(engModeFragment==mCurrentFragment) {
                engModeFragment.hideDialog();
                AlertDialog rebootDialog = new AlertDialog.Builder(DeviceActivity.this)
                        .setTitle(R.string.please_reboot_the_device)
                        .setPositiveButton(R.string.ok, null).create();
                rebootDialog.show();
            }
        }
    };

    private Runnable EngTempDegreeUnitTimeout = new Runnable() {
        @Override
        public void run() {
            if(engModeFragment==mCurrentFragment) {
                engModeFragment.hideDialog();
            }
        }
    };
    /**
     * Passed with ENG_CONTROL_MODE_TIMER to sendControlModeSetReq. When it fires, it only closes
     * the fragment's wait dialog, and only if the engineering page is still current.
     */
    private Runnable EngControlModeTimeout = new Runnable() {
        @Override
        public void run() {
            if(engModeFragment==mCurrentFragment) {
                engModeFragment.hideDialog();
            }
        }
    };
    private Runnable EngErvFilterResetTimeout = new Runnable() {
        @Override
        public void run() {
            if(engModeFragment==mCurrentFragment) {
                engModeFragment.hideDialog();
            }
        }
    };


    /**
     * Passed with ENG_WIFI_DFU_TIMER to the Wi-Fi DFU request. When it fires, it closes the wait
     * dialog and restarts engineering polling.
     */
    private Runnable EngWifiDfuTimeout = new Runnable() {
        @Override
        public void run() {
            if(engModeFragment==mCurrentFragment) {
                engModeFragment.hideDialog();
            }
            // Posted even if the page has changed. EngModeRunnable checks the page itself and does
            // nothing elsewhere.
            mHandler.postDelayed(EngModeRunnable, 0);

        }
    };

    /**
     * Sensor-page poller. It re-posts every 5000 ms only after device info has arrived and only
     * for a bound device.
     */
    private Runnable SensorUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            if (!bPause && mBleDeviceService != null) {
                // This branch does not re-post. The chain continues from onDeviceInfoUpdate, which
                // posts this runnable again when the reply arrives.
                if (!bGetDeviceInfo) {
                    mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                } else {
                    mBleDeviceService.getSensorStatus(mBleDevice, mGatt, mTx, mRx);
                    removeAllBleDeviceRunnable();
                    // For an unbound device the chain ends after this single status request.
                    if(mBleDevice.isBind() && bGetDeviceInfo)
                        mHandler.postDelayed(SensorUpdaterRunnable, SENSOR_UPDATE_TIME);
                }

            }
        }
    };

    /**
     * Wi-Fi poller shared by the scan page and the setting page. Its interval is taken from
     * wifi_status_timer at each re-post.
     */
    private Runnable WifiStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (!bPause && mBleDeviceService != null) {
                if (!bGetDeviceInfo) {
                    mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                } else {
                    mBleDeviceService.getWifiStatus(mBleDevice, mGatt, mTx, mRx);
                    removeAllBleDeviceRunnable();
                    if(mBleDevice.isBind() && bGetDeviceInfo) {
                        mHandler.postDelayed(WifiStatusRunnable, wifi_status_timer);

                    }
                }
            }
        }
    };

    /**
     * MQTT broker page poller. Every 5000 ms it sends a GET, and once the broker page is no longer
     * current it stops re-posting, which ends the chain.
     */
    private Runnable MqttBrokerRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (DeviceActivity.this) {
                if (!bPause && mBleDeviceService != null) {
                    if (!bGetDeviceInfo) {
                        mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                    } else if(mBleDevice.isBind()) {
                        if(mqttBrokerSettingFragment == mCurrentFragment) {
                            // A GET carries no URL, user or password, and port 0. Only the request
                            // type matters.
                            mBleDeviceService.setMqttBrokerRequest(mBleDevice, mGatt, mTx, mRx, BleDeviceService.BROKER_REQ_TYPE_GET,
                                    null, (short) 0, null, null);
                            removeAllBleDeviceRunnable();
                            mHandler.postDelayed(MqttBrokerRunnable, MQTT_BROKER_STATUS_DELAY);
                        }
                    }
                }
            }
        }
    };

    /**
     * Calibration page poller. A request with CAL_SET_TYPE_NONE and zero values reads the current
     * calibration without changing anything, every 5000 ms while that page is current.
     */
    private Runnable CalibrationRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (DeviceActivity.this) {
                if (!bPause && mBleDeviceService != null) {
                    if (!bGetDeviceInfo) {
                        mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                    } else if(mBleDevice.isBind()) {
                        if(calibrationFragment == mCurrentFragment) {
                            mBleDeviceService.calibrationRequest(mBleDevice, mGatt, mTx, mRx, BleDeviceService.CAL_SET_TYPE_NONE,0,0);
                            removeAllBleDeviceRunnable();
                            mHandler.postDelayed(CalibrationRunnable, CALIBRATION_STATUS_DELAY);
                        }

                    }
                }
            }
        }
    };

    /**
     * Set by onLightRequestResponse when a light tick is already pending and the sensor or Wi-Fi
     * version is still 0. The next tick then re-reads device info instead of sending the light
     * request.
     */
    private boolean reCheckDeviceInfo = false;
    /**
     * Settings-page poller, every 1500 ms for a bound device with device info.
     */
    private Runnable LightSettingRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (DeviceActivity.this) {
                if (!bPause && mBleDeviceService != null) {
                    if (!bGetDeviceInfo) {
                        reCheckDeviceInfo = false;
                        mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                    } else {
                        // Firmware below FW_VERSION_SET_LIGHT gets no light request. It re-reads
                        // device info and marks the setting screen for update instead.
                        if(!reCheckDeviceInfo &&  mBleDevice.getFwVersion() >= BleDevice.FW_VERSION_SET_LIGHT){
                            // A zero mask with a zero value is a read. onLightRequest sends a
                            // non-zero mask only for a set.
                            mBleDeviceService.lightRequest(mBleDevice, mGatt, mTx, mRx, (byte)0, (byte)0);
                        } else {
                            reCheckDeviceInfo = false;
                            mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                            // Re-reading device info refreshes the settings page here because the
                            // light request was skipped.
                            settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, true, SettingFragment.SETTING_ITEM_NONE);
                        }
                        removeAllBleDeviceRunnable();
                        if(mBleDevice.isBind() && bGetDeviceInfo)
                            mHandler.postDelayed(LightSettingRunnable, LIGHT_STATUS_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Engineering-page poller. In boot mode, meaning engineering mode with the device's
     * engineering flag set, it only redraws from the cached device and does not re-post. Otherwise
     * it reads device info every 5000 ms, and onDeviceInfoUpdate may replace the next tick with a
     * control-mode request.
     */
    private Runnable EngModeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (DeviceActivity.this) {
                if (!bPause && mBleDeviceService != null) {
                    if(engModeFragment==mCurrentFragment) {
                        if (isEngineerMode && mBleDevice.getEngMode()) {
                            // The redraw happens only when the service's current connection is
                            // this device.
                            if (mBleDeviceService.isCurrentConnectedDevice(mBleDevice))
                                engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, 0, mBleDevice);
                        } else {
                            mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                            removeAllBleDeviceRunnable();
                            mHandler.postDelayed(EngModeRunnable, ENGMODE_STATUS_DELAY);
                        }
                    }
                }
            }
        }
    };

    /**
     * Closes mDialog and, in the foreground, shows a send-failed alert. onPause and onDestroy
     * remove any pending post of it, because removeAllBleDeviceRunnable does not.
     */
    private Runnable DialogTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDialog != null) {
                mDialog.dismiss();
                if (!bPause) {
                    AlertDialog failDialog = new AlertDialog.Builder(DeviceActivity.this)
                            .setTitle(R.string.cmd_send_fail)
                            .setPositiveButton(R.string.ok, null).create();
                    failDialog.show();
                }
            }
        }
    };

    /**
     * This instance's number, taken from next_id. It is used only in log lines.
     */
    private int id = 0;
    /**
     * Last serial number seen by onDeviceInfoUpdate. A new value triggers a title refresh on the
     * UI thread.
     */
    private String sn = null;
    /**
     * Connection events from BleDeviceService. On connect it stores the link handles and starts
     * the poller for the current page. On loss it clears the handles, shows a connecting state and
     * reconnects.
     */
    private BleDeviceService.OnStateListener stateListener = new BleDeviceService.OnStateListener() {
        @Override
        public void onConnectionStateChange(BleDevice device, int new_state,
                                            BluetoothGatt gatt, BluetoothGattCharacteristic tx,
                                            BluetoothGattCharacteristic rx) {
            synchronized (DeviceActivity.this) {
                if (new_state == STATE_CONNECTED) {
                    // Connected events for another device, or with any missing handle, are ignored
                    // and leave the current handles in place.
                    if (mBleDevice == device && gatt != null && tx != null && rx != null) {
                        mGatt = gatt;
                        mTx = tx;
                        mRx = rx;
                        // Both flags are cleared on every connect, so after a reconnect the
                        // pollers read device info again before any status request.
                        bGetSensorStatus = false;
                        bGetDeviceInfo = false;
                        if (mBleDevice.isBind() || isEngineerMode) {
                            updateUI(R.string.erv_status_retrieving);
                            // An interrupted DFU starts again: handleDfu reopens the file from
                            // mDfuUri and resets writeSize to 0, so the whole file is sent again
                            // from the first byte.
                            if (isDfuStart && mDfuUri != null) {
                                handleDfu(mDfuUri);
                            } else {
                                // If no Uri has been chosen yet, for example while the file picker
                                // is still open, the flag is cleared here, and onActivityResult
                                // then drops the FILE_SELECT_CODE result.
                                isDfuStart = false;
                            }
                        } else {
                            if (bindFragment != null) {
                                bindFragment.setState(DeviceActivity.this, BindFragment.BindState.WAIT_BIND_REQ);
                            }
                        }
                        // All pending pollers are cleared before the one for the current page is
                        // picked, so a reconnect never leaves two loops running.
                        removeAllBleDeviceRunnable();
                        // No poll starts while paused, for an unbound device outside boot mode, or
                        // while a DFU runs.
                        if (!bPause && (mBleDevice.isBind() || (isEngineerMode && mBleDevice.getEngMode())) && !isDfuStart) {
                            if (sensorFragment != null && mCurrentFragment == sensorFragment) {
                                mHandler.postDelayed(SensorUpdaterRunnable, 0);
                            } else if (ervControlFragment != null && mCurrentFragment == ervControlFragment ||
                                        (ervErrorFragment != null && mCurrentFragment == ervErrorFragment) ||
                                        (ervThresholdFragment != null && mCurrentFragment == ervThresholdFragment)) {
                                mHandler.postDelayed(ErvUpdaterRunnable, 0);
                            } else if (wifiSettingFragment != null && mCurrentFragment == wifiSettingFragment) {
                                // The setting page gets no poller on connect. Moving it to START
                                // lets it go on from the link being ready.
                                wifiSettingFragment.updateStatus(WifiSettingFragment.Status.START);
                            } else if (wifiScanFragment != null && mCurrentFragment == wifiScanFragment) {
                                // The scan page always resumes at the scan interval, even if the
                                // setting page had lowered it to 2000 ms.
                                wifi_status_timer = WIFI_SCAN_STATUS_DELAY;
                                mHandler.postDelayed(WifiStatusRunnable, 0);
                            } else if (settingFragment != null && mCurrentFragment == settingFragment) {
                                mHandler.postDelayed(LightSettingRunnable, 0);
                            } else if (lineChartFragment != null && mCurrentFragment == lineChartFragment) {
                                // the line chart has no periodic updater
                            } else if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                                mHandler.postDelayed(EngModeRunnable, 0);
                            } else if (calibrationFragment != null && calibrationFragment == mCurrentFragment) {
                                mHandler.postDelayed(CalibrationRunnable, 0);
                            } else if (mqttBrokerSettingFragment != null && mqttBrokerSettingFragment == mCurrentFragment) {
                                mHandler.postDelayed(MqttBrokerRunnable, 0);
                            }
                        }
                    }
                } else if (new_state == STATE_BLE_OFF || (new_state == STATE_DISCONNECTED && device == null)) {
                    // These dialogs need a live link, so they are closed when Bluetooth is off and
                    // for a stopped connection (disconnected with no device).
                    hideResetBaudRateConfirmDialog();
                    hideEngTempUnitDialog();
                    // Bluetooth off drops the link handles and any running update, but it does not
                    // reconnect.
                    if (new_state == STATE_BLE_OFF) {
                        removeAllBleDeviceRunnable();
                        mGatt = null;
                        mTx = null;
                        mRx = null;
                        // A DFU cannot go on without the link, so it is reset, which closes the
                        // file and the dialog. Reconnecting later will not resume it, because
                        // resetDfuStatus clears mDfuUri.
                        if (isDfuStart)
                            resetDfuStatus();
                    } else {
                        // Disconnected with no device: the service reports the link as stopped,
                        // not lost for a named device.
                        Log.e(TAG, "@@~ , DISCONNECTED!!! id =" + id);
                        //restart
                        if (mBleDeviceService != null && new_state == STATE_DISCONNECTED && !bPause && !isFinishing()) {
                            mBleDeviceService.startConnect(mBleDevice);
                            Log.e(TAG, "@@~ , Start Connect !!! id =" + id);
                        }
                    }
                } else {
                    hideResetBaudRateConfirmDialog();
                    hideEngTempUnitDialog();
                    // A device's disconnect and the states other than connected and Bluetooth off
                    // are handled only for the shown device. Events for other devices are ignored.
                    if (mBleDevice == device) {
                        // Clearing the handles makes isDeviceReadySendCommand and
                        // showWifiSettingFragment treat the device as not connected until the next
                        // connected event.
                        removeAllBleDeviceRunnable();
                        mGatt = null;
                        mTx = null;
                        mRx = null;

                        // Bound or engineering mode: the current page shows a connecting state.
                        // Otherwise the bind page does.
                        if (mBleDevice.isBind() || isEngineerMode) {
                            if (sensorFragment != null && sensorFragment == mCurrentFragment) {
                                sensorFragment.updateStatus(SensorFragment.Status.BLE_CONNECTING, false);
                            } else if (ervControlFragment != null && ervControlFragment == mCurrentFragment) {
                                ervControlFragment.updateStatus(ErvControlFragment.Status.BLE_CONNECTING, true);
                            } else if (ervErrorFragment != null && ervErrorFragment == mCurrentFragment) {
                                ervErrorFragment.updateStatus(ErvErrorFragment.Status.BLE_CONNECTING);
                            } else if (ervThresholdFragment != null && ervThresholdFragment == mCurrentFragment) {
                                ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.BLE_CONNECTING, true);
                            } else if (wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment) {
                                wifiSettingFragment.updateStatus(WifiSettingFragment.Status.BLE_CONNECTING);
                            } else if (wifiScanFragment != null && wifiScanFragment == mCurrentFragment) {
                                wifiScanFragment.updateStatus(WifiScanFragment.Status.BLE_CONNECTING);
                            } else if (settingFragment != null && settingFragment == mCurrentFragment) {
                                settingFragment.updateStatus(SettingFragment.Status.BLE_CONNECTING, true, SettingFragment.SETTING_ITEM_NONE);
                            } else if (lineChartFragment != null && lineChartFragment == mCurrentFragment) {
                                // the line chart shows no connection status
                            } else if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                                engModeFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);
                            } else if (calibrationFragment != null && calibrationFragment == mCurrentFragment) {
                                calibrationFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);
                            } else if (mqttBrokerSettingFragment != null && mqttBrokerSettingFragment == mCurrentFragment) {
                                mqttBrokerSettingFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);
                            }

                        } else {
                            if (bindFragment != null) {
                                bindFragment.setState(DeviceActivity.this, BindFragment.BindState.CONNECTING);
                            }
                        }
                        updateUI(R.string.connecting);
                        // Only a plain disconnect of this device triggers a reconnect. Other
                        // states of this device just show connecting.
                        if (mBleDeviceService != null && new_state == STATE_DISCONNECTED)
                            mBleDeviceService.startConnect(mBleDevice);
                    }
                }
            }
        }

        @Override
        public void onBleStateChanged(boolean bEnabled) {
            synchronized (DeviceActivity.this) {
                if (!bPause) {
                    if (bEnabled)
                        mBleDeviceService.startConnect(mBleDevice);
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because Bluetooth may have come
                                // back on before the runnable runs.
                                if (!mBluetoothAdapter.isEnabled()) {
                                    showKeepBleOnDialog();
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onScanResult(BleDevice device, int scan_state, int error_code) {
        }
    };

    /*
     * BLE device status listener: reacts to device, sensor, ERV, light, wifi, calibration, MQTT and
     * engineering-mode responses by updating the current fragment or scheduling the next poll.
     */
    BleDevice.OnStatusUpdate deviceListener = new BleDevice.OnStatusUpdate() {
        // Every device-info reply lands here. It sets bGetDeviceInfo from the serial number,
        // refreshes the title when the serial changes, checks the firmware age, and then posts the
        // poller that belongs to the current page.
        @Override
        public void onDeviceInfoUpdate(BleDevice device) {
            // The next tick waits 0 ms when the serial number is known, and 200 ms when it is
            // still empty so the retry does not run at once.
            int delay = 0;
            String new_sn = device.getSn();
            if (new_sn == null || new_sn.equals("")) {
                bGetDeviceInfo = false;
                delay = 200;
            } else {
                bGetDeviceInfo = true;
            }
            // The title is redrawn only when the serial number changes, including the first reply
            // when sn is still null.
            if (sn == null || !sn.equals(new_sn)) {
                sn = new_sn;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This lock is the Runnable itself, so it does not guard against other
                        // threads touching the activity.
                        synchronized (this) {
                            updateDeviceData();
                        }
                    }
                });
            }
            // Pending pollers are cleared so that only the post chosen below stays queued.
            removeAllBleDeviceRunnable();
            checkFwOldAlert();
            if (sensorFragment != null && sensorFragment == mCurrentFragment) {
                // With device info still missing, a sensor status is requested at once and the
                // next tick waits 500 ms. For example, an empty serial leads to getSensorStatus
                // now and another getDeviceInfo 500 ms later.
                if (!bGetDeviceInfo && !bPause && mBleDeviceService != null) {
                    delay = 500;
                    mBleDeviceService.getSensorStatus(mBleDevice, mGatt, mTx, mRx);
                }
                mHandler.postDelayed(SensorUpdaterRunnable, delay);

            } else if (wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment) {
                // The status poll of a setup in progress asked for the info first; it goes on.
                if (wifiSettingFragment.getStatus() == WifiSettingFragment.Status.WAIT_STATUS)
                    mHandler.postDelayed(WifiStatusRunnable, delay);
                else
                    wifiSettingFragment.updateStatus(WifiSettingFragment.Status.START);

            } else if (wifiScanFragment != null && wifiScanFragment == mCurrentFragment) {
                wifi_status_timer = WIFI_SCAN_STATUS_DELAY;
                mHandler.postDelayed(WifiStatusRunnable, delay);

            } else if (settingFragment != null && settingFragment == mCurrentFragment) {
                mHandler.postDelayed(LightSettingRunnable, delay);

            } else if (lineChartFragment != null && lineChartFragment == mCurrentFragment) {
                // Do Nothing!!

            } else if (ervControlFragment != null && ervControlFragment == mCurrentFragment ||
                       ervErrorFragment != null && ervErrorFragment == mCurrentFragment ||
                       ervThresholdFragment != null && ervThresholdFragment == mCurrentFragment) {
                mHandler.postDelayed(ErvUpdaterRunnable, delay);

            } else if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                // Firmware below FW_VERSION_ENG_CONTROL_MODE, or device info not yet received (empty
                // serial number), skips the control-mode request and just refreshes the page and
                // polls again every 5000 ms. Otherwise, unless paused or without the service, the
                // control-mode request is sent, and its response schedules the next poll.
                if (!bGetDeviceInfo || mBleDevice.getFwVersion() < BleDevice.FW_VERSION_ENG_CONTROL_MODE) {
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, 0, mBleDevice);
                    mHandler.postDelayed(EngModeRunnable, ENGMODE_STATUS_DELAY);
                } else if (!bPause && mBleDeviceService != null) {
                    mBleDeviceService.sendControlModeRequest(mBleDevice, mGatt, mTx, mRx, BleDeviceService.CONTROL_MODE_REQ_TYPE_GET, false);
                }

            } else if (calibrationFragment != null && calibrationFragment == mCurrentFragment) {
                mHandler.postDelayed(CalibrationRunnable, delay);

            } else if (mqttBrokerSettingFragment != null && mqttBrokerSettingFragment == mCurrentFragment) {
                mHandler.postDelayed(MqttBrokerRunnable, delay);
            }
        }

        // ERV status reply. The tab and icon state is re-checked, the ERV page on screen is
        // redrawn on the UI thread, and the tab label is updated if the model id changed.
        @Override
        public void onErvStatusUpdate(BleDevice device) {
            checkTabVisible();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ervControlFragment != null && ervControlFragment == mCurrentFragment) {
                        ervControlFragment.updateStatus(ErvControlFragment.Status.STATUS_UPDATE, true);
                    } else if (ervErrorFragment != null && ervErrorFragment == mCurrentFragment) {
                        ervErrorFragment.updateStatus(ErvErrorFragment.Status.STATUS_UPDATE);
                    } else if (ervThresholdFragment != null && ervThresholdFragment == mCurrentFragment) {
                        ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.ERV_STATUS, true);
                    }
                }
            });
            // Runs after the UI runnable is posted but not necessarily after it has run.
            // checkErvTab posts its own UI work when the model changes.
            checkErvTab();
        }

        @Override
        public void onSensorStatusUpdate(BleDevice device) {
            // The first sensor status after device info flips the flag. On an ERV page the loop
            // restarts at once, so its next tick asks for ERV status without waiting the 1000 ms.
            if (!bGetSensorStatus && bGetDeviceInfo) {
                bGetSensorStatus = true;
                if (ervControlFragment != null && ervControlFragment == mCurrentFragment ||
                    ervErrorFragment != null && ervErrorFragment == mCurrentFragment ||
                    ervThresholdFragment != null && ervThresholdFragment == mCurrentFragment) {
                    mHandler.removeCallbacks(ErvUpdaterRunnable);
                    mHandler.postDelayed(ErvUpdaterRunnable, 0);
                }
            }
            checkTabVisible();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sensorFragment != null && sensorFragment == mCurrentFragment) {
                        // The flag tells the sensor page whether this is status after device info
                        // or an early reply.
                        sensorFragment.updateStatus(SensorFragment.Status.SENSOR_UPDATE, bGetSensorStatus);
                    }
                }
            });
            checkErvTab();
        }

        // Reply to a light read or set, routed to the settings page. If the sensor or Wi-Fi
        // version is still 0, device info is read again: at once if no light tick is pending, or
        // by flagging the pending tick through reCheckDeviceInfo.
        @Override
        public void onLightRequestResponse(BleDevice device, byte result) {
            // Only LIGHT_REQUEST_RESULT_SUCCESS counts as success. Any other result code shows as
            // a failure.
            boolean bSuccess = (result == BleDevice.LIGHT_REQUEST_RESULT_SUCCESS);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (settingFragment != null && settingFragment == mCurrentFragment) {
                        settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, bSuccess, SettingFragment.SETTING_ITEM_NIGHT_MODE);
                        if (mBleDevice.getSensorVersion() == 0 || mBleDevice.getWifiVersion() == 0) {
                            synchronized (DeviceActivity.this) {
                                if (!bPause && mBleDeviceService != null) {
                                    if (mHandler.hasCallbacks(LightSettingRunnable)) {
                                        reCheckDeviceInfo = true;
                                    } else {
                                        mHandler.removeCallbacks(LightSettingRunnable);
                                        if (!bPause && mBleDeviceService != null) {
                                            mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onErvThresholdRequestResponse(BleDevice device, byte result) {
            // The bSuccess value decides whether the threshold page treats the set or read as
            // accepted.
            boolean bSuccess = (result == BleDevice.ERV_THRESHOLD_RESPONSE_SUCCESS);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ervThresholdFragment != null && ervThresholdFragment == mCurrentFragment) {
                        ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.ERV_THRESHOLD_STATUS,
                                bSuccess);
                    }
                }
            });
        }

        @Override
        public void onErvCmdResponse(BleDevice device, byte result) {
            // The ERV page moves to WAIT_STATUS in both cases, and ok tells it whether the command
            // was accepted.
            boolean ok = (result == BleDevice.ERV_CMD_RESPONSE_RESULT_SUCCESS);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ervControlFragment != null && ervControlFragment == mCurrentFragment) {
                        ervControlFragment.updateStatus(ErvControlFragment.Status.WAIT_STATUS, ok);
                    }
                }
            });
        }

        @Override
        public void onBindCmdResponse(BleDevice device, byte result) {
            // Replies are handled only while the bind page waits for the device's answer. Late
            // replies after the page has moved on are ignored.
            if (bindFragment != null && bindFragment.isWaitBindConfirm()) {
                // The device is waiting for its button to be pressed, so the progress dialog is
                // closed and the page asks the user to press it.
                if (result == BleDevice.BLE_DEVICE_BIND_RESULT_WAIT_BUTTON) {
                    if (mDialog != null) mDialog.dismiss();
                    bindFragment.setState(DeviceActivity.this, BindFragment.BindState.WAIT_BIND_CONFIRM);
                } else if (result == BleDevice.BLE_DEVICE_BIND_RESULT_BUTTON_PRESSED) {
                    bindFragment.setState(DeviceActivity.this, BindFragment.BindState.BIND_SUCCESS);
                } else {
                    bindFragment.setState(DeviceActivity.this, BindFragment.BindState.BIND_FAIL);
                    if (!bPause && mBleDeviceService != null) {
                        mBleDeviceService.sendBindCancelCommand(mBleDevice, mGatt, mTx, mRx);
                    }
                }
            }
        }

        @Override
        public void onWifiStatusCmdResponse(BleDevice device) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both pages are checked separately, and each updates only when it is the page
                    // on screen.
                    if (wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment) {
                        wifiSettingFragment.updateStatus(WifiSettingFragment.Status.WIFI_STATUS_UPDATE);
                    }
                    if (wifiScanFragment != null && wifiScanFragment == mCurrentFragment) {
                        wifiScanFragment.updateStatus(WifiScanFragment.Status.WIFI_STATUS_UPDATE);
                    }
                }
            });
        }

        @Override
        public void onWifiSetupResponse(BleDevice device, byte result) {
            Log.d(TAG, "onWifiSetupResponse: result=" + result);
            // Only WIFI_SETUP_RESULT_SUCCESS counts as success. Any other result moves the setting
            // page to FAIL.
            boolean ok = (result == BleDeviceService.WIFI_SETUP_RESULT_SUCCESS);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment) {
                        if (ok) {
                            // Only a page still in WAIT_RSP moves on. It then polls status after
                            // 1000 ms and every 2000 ms after that, until onSettingDone or
                            // onSettingFail removes the poll.
                            if (wifiSettingFragment.getStatus() == WifiSettingFragment.Status.WAIT_RSP) {
                                wifiSettingFragment.updateStatus(WifiSettingFragment.Status.WAIT_STATUS);
                                wifi_status_timer = WIFI_SETTING_STATUS_DELAY;
                                mHandler.postDelayed(WifiStatusRunnable, WIFI_SETTING_STATUS_1st_DELAY);
                            }
                        } else {
                            wifiSettingFragment.updateStatus(WifiSettingFragment.Status.FAIL);
                        }
                    }
                }
            });
        }

        @Override
        public void onCalibrationResponse(BleDevice device, byte result, short cal_co2, short cal_temp, short temp_delta) {
            Log.d(TAG, "onCalibrationResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (calibrationFragment != null && calibrationFragment == mCurrentFragment) {
                        // The item carries the device's current values. The result byte is masked
                        // to 0..255, so -1 is passed as 255.
                        CalibrationItem item = new CalibrationItem();
                        item.cur_co2 = cal_co2;
                        item.cur_temp = cal_temp;
                        item.delta_temp = temp_delta;
                        calibrationFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, result & 0xff, item);
                    }
                }
            });
        }

        @Override
        public void onMqttBrokerResponse(BleDevice device, byte result, short port, String url, boolean flat_mode) {
            Log.d(TAG, "onMqttBrokerResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mqttBrokerSettingFragment != null && mqttBrokerSettingFragment == mCurrentFragment) {
                        // The item carries the device's current port, URL and flat-mode flag. The
                        // result byte is masked to 0..255 as above.
                        MqttBrokerItem item = new MqttBrokerItem();
                        item.cur_port = port;
                        item.cur_brokerUrl = url;
                        item.cur_flatMode = flat_mode;
                        mqttBrokerSettingFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, result & 0xff, item);
                    }
                }
            });
        }

        @Override
        public void onWifiDfuResponse(BleDevice device, byte result) {
            Log.d(TAG, "onWifiDfuResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                        // The Wi-Fi DFU result goes to the engineering page together with the
                        // device for a redraw.
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, result & 0xff, mBleDevice);
                    }
                }
            });
        }

        @Override
        public void onBaudRateResetResponse(BleDevice device, byte result) {
            Log.d(TAG, "onBaudRateResetResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, result & 0xff, mBleDevice);
                    }
                }
            });
        }

        @Override
        public void onErvFilterResetResponse(BleDevice device, byte result) {
            Log.d(TAG, "onErvFilterResetResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, result & 0xff, mBleDevice);
                    }
                }
            });
        }

        // Control-mode reply. It comes either from the poll that onDeviceInfoUpdate sends or from
        // a user set.
        @Override
        public void onControlModeResponse(BleDevice device, byte result, byte mode) {
            Log.d(TAG, "onControlModeResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                        // A poll reply, when the page is not in WAIT_RSP, schedules the next
                        // engineering tick in 5000 ms. While a user request is waiting, no tick is
                        // posted here.
                        if (engModeFragment.getStatus() != EngSettingBaseFragment.Status.WAIT_RSP) {
                            removeAllBleDeviceRunnable();
                            mHandler.postDelayed(EngModeRunnable, ENGMODE_STATUS_DELAY);
                        }
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, result & 0xff, mBleDevice);
                    }
                }
            });
        }

        // The reply goes to whichever page sent the request: the engineering page gets the raw
        // result masked to 0..255, and the settings page gets success or failure.
        @Override
        public void onTempDegreeUnitResponse(BleDevice device, byte result, byte mode) {
            boolean bSuccess = (result == BleDevice.TEMP_DEGREE_UNIT_RESULT_SUCCESS);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, result & 0xff, mBleDevice);
                    } else if (settingFragment != null && settingFragment == mCurrentFragment) {
                        settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, bSuccess, SettingFragment.SETTING_ITEM_TEMP_UNIT);
                    }
                }
            });
        }
    };

    /**
     * The baud-rate confirm dialog, kept so that state changes can close it through
     * hideResetBaudRateConfirmDialog.
     */
    private AlertDialog mResetBaudRateDialog = null;



    /**
     * Receives the service binder. Connecting runs init unless paused, and disconnecting drops the
     * service and all pending pollers.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            BleDeviceService.BleDeviceBinder binder =
                    (BleDeviceService.BleDeviceBinder) service;
            mBleDeviceService = binder.getService();

            // While paused, init is skipped. onResume runs it when the activity comes back.
            if( !bPause ){
                // While the location alert is up, init(false) only sets up the page without adding
                // listeners or connecting.
                if( mLocationAlertDialog != null && mLocationAlertDialog.isShowing() ){
                    init(false);
                }
                else{
                    init(true);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleDeviceService = null;
            removeAllBleDeviceRunnable();
        }
    };

    /**
     * Cancels only the seven polling runnables. DialogTimeoutRunnable is not included, so callers
     * that need it gone remove it separately.
     */
    private void removeAllBleDeviceRunnable() {
        // removeCallbacks removes every pending post of a runnable, so one call clears it even if
        // it was posted twice.
        mHandler.removeCallbacks(ErvUpdaterRunnable);
        mHandler.removeCallbacks(SensorUpdaterRunnable);
        mHandler.removeCallbacks(WifiStatusRunnable);
        mHandler.removeCallbacks(LightSettingRunnable);
        mHandler.removeCallbacks(CalibrationRunnable);
        mHandler.removeCallbacks(MqttBrokerRunnable);
        mHandler.removeCallbacks(EngModeRunnable);
    }

    private void updateUI(int erv_status_string_id )
    {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( mGatt != null && mTx != null )
                {
                }
            }
        });
    }

    /**
     * Stops all device traffic for the background. Dialogs are closed, listeners removed and
     * pollers cleared, and the connection is stopped unless a DFU needs it.
     */
    @Override
    protected void onPause() {
        // Set first, so callbacks that arrive during this teardown already see the activity as
        // paused.
        bPause = true;
        Log.d(TAG,"@@~ DeviceActivty onPause");
        if( mNoErvDialog != null ){
            mNoErvDialog.dismiss();
            mNoErvDialog = null;
        }

        if( mBleDeviceService != null ) {
            // The connection stays open while a sensor DFU runs here, or after FwDfuActivity was
            // launched from here.
            if( !isDfuStart && !isFwDfuActivity )
                mBleDeviceService.stopConnect();

            // The listeners are removed here and added back by init(true) in onResume or
            // onServiceConnected.
            mBleDeviceService.removeStateListener(stateListener);
        }
        if( mBleDevice != null ) {
            mBleDevice.removeListener(deviceListener);
        }
        removeAllBleDeviceRunnable();
        mHandler.removeCallbacks(DialogTimeoutRunnable);
        if( mDialog != null ){
            mDialog.dismiss();
            mDialog = null;
        }

        if( bRegisterLocation ){
            unregisterReceiver(mLocationSettingReceiver);
            bRegisterLocation = false;
        }

        super.onPause();
    }

    /**
     * Each resume checks Bluetooth and location, and returns early with init(false) if either is
     * missing. Otherwise it binds the service if needed, requests permissions for the pages that
     * need them, connects, and registers the location receiver.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "@@~ DeviceActivty onResume: id"+id);
        bPause = false;
        // FwDfuActivity has returned by now, so the next onPause may stop the connection again.
        isFwDfuActivity = false;

        // Bluetooth off: the dialog's OK closes the activity. init(false) refreshes the page
        // without connecting.
        if (!mBluetoothAdapter.isEnabled()) {
            showKeepBleOnDialog();
            super.onResume();
            init(false);
            return;
        }

        // Location off: the alert's OK opens the location settings and closes this activity.
        if( checkLocationSetting() ){
            super.onResume();
            init(false);
            return;
        }

        // A null service means the binding has not connected yet, and onServiceConnected will run
        // init(true) when it does.
        if( mBleDeviceService == null ){
            Intent intent = new Intent(this, BleDeviceService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

        // These pages need Bluetooth and location permission. The sensor, bind and line chart
        // pages skip these checks.
        if( ervControlFragment!= null && ervControlFragment == mCurrentFragment
                || ervErrorFragment!= null && ervErrorFragment == mCurrentFragment
                || ervThresholdFragment!= null && ervThresholdFragment == mCurrentFragment
                || wifiSettingFragment!= null && wifiSettingFragment == mCurrentFragment
                || wifiScanFragment!= null && wifiScanFragment == mCurrentFragment
                || settingFragment!= null && settingFragment == mCurrentFragment
                || engModeFragment!=null && engModeFragment== mCurrentFragment
                || calibrationFragment!=null && calibrationFragment == mCurrentFragment
                || mqttBrokerSettingFragment!= null && mqttBrokerSettingFragment == mCurrentFragment )
        {
            // If location went off, the receiver is registered only when the service is present,
            // and bRegisterLocation records it for onPause.
            if( checkLocationSetting() )
            {
                super.onResume();
                if( mBleDeviceService != null ) {
                    IntentFilter mIntentFilter = new IntentFilter();
                    mIntentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
                    registerReceiver(mLocationSettingReceiver, mIntentFilter);
                    bRegisterLocation = true;
                    init(false);
                }
                return;
            }

            if ( !mBluetoothAdapter.isEnabled() ) {
                // The enabled state is checked again inside the posted runnable because Bluetooth
                // may be switched on before it runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mBluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        }
                    }
                });
            }
            else {
                // location permission check
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Fine and coarse location are requested in two separate calls, both with
                    // REQUEST_LOCATION_ENABLE_CODE.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_ENABLE_CODE);
                }
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_ENABLE_CODE);
                }
            }
        }

        // With the service already bound, init(true) adds the listeners again and reconnects.
        if( mBleDeviceService != null ){
            init(true);
        }
        // The receiver is registered on each resume and unregistered in onPause, so it never stays
        // registered twice.
        IntentFilter mIntentFilter = new IntentFilter();

        mIntentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(mLocationSettingReceiver, mIntentFilter);
        bRegisterLocation = true;

        super.onResume();

    }

    /**
     * Shows at most one location alert at a time. It cannot be cancelled, and its OK opens the
     * location settings and finishes this activity.
     */
    private void showLocationAlertDialog() {
        if( mLocationAlertDialog != null && mLocationAlertDialog.isShowing() ) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.location_not_enabled_title);
        builder.setMessage(R.string.location_not_enabled_msg);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                finish();
            }
        });

        builder.setCancelable(false);
        mLocationAlertDialog = builder.show();
    }

    private void hideLocationAlertDialog() {
        if( mLocationAlertDialog != null && mLocationAlertDialog.isShowing() )
        {
            mLocationAlertDialog.dismiss();
        }
        mLocationAlertDialog = null;
    }

    /**
     * Final teardown. The connection stops unless a DFU runs, listeners and the DFU callback are
     * removed, the service is unbound, and each fragment's listener is detached so that no late
     * callback reaches this activity.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "@@~ onDestroy:id"+id);
        // Cleared first, so any callback arriving during teardown matches no page.
        mCurrentFragment = null;
        if( mBleDeviceService != null ) {
            if( !isDfuStart )
                mBleDeviceService.stopConnect();
            mBleDeviceService.removeStateListener(stateListener);
            // The DFU callback is cancelled even without a DFU running, so a late reply cannot
            // call into a destroyed activity.
            mBleDeviceService.cancelDfuCallback(mDfuCallback);
        }
        if( mBleDevice != null ){
            mBleDevice.removeListener(deviceListener);
        }

        // onCreate binds only once it has an address; unbinding a connection never bound throws.
        if( mDeviceAddress != null )
            unbindService(mConnection);
        removeAllBleDeviceRunnable();
        mBleDeviceService = null;

        mHandler.removeCallbacks(DialogTimeoutRunnable);
        if( mDialog != null ) {
            mDialog.dismiss();
            mDialog = null;
        }

        // Each fragment's listener is detached before the reference is dropped, so a fragment
        // still alive cannot call into this activity.
        if( sensorFragment != null ){
            sensorFragment.removeListener();
            sensorFragment = null;
        }

        if( bindFragment != null ){
            bindFragment.removeListener();
            bindFragment = null;
        }

        if( wifiScanFragment != null ){
            wifiScanFragment.removeListener();
            wifiScanFragment = null;
        }

        if( wifiSettingFragment != null ){
            wifiSettingFragment.removeListener();
            wifiSettingFragment = null;
        }

        if( settingFragment != null ){
            settingFragment.removeListener();
            settingFragment = null;
        }

        // The line chart page has no listener to detach.
        if( lineChartFragment != null ){
            lineChartFragment = null;
        }
        if( engModeFragment != null ){
            engModeFragment.removeListener();
            engModeFragment = null;
        }
        if( calibrationFragment != null ){
            calibrationFragment.removeListener();
            calibrationFragment = null;
        }

        if( mqttBrokerSettingFragment != null){
            mqttBrokerSettingFragment.removeListener();
            mqttBrokerSettingFragment = null;
        }
        super.onDestroy();
    }

    /**
     * Reuses the setting fragment if there is one, sets the chosen network, and installs a fresh
     * listener on every call.
     */
    private void createWifiSettingFragment(String ssid, int secType) {
        if( wifiSettingFragment == null ) {
            wifiSettingFragment = new WifiSettingFragment();

        }
        wifiSettingFragment.setWifiAp(this, ssid, secType);
        wifiSettingFragment.setListener( new WifiSettingFragment.OnWifiSettingListener(){

            @Override
            public void onSettingRequest(String apSsid, int apSecType, String password) {
                boolean ret = false;
                if( mBleDeviceService != null && mBleDevice != null ){

                    // A security type of 0 sends a null password. Any other type sends the
                    // password that was typed.
                    if( apSecType == 0 ){
                        ret = mBleDeviceService.setupWifi(mBleDevice, mGatt, mTx, mRx, apSsid, null);
                    }
                    else{
                        ret = mBleDeviceService.setupWifi(mBleDevice, mGatt, mTx, mRx, apSsid, password);
                    }
                }

                Log.d(TAG,"onSettingRequest ret="+ret);
                // The page moves to WAIT_RSP when the request was queued. onWifiSetupResponse
                // decides what follows.
                if( wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment ){
                    if( ret ){
                        wifiSettingFragment.updateStatus(WifiSettingFragment.Status.WAIT_RSP);
                    }
                    else{
                        wifiSettingFragment.updateStatus(WifiSettingFragment.Status.FAIL);
                    }
                }
            }

            @Override
            public void onCancelSetting() {
                if( wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment ) {
                    // The pollers are cleared before the page changes, so no Wi-Fi status tick
                    // runs against the next page.
                    removeAllBleDeviceRunnable();
                    hideWifiSettingFragment();

                    // The status is read after the hide, which is fine because the fragment object
                    // is kept.
                    if (wifiSettingFragment.getStatus() != WifiSettingFragment.Status.CONNECTED) {

                        showWifiScanFragment();
                        if( bPause == false) {
                            wifi_status_timer = WIFI_SCAN_STATUS_DELAY;
                            mHandler.postDelayed(WifiStatusRunnable, 0);
                        }
                    }
                    else {
                        // A Wi-Fi start closes the activity instead of showing the sensor view.
                        if( mStartMode != START_WIFI ) {
                            hideWifiScanFragment();
                            showSensorFragment();
                            if( bPause == false)
                                mHandler.postDelayed(SensorUpdaterRunnable, 0);
                        }
                        else {
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onSettingDone() {
                mHandler.removeCallbacks(WifiStatusRunnable);
            }

            @Override
            public void onSettingFail() {
                mHandler.removeCallbacks(WifiStatusRunnable);
            }

            @Override
            public void onBack(boolean bBackToScan) {
                if( wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment ) {
                    removeAllBleDeviceRunnable();
                    hideWifiSettingFragment();
                    if (bBackToScan) {
                        showWifiScanFragment();
                        if( bPause == false) {
                            wifi_status_timer = WIFI_SCAN_STATUS_DELAY;
                            mHandler.postDelayed(WifiStatusRunnable, 0);
                        }
                    }
                    else {
                        if (mStartMode == START_WIFI ) {
                            hideWifiScanFragment();
                            finish();
                        }
                        else {

                            hideWifiScanFragment();
                            showSensorFragment();
                            if( bPause == false)
                                mHandler.postDelayed(SensorUpdaterRunnable, 0);

                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        backPress();
    }

    /**
     * Removes the setting page only when it is on screen. It locks the activity, like the other
     * show and hide methods.
     */
    private synchronized void hideWifiSettingFragment() {

        if( wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment ){

            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(wifiSettingFragment).commit();

            if( mCurrentFragment == wifiSettingFragment )
                mCurrentFragment = null;
        }
    }

    /**
     * Opens the setting page for the chosen network. Its starting state is START when the link
     * handles are present, and SEND_REQ_CONNECTING when they are not or when Bluetooth is off.
     */
    private void showWifiSettingFragment(String ssid, int secType) {

        synchronized (this )
        {
            // The reload icon and the tab row belong to other pages and are hidden here.
            mReloadIcon.setVisibility(View.GONE);
            mTab.setVisibility(View.GONE);

            createWifiSettingFragment(ssid, secType);

            if( wifiSettingFragment != null )
            {
                if( wifiSettingFragment.isNeedUserInput() == false )
                {
                    // no user input needed: detach the scan listener while the setup runs
                    if( wifiScanFragment != null )
                        wifiScanFragment.removeListener();
                }

                FragmentManager fm = getSupportFragmentManager();

                // The fragment already on screen is just shown again. Any other page is replaced
                // in the container.
                if( wifiSettingFragment == mCurrentFragment ){
                    fm.beginTransaction().show(wifiSettingFragment).commit();
                }
                else
                    fm.beginTransaction().replace( R.id.fragment_container, wifiSettingFragment , "WIFI_SETTING").commit();
                mCurrentFragment = wifiSettingFragment;

                wifiSettingFragment.setBleDevice(mBleDevice);

                synchronized (this) {

                    if( mGatt != null && mTx != null && mRx != null )
                    {
                        // if connected, set the status to START
                        wifiSettingFragment.updateStatus(WifiSettingFragment.Status.START);
                    }
                    else
                    {
                        // if NOT connected, set the status to SEND_REQ_CONNECTING
                        wifiSettingFragment.updateStatus(WifiSettingFragment.Status.SEND_REQ_CONNECTING);
                    }
                }
                // Bluetooth off: the system enable prompt is shown and the page waits in
                // SEND_REQ_CONNECTING.
                if ( !mBluetoothAdapter.isEnabled() ) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    wifiSettingFragment.updateStatus(WifiSettingFragment.Status.SEND_REQ_CONNECTING);
                }
            }
        }
    }

    /**
     * Removes the scan page only when it is on screen, and hides its reload icon.
     */
    private synchronized void hideWifiScanFragment() {

        if( wifiScanFragment != null && wifiScanFragment == mCurrentFragment ){

            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(wifiScanFragment).commit();

            if( mCurrentFragment == wifiScanFragment )
                mCurrentFragment = null;
            mReloadIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the scan page with its reload icon. It starts in the connecting state until the first
     * Wi-Fi status arrives, and asks the system to enable Bluetooth when it is off.
     */
    private synchronized void showWifiScanFragment() {
        // show the reload icon
        mReloadIcon.setVisibility(View.VISIBLE);
        mTab.setVisibility(View.GONE);

        createWifiScanFragment();

        if( wifiScanFragment != null )
        {
            FragmentManager fm = getSupportFragmentManager();

            if( wifiScanFragment == mCurrentFragment )
            {
                fm.beginTransaction().show(wifiScanFragment).commit();
            }
            else
                fm.beginTransaction().replace( R.id.fragment_container, wifiScanFragment ,"WIFI_SCAN").commit();
            mCurrentFragment = wifiScanFragment;

            wifiScanFragment.setBleDevice(mBleDevice);
            wifiScanFragment.updateStatus(WifiScanFragment.Status.BLE_CONNECTING);
            if ( !mBluetoothAdapter.isEnabled() ) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

    }


    /**
     * Reuses the scan fragment if there is one and installs a fresh listener. Picking a network
     * stops the scan poll and opens the setting page for that network on the UI thread.
     */
    private void createWifiScanFragment() {
        if (wifiScanFragment == null) {
            wifiScanFragment = new WifiScanFragment(this);
        }
        wifiScanFragment.setListener(new WifiScanFragment.OnWifiSelectListener() {
            @Override
            public void onListFragmentInteraction(WifiScanRecyclerViewAdapter.WifiAP item) {
                removeAllBleDeviceRunnable();

                final String ssid = item.mSsid;
                final int secType = item.mSecType;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showWifiSettingFragment(ssid, secType);
                    }
                });
            }
        });
    }

    /**
     * Reuses the calibration fragment if there is one and installs a listener. A read restarts the
     * 5000 ms poll, and a set stops polling and waits for onCalibrationResponse.
     */
    private void createCalibrationFragment() {
        if (calibrationFragment == null) {
            calibrationFragment = new CalibrationFragment(this, R.layout.calibration_fragment);
        }
        calibrationFragment.setListener(new EngSettingBaseFragment.OnSettingListener<CalibrationItem>() {
            @Override
            public void onGetSettingReq() {
                // A read sends a request at once and starts the next poll in 5000 ms, replacing
                // any tick that was pending.
                synchronized (DeviceActivity.this) {
                    if (mBleDeviceService != null) {
                        mHandler.removeCallbacks(CalibrationRunnable);
                        Log.d(TAG, "Calibration onGetSettingReq");
                        mBleDeviceService.calibrationRequest(mBleDevice, mGatt,mTx, mRx, BleDeviceService.CAL_SET_TYPE_NONE, 0, 0);
                        mHandler.postDelayed(CalibrationRunnable,CALIBRATION_STATUS_DELAY);
                    }
                }
            }

            @Override
            public void onSetReq(CalibrationItem item) {
                if (mBleDeviceService != null) {
                    mHandler.removeCallbacks(CalibrationRunnable);
                    Log.d(TAG, "Calibration onSetReq");
                    // The item's reqType decides what is set, using its co2 and temp values.
                    boolean ret = mBleDeviceService.calibrationRequest(mBleDevice, mGatt,mTx, mRx, item.reqType, item.co2, item.temp);
                    // WAIT_RSP is set first so that a failed send can overwrite it. RESULT_FAIL
                    // therefore ends up as the final state both when the send fails and when no
                    // service is bound.
                    calibrationFragment.updateStatus(EngSettingBaseFragment.Status.WAIT_RSP, 0, null);
                    if (!ret)
                        calibrationFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, EngSettingBaseFragment.RESULT_FAIL, null);
                } else {
                    calibrationFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, EngSettingBaseFragment.RESULT_FAIL, null);
                }

            }
        });
    }

    /**
     * Shows the calibration page in the connecting state and hides the tab row. It does not start
     * polling, so callers post CalibrationRunnable themselves.
     */
    private synchronized void showCalibrationFragment() {
        createCalibrationFragment();
        mTab.setVisibility(View.GONE);

        if (calibrationFragment != null) {
            FragmentManager fm = getSupportFragmentManager();

            calibrationFragment.setBleDevice(mBleDevice);
            calibrationFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);

            if (calibrationFragment == mCurrentFragment) {
                /* just show current fragment */
                fm.beginTransaction().show(calibrationFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, calibrationFragment, "Calibration").commit();
            }

            mCurrentFragment = calibrationFragment;
        }
    }

    /**
     * Removes the calibration fragment even when it is not on screen. Only the current-page
     * reference depends on whether it was.
     */
    private synchronized void hideCalibrationFragment() {
        if (calibrationFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            fragmentManager.beginTransaction().remove(calibrationFragment).commit();

            if (mCurrentFragment == calibrationFragment)
                mCurrentFragment = null;
        }
    }

    /**
     * Reuses the broker fragment if there is one and installs a listener. A read restarts the 5000
     * ms poll, and a set stops polling and waits for onMqttBrokerResponse.
     */
    private void createMqttBrokerSettingFragment() {
        if (mqttBrokerSettingFragment == null) {
            mqttBrokerSettingFragment = new MqttBrokerSettingFragment(this, R.layout.mqtt_broker_fragment);
        }
        mqttBrokerSettingFragment.setListener(new EngSettingBaseFragment.OnSettingListener<MqttBrokerItem>() {
            @Override
            public void onGetSettingReq() {
                synchronized (DeviceActivity.this) {
                    if (mBleDeviceService != null) {
                        mHandler.removeCallbacks(MqttBrokerRunnable);
                        Log.d(TAG, "MqttBroker onGetSettingReq");
                        mBleDeviceService.setMqttBrokerRequest(mBleDevice, mGatt,mTx, mRx, BleDeviceService.BROKER_REQ_TYPE_GET, null, (short) 0, null, null);
                        mHandler.postDelayed(MqttBrokerRunnable,MQTT_BROKER_STATUS_DELAY);
                    }
                }
            }

            @Override
            public void onSetReq(MqttBrokerItem item) {
                if (mBleDeviceService != null) {
                    mHandler.removeCallbacks(MqttBrokerRunnable);
                    Log.d(TAG, "MqttBroker onSetReq");
                    boolean ret;
                    // The reset request is sent when bAskReset is set, and it takes priority over
                    // bFlatMode. The flat set covers flat mode and the plain set everything else.
                    // Reset sends no broker fields, and onGetSettingReq sends a get.
                    if ( item.bAskReset == true)
                        ret = mBleDeviceService.setMqttBrokerRequest(mBleDevice, mGatt,mTx, mRx, BleDeviceService.BROKER_REQ_TYPE_RESET, null, (short) 0, null, null);
                    else if ( item.bFlatMode == true)
                        ret = mBleDeviceService.setMqttBrokerRequest(mBleDevice, mGatt,mTx, mRx, BleDeviceService.BROKER_REQ_TYPE_SET_FLAT, item.brokerUrl, item.port, item.user, item.pw);
                    else {
                        ret = mBleDeviceService.setMqttBrokerRequest(mBleDevice, mGatt,mTx, mRx, BleDeviceService.BROKER_REQ_TYPE_SET, item.brokerUrl, item.port, item.user, item.pw);
                    }
                    // WAIT_RSP is shown first and replaced with RESULT_FAIL when the send could
                    // not be queued.
                    mqttBrokerSettingFragment.updateStatus(EngSettingBaseFragment.Status.WAIT_RSP, 0, null);
                    if (!ret)
                        mqttBrokerSettingFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, EngSettingBaseFragment.RESULT_FAIL, null);
                } else {
                    mqttBrokerSettingFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, EngSettingBaseFragment.RESULT_FAIL, null);
                }

            }
        });
    }

    /**
     * Shows the broker page in the connecting state and hides the tab row. Callers start
     * MqttBrokerRunnable themselves.
     */
    private synchronized void showMqttBrokerSettingFragment() {
        createMqttBrokerSettingFragment();
        mTab.setVisibility(View.GONE);

        if (mqttBrokerSettingFragment != null) {
            FragmentManager fm = getSupportFragmentManager();

            mqttBrokerSettingFragment.setBleDevice(mBleDevice);
            mqttBrokerSettingFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);

            if (mqttBrokerSettingFragment == mCurrentFragment) {
                /* just show current fragment */
                fm.beginTransaction().show(mqttBrokerSettingFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, mqttBrokerSettingFragment, "MQTT BROKER").commit();
            }

            mCurrentFragment = mqttBrokerSettingFragment;
        }
    }

    /**
     * Removes the broker fragment even when it is not on screen, and clears mCurrentFragment only
     * when it was.
     */
    private synchronized void hideMqttBrokerSettingFragment() {
        if (mqttBrokerSettingFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            fragmentManager.beginTransaction().remove(mqttBrokerSettingFragment).commit();

            if (mCurrentFragment == mqttBrokerSettingFragment)
                mCurrentFragment = null;
        }
    }

    /**
     * Asks for the device model and opens the firmware file reminder with that model's file-name
     * prefix.
     */
    private void showDfuModelSelectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.select_model_id)
                .setItems(model_items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if (which == MODEL_IDX_R) {
                            showFwDfuFileChooser(FILE_NAME_FW_SN_START, FILE_NAME_FW_END);
                        } else if (which == MODEL_IDX_B) {
                            showFwDfuFileChooser(FILE_NAME_FW_BA_START, FILE_NAME_FW_END);
                        } else {
                            showFwDfuFileChooser(FILE_NAME_FW_FL_START, FILE_NAME_FW_END);
                        }
                    }
                });


        builder.create().show();
    }


    private synchronized void hideResetBaudRateConfirmDialog() {
        if (mResetBaudRateDialog != null) {
            if (mResetBaudRateDialog.isShowing()) {
                mResetBaudRateDialog.dismiss();
                mResetBaudRateDialog = null;
            }
        }
    }

    private synchronized void hideEngTempUnitDialog() {
        if (mTempUnitDialog != null) {
            if (mTempUnitDialog.isShowing()) {
                mTempUnitDialog.dismiss();
                mTempUnitDialog = null;
            }
        }
    }

    /**
     * Asks the user to confirm the baud-rate reset. The firmware version is checked again at
     * confirm time before the fragment sends the request.
     */
    private synchronized void showResetBaudRateConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.eng_reset_baud_rate)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Without a device the version stays 0, so the check below fails and the
                        // version alert is shown.
                        int fw_version = 0;
                        if (mBleDevice != null) {
                            fw_version = mBleDevice.getFwVersion();
                        }
                        if (fw_version >= BleDevice.FW_VERSION_ENG_BAUD_RATE_RESET) {
                            // The fragment sends the request and, if no reply comes within 10000
                            // ms, runs EngBaudRateResetTimeout, which asks the user to reboot.
                            engModeFragment.sendBaudRateResetReq(ENG_BAUD_RATE_RESET_TIMER, EngBaudRateResetTimeout);
                        } else {
                            showFWVersionAlertDialog(BleDevice.FW_VERSION_ENG_BAUD_RATE_RESET);
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, null);

        mResetBaudRateDialog = builder.create();
        mResetBaudRateDialog.show();
    }


    /**
     * Reuses the engineering fragment if there is one and installs a listener. Each action stops
     * all polling, sends one request, and shows WAIT_RSP, or RESULT_FAIL when the request cannot
     * be queued or no service is bound.
     */
    private void createEngModeFragment() {
        if (engModeFragment == null) {
            engModeFragment = new EngModeFragment(this, R.layout.eng_mode_fragment);
        }

        engModeFragment.setListener(new EngModeFragment.OnEngModeListener() {
            @Override
            public void onSetReq(BleDevice device) {

            }

            @Override
            public void onGetSettingReq() {

                synchronized (DeviceActivity.this) {
                    if (null != mBleDeviceService) {

                        mHandler.removeCallbacks(EngModeRunnable);
                        Log.d(TAG, "EngModeFragment onGetSettingReq");
                        mHandler.postDelayed(EngModeRunnable, 0);
                    }
                }
            }

            @Override
            public void onBaudRateResetRequest() {

                // Pollers are cleared so that no poll reply reaches the page while it waits for
                // the reset result.
                removeAllBleDeviceRunnable();
                if ( null != mBleDeviceService) {
                    Log.d(TAG, "onBaudRateResetRequest");
                    boolean ret = mBleDeviceService.sendBaudRateResetRequest(mBleDevice, mGatt, mTx, mRx);
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.WAIT_RSP, 0,  null);
                    if ( !ret ) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, EngSettingBaseFragment.RESULT_FAIL, null);
                    }
                } else {
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, EngSettingBaseFragment.RESULT_FAIL, null);
                }

            }
            @Override
            public void onWifiDfuRequest() {
                removeAllBleDeviceRunnable();
                if (null != mBleDeviceService) {

                    Log.d(TAG, "onWifiDfuRequst");
                    // The reply arrives through onWifiDfuResponse. EngWifiDfuTimeout closes the
                    // wait if none comes.
                    boolean ret = mBleDeviceService.sendWifiDFURequest(mBleDevice, mGatt, mTx, mRx);
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.WAIT_RSP, 0,null);
                    if (!ret) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, EngSettingBaseFragment.RESULT_FAIL, null);
                    }
                } else {
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, EngSettingBaseFragment.RESULT_FAIL, null);
                }
            }


            @Override
            public void onControlModeRequest(){

                removeAllBleDeviceRunnable();
                if ( null != mBleDeviceService) {
                    Log.d(TAG, "onControlModeRequest");
                    // The value is the inverse of the current mode, so each call toggles ERV
                    // control mode.
                    boolean ret = mBleDeviceService.sendControlModeRequest(mBleDevice, mGatt, mTx, mRx, BleDeviceService.CONTROL_MODE_REQ_TYPE_SET, !mBleDevice.isErvCtrlMode());
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.WAIT_RSP, 0, null);
                    if ( !ret ) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, EngSettingBaseFragment.RESULT_FAIL, null);
                    }
                } else {
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, EngSettingBaseFragment.RESULT_FAIL, null);
                }
            }

            @Override
            public void onErvFilterResetRequest() {
                removeAllBleDeviceRunnable();
                if ( null != mBleDeviceService) {
                    Log.d(TAG, "onErvFilterResetRequest");
                    // The reply arrives through onErvFilterResetResponse.
                    boolean ret = mBleDeviceService.sendErvFilterResetReq(mBleDevice, mGatt, mTx, mRx);
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.WAIT_RSP, 0, null);
                    if ( !ret ) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, EngSettingBaseFragment.RESULT_FAIL, null);
                    }
                } else {
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, EngSettingBaseFragment.RESULT_FAIL, null);
                }
            }

            @Override
            public void onTempDegreeUnitSetRequest(boolean bTempInF) {
                removeAllBleDeviceRunnable();
                if ( null != mBleDeviceService) {
                    Log.d(TAG, "onTempDegreeUnitSetRequest");
                    // The value byte is 1 for Fahrenheit and 0 for Celsius.
                    boolean ret = mBleDeviceService.sendTempDegreeUnitRequest(mBleDevice, mGatt, mTx, mRx, BleDeviceService.TEMP_DEGREE_UNIT_REQ_TYPE_SET, bTempInF ? (byte)1:(byte)0);
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.WAIT_RSP, 0, null);
                    if ( !ret ) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, EngSettingBaseFragment.RESULT_FAIL, null);
                    }
                } else {
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, EngSettingBaseFragment.RESULT_FAIL, null);
                }
            }

            @Override
            public void onMenuItemSelect(int id) {

                // Feature gates: calibration and MQTT broker need fw 520 or later. Baud-rate
                // reset, Wi-Fi DFU, control mode, ERV filter reset and temperature unit need 521.
                // Sensor DFU and the DFU model dialog have no check.
                int fw_ver = mBleDevice.getFwVersion();

                // Menu ids come from EngMoideItemAdapter. Each gated item shows the
                // minimum-version alert instead when the firmware is too old.
                switch ( id) {
                    // calibration
                    case EngMoideItemAdapter.ENG_ID_CALIBRATION: {
                        // Opening calibration stops the engineering poll, swaps the pages and
                        // starts the calibration poll at once, unless paused.
                        if ( fw_ver >= BleDevice.FW_VERSION_ENG_CALIBRATION) {
                            removeAllBleDeviceRunnable();
                            hideEngModeFragment();
                            showCalibrationFragment();
                            if ( !bPause) {
                                mHandler.postDelayed(CalibrationRunnable, 0);
                            }
                        } else {
                            showFWVersionAlertDialog(BleDevice.FW_VERSION_ENG_CALIBRATION);
                        }
                    }
                    break;

                    // MQTT broker setting
                    case EngMoideItemAdapter.ENG_ID_MQTT_BROKER: {
                        // Opening the broker page stops the engineering poll, swaps the pages and
                        // starts the broker poll at once, unless paused.
                        if ( fw_ver >= BleDevice.FW_VERSION_ENG_MQTT_BROKER) {
                            removeAllBleDeviceRunnable();
                            hideEngModeFragment();
                            showMqttBrokerSettingFragment();
                            if ( !bPause) {
                                mHandler.postDelayed(MqttBrokerRunnable, 0);
                            }
                        } else {
                            showFWVersionAlertDialog(BleDevice.FW_VERSION_ENG_MQTT_BROKER);
                        }
                    }
                    break;

                    // sensor DFU
                    case EngMoideItemAdapter.ENG_ID_SENSOR_DFU: {

                        // The sensor DFU picker arms isDfuStart once the user confirms the
                        // file-name reminder.
                        showSensorDfuFileChooser();
                    }
                    break;

                    case EngMoideItemAdapter.ENG_ID_DFU: {
                        // The firmware DFU for the main board goes through the model dialog and
                        // then FwDfuActivity.
                        showDfuModelSelectDialog();
                    }
                    break;

                    // reset baud rate
                    case EngMoideItemAdapter.ENG_ID_BAUD_RESET: {
                        if ( fw_ver >= BleDevice.FW_VERSION_ENG_BAUD_RATE_RESET) {
                            // The baud-rate reset goes through a confirm dialog, which checks the
                            // version again.
                            showResetBaudRateConfirmDialog();
                        } else {
                            showFWVersionAlertDialog(BleDevice.FW_VERSION_ENG_BAUD_RATE_RESET);
                        }

                    }
                    break;
                    // Wi-Fi DFU
                    case EngMoideItemAdapter.ENG_ID_WIFI_DFU: {
                        if ( fw_ver >= BleDevice.FW_VERSION_ENG_WIFI_DFU) {
                            // The Wi-Fi DFU request carries a 10000 ms timeout. The ERV filter
                            // reset passes 0 and null, so it has no timeout.
                            engModeFragment.sendWifiDFUReq(ENG_WIFI_DFU_TIMER, EngWifiDfuTimeout);
                        } else {
                            showFWVersionAlertDialog(BleDevice.FW_VERSION_ENG_WIFI_DFU);
                        }
                    }
                    break;
                    // control mode
                    case EngMoideItemAdapter.ENG_ID_CONTROL_MODE: {
                        if ( fw_ver >= BleDevice.FW_VERSION_ENG_CONTROL_MODE) {
                            removeAllBleDeviceRunnable();
                            // Polling is stopped first. The fragment sends the toggle and runs
                            // EngControlModeTimeout if no reply comes within 10000 ms.
                            engModeFragment.sendControlModeSetReq(ENG_CONTROL_MODE_TIMER, EngControlModeTimeout);
                        } else {
                            showFWVersionAlertDialog(BleDevice.FW_VERSION_ENG_CONTROL_MODE);
                        }

                    }
                    break;

                    // ERV filter reset
                    case EngMoideItemAdapter.ENG_ID_ERV_FILTER_RESET: {
                        if ( fw_ver >= BleDevice.FW_VERSION_ENG_ERV_FILTER_RESET) {
                            removeAllBleDeviceRunnable();
                            engModeFragment.sendErvFilterResetReq(0, null);
                        } else {
                            showFWVersionAlertDialog(BleDevice.FW_VERSION_ENG_ERV_FILTER_RESET);
                        }

                    }
                    break;

                    // temperature degree unit
                    case EngMoideItemAdapter.ENG_ID_TEMP_UNIT: {
                        // Three version checks, in order. Both too old shows the combined alert.
                        // Only the firmware too old shows the firmware alert. Only the sensor too
                        // old shows the sensor alert. Only when neither is too old does the unit
                        // chooser open.
                        int sensor_version = mBleDevice.getSensorVersion();
                        if ( fw_ver < BleDevice.FW_VERSION_TEMP_DEGREE && sensor_version < BleDevice.SENSOR_VERSION_TEMP_DEGREE) {
                            showFWSensorVersionAlertDialog(BleDevice.FW_VERSION_TEMP_DEGREE, BleDevice.SENSOR_VERSION_TEMP_DEGREE);
                            break;
                        }

                        if ( fw_ver < BleDevice.FW_VERSION_TEMP_DEGREE) {
                            showFWVersionAlertDialog(BleDevice.FW_VERSION_TEMP_DEGREE);
                            break;
                        }

                        if ( sensor_version < BleDevice.SENSOR_VERSION_TEMP_DEGREE) {
                            showSensorVersionAlertDialog(BleDevice.SENSOR_VERSION_TEMP_DEGREE);
                            break;
                        }

                        synchronized (DeviceActivity.this) {
                            // Item 0 is Celsius and item 1 is Fahrenheit, so which == 1 selects
                            // Fahrenheit.
                            CharSequence[] items = {getString(R.string.celsius), getString(R.string.fahrenheit)};
                            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceActivity.this);
                            builder.setTitle(R.string.temp_unit)
                                .setItems(items, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        synchronized (DeviceActivity.this) {

                                            removeAllBleDeviceRunnable();
                                            // The unit request goes out with no timeout: timer 0
                                            // and no runnable.
                                            engModeFragment.sendTempDegreeUnitSetReq(0, which == 1, null);
                                            dialog.dismiss();
                                            mTempUnitDialog = null;
                                        }

                                    }
                                });

                            // Kept in a field so that Bluetooth off or a disconnect can close it
                            // through hideEngTempUnitDialog.
                            mTempUnitDialog =  builder.create();
                            mTempUnitDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the engineering page in the connecting state and hides the tab row. Callers start
     * EngModeRunnable themselves.
     */
    private synchronized void showEngModeFragment() {
        createEngModeFragment();
        mTab.setVisibility(View.GONE);

        if (engModeFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            engModeFragment.setBleDevice(mBleDevice);
            engModeFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0 , null);
            if ( engModeFragment == mCurrentFragment) {
                fm.beginTransaction().show(engModeFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, engModeFragment, "Eng_Mode").commit();
            }
            mCurrentFragment = engModeFragment;
        }
    }

    /**
     * Removes the engineering fragment even when it is not on screen, and clears mCurrentFragment
     * only when it was.
     */
    private synchronized void hideEngModeFragment() {
        if (engModeFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(engModeFragment).commit();
            if ( mCurrentFragment == engModeFragment) {
                mCurrentFragment = null;
            }
        }
    }

    /**
     * Shows the history chart for the sensor type picked on the sensor page. The chart has no
     * poller, and connection events leave it alone.
     */
    private synchronized void showLineChartFragment(int sensor_type) {
        createLineChartFragment();
        mTab.setVisibility(View.GONE);
        if ( lineChartFragment != null) {

            FragmentManager fm = getSupportFragmentManager();
            lineChartFragment.setBleDevice(mBleDevice);
            // The sensor type is set on each show, so a reused fragment draws the newly picked
            // sensor.
            lineChartFragment.setSensorType(sensor_type);
            if ( lineChartFragment == mCurrentFragment) {
                fm.beginTransaction().show(lineChartFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, lineChartFragment, "HISTORY_CHART").commit();
            }
            mCurrentFragment = lineChartFragment;
        }
    }
    private synchronized void hideLineChartFragment() {
        if (lineChartFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(lineChartFragment).commit();
            if ( mCurrentFragment == lineChartFragment) {
                mCurrentFragment = null;
            }
        }
    }

    private void createLineChartFragment() {
        if (lineChartFragment == null) {
            lineChartFragment = new LineChartFragment(this);
        }
    }

    /**
     * Reuses the settings fragment if there is one and installs a listener for light and
     * temperature-unit requests. Sets stop the 1500 ms poll and wait for the reply, and reads
     * restart it.
     */
    private void createSettingFragment() {
        if ( settingFragment == null) {
            settingFragment = new SettingFragment(this);
        }

        settingFragment.setListener(new SettingFragment.OnSettingListener() {
            @Override
            public void onLightRequest(boolean bSet, boolean bOn) {
                synchronized (DeviceActivity.this) {
                    if (null != mBleDeviceService) {
                        byte setMask = 0;
                        byte value = 0;
                        // A set uses the constant 104 as the mask, and also as the value when
                        // turning on. Turning off sends the same mask with value 0. A read sends
                        // mask 0 and value 0.
                        if ( bSet ) {
                            setMask = 104;
                            value = setMask;
                            if ( !bOn) {
                                value = 0;
                            }
                            // Polling stops while a set is pending. The response callbacks redraw
                            // the page, and the next read restarts the poll.
                            mHandler.removeCallbacks(LightSettingRunnable);
                        }

                        Log.d(TAG,"@@~~   onLightRequest bSet =" + bSet);
                        boolean ret = mBleDeviceService.lightRequest(mBleDevice, mGatt, mTx, mRx, setMask, value);
                        Log.d(TAG,"onLightRequest ret=" + ret);
                        if ( bSet ) {
                            settingFragment.updateStatus(SettingFragment.Status.WAIT_RSP, true, SettingFragment.SETTING_ITEM_NIGHT_MODE);
                            if ( !ret ) {
                                settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, false, SettingFragment.SETTING_ITEM_NIGHT_MODE);
                            }
                        } else {
                            // After a read the poll is re-armed 1500 ms later, replacing any tick
                            // that was pending.
                            mHandler.removeCallbacks(LightSettingRunnable);
                            mHandler.postDelayed(LightSettingRunnable, LIGHT_STATUS_DELAY);
                        }
                    } else {
                        settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, false, SettingFragment.SETTING_ITEM_NIGHT_MODE);
                    }
                }

            }

            @Override
            public void onTempDegreeUnitRequest(boolean bSet, boolean bUnitInF) {
                synchronized (DeviceActivity.this) {
                    if (null != mBleDeviceService) {
                        if ( bSet ) {
                            mHandler.removeCallbacks(LightSettingRunnable);
                        }
                        Log.d(TAG,"onTempDegreeUnitRequest bSet =" + bSet );
                        byte setReq = bSet ? BleDeviceService.TEMP_DEGREE_UNIT_REQ_TYPE_SET : BleDeviceService.TEMP_DEGREE_UNIT_REQ_TYPE_GET;
                        // The value is 1 only for a set to Fahrenheit. Reads and sets to Celsius
                        // send 0.
                        byte setValue = bSet && bUnitInF ? (byte)1:(byte)0;

                        boolean ret = mBleDeviceService.sendTempDegreeUnitRequest(mBleDevice, mGatt, mTx, mRx, setReq, setValue);
                        Log.d(TAG,"onTempDegreeUnitRequest ret=" + ret);
                        if ( bSet ) {
                            settingFragment.updateStatus(SettingFragment.Status.WAIT_RSP, true, SettingFragment.SETTING_ITEM_TEMP_UNIT);
                            if ( !ret ) {
                                settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, false, SettingFragment.SETTING_ITEM_TEMP_UNIT);
                            }
                        } else {
                            // After a read the light poll is re-armed 1500 ms later, like
                            // onLightRequest does.
                            mHandler.removeCallbacks(LightSettingRunnable);
                            mHandler.postDelayed(LightSettingRunnable, LIGHT_STATUS_DELAY);
                        }
                    } else {
                        settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, false, SettingFragment.SETTING_ITEM_TEMP_UNIT);
                    }
                }

            }
        });
    }

    /**
     * Removes the settings fragment even when it is not on screen, and clears mCurrentFragment
     * only when it was.
     */
    private synchronized void hideSettingFragment() {
        if ( settingFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(settingFragment).commit();
            if ( mCurrentFragment == settingFragment) {
                mCurrentFragment = null;
            }
        }
    }


    /**
     * Shows the settings page in the connecting state. Callers start LightSettingRunnable
     * themselves.
     */
    private synchronized void showSettingFragment() {
        createSettingFragment();
        if ( settingFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            settingFragment.setBleDevice(mBleDevice);
            settingFragment.updateStatus(SettingFragment.Status.BLE_CONNECTING, true, SettingFragment.SETTING_ITEM_NONE);
            if ( settingFragment == mCurrentFragment) {
                fm.beginTransaction().show(settingFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, settingFragment, "SETTING").commit();
            }
            mCurrentFragment = settingFragment;
        }
    }



    /**
     * Removes the ERV control fragment even when it is not on screen, and clears mCurrentFragment
     * only when it was.
     */
    private synchronized void hideErvControlFragment() {
        if ( ervControlFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(ervControlFragment).commit();
            if ( mCurrentFragment == ervControlFragment) {
                mCurrentFragment = null;
            }
        }

    }


    /**
     * Marks the ERV tab as selected, shows the ERV control page in the connecting state, and then
     * re-checks which tabs to show. Callers start ErvUpdaterRunnable themselves.
     */
    private synchronized void showErvControlFragment() {
        createErvControlFragment();

        // The ERV tab's colour goes on its group view, while the IAQ and heater tabs colour
        // themselves.
        mErvTab.setTextColor(getColor(R.color.select_tab_font_color));
        mErvTabGroup.setBackgroundColor(getColor(R.color.select_tab_background));
        mIaqTab.setTextColor(getColor(R.color.non_select_tab_font_color));
        mIaqTab.setBackgroundColor(getColor(R.color.non_select_tab_background));
        mHeaterTab.setTextColor(getColor(R.color.non_select_tab_font_color));
        mHeaterTab.setBackgroundColor(getColor(R.color.non_select_tab_background));


        if ( ervControlFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            if ( ervControlFragment == mCurrentFragment) {
                fm.beginTransaction().show(ervControlFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, ervControlFragment, "ERV").commit();
            }
            mCurrentFragment = ervControlFragment;

            ervControlFragment.setBleDevice(mBleDevice);
            ervControlFragment.updateStatus(ErvControlFragment.Status.BLE_CONNECTING, true);
        }
        // Run after mCurrentFragment is set, so the check sees the ERV page as current.
        checkTabVisible();
    }

    /**
     * Reuses the ERV control fragment if there is one and installs a listener for commands, status
     * pulls and moves to the error and threshold pages.
     */
    private void createErvControlFragment() {
        if (ervControlFragment == null) {
            ervControlFragment = new ErvControlFragment(this);
        }
        ervControlFragment.setListener(new ErvControlFragment.OnErvControlListener() {
            @Override
            public void OnSendRequest(int mode, byte power, byte speed) {
                synchronized (DeviceActivity.this) {
                    boolean ret;
                    if (mBleDeviceService != null) {
                        // Polling pauses while the command is pending. onErvCmdResponse moves the
                        // page on, and OnErvStatusPull restarts the loop.
                        mHandler.removeCallbacks(ErvUpdaterRunnable);
                        // Only manual mode carries power and speed; every other mode sends zeros.
                        if (mode == BleDevice.ERV_CTRL_MODE_MANUAL) {
                            ret = mBleDeviceService.sendErvCommand(mBleDevice,mGatt,mTx, mRx, mode, power, speed);
                        } else {
                            ret = mBleDeviceService.sendErvCommand(mBleDevice,mGatt,mTx, mRx,mode, (byte) 0, (byte) 0);
                        }
                        ervControlFragment.updateStatus(ErvControlFragment.Status.WAIT_RSP, true);
                        if (!ret) {
                            ervControlFragment.updateStatus(ErvControlFragment.Status.WAIT_STATUS, false);
                        }
                    } else {
                        ervControlFragment.updateStatus(ErvControlFragment.Status.WAIT_STATUS, false);
                    }
                }
            }
            @Override
            public void OnErvStatusPull() {
                // Restarts the ERV loop at once, dropping any tick that was pending.
                mHandler.removeCallbacks(ErvUpdaterRunnable);
                mHandler.postDelayed(ErvUpdaterRunnable, 0);
            }
            @Override
            public void OnSelectErvError() {
                // The ERV loop restarts for the error page. ErvUpdaterRunnable serves all three
                // ERV pages.
                removeAllBleDeviceRunnable();
                hideErvControlFragment();
                showErvErrorFragment();
                if (!bPause) {
                    mHandler.postDelayed(ErvUpdaterRunnable, 0);
                }
            }
            @Override
            public void OnSelectErvThreshold() {
                removeAllBleDeviceRunnable();
                hideErvControlFragment();
                showErvThresholdFragment();
                if (!bPause) {
                    mHandler.postDelayed(ErvUpdaterRunnable, 0);
                }
            }
            @Override
            public void onMqttDataUpdate() {
                checkTabVisible();
                checkFwOldAlert();
                checkErvTab();
            }
        });
    }

    /**
     * Updates the ERV tab label when the device's ERV model id changes. With no device it does
     * nothing.
     */
    private void checkErvTab() {
        if (mBleDevice == null) {
            return;
        }
        int modelId = mBleDevice.getErvModelId();
        // Only a change is acted on, so repeated status replies with the same model do no UI work.
        if (erv_model_id != modelId) {
            erv_model_id = modelId;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The ESUN purifier model gets the purifier label; any other id gets the
                    // ventilation label.
                    if (erv_model_id == BleDevice.ERV_MODEL_PURIFIER_ESUN) {
                        mErvTab.setText(R.string.esun_purifier);
                    } else {
                        mErvTab.setText(R.string.ventilation);
                    }
                }
            });
        }
    }

    /**
     * Removes the threshold fragment even when it is not on screen, and clears mCurrentFragment
     * only when it was.
     */
    private synchronized void hideErvThresholdFragment() {
        if (ervThresholdFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(ervThresholdFragment).commit();
            if (mCurrentFragment == ervThresholdFragment) {
                mCurrentFragment = null;
            }
        }
    }

    /**
     * Shows the threshold page in the connecting state and re-checks the tabs. Callers start
     * ErvUpdaterRunnable themselves.
     */
    private synchronized void showErvThresholdFragment() {
        createErvThresholdFragment();
        if (ervThresholdFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            if (ervThresholdFragment == mCurrentFragment) {
                fm.beginTransaction().show(ervThresholdFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, ervThresholdFragment, "ERV_THRESHOLD").commit();
            }
            mCurrentFragment = ervThresholdFragment;
            ervThresholdFragment.setBleDevice(mBleDevice);
            ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.BLE_CONNECTING,true);
        }
        checkTabVisible();
    }

    /**
     * A setMask of 0 is a plain read: no WAIT_RSP is shown. The listener sends the CO2, PM2.5 or
     * PM10 mask, with only that field non-zero. Assumes ervThresholdFragment is
     * non-null, since only its listener calls this.
     */
    private void sendErvThresholdRequest(byte setMask, int co2 , int pm2p5 , int pm10 ) {
        boolean ret;
        if (mBleDeviceService != null) {
            // The ERV loop is paused while the request is pending. onErvStatusUpdate in the
            // listener re-arms it.
            mHandler.removeCallbacks(ErvUpdaterRunnable);
            ret = mBleDeviceService.ervThresholdRequest(mBleDevice,mGatt,mTx, mRx, setMask,co2,pm2p5,pm10);
            if (setMask != 0 ) {
                ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.WAIT_RSP, true);
            }
            // A request that could not be queued is reported as a failed threshold status, for
            // reads as well as sets.
            if (!ret) {
                ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.ERV_THRESHOLD_STATUS, false);
            }
        } else {
            ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.ERV_THRESHOLD_STATUS, false);
        }
    }

    /**
     * Reuses the threshold fragment if there is one and installs a listener. Each setter sends one
     * threshold with its mask.
     */
    private void createErvThresholdFragment() {
        if (ervThresholdFragment == null) {
            ervThresholdFragment = new ErvThresholdFragment(this);
        }
        ervThresholdFragment.setListener(new ErvThresholdFragment.OnErvThresholdListener() {

            @Override
            public void onSetCo2(int value) {
                // For example, onSetCo2(1000) sends the CO2 mask with co2 = 1000 and both PM
                // values 0.
                sendErvThresholdRequest(BleDeviceService.ERV_THRESHOLD_CO2_MASK,value,0,0);
            }

            @Override
            public void onSetPM2P5(int value) {
                sendErvThresholdRequest(BleDeviceService.ERV_THRESHOLD_PM2P5_MASK,0,value,0);
            }

            @Override
            public void onSetPM10(int value) {
                sendErvThresholdRequest(BleDeviceService.ERV_THRESHOLD_PM10_MASK,0,0,value);
            }

            @Override
            public void onErvThresholdRequest() {
                sendErvThresholdRequest((byte)0,0,0,0);
            }

            @Override
            public void onErvStatusUpdate() {
                mHandler.removeCallbacks(ErvUpdaterRunnable);
                mHandler.postDelayed(ErvUpdaterRunnable, ERV_UPDATE_TIME);
            }
        });
    }

    /**
     * Removes the error fragment even when it is not on screen, and clears mCurrentFragment only
     * when it was.
     */
    private synchronized void hideErvErrorFragment() {
        if (ervErrorFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(ervErrorFragment).commit();
            if (mCurrentFragment == ervErrorFragment) {
                mCurrentFragment = null;
            }
        }
    }

    /**
     * Shows the ERV error page in the connecting state and re-checks the tabs. Callers start
     * ErvUpdaterRunnable themselves.
     */
    private synchronized void showErvErrorFragment() {
        createErvErrorFragment();
        if (ervErrorFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            if (ervErrorFragment == mCurrentFragment) {
                fm.beginTransaction().show(ervErrorFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, ervErrorFragment, "ERV_ERROR").commit();
            }
            mCurrentFragment = ervErrorFragment;
            ervErrorFragment.setBleDevice(mBleDevice);
            ervErrorFragment.updateStatus(ErvErrorFragment.Status.BLE_CONNECTING);
        }
        checkTabVisible();
    }

    private void createErvErrorFragment() {
        if (ervErrorFragment == null) {
            ervErrorFragment = new ErvErrorFragment(this);
        }
    }

    /**
     * Removes the sensor fragment even when it is not on screen, and clears mCurrentFragment only
     * when it was.
     */
    private synchronized void hideSensorFragment() {
        if (sensorFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(sensorFragment).commit();
            if (mCurrentFragment == sensorFragment) {
                mCurrentFragment = null;
            }
        }
    }

    /**
     * Marks the IAQ tab as selected and shows the sensor page in the connecting state. Callers
     * start SensorUpdaterRunnable themselves.
     */
    private synchronized void showSensorFragment() {
        createSensorFragment();
        mIaqTab.setTextColor(getColor(R.color.select_tab_font_color));
        mIaqTab.setBackgroundColor(getColor(R.color.select_tab_background));
        mErvTab.setTextColor(getColor(R.color.non_select_tab_font_color));
        mErvTabGroup.setBackgroundColor(getColor(R.color.non_select_tab_background));
        mHeaterTab.setTextColor(getColor(R.color.non_select_tab_font_color));
        mHeaterTab.setBackgroundColor(getColor(R.color.non_select_tab_background));
        mReloadIcon.setVisibility(View.GONE);

        if (sensorFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentManager.enableDebugLogging(true);
            if (sensorFragment == mCurrentFragment) {
                fm.beginTransaction().show(sensorFragment).commit();
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                // Unlike the other pages, the replace is executed at once and is allowed after the
                // state has been saved.
                ft.replace(R.id.fragment_container, sensorFragment).commitNowAllowingStateLoss();
                Log.d(TAG, "" + fm.getFragments().size());
            }
            mCurrentFragment = sensorFragment;
            sensorFragment.setBleDevice(mBleDevice);
            sensorFragment.updateStatus(SensorFragment.Status.BLE_CONNECTING,false);
        }
    }

    /**
     * Returns true when location is off, after showing the alert. Callers treat true as "stop
     * here", so a true result means the setting is missing.
     */
    private boolean checkLocationSetting() {
        int mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        if (mode == Settings.Secure.LOCATION_MODE_OFF) {
            showLocationAlertDialog();
            return true;
        }
        return false;
    }

    /**
     * Blocking dialog for Bluetooth off. It cannot be cancelled, and its OK closes the activity.
     */
    private void showKeepBleOnDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.ble_not_enabled)
                .setMessage(R.string.make_sure_ble_is_on)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * The minimum version is formatted with "." between its parts for display.
     */
    private void showSensorVersionAlertDialog(int sensor_version) {
        String title = getString(R.string.eng_sensor_too_old);
        String ver = EngMoideItemAdapter.getVerString(this,sensor_version,".");
        String msg = getString(R.string.eng_sensor_version_minmum,ver);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
    }

    private void showFWSensorVersionAlertDialog(int fw_version,int sensor_version) {
        String title = getString(R.string.eng_version_too_old);
        String fw_ver = EngMoideItemAdapter.getVerString(this,fw_version,".");
        String sensor_ver = EngMoideItemAdapter.getVerString(this,sensor_version,".");
        String msg = getString(R.string.eng_fw_sensor_version_minmum,fw_ver, sensor_ver);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
    }


    private void showFWVersionAlertDialog(int fw_version) {
        String title = getString(R.string.eng_fw_too_old);
        String ver = EngMoideItemAdapter.getVerString(this,fw_version,".");
        String msg = getString(R.string.eng_fw_version_minmum,ver);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
    }

    /**
     * Warns that history needs Wi-Fi, or MQTT when isMqttError is set. OK still opens the chart
     * for the chosen sensor.
     */
    private void showWifiAlertDialog(boolean isMqttError , int sensor_type) {
        int titleID = R.string.no_wifi_connection;
        int messageID = R.string.no_wifi_connection_alert;
        if (isMqttError) {
            titleID = R.string.no_wifi_mqtt_connection;
            messageID = R.string.no_wifi_mqtt_connection_alert;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(titleID)
                .setMessage(messageID)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAllBleDeviceRunnable();
                        hideSensorFragment();
                        showLineChartFragment(sensor_type);
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Reuses the sensor fragment if there is one and installs a listener that handles chart, DFU,
     * settings, Wi-Fi and unbind clicks and MQTT updates.
     */
    private void createSensorFragment() {
        if (sensorFragment == null) {
            sensorFragment = new SensorFragment(this, isEngineerMode);
        }
        sensorFragment.setListener(new SensorFragment.OnSensorListener() {
            @Override
            public void onSensorClicked(int sensor_type) {
                Log.d(TAG,"onSensorClicdked");
                // A null RSSI gets the no-Wi-Fi alert. A Wi-Fi link without MQTT gets the MQTT
                // alert. Only with both does the chart open directly.
                Integer wifi_rssi = mBleDevice.getWifiRssi();
                if (wifi_rssi == null) {
                    showWifiAlertDialog(false, sensor_type);
                } else if (mBleDevice.getWifiMqttConn() == false) {
                    showWifiAlertDialog(true, sensor_type);
                } else {
                    removeAllBleDeviceRunnable();
                    hideSensorFragment();
                    showLineChartFragment(sensor_type);
                }
            }

            @Override
            public void onDfuClicked() {
                // The engineering page opens only in engineering mode, with the service and device
                // present and no DFU running.
                if (!isEngineerMode || mBleDeviceService == null || mBleDevice == null || isDfuStart) {
                    return;
                }
                removeAllBleDeviceRunnable();
                hideSensorFragment();
                showEngModeFragment();
                if (!bPause)
                    mHandler.postDelayed(EngModeRunnable, 0);
            }

            @Override
            public void onSettingClicked() {
                // Settings need Bluetooth. With it off, an alert is shown and the page stays as it
                // is.
                if (mBluetoothAdapter.isEnabled()) {
                    removeAllBleDeviceRunnable();
                    hideSensorFragment();
                    showSettingFragment();
                    if (!bPause)
                        mHandler.postDelayed(LightSettingRunnable, 0);
                    // Location is checked after the switch, so the alert appears over the new
                    // page.
                    checkLocationSetting();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(DeviceActivity.this)
                            .setTitle(R.string.ble_not_enabled)
                            .setMessage(R.string.make_sure_ble_is_on)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    dialog.show();
                }
            }

            @Override
            public void onWifiClicked() {
                if (mBluetoothAdapter.isEnabled()) {
                    removeAllBleDeviceRunnable();
                    hideSensorFragment();
                    showWifiScanFragment();
                    if (!bPause) {
                        wifi_status_timer = WIFI_SCAN_STATUS_DELAY;
                        mHandler.postDelayed(WifiStatusRunnable, 0);
                    }
                    checkLocationSetting();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(DeviceActivity.this)
                            .setTitle(R.string.ble_not_enabled)
                            .setMessage(R.string.make_sure_ble_is_on)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    dialog.show();
                }
            }

            @Override
            public void onBindClicked() {
                AlertDialog dialog = new AlertDialog.Builder(DeviceActivity.this)
                        .setTitle(R.string.unbind_the_device_title)
                        .setMessage(R.string.unbind_the_device_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Without a service the dialog closes and nothing happens. With
                                // one, the device is unbound, the link stops and the activity
                                // closes.
                                if (mBleDeviceService != null) {
                                    mBleDeviceService.unBindDevice(mBleDevice);
                                    mBleDeviceService.stopConnect();
                                    finish();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel , null)
                        .create();
                dialog.show();
                // The buttons are coloured after show(), because AlertDialog.getButton returns
                // null before then.
                Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setTextColor(getColor(R.color.dialog_red));
                button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextColor(getColor(R.color.dialog_blue));
            }
            @Override
            public void onMqttDataUpdate() {
                checkTabVisible();
                checkFwOldAlert();
                checkErvTab();
            }
        });
    }

    /**
     * Decides on the UI thread whether the tab row, the ERV error icon and the heater tab show. It
     * depends on the current page and the device's ERV count, and it sends an ERV page back to the
     * sensor page with a notice when no ERV is attached.
     */
    private void checkTabVisible() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(DeviceActivity.this) {
                    // Only the sensor, settings and three ERV pages show tabs. Every other page
                    // falls to the final else.
                    if ((
                            (mBleDevice != null) && (
                                    (sensorFragment != null && mCurrentFragment == sensorFragment) ||
                                            (settingFragment != null && mCurrentFragment == settingFragment) ||
                                            (ervControlFragment != null && mCurrentFragment == ervControlFragment) ||
                                            (ervErrorFragment != null && mCurrentFragment == ervErrorFragment) ||
                                            (ervThresholdFragment != null && mCurrentFragment == ervThresholdFragment)
                            )
                    )) {
                        // With an ERV attached, the error icon shows for an ERV error or a filter
                        // timeout. The heater tab is only ever hidden here, never shown.
                        if (mBleDevice.getErvCount() > 0) {
                            boolean bError = mBleDevice.isErvError();
                            boolean bHeater = mBleDevice.hasFanHeater();
                            boolean bFilterTimeOut = mBleDevice.isErvFilterTimeOut();
                            if (bError || bFilterTimeOut) {
                                if (mErvErrorIcon.getVisibility() != View.VISIBLE) {
                                    mErvErrorIcon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (mErvErrorIcon.getVisibility() != View.GONE) {
                                    mErvErrorIcon.setVisibility(View.GONE);
                                }
                            }

                            if (mTab.getVisibility() != View.VISIBLE) {
                                mTab.setVisibility(View.VISIBLE);
                            }

                            if (!bHeater && (mHeaterTab.getVisibility() != View.GONE)) {
                                mHeaterTab.setVisibility(View.GONE);
                            }
                        } else {
                            // No ERV while on an ERV page: the tabs hide, the sensor page returns,
                            // and the no-ERV notice appears.
                            if ((ervControlFragment != null && mCurrentFragment == ervControlFragment) ||
                                    (ervErrorFragment != null && mCurrentFragment == ervErrorFragment) ||
                                    (ervThresholdFragment != null && mCurrentFragment == ervThresholdFragment)) {
                                if (mTab.getVisibility() != View.GONE) {
                                    mTab.setVisibility(View.GONE);
                                }

                                selectIaqTab();

                                // The notice is created once and shown only if it is not already
                                // up.
                                if (mNoErvDialog == null) {
                                    mNoErvDialog = new AlertDialog.Builder(DeviceActivity.this)
                                            .setTitle(R.string.no_erv_connected)
                                            .setMessage(R.string.no_erv_connected_message)
                                            .create();
                                }

                                if (!mNoErvDialog.isShowing()) {
                                    mNoErvDialog.show();
                                }
                            } else {
                                if (mTab.getVisibility() != View.GONE) {
                                    mTab.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else {
                        if (mTab.getVisibility() != View.GONE) {
                            // the tab stays visible while the ERV control page is shown
                            if (ervControlFragment == null || ervControlFragment != mCurrentFragment)
                                mTab.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the outdated-firmware alert on the UI thread. It runs after each device-info reply and
     * MQTT update.
     */
    private void checkFwOldAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // bShowOldFWAlert limits this alert to once per activity instance. Firmware
                // versions below RELEASE_FW_VERSION trigger it.
                if (!bShowOldFWAlert && mBleDevice.getFwVersion() < BleDevice.RELEASE_FW_VERSION) {
                    bShowOldFWAlert = true;
                    AlertDialog dialog = new AlertDialog.Builder(DeviceActivity.this)
                            .setTitle(R.string.fw_too_old)
                            .setMessage(R.string.fw_too_old_message)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    dialog.show();
                }
            }
        });
    }


    /**
     * Removes the bind page only when it is on screen.
     */
    private synchronized void hideBindFragment() {
        if (bindFragment != null) {
            if (bindFragment == mCurrentFragment) {
                FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction().remove(bindFragment).commit();
                if (mCurrentFragment == bindFragment)
                    mCurrentFragment = null;
            }
        }
    }

    /**
     * Shows the bind page and hides the tab row.
     */
    private synchronized void showBindFragment() {
        createBindFragment();
        mTab.setVisibility(View.GONE);

        if (bindFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            if (bindFragment == mCurrentFragment)
                fm.beginTransaction().show(bindFragment).commit();
            else
                fm.beginTransaction().replace(R.id.fragment_container, bindFragment, "BIND").commit();
            mCurrentFragment = bindFragment;
        }
    }

    /**
     * Reuses the bind fragment if there is one and installs a listener that sends the bind and
     * cancel commands and routes to the launch page when binding is done.
     */
    private void createBindFragment() {
        if (bindFragment == null)
            bindFragment = new BindFragment();

        bindFragment.setListener(new BindFragment.BindFragmentListener() {
            @Override
            public boolean isDeviceReadySendCommand() {
                // The device counts as ready only while all three link handles are set.
                return (mGatt != null && mTx != null && mRx != null);
            }

            @Override
            public boolean sendBindRequest() {
                // Returns false without sending while any handle is missing.
                if (mGatt == null || mTx == null || mRx == null)
                    return false;

                return mBleDeviceService.sendBindCommand(mBleDevice, mGatt, mTx, mRx);
            }

            @Override
            public void cancelBind() {
                finish();
            }

            @Override
            public void dialogTimeoutNotify() {
                if (bPause)
                    return;

                if (mBleDeviceService == null)
                    return;

                mBleDeviceService.sendBindCancelCommand(mBleDevice, mGatt, mTx, mRx);
            }

            @Override
            public void bindDone() {
                if (bPause)
                    return;

                if (mBleDeviceService == null)
                    return;

                hideBindFragment();
                removeAllBleDeviceRunnable();
                // A bind-only launch closes the activity. Other launch modes open their page and
                // start its poller.
                if (mStartMode == START_BIND) {
                    finish();
                } else if (mStartMode == START_SENSOR) {
                    showSensorFragment();
                    if (!bPause)
                        mHandler.postDelayed(SensorUpdaterRunnable, 0);
                } else if (mStartMode == START_ERV) {
                    showErvControlFragment();
                    if (!bPause)
                        mHandler.postDelayed(ErvUpdaterRunnable, 0);
                } else if (mStartMode == START_WIFI) {
                    showWifiScanFragment();
                    if (!bPause) {
                        wifi_status_timer = WIFI_SCAN_STATUS_DELAY;
                        mHandler.postDelayed(WifiStatusRunnable, 0);
                    }
                }
            }
        });
    }

    /**
     * Steps back one level from the current page. Detail pages go back to their parent, the top
     * pages go to the sensor page, and the remaining cases close the activity.
     */
    private void backPress() {
        if (wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideWifiSettingFragment();

            // A Wi-Fi setup that is not connected goes back to the scan list. A connected one goes
            // to the sensor page, or closes the activity for a Wi-Fi launch.
            if (wifiSettingFragment.getStatus() != WifiSettingFragment.Status.CONNECTED) {
                showWifiScanFragment();
                if (!bPause) {
                    wifi_status_timer = WIFI_SCAN_STATUS_DELAY;
                    mHandler.postDelayed(WifiStatusRunnable, 0);
                }
            } else {
                if (mStartMode != START_WIFI) {
                    hideWifiScanFragment();
                    showSensorFragment();
                    if (!bPause)
                        mHandler.postDelayed(SensorUpdaterRunnable, 0);
                } else finish();
            }
        } else if (wifiScanFragment != null && wifiScanFragment == mCurrentFragment) {
            // For a Wi-Fi launch the scan list is the top page, so going back closes the activity.
            if (mStartMode == START_WIFI)
                finish();
            else {
                removeAllBleDeviceRunnable();
                hideWifiScanFragment();
                showSensorFragment();
                if (!bPause)
                    mHandler.postDelayed(SensorUpdaterRunnable, 0);
            }
        } else if (settingFragment != null && settingFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideSettingFragment();
            showSensorFragment();
            if (!bPause)
                mHandler.postDelayed(SensorUpdaterRunnable, 0);
        } else if (lineChartFragment != null && lineChartFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideLineChartFragment();
            showSensorFragment();
            if (!bPause)
                mHandler.postDelayed(SensorUpdaterRunnable, 0);
        } else if (ervErrorFragment != null && ervErrorFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideErvErrorFragment();
            showErvControlFragment();
            if (!bPause)
                mHandler.postDelayed(ErvUpdaterRunnable, 0);
        } else if (ervThresholdFragment != null && ervThresholdFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideErvThresholdFragment();
            showErvControlFragment();
            if (!bPause)
                mHandler.postDelayed(ErvUpdaterRunnable, 0);
        } else if (engModeFragment != null && engModeFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideEngModeFragment();
            // In boot mode there is no sensor page to return to, so the activity closes.
            if(mBleDevice.getEngMode()) {
                finish();
            } else {
                showSensorFragment();
                if (!bPause)
                    mHandler.postDelayed(SensorUpdaterRunnable, 0);
            }
        } else if (calibrationFragment != null && calibrationFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideCalibrationFragment();
            showEngModeFragment();
            if (!bPause)
                mHandler.postDelayed(EngModeRunnable, 0);
        } else if (mqttBrokerSettingFragment != null && mqttBrokerSettingFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideMqttBrokerSettingFragment();
            showEngModeFragment();
            if (!bPause)
                mHandler.postDelayed(EngModeRunnable, 0);
        } else {
            // The sensor page, the bind page, and having no page all close the activity.
            finish();
        }
    }

    /**
     * Moves to the sensor page from any tab page, hiding the others. A Wi-Fi page is hidden only
     * when it is current. Nothing happens when the sensor page is already shown.
     */
    private synchronized void selectIaqTab() {
        if (sensorFragment == null || sensorFragment != mCurrentFragment) {
            hideWifiScanFragment();
            hideWifiSettingFragment();
            hideSettingFragment();
            hideErvErrorFragment();
            hideErvThresholdFragment();
            hideErvControlFragment();

            removeAllBleDeviceRunnable();
            showSensorFragment();
            if (!bPause)
                mHandler.postDelayed(SensorUpdaterRunnable, 0);
        }
        // else do nothing if already selected
    }

    /**
     * Moves to the ERV control page, hiding the others, and checks location first. Nothing happens
     * when the ERV page is already shown.
     */
    private void selectErvTab() {
        if (ervControlFragment == null || ervControlFragment != mCurrentFragment) {
            hideWifiScanFragment();
            hideWifiSettingFragment();
            hideSettingFragment();
            hideErvErrorFragment();
            hideErvThresholdFragment();
            hideSensorFragment();

            checkLocationSetting();

            removeAllBleDeviceRunnable();
            showErvControlFragment();
            if (!bPause)
                mHandler.postDelayed(ErvUpdaterRunnable, 0);
        }
        // else do nothing if already selected
    }

    /**
     * Saves which page group is on screen, so onCreate can reopen it after the activity is
     * recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrentFragment != null) {
            if (mCurrentFragment == bindFragment) {
                // The bind page saves null, which onCreate reads as nothing saved, so it falls
                // back to the intent.
                outState.putString(FRAGMENT, null);
            } else if (mCurrentFragment == engModeFragment || mCurrentFragment == calibrationFragment || mCurrentFragment == mqttBrokerSettingFragment) {
                outState.putString(FRAGMENT, FRAGMENT_ENGINEER);
            } else if (mCurrentFragment == ervControlFragment ||
                    mCurrentFragment == ervThresholdFragment || mCurrentFragment == ervErrorFragment) {
                outState.putString(FRAGMENT, "ERV");
            } else if (mCurrentFragment == wifiScanFragment || mCurrentFragment == wifiSettingFragment) {
                outState.putString(FRAGMENT, "WIFI");
            } else {
                // The sensor and line chart pages, and any other page, are saved as the sensor
                // page.
                outState.putString(FRAGMENT, FRAGMENT_SENSOR);
            }
        }
    }

    /**
     * Reads the intent, builds the toolbar and tabs, opens the first page from the saved state or
     * the launch mode, and binds the service. Connecting waits for init, which runs once the
     * service arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // savedPage stays "" without saved state, which matches no page name below.
        String savedPage = "", mode;
        super.onCreate(savedInstanceState);

        id = next_id;
        next_id++;
        Log.d(TAG, "@@~ onCreate: id=" + id);

        Intent intent = getIntent();
        boolean showBind = false;

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mDeviceAddress = null;
        // Created on the main looper, so every poller and timeout runs on the UI thread.
        mHandler = new Handler(Looper.myLooper());
        bGetDeviceInfo = false;
        bGetSensorStatus = false;

        mCurrentFragment = null;
        if (intent != null) {
            mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
            showBind = intent.getBooleanExtra(EXTRA_SHOW_BINDING, false);
            isEngineerMode = intent.getBooleanExtra(EXTRA_IS_ENGINEERING_MODE, false);

            mode = intent.getStringExtra(EXTRA_START_MODE);
            // Unknown or missing START_MODE falls back to the sensor page.
            if (START_MODE_BIND.equals(mode)) mStartMode = START_BIND;
            else if (START_MODE_ERV.equals(mode)) mStartMode = START_ERV;
            else if (START_MODE_WIFI.equals(mode)) mStartMode = START_WIFI;
            else mStartMode = START_SENSOR;
        }

        // Without an address there is no device to look up, so the activity closes before the
        // layout is set.
        if (mDeviceAddress == null) {
            Log.e(TAG, "No device address!");
            finish();
            return;
        }

        setContentView(R.layout.activity_device);
        ImageView back_icon = findViewById(R.id.toolbar_back_icon);

        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backPress();
            }
        });

        TextView back_text = findViewById(R.id.toolbar_back_text);
        back_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backPress();
            }
        });

        mTitleView = findViewById(R.id.toolbar_title);

        mTab = findViewById(R.id.tab);
        mErvErrorIcon = findViewById(R.id.erv_error_icon);

        mIaqTab = findViewById(R.id.iaq_tab);
        mIaqTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIaqTab();
            }
        });

        mErvTabGroup = findViewById(R.id.erv_tab_group);
        mHeaterTab = findViewById(R.id.fan_heater);
        // The heater tab starts hidden. checkTabVisible never shows it.
        mHeaterTab.setVisibility(View.GONE);
        mErvTab = findViewById(R.id.erv_tab);
        mErvTabGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBluetoothAdapter.isEnabled()) {
                    selectErvTab();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(DeviceActivity.this)
                            .setTitle(R.string.ble_not_enabled)
                            .setMessage(R.string.make_sure_ble_is_on)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    dialog.show();
                }
            }
        });

        mTab.setVisibility(View.GONE);

        mReloadIcon = findViewById(R.id.reload);
        mReloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!bPause && wifiScanFragment != null && wifiScanFragment == mCurrentFragment)
                    wifiScanFragment.reloadWifi();
            }
        });
        mReloadIcon.setVisibility(View.GONE);

        if (savedInstanceState != null) {
            savedPage = savedInstanceState.getString(FRAGMENT);
        }

        // FRAGMENT_NONE means no page was saved. A null or unknown saved value leaves it at
        // FRAGMENT_NONE.
        int start_mode = FRAGMENT_NONE;
        if ("ERV".equals(savedPage)) start_mode = START_ERV;
        else if ("WIFI".equals(savedPage)) start_mode = START_WIFI;
        else if (FRAGMENT_SENSOR.equals(savedPage)) start_mode = START_SENSOR;
        else if(FRAGMENT_ENGINEER.equals(savedPage)) start_mode = FRAGMENT_ENG;

        // The bind page opens for a bind launch, or when binding was asked for outside engineering
        // mode and no page was saved.
        if ((showBind && (!isEngineerMode) && start_mode == FRAGMENT_NONE) || mStartMode == START_BIND) {
            showBindFragment();
        } else {
            // With no saved page, fall back to the intent's mode. FRAGMENT_ENG only comes from
            // saved state.
            if (start_mode == FRAGMENT_NONE) start_mode = mStartMode;

            if (start_mode == START_WIFI) {
                showWifiScanFragment();
            } else if (start_mode == START_ERV) {
                // The tab row shows at once for an ERV start, before the first status can confirm
                // that an ERV is attached.
                mTab.setVisibility(View.VISIBLE);
                showErvControlFragment();
            } else if(start_mode == FRAGMENT_ENG) {
                showEngModeFragment();
            } else {
                showSensorFragment();
            }
        }

        // Binding runs onServiceConnected, which calls init(true) to find the device and connect.
        Intent bleDeviceIntent = new Intent(this, BleDeviceService.class);
        bindService(bleDeviceIntent, mConnection, BIND_AUTO_CREATE);
    }

    /**
     * Looks up the device, settles its bound state, points the current page at it, and with
     * connect set adds the listeners and starts the connection. With the service missing it does
     * nothing.
     */
    private void init(boolean connect) {
        if (mBleDeviceService == null) {
            return;
        }

        if (mBleDeviceService != null && connect) {
            // Only the connecting path adds the state listener. init(false) leaves the listeners
            // as onPause left them.
            mBleDeviceService.addStateListener(stateListener);
        }

        mBleDevice = mBleDeviceService.getDevicesByAddress(mDeviceAddress);
        // An address the service does not know closes the activity.
        if (mBleDevice == null) {
            Log.e(TAG, "init: No match device!");
            finish();
            return;
        }

        // in engineer mode an unbound device is treated as bound
        isBind = mBleDevice.isBind();
        if (isEngineerMode && !isBind) {
            isBind = true;
            // Outside boot mode, engineering mode also marks the device as bound and stores it.
            if (mBleDevice.getEngMode() == false) {
                mBleDevice.setBindAndAddDb();
            }
        }

        // Boot mode always opens the engineering page, whatever page was restored.
        if (isEngineerMode && mBleDevice.getEngMode()) {
            showEngModeFragment();
        } else {
            if (!isBind) {
                // The bind page is shown unless it is already current, and is then set to
                // connecting.
                if (bindFragment == null || bindFragment != mCurrentFragment) {
                    showBindFragment();
                }
                if (bindFragment != null) {
                    bindFragment.setState(DeviceActivity.this, BindFragment.BindState.CONNECTING);
                }
            } else {
                // The current page gets the device object and a connecting state. The poller
                // starts later, from the connected event.
                if (sensorFragment != null && sensorFragment == mCurrentFragment) {
                    sensorFragment.setBleDevice(mBleDevice);
                    sensorFragment.updateStatus(SensorFragment.Status.BLE_CONNECTING, false);
                } else if (wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment) {
                    wifiSettingFragment.setBleDevice(mBleDevice);
                    wifiSettingFragment.updateStatus(WifiSettingFragment.Status.BLE_CONNECTING);
                } else if (wifiScanFragment != null && wifiScanFragment == mCurrentFragment) {
                    wifiScanFragment.setBleDevice(mBleDevice);
                    wifiScanFragment.updateStatus(WifiScanFragment.Status.BLE_CONNECTING);
                } else if (settingFragment != null && settingFragment == mCurrentFragment) {
                    settingFragment.setBleDevice(mBleDevice);
                    settingFragment.updateStatus(SettingFragment.Status.BLE_CONNECTING, true, SettingFragment.SETTING_ITEM_NONE);
                } else if (lineChartFragment != null && lineChartFragment == mCurrentFragment) {
                    lineChartFragment.setBleDevice(mBleDevice);
                } else if (ervControlFragment != null && ervControlFragment == mCurrentFragment) {
                    ervControlFragment.setBleDevice(mBleDevice);
                    ervControlFragment.updateStatus(ErvControlFragment.Status.BLE_CONNECTING, true);
                } else if (ervErrorFragment != null && ervErrorFragment == mCurrentFragment) {
                    ervErrorFragment.setBleDevice(mBleDevice);
                    ervErrorFragment.updateStatus(ErvErrorFragment.Status.BLE_CONNECTING);
                } else if (ervThresholdFragment != null && ervThresholdFragment == mCurrentFragment) {
                    ervThresholdFragment.setBleDevice(mBleDevice);
                    ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.BLE_CONNECTING, true);
                } else if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                    engModeFragment.setBleDevice(mBleDevice);
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);
                } else if (calibrationFragment != null && calibrationFragment == mCurrentFragment) {
                    calibrationFragment.setBleDevice(mBleDevice);
                    calibrationFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);
                } else if (mqttBrokerSettingFragment != null && mqttBrokerSettingFragment == mCurrentFragment) {
                    mqttBrokerSettingFragment.setBleDevice(mBleDevice);
                    mqttBrokerSettingFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);
                } else {
                    // A bound device with no matching page closes the activity, for example when
                    // the bind page is still on screen after the device became bound.
                    finish();
                }
            }
        }

        updateDeviceData();
        // hasErrorErv and ervCount are refreshed from the device on each init.
        hasErrorErv = mBleDevice.isErvError();
        ervCount = mBleDevice.getErvCount();
        checkErvTab();

        checkTabVisible();

        if (connect) {
            mBleDevice.addListener(deviceListener);

            if (mBleDeviceService != null && connect) {
                // During a DFU that is already connected to this device, no new connection is
                // started, so the transfer's link stays in place.
                if (isDfuStart &&
                        mBleDeviceService.isCurrentConnectedDevice(mBleDevice)) {
                    //do nothing
                } else {
                    mBleDeviceService.startConnect(mBleDevice);
                }
            }
        }
    }


    /**
     * Sets the title to the boot-mode text, the device name, or the serial number, in that order
     * of preference. The serial path also updates sn.
     */
    private void updateDeviceData() {
        if (mBleDevice != null) {
            String name = mBleDevice.getName();

            if (isEngineerMode && mBleDevice.getEngMode()) {
                mTitleView.setText(getString(R.string.boot_mode));
            } else if (!TextUtils.isEmpty(name)) {
                mTitleView.setText(name);
            } else {
                sn = mBleDevice.getSn();
                mTitleView.setText(sn);
            }
        }
    }

    /**
     * Reminds the user of the expected firmware file name, then launches FwDfuActivity with the
     * device address and the name's prefix and suffix.
     */
    private void showFwDfuFileChooser(final String name_start, final String name_end) {
        int ver = mBleDevice.getFwVersion();
        // The example version is one above the current firmware, or RELEASE_FW_VERSION for older
        // firmware. For instance, a device at 530 with a release version of 520 gets 531 as the
        // example.
        if (ver >= BleDevice.RELEASE_FW_VERSION)
            ver += 1;
        else {
            ver = BleDevice.RELEASE_FW_VERSION;
        }

        String ver_example = "v" + EngMoideItemAdapter.getVerString(this, ver, ".");
        // The arguments are the name pattern, the example version and a full example file name.
        showFileNameRemindAlert(name_start + "v******" + name_end, ver_example, name_start + ver_example + name_end,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(getApplicationContext(), FwDfuActivity.class);
                            intent.putExtra(FwDfuActivity.EXTRA_DEVICE_ADDRESS, mBleDevice.getAddress());
                            intent.putExtra(FwDfuActivity.FILENAME_START, name_start);
                            intent.putExtra(FwDfuActivity.FILENAME_END, name_end);
                            // The result is handled in onActivityResult.
                            startActivityForResult(intent, REQUEST_FW_DFU);
                            // Set so the onPause that follows keeps the connection while
                            // FwDfuActivity runs.
                            isFwDfuActivity = true;
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(DeviceActivity.this, getText(R.string.dfu_install_file_manage), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Reminds the user of the expected sensor file name, then opens the document picker. The
     * version example is formatted with "." for display and with "_" in the file name, which
     * matches checkSensorFile's pattern.
     */
    private void showSensorDfuFileChooser() {
        int ver = mBleDevice.getSensorVersion();
        if (ver >= BleDevice.RELEASE_SENSOR_VERSION)
            ver += 1;
        else {
            ver = BleDevice.RELEASE_SENSOR_VERSION;
        }

        String ver_example = "v" + EngMoideItemAdapter.getVerString(this, ver, ".");
        String file_ver_example = "v" + EngMoideItemAdapter.getVerString(this, ver, "_");
        showFileNameRemindAlert(FILE_NAME_SENSOR_START + "v******.bin", ver_example, FILE_NAME_SENSOR_START + file_ver_example + ".bin",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Browse for DFU file
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            // Any file type can be picked. The name check happens after the pick,
                            // in onActivityResult.
                            intent.setType("*/*");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.duf_select_file)), FILE_SELECT_CODE);
                            // isDfuStart is set before the result arrives so that onActivityResult
                            // accepts the FILE_SELECT_CODE result.
                            isDfuStart = true;
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(DeviceActivity.this, getText(R.string.dfu_install_file_manage), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Redraws the DFU dialog on the UI thread. It closes the dialog when DFU has ended, shows a
     * spinner before a file is open, and otherwise shows the byte counts and progress.
     */
    private void updateDfuDialog() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (DeviceActivity.this) {

                    if (mDfuDialog != null) {
                        if (isDfuStart == false) {
                            //DFU is gone, close dialog
                            mDfuDialog.dismiss();
                            mDfuDialog = null;
                            mDfuProgressBar = null;
                            mDfuProgressLoader = null;
                            mDfuDialogMessage = null;
                            mDfuCancelButton = null;

                        } else if (mDfuUri == null) {
                            mDfuProgressLoader.setVisibility(View.VISIBLE);
                            mDfuProgressBar.setVisibility(View.GONE);
                            mDfuDialogMessage.setText(getText(R.string.dfu_status_initializing));
                        } else {
                            mDfuProgressLoader.setVisibility(View.GONE);
                            mDfuProgressBar.setVisibility(View.VISIBLE);

                            // The text shows bytes sent over total, for example "400/450".
                            mDfuDialogMessage.setText(writeSize + "/" + file_size);

                            long new_writesize = writeSize;
                            long new_filesize = file_size;

                            // ProgressBar takes int values, so sizes above Integer.MAX_VALUE are
                            // divided down. For example, 3000000000 bytes gives 3000000000 /
                            // 2147483647 = 1, which is raised to 2, so the maximum becomes
                            // 1500000000.
                            if (file_size > Integer.MAX_VALUE) {
                                long shrink_scale = (file_size / Integer.MAX_VALUE);
                                if (shrink_scale <= 1) {
                                    shrink_scale = 2;
                                }
                                new_filesize = (file_size / shrink_scale);
                                new_writesize = (writeSize / shrink_scale);
                            }

                            mDfuProgressBar.setMax((int) (new_filesize));
                            mDfuProgressBar.setProgress((int) (new_writesize));
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds and shows the blocking DFU progress dialog. Its only way out is the cancel button,
     * and updateDfuDialog fills in its state.
     */
    private void showDfuDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.progress, null);

        TextView textview = v.findViewById(R.id.progress_title);
        textview.setText(R.string.sensor_dfu);

        builder.setView(v);
        builder.setCancelable(false);
        mDfuDialog = builder.create();
        mDfuDialogMessage = v.findViewById(R.id.progress_msg);
        mDfuProgressBar = v.findViewById(R.id.progress_bar);
        mDfuProgressLoader = v.findViewById(R.id.progress_loader);
        // The bar stays hidden until updateDfuDialog has byte counts to show. The spinner shows
        // until then.
        mDfuProgressBar.setVisibility(View.GONE);
        mDfuCancelButton = v.findViewById(R.id.progress_cancel_button);

        mDfuCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (DeviceActivity.this) {
                    // The abort flag makes sendDfuPacket send an END packet without data. The
                    // reset then closes the file and clears the state.
                    isDfuAbort = true;
                    sendDfuPacket();
                    resetDfuStatus();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                        }
                    });
                }
            }
        });

        mDfuDialog.show();
    }

    /**
     * Dismisses the DFU dialog and drops its view references, so updateDfuDialog leaves them alone
     * afterwards.
     */
    public synchronized void cancelProgressDialog() {
        if (mDfuDialog != null) {
            mDfuDialog.dismiss();
            mDfuDialog = null;
            mDfuDialogMessage = null;
            mDfuProgressBar = null;
            mDfuProgressLoader = null;
            mDfuCancelButton = null;
        }
    }


    /**
     * Accepts only names of the form UNOSNR_v<1-2 digits>_<1-2 digits>_<1-3 digits>.bin and shows
     * the wrong-name alert otherwise.
     */
    private boolean checkSensorFile(String file_name) {
        if (file_name == null) {
            showWrongFileNameAlert();
            return false;
        }
        // The whole name must match. "UNOSNR_v1_2_34.bin" passes, while "UNOSNR_v1.2.34.bin" and
        // "UNOSNR_v1_2_3456.bin" fail.
        String pattern = "UNOSNR_v([0-9]{1,2})_([0-9]{1,2})_([0-9]{1,3})\\.bin";
        Pattern p = Pattern.compile(pattern);
        Matcher matcher = p.matcher(file_name);
        if (matcher.matches()) {
            return true;
        } else {
            showWrongFileNameAlert();
            return false;
        }
    }

    void showWrongFileNameAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.setTitle(R.string.error).setMessage(R.string.wrong_file_name)
                .setPositiveButton(R.string.ok, null).setCancelable(false).create();

        alert.show();
    }

    /**
     * Shows the expected name pattern, the version format and a full example. OK runs the given
     * listener.
     */
    void showFileNameRemindAlert(String example_file, String version_format, String ver, DialogInterface.OnClickListener okOnClick) {
        String msg = getString(R.string.file_selection_start_msg, example_file, version_format, ver);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.setTitle(R.string.file_selection).setMessage(msg)
                .setPositiveButton(R.string.ok, okOnClick).create();

        alert.show();
    }

    /**
     * Handles the sensor-DFU file pick, the Bluetooth enable prompt and the FwDfuActivity result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case FILE_SELECT_CODE:
                // The pick is used only while the DFU is still armed. A connect that cleared
                // isDfuStart drops it.
                if (isDfuStart) {
                    if (resultCode == RESULT_OK) {
                        Uri uri = resultData.getData();

                        // A name the provider cannot give is null and fails checkSensorFile with
                        // the alert.
                        DocumentFile documentFile = DocumentFile.fromSingleUri(this, uri);
                        String file_name = documentFile.getName();
                        if (checkSensorFile(file_name)) {
                            mDfuUri = uri;
                            // handleDfu starts sending at once. If it fails, resetDfuStatus clears
                            // mDfuUri, and the check below then skips the dialog.
                            handleDfu(mDfuUri);

                        } else {
                            mDfuUri = null;
                        }
                    } else {
                        mDfuUri = null;
                    }

                    // For example, a file over 153600 bytes is refused inside handleDfu, mDfuUri
                    // becomes null, and no dialog opens.
                    if (mDfuUri == null) {
                        resetDfuStatus();
                    } else {
                        showDfuDialog();
                    }
                }
                break;

            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                mBluetoothAdapter.isEnabled();
                break;
            // This result comes from FwDfuActivity. On success this activity also closes when the
            // device is in boot mode.
            case REQUEST_FW_DFU:
                // Success closes this activity only in boot mode.
                if (resultCode == RESULT_OK && mBleDevice.getEngMode()) {
                    finish();
                }

                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Opens the chosen file and sends its first chunk. It ends the DFU when a precondition fails,
     * when the file is too large or empty, or when the file cannot be opened.
     */
    private synchronized void handleDfu(Uri uri) {
        if (uri == null ||
                isDfuStart == false ||
                mBleDeviceService == null ||
                mBleDevice == null) {

            isDfuStart = false;
            // The caller reads the field to decide whether a transfer is running.
            mDfuUri = null;
            return;
        }

        try {
            // The file is opened read-only through the content resolver, so any provider Uri from
            // the picker works.
            pfd = getContentResolver().openFileDescriptor(uri, "r");

            file_size = 0;
            if (pfd != null) {
                file_size = pfd.getStatSize();
                // For example, a 160000-byte file is larger than 153600, so the descriptor is
                // closed and the DFU reset.
                if (file_size > MAX_FILE_SIZE) {
                    Toast.makeText(this, getText(R.string.dfu_file_too_large), Toast.LENGTH_SHORT).show();
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    resetDfuStatus();
                    return;
                }
            }
            // The auto-closing stream closes the descriptor when the stream is closed.
            inputStream = new ParcelFileDescriptor.AutoCloseInputStream(pfd);

            File testFile = new File(getCacheDir(), "test.test");
            // Each chunk is also copied into test.test in the cache directory, which is
            // overwritten for each DFU.
            outputStream = new FileOutputStream(testFile);

            readEnd = false;

            writeSize = 0;
            // An empty file, or one of unknown size, sends nothing and ends the update.
            if (writeSize < file_size) {
                // Only the first packet is sent here. Each later one is sent from mDfuCallback
                // after the previous one succeeds.
                sendDfuPacket();
            } else {
                resetDfuStatus();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            resetDfuStatus();
        }
    }

    /**
     * Reads the next chunk of up to 200 bytes, picks START, CONTINUE or END, and sends it with
     * mDfuCallback. A failed read or send resets the DFU, while a failed precondition just returns
     * false.
     */
    private synchronized boolean sendDfuPacket() {

        if (isDfuStart == false ||
                mBleDeviceService == null ||
                mBleDevice == null ||
                inputStream == null ||
                outputStream == null) {

            return false;
        }

        // state starts at END, so an abort, which skips the read, sends END with a length of 0.
        int readLen = 0;
        boolean retflag = false;
        int state = BleDeviceService.DFU_STATE_END;
        byte[] data = new byte[BUFFER_SIZE];

        try {

            if (isDfuAbort) {
                readEnd = true;
            } else {
                // read may return fewer bytes than asked, so the loop keeps reading until the
                // buffer is full or the stream ends.
                while (readLen < data.length) {
                    int size = inputStream.read(data, readLen, data.length-readLen);
                    // A read returning -1, or 0, marks the end of the file, and the bytes read so
                    // far still go out.
                    if(size <= 0) {
                        readEnd = true;
                        break;
                    }
                    readLen += size;
                }

                outputStream.write(data, 0, readLen);
                outputStream.flush();

                // Worked through for a 450-byte file: packet 1 is START with 200 bytes, packet 2
                // is CONTINUE with 200 bytes, and packet 3 reads 50 bytes and hits the end, so it
                // is sent as END.
                if (writeSize == 0)
                    state = BleDeviceService.DFU_STATE_START;
                else
                    state = BleDeviceService.DFU_STATE_CONTINUE;
                writeSize += readLen;
            }

            // A file that ends on a full chunk ends on the count. For example, for 400 bytes, the
            // second chunk brings writeSize to 400 and is sent as END.
            if (writeSize >= file_size) {
                readEnd = true;
            }

            if (readEnd) {
                state = BleDeviceService.DFU_STATE_END;
            }

            Log.d(TAG, "send Dfu Pack: writeSize=" + writeSize + " fileSize" + file_size);
            // The file size is sent as an int and the chunk length as a byte. The returned message
            // id is what mDfuCallback waits for.
            dfu_MsgId = mBleDeviceService.sendDFUCommand(mBleDevice, mGatt, mTx, mRx, (byte) state, (int) file_size,
                    (byte) readLen, data, mDfuCallback);

            // An id of -1 means the packet was not queued, which counts as a failure.
            if (dfu_MsgId != -1) {
                retflag = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (retflag == false) {
            resetDfuStatus();
        }

        return retflag;
    }

    /**
     * Ends any DFU. Flags and counters are cleared, the streams and descriptor closed, the dialog
     * dismissed, and the engineering poll restarted when that page is on screen.
     */
    private synchronized void resetDfuStatus() {
        // The flags are cleared first, so that any reply or packet send racing with this call sees
        // the DFU as ended.
        isDfuStart = false;
        isDfuAbort = false;
        mDfuUri = null;
        file_size = 0;
        writeSize = 0;

        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (pfd != null) {
                pfd.close();
                pfd = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // dismiss progress
        cancelProgressDialog();

        // Engineering polling was held during the transfer and resumes here when that page is
        // current.
        if (!bPause && engModeFragment != null && engModeFragment == mCurrentFragment) {
            mHandler.postDelayed(EngModeRunnable,0);
        }
    }

}
