package com.cynorix.isd.uno_next;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.cynorix.isd.uno_next.ble.BleDevice;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Activity for one BLE device. Polling is done by Handler runnables that re-post themselves; each
 * clears pending BLE runnables first, so only one poll loop runs at a time.
 */
public class DeviceActivity extends AppCompatActivity {

    public static final String TAG = DeviceActivity.class.getName();

    public static final String EXTRA_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRA_SHOW_BINDING = "SHOW_BINDING";
    public static final String EXTRA_START_MODE = "START_MODE";
    public static final String EXTRA_IS_ENGINEERING_MODE = "IS_ENGINEERING_MOD";

    public static final String START_MODE_BIND = "BIND";
    public static final String START_MODE_ERV = "ERV";
    public static final String START_MODE_WIFI = "WIFI";

    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_LOCATION_ENABLE_CODE = 2;
    private static final int REQUEST_FW_DFU = 3;


    /**
     * Start-mode indices. FILE_SELECT_CODE shares the value 0 with START_SENSOR, but request codes
     * are a separate set from these indices.
     */
    private static final int START_SENSOR = 0;
    private static final int START_BIND = 1;
    private static final int START_WIFI = 2;
    private static final int START_ERV = 3;
    private static final int FILE_SELECT_CODE = 0;
    private static final int FRAGMENT_NONE = -1;
    private static final int FRAGMENT_ENG = 4;
    public static final String FRAGMENT = "Fragment";
    public static final String FRAGMENT_SENSOR = "SENSOR";
    public static final String FRAGMENT_ENGINEER = "ENGINEER";

    /**
     * Delays are in milliseconds, as passed to Handler.postDelayed.
     */
    private static final int SENSOR_UPDATE_TIME = 5000;
    private static final int ERV_UPDATE_TIME = 1000;
    private static final int LIGHT_STATUS_DELAY = 1500;
    private static final int WIFI_SETTING_STATUS_DELAY = 2000;
    private static final int WIFI_SETTING_STATUS_1st_DELAY = 1000;
    private static final int WIFI_SCAN_STATUS_DELAY = 5000;
    private static final int CALIBRATION_STATUS_DELAY = 5000;
    private static final int ENGMODE_STATUS_DELAY = 5000;
    private static final int ENT_TEMP_DEGREE_UNIT_TIMER=5000;
    private static final int ENG_CONTROL_MODE_TIMER=10000;
    private static final int ENG_ERV_FILTER_RESET_TIMER=5000;
    private static final int ENG_BAUD_RATE_RESET_TIMER = 10000;
    private static final int ENG_WIFI_DFU_TIMER = 10000;
    private static final int MQTT_BROKER_STATUS_DELAY = 5000;
    private static final int DIALOG_TIMEOUT_TIMER = 10000;
    private static final int DIALOG_DONE_TIME = 3000;

    private static final int SPEED_LEVEL_MORE = 4;


    public static final int TEMP_UNIT_IN_C = 0;
    public static final int TEMP_UNIT_IN_F = 1;

    private static final int SPEED_LEVEL_HIGH_IDX = 1;

    /**
     * Order must match MODEL_IDX_R, MODEL_IDX_W and MODEL_IDX_B below.
     */
    private static final CharSequence [] model_items = { "UNO-**R (E.g. UNO-6SR)", "UNO-**W (E.g. UNO-9SW)", "UNO-**B (E.g. UNO-7TB)"};
    private static final int MODEL_IDX_R = 0;
    private static final int MODEL_IDX_W = 1;
    private static final int MODEL_IDX_B = 2;

    private static final int BUFFER_SIZE = 200;

    private static final String FILE_NAME_FW_BA_START = "UNOBSB_";
    private static final String FILE_NAME_FW_FL_START = "UNOBFL_";
    private static final String FILE_NAME_FW_SN_START = "UNOBSN_";
    private static final String FILE_NAME_SENSOR_START = "UNOSNR_";
    private static final String FILE_NAME_FW_END = "_b01_app.zip";

    /**
     * Static, so the counter is shared by every instance of this activity.
     */
    static int next_id = 0;

    /**
     * 150 * 1024 = 153600 bytes.
     */
    private static final long MAX_FILE_SIZE = (150*1024);

    private BleDeviceService mBleDeviceService;
    private BleDevice mBleDevice;
    private boolean isDfuStart;

    private ProgressDialog mDialog;

    private String mDeviceAddress;
    private int mStartMode;

    private boolean bGetDeviceInfo;
    private boolean bGetSensorStatus;

    private TextView mTitleView;
    private TextView mHeaterTab;
    private TextView mIaqTab;
    private TextView mErvTab;
    private View mErvTabGroup;
    private View mTab;

    private SensorFragment sensorFragment;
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
    private boolean isFwDfuActivity;
    private boolean isBind;
    private ImageView mErvErrorIcon;
    private ImageView mReloadIcon;
    private int erv_model_id = 7;
    private boolean bPause;
    ArrayAdapter<String> speedLevelAdapter;

    private AlertDialog mNoErvDialog;
    private AlertDialog mTempUnitDialog;
    private Fragment mCurrentFragment;
    private int ervCount;
    private AlertDialog mLocationAlertDialog = null;
    private boolean bRegisterLocation = false;

    /**
     * Shows the location alert only when location mode reads as OFF. A missing setting defaults to
     * OFF, so it also prompts. Other mode changes are ignored.
     */
    private final BroadcastReceiver mLocationSettingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Locks the receiver object, not the activity.
            synchronized (this) {
                if (intent.getAction().equals(LocationManager.MODE_CHANGED_ACTION)) {
                    Log.d(TAG, "Location Changed");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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
     * This is a field rather than a constant, so the Wi-Fi status poll interval can change at
     * runtime. It starts at 5000 ms.
     */
    private int wifi_status_timer = 5000;

    private boolean isEngineerMode = false;

    BluetoothGatt mGatt;
    BluetoothGattCharacteristic mTx;
    BluetoothGattCharacteristic mRx;
    private BluetoothAdapter mBluetoothAdapter;

    private ParcelFileDescriptor pfd = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private Uri mDfuUri;
    private long file_size = 0;
    private boolean readEnd = false;
    private long writeSize = 0;
    private boolean isDfuAbort;
    private Handler mHandler;
    /**
     * -1 lies outside the masked range 0..255, so no response is accepted until a message id has
     * been assigned.
     */
    private int dfu_MsgId = -1;

    private AlertDialog mDfuDialog;
    private ProgressBar mDfuProgressBar;
    private Button mDfuCancelButton;
    private TextView mDfuDialogMessage;
    private ProgressBar mDfuProgressLoader;

    private boolean bShowOldFWAlert;

    /**
     * Drives the DFU transfer one packet at a time. The next packet is sent only after the device
     * acknowledges the previous one.
     */
    private BleDeviceService.OnDfuListener mDfuCallback = new BleDeviceService.OnDfuListener() {
        @Override
        public void onDfuResponse(byte msgId, byte result) {
            Log.d(TAG, "onDfuResponse: msgId="+ (msgId&0xff) +" result="+result);
            // msgId is a signed byte. Masking with 0xff turns, for example, (byte)0x80 = -128 into
            // 128 before comparing. Responses to any other message are dropped.
            if ((msgId&0xff) != dfu_MsgId){
                Log.e("@@~","onDfuResponse: dfu_MsgId="+dfu_MsgId+", response msgId ="+msgId);
                return;
            }
            // Same monitor as the polling runnables, so a DFU step never interleaves with a poll
            // step.
            synchronized (DeviceActivity.this) {
                if (isDfuStart && mDfuUri != null) {
                    // A non-zero result ends the transfer in the same way as reaching end of
                    // stream. Either way the dialog is refreshed.
                    if (result == 0) {
                        if (readEnd) {
                            // End of stream
                            resetDfuStatus();
                        } else {
                            sendDfuPacket();
                        }
                    } else {
                        resetDfuStatus();
                    }
                    updateDfuDialog();
                }
            }
        }
    };

    /**
     * Each 1000 ms tick sends exactly one request: device info until it is known, then sensor
     * status once, then ERV status on every later tick.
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

                // Clears other pending BLE runnables before re-posting. Without this, a second
                // loop would double the request rate.
                removeAllBleDeviceRunnable();
                // Re-posted whether or not the device is bound. The loop stops only when paused or
                // when the service is null.
                mHandler.postDelayed(ErvUpdaterRunnable, ERV_UPDATE_TIME);
            }
        }
    };

    private Runnable EngBaudRateRestTimeout = new Runnable() {
        @Override
        public void run() {
            if(engModeFragment==mCurrentFragment) {
                engModeFragment.hideDialog();
                // put alert dialog here
                AlertDialog mNoErvDialog = new AlertDialog.Builder(DeviceActivity.this)
                        .setTitle(R.string.please_reboot_the_device)
                        .setPositiveButton(R.string.ok, null).create();
                mNoErvDialog.show();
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


    private Runnable EngWifiDfuTimeout = new Runnable() {
        @Override
        public void run() {
            if(engModeFragment==mCurrentFragment) {
                engModeFragment.hideDialog();
            }
            // Resumes engineering-mode polling even if another fragment is showing.
            // EngModeRunnable checks the current fragment itself.
            mHandler.postDelayed(EngModeRunnable, 0);

        }
    };

    private Runnable SensorUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            if (!bPause && mBleDeviceService != null) {
                // While device info is missing this sends one request and does not re-post, so the
                // loop needs an outside restart.
                if (!bGetDeviceInfo) {
                    mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                } else {
                    mBleDeviceService.getSensorStatus(mBleDevice, mGatt, mTx, mRx);
                    removeAllBleDeviceRunnable();
                    // Continues only while the device is bound.
                    if(mBleDevice.isBind() && bGetDeviceInfo)
                        mHandler.postDelayed(SensorUpdaterRunnable, SENSOR_UPDATE_TIME);
                }

            }
        }
    };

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

    private Runnable MqttBrokerRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (DeviceActivity.this) {
                if (!bPause && mBleDeviceService != null) {
                    if (!bGetDeviceInfo) {
                        mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                    } else if(mBleDevice.isBind()) {
                        // Polls only while the MQTT broker screen is current. Leaving that screen
                        // ends the loop.
                        if(mqttBrokerSettingFragment == mCurrentFragment) {
                            // A request with zero and null arguments, used here as a periodic
                            // status query.
                            mBleDeviceService.setMqttBrokerRequest(mBleDevice, mGatt, mTx, mRx, (byte) 0,
                                    null, (short) 0, null, null);
                            removeAllBleDeviceRunnable();
                            mHandler.postDelayed(MqttBrokerRunnable, MQTT_BROKER_STATUS_DELAY);
                        }
                    }
                }
            }
        }
    };

    private Runnable CalibrationRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (DeviceActivity.this) {
                if (!bPause && mBleDeviceService != null) {
                    if (!bGetDeviceInfo) {
                        mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                    } else if(mBleDevice.isBind()) {
                        // Polls only while the calibration screen is current.
                        if(calibrationFragment == mCurrentFragment) {
                            mBleDeviceService.calibrationRequest(mBleDevice, mGatt, mTx, mRx, (short) 0,0,0);
                            removeAllBleDeviceRunnable();
                            mHandler.postDelayed(CalibrationRunnable, CALIBRATION_STATUS_DELAY);
                        }

                    }
                }
            }
        }
    };

    /**
     * When true, the next light tick re-reads device info instead of sending a light request, and
     * then clears the flag.
     */
    private boolean reCheckDeviceInfo = false;
    private Runnable LightSettingRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (DeviceActivity.this) {
                if (!bPause && mBleDeviceService != null) {
                    if (!bGetDeviceInfo) {
                        reCheckDeviceInfo = false;
                        mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                    } else {
                        // Firmware below 0x206 gets no light request. It re-reads device info and
                        // marks the setting screen for update instead.
                        if(!reCheckDeviceInfo &&  mBleDevice.getFwVersion() >= 0x206){
                            mBleDeviceService.lightRequest(mBleDevice, mGatt, mTx, mRx, (byte)0, (byte)0);
                        } else {
                            reCheckDeviceInfo = false;
                            mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                            settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, true, 0);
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
     * Once engineer mode is on and the device reports engineering mode, the fragment is updated
     * once and polling stops. Until then, device info is re-read every 5000 ms.
     */
    private Runnable EngModeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (DeviceActivity.this) {
                if (!bPause && mBleDeviceService != null) {
                    if(engModeFragment==mCurrentFragment) {
                        if (isEngineerMode && mBleDevice.getEngMode()) {
                            // The fragment is updated only if this device is still the connected
                            // one.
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
     * Fires when a command gets no reply in time. mDialog is dismissed but keeps its reference.
     */
    private Runnable DialogTimeoutRunable = new Runnable() {
        @Override
        public void run() {
            if (mDialog != null) {
                mDialog.dismiss();
                // Skips the failure alert while paused, so no dialog opens over a backgrounded
                // activity.
                if (!bPause) {
                    AlertDialog mNoErvDialog = new AlertDialog.Builder(DeviceActivity.this)
                            .setTitle(R.string.cmd_send_fail)
                            .setPositiveButton(R.string.ok, null).create();
                    mNoErvDialog.show();
                }
            }
        }
    };

}
