/*
 * Scans for BLE sensor units advertising one of two names, probes each unit found over a
 * serial-style GATT service to read its info and sensor values, and keeps a single long-lived link
 * over which requests are sent. One integer, mState, drives every path; its bits 16 and 32 mark
 * the scan family and the connect family of states. Public calls, handler runnables and GATT or
 * scan callbacks read and advance mState under the service's monitor. A sweep runs startScan, then
 * scanCallback filling mScanList, then checkNextDevice connecting each entry, then discovery and a
 * two-byte request, with the reply arriving in onCharacteristicChanged, until the 30 s stop timer
 * fires. A link runs startConnect, then connect, then discovery, then
 * STATE_CONNECT_SERVICE_DISCOVERED, after which request methods write packets laid out as
 * [command, message id, fields] into the RX characteristic and replies come back as TX
 * notifications routed by their first byte.
 */
package com.cynorix.isd.uno_next;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.cynorix.isd.uno_next.ble.BleDevice;
import com.cynorix.isd.uno_next.ble.UnoNextDBHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The listener, scan, link and request methods, the runnables and most callbacks lock this object,
 * so the state machine moves one step at a time. Listeners are told of scan results, link changes
 * and adapter on/off.
 */
public class BleDeviceService extends Service {
    /**
     * Class.toString() gives the word "class" followed by the fully qualified name, and that whole
     * string is the log tag.
     */
    private final static String TAG = BleDeviceService.class.toString();

    /**
     * A sweep waits this long after a scan starts before probing, and reStartScan waits the same
     * before scanning again.
     */
    private static final int SCAN_DELAY = 1000;
    /**
     * Length of one sweep: mStopScan_Runnable is posted this far ahead whenever a sweep starts or
     * resumes, and ends it with SCAN_STATE_FINISHED.
     */
    private static final int SCAN_PERIOD = 30000;
    /**
     * Delay ReconnectRunnable waits after reconnect(); repeated reconnect() calls inside this
     * window collapse into one attempt, because each call reposts the runnable.
     */
    private static final int RECONNECT_DELAY = 2000;
    /**
     * How long a probe connection may take before mCheckDevice_Runnable gives up on that device
     * and moves to the next one.
     */
    private static final int CHECK_NEXT_DELAY = 4000;
    public static final byte WIFI_SETUP_RESULT_SUCCESS = 0;
    /**
     * Chunk types carried in byte 4 of a Wi-Fi setup packet: the first chunk is START, a later
     * chunk that completes the data is END, and any chunk in between is CONTINUE.
     */
    private static final byte WIFI_SETUP_START = 0;
    private static final byte WIFI_SETUP_CONTINUE = 1;
    private static final byte WIFI_SETUP_END = 2;
    /**
     * Four header bytes follow the two-byte command prefix in a Wi-Fi setup packet: the total
     * length (two bytes, little-endian), the chunk type and the chunk length.
     */
    private static final int WIFI_SETUP_REQ_PREFIX_LENGTH = 4;
    /**
     * A Wi-Fi setup reply must carry at least its type, message id and result byte; a shorter one
     * is ignored.
     */
    private static final int WIFI_SETUP_RESPONSE_DATA_MIN_LENGTH = 3;
    private static final int BLE_CMD_PREFIX_LENGTH = 2;
    /**
     * Grace period for a requested disconnect: mCheckDisconnect_Runnable closes the link itself
     * when no disconnect callback has advanced the state by then.
     */
    private static final int CHECK_DISCONNECT_DELAY = 1000;
    /**
     * A probe that gets no notification within this time is abandoned by
     * mScanGetDataTimeOut_Runnable.
     */
    private static final int SCAN_GET_DATA_TIME_OUT = 1000;
    /**
     * Interval of the retry loop that writes a request queued in mRx until writeCharacteristic
     * accepts it.
     */
    private static final int GATT_GET_DATA_TIMER = 50;
    /**
     * Delay before mGattBind_Runnable writes a queued bind or bind-cancel packet; unlike the data
     * loop it makes a single attempt.
     */
    private static final int GATT_START_BIND_TIMER = 50;
    /**
     * Bits of the mask byte in ervThresholdRequest: CO2 selects packet bytes 3-4, PM10 bytes 5-6
     * and PM2.5 bytes 7-8.
     */
    public static final byte ERV_THRESHOLD_CO2_MASK = 0x01;
    public static final byte ERV_THRESHOLD_PM10_MASK = 0x02;
    public static final byte ERV_THRESHOLD_PM2P5_MASK = 0x04;

    /**
     * Upper bound on one Wi-Fi setup packet including its six prefix bytes, so each chunk carries
     * at most 234 settings bytes.
     */
    private final static int PACKET_MAX_SIZE = 240;
    /**
     * First byte of every packet. Every reply code is its request code plus one, for example
     * DEVICE_INFO_REQ 15 is answered by 16; BIND_CANCEL (10) has no paired reply code here.
     */
    private final static byte IAQ_CMD_GET_SENSOR = 0;
    private final static byte IAQ_CMD_SENSOR_STATUS = 1;
    private final static byte IAQ_CMD_BIND_REQUEST = 6;
    private final static byte IAQ_CMD_BIND_RESPONSE = 7;
    private final static byte IAQ_CMD_DFU_REQUEST = 8;
    private final static byte IAQ_CMD_DFU_RESPONSE = 9;
    private final static byte IAQ_CMD_CALIBRATION_REQ = 21;
    private final static byte IAQ_CMD_CALIBRATION_RSP = 22;
    private final static byte IAQ_CMD_BROKER_REQ = 23;
    private final static byte IAQ_CMD_BROKER_RSP = 24;
    private final static byte IAQ_CMD_BAUD_RATE_RESET_REQ = 25;
    private final static byte IAQ_CMD_BAUD_RATE_RESET_RSP = 26;
    private final static byte IAQ_CMD_WIFI_DFU_REQ = 27;
    private final static byte IAQ_CMD_WIFI_DFU_RSP = 28;
    private final static byte IAQ_CMD_CONTROL_MODE_REQ = 29;
    private final static byte IAQ_CMD_CONTROL_MODE_RSP = 30;
    private final static byte IAQ_CMD_ERV_FILTER_RESET_REQ = 31;
    private final static byte IAQ_CMD_ERV_FILTER_RESET_RSP = 32;
    private final static byte IAQ_CMD_TEMP_DEGREE_UNIT_REQ = 33;
    private final static byte IAQ_CMD_TEMP_DEGREE_UNIT_RSP = 34;
    private final static byte IAQ_CMD_BIND_CANCEL = 10;
    private final static byte IAQ_CMD_WIFI_SETUP_REQ = 11;
    private final static byte IAQ_CMD_WIFI_SETUP_RSP = 12;
    private final static byte IAQ_CMD_WIFI_STATUS_REQ = 13;
    private final static byte IAQ_CMD_WIFI_STATUS_RSP = 14;
    private final static byte IAQ_CMD_DEVICE_INFO_REQ = 15;
    private final static byte IAQ_CMD_DEVICE_INFO_RSP = 16;
    private final static byte IAQ_CMD_ERV_THRESHOLD_REQ = 17;
    private final static byte IAQ_CMD_ERV_THRESHOLD_RSP = 18;
    private final static byte IAQ_CMD_LIGHT_REQ = 19;
    private final static byte IAQ_CMD_LIGHT_RSP = 20;
    private final static byte IAQ_CMD_GET_ERV = 2;
    private final static byte IAQ_CMD_ERV_STATUS = 3;


    private final static byte IAQ_CMD_ERV_REQUEST = 4;
    private final static byte IAQ_CMD_ERV_RESPONSE = 5;


    /**
     * Bit values combined into the light_mask argument of lightRequest; LIGHT_LED | LIGHT_DISP,
     * for example, gives 0x28.
     */
    public static final byte LIGHT_DISP = 0x20;
    public static final byte LIGHT_LED = 0x08;
    public static final byte LIGHT_IAQ = 0x40;


    /**
     * Calibration request types. START and END bound the range that calibrationRequest accepts (0
     * to 4), so NONE, which shares 0 with START, also passes.
     */
    public static final short CAL_SET_TYPE_NONE = 0;
    public static final short CAL_SET_TYPE_START = 0;
    public static final short CAL_SET_TYPE_CO2 = 1;
    public static final short CAL_SET_TYPE_TEMP = 2;
    public static final short CAL_SET_TYPE_CO2_TEMP = 3;
    public static final short CAL_SET_TYPE_RESET_TEMP = 4;
    public static final short CAL_SET_TYPE_END = 4;

    /**
     * Public bounds for calibration inputs; calibrationRequest packs co2 and temp without
     * consulting them.
     */
    public static final short CAL_TEMP_MIN = 4500;
    public static final short CAL_TEMP_MAX = 9500;
    public static final short CAL_CO2_MIN = 400;
    public static final short CAL_CO2_MAX = 2000;
    /**
     * Limits on UTF-8 byte counts, not character counts; setMqttBrokerRequest rejects the whole
     * request when a field exceeds its limit.
     */
    public static final int BROKER_URL_MAX_BYTE_LENGTH = 64;
    public static final int BROKER_USER_MAX_BYTE_LENGTH = 24;
    public static final int BROKER_PW_MAX_BYTE_LENGTH = 24;
    /**
     * Broker request types. START and END bound the accepted range 0 to 3. SET (also named
     * SET_NESTED) and SET_FLAT (equal to END) carry the URL, port, user and password, while GET
     * and RESET send only the short header.
     */
    public static final byte BROKER_REQ_TYPE_START = 0;
    public static final byte BROKER_REQ_TYPE_GET = 0;
    public static final byte BROKER_REQ_TYPE_SET = 1;
    public static final byte BROKER_REQ_TYPE_SET_NESTED = 1;
    public static final byte BROKER_REQ_TYPE_SET_FLAT = 3;
    public static final byte BROKER_REQ_TYPE_END = 3;
    public static final byte BROKER_REQ_TYPE_RESET = 2;

    /**
     * The GET and SET codes are written as byte 2 of their packets; sendControlModeRequest sends a
     * value byte of 1 only for SET with control on.
     */
    public static final byte CONTROL_MODE_REQ_TYPE_GET = 0;
    public static final byte CONTROL_MODE_REQ_TYPE_SET = 1;
    public static final byte TEMP_DEGREE_UNIT_REQ_TYPE_GET = 0;
    public static final byte TEMP_DEGREE_UNIT_REQ_TYPE_SET = 1;

    /**
     * First byte of the Wi-Fi settings block: OPEN when the password is null and WPA_PSK
     * otherwise, even for an empty password string.
     */
    private final static byte SECURITY_TYPE_OPEN = 1;
    private final static byte SECURITY_TYPE_WPA_PSK = 2;
    /**
     * Message id shared by every request; each packet takes the current value and increments it,
     * so as a byte it wraps from 127 to -128. Replies echo it in byte 1.
     */
    static byte msgId = 0;
    /**
     * DFU chunk states sent in byte 6 of a DFU packet; only END may carry zero data bytes.
     */
    public static final byte DFU_STATE_START = 0;
    public static final byte DFU_STATE_CONTINUE = 1;
    public static final byte DFU_STATE_END = 2;
    /**
     * As a signed byte this constant holds -56; sendDFUCommand checks lengths against the int
     * SENSOR_DFU_DATA_LENGTH_MAX instead.
     */
    public static final byte DFU_DATA_LENGTH_MAX = (byte) 200;
    public static final int SENSOR_DFU_DATA_LENGTH_MAX = 200;

    /**
     * DFU header: command, message id, total image size as a four-byte little-endian int, state
     * and chunk length, which is 8 bytes before the data.
     */
    private static final int DFU_REQ_PREFIX_LENGTH = 8;
    /**
     * A DFU reply must hold at least type, message id and result; shorter ones are dropped without
     * calling the listener.
     */
    private static final int DFU_RESPONSE_DATA_MIN_LENGTH = 3;

    private static final int SENSOR_UPDATE_TIMER = 5000;
    /**
     * State encoding: bit 16 marks the scan family (16 scanning to 22 stopping) and bit 32 the
     * connect family (32 to 35). IDLE is 0, so it matches neither mask test.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_SCAN_MASK = 16;
    private static final int STATE_SCAN_SCANNING = STATE_SCAN_MASK | 0;
    private static final int STATE_SCAN_CONNECTING = STATE_SCAN_MASK | 1;
    private static final int STATE_SCAN_SERVICE_DISCOVERY = STATE_SCAN_MASK | 2;
    private static final int STATE_SCAN_SERVICE_GET_INFO = STATE_SCAN_MASK | 3;
    private static final int STATE_SCAN_SERVICE_GET_SENSOR = STATE_SCAN_MASK | 4;
    private static final int STATE_SCAN_STOPPING = STATE_SCAN_MASK | 6;
    private static final int STATE_SCAN_DISCONNECTING = STATE_SCAN_MASK | 5;
    private static final int STATE_CONNECT_MASK = 32;
    private static final int STATE_CONNECT_CONNECTING = STATE_CONNECT_MASK | 0;
    private static final int STATE_CONNECT_CONNECTED = STATE_CONNECT_MASK | 1;
    private static final int STATE_CONNECT_SERVICE_DISCOVERED = STATE_CONNECT_MASK | 2;
    private static final int STATE_CONNECT_DISCONNECTING = STATE_CONNECT_MASK | 3;

    private final IBinder mBinder = new BleDeviceBinder();
    /**
     * The GATT service and two characteristics every exchange uses: requests are written into the
     * RX characteristic and replies arrive as notifications on the TX characteristic.
     */
    UUID NUS_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    UUID NUS_SERVICE_RX_CHARACTERISTIC_UUID =
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    UUID NUS_SERVICE_TX_CHARACTERISTIC_UUID =
            UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Descriptor on TX that onServicesDiscovered writes with ENABLE_NOTIFICATION_VALUE so that the
     * device starts notifying.
     */
    UUID UUID_NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The single current GATT handle. close(old, new) is the only way it is swapped, and connect()
     * adopts each new handle at once, before any connection callback arrives.
     */
    private BluetoothGatt mGatt;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBleScanner;
    /**
     * Known devices in order, handed out by getDevices. mDevicesInRange maps addresses to the same
     * objects; both are seeded from the database in onCreate and grow as scans find new addresses.
     */
    private final List<BleDevice> mDevices = new ArrayList<BleDevice>();

    /**
     * Devices queued for probing in the current sweep, walked by checkIdx; both are reset whenever
     * a sweep starts or restarts.
     */
    private final List<BleDevice> mScanList = new ArrayList<BleDevice>();
    private final Map<String, BleDevice> mDevicesInRange = new HashMap<>();
    private Handler mHandler;
    /**
     * Device being probed or linked; stopConnect clears it, and a disconnect that finds it null
     * settles in IDLE instead of reconnecting.
     */
    private BleDevice mDevice;
    private int mState;
    /**
     * Advertised names used as scan filters; a result named DEVICE_NAME_ENG is flagged eng mode,
     * which skips the GATT probe during sweeps and service discovery on links.
     */
    private String DEVICE_NAME = "ISD_IAQ";
    private String DEVICE_NAME_ENG = "DfuTarg";
    private int checkIdx = 0;

    /**
     * Set by onServicesDiscovered. Request methods compare the caller's characteristics to these
     * by identity, so only handles from the current discovery are accepted.
     */
    private BluetoothGattCharacteristic mRx;
    private BluetoothGattCharacteristic mTx;

    /**
     * Mirrors the adapter state; the broadcast receiver acts only when a broadcast changes it, so
     * a repeated ON or OFF broadcast notifies listeners once.
     */
    private boolean bBluetoothEnabled = false;

    /**
     * indexOf uses equals, so a listener equal to one already registered is ignored, as is null.
     */
    public synchronized void addStateListener(OnStateListener listener) {
        if (listener == null || stateListeners.indexOf(listener) >= 0) return;
        stateListeners.add(listener);
    }

    public synchronized void removeStateListener(OnStateListener listener) {
        if (listener == null) return;
        stateListeners.remove(listener);
    }

    /**
     * Listeners run while the service monitor is held, so a listener that blocks also stalls
     * callbacks and runnables. The size is read once, so a listener added during the loop is not
     * called in this round.
     */
    private synchronized void updateState_scanResult(BleDevice device, int scan_state, int error_code) {
        int size = stateListeners.size();
        for (int i = 0; i < size; i++) {
            OnStateListener listener = stateListeners.get(i);
            listener.onScanResult(device, scan_state, error_code);
        }
    }

    private synchronized void updateState_connectionChanged(BleDevice device, int state,
                                                            BluetoothGatt gatt,
                                                            BluetoothGattCharacteristic tx,
                                                            BluetoothGattCharacteristic rx) {
        int size = stateListeners.size();
        for (int i = 0; i < size; i++) {
            OnStateListener listener = stateListeners.get(i);
            listener.onConnectionStateChange(device, state, gatt, tx, rx);
        }
    }

    private synchronized void updateState_bleStateChanged() {
        int size = stateListeners.size();
        for (int i = 0; i < size; i++) {
            OnStateListener listener = stateListeners.get(i);
            listener.onBleStateChanged(bBluetoothEnabled);
        }
    }

    private List<OnStateListener> stateListeners = new ArrayList<>();
    private UnoNextDBHelper dbHelper;


    /**
     * On OFF the scan and the link are wound down through their usual paths, with
     * SCAN_STATE_BLE_OFF as the reason, and mState is then forced to IDLE whatever those paths
     * left.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (BleDeviceService.this) {
                final String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "BLE_ON");
                            if (!bBluetoothEnabled) {
                                bBluetoothEnabled = true;
                                updateState_bleStateChanged();
                            }
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Log.d(TAG, "BLE_OFF");
                            if (bBluetoothEnabled) {
                                bBluetoothEnabled = false;

                                if ((mState & STATE_SCAN_MASK) != 0)
                                    stop_scan(OnStateListener.SCAN_STATE_BLE_OFF);
                                if ((mState & STATE_CONNECT_MASK) != 0)
                                    stopConnect();
                                // stop_scan and stopConnect may leave a STOPPING or DISCONNECTING
                                // state with a watchdog posted; forcing IDLE makes that watchdog
                                // find nothing to do.
                                mState = STATE_IDLE;

                                updateState_bleStateChanged();

                            }
                            break;
                    }
                }
            }
        }
    };


    /**
     * Service lifecycle callbacks run on the main thread, so the Handler created here runs every
     * runnable of this class on the main looper. Devices stored in the database are loaded into
     * both collections before any scan, so they are known by address from the start.
     */
    @Override
    public void onCreate() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        Log.d(TAG, "Service onCreate");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBroadcastReceiver, filter);

        dbHelper = new UnoNextDBHelper(getApplicationContext());

        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Without an adapter the service stays disabled and mBleScanner stays null; startScan then
        // returns false at its first check.
        if (mBluetoothAdapter == null) {
            bBluetoothEnabled = false;
        } else {

            bBluetoothEnabled = mBluetoothAdapter.isEnabled();
            mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        mState = STATE_IDLE;
        mHandler = new Handler(Looper.myLooper());

        // Each stored device is added under its address and appended to the list; a second entry
        // with the same address would replace the map value but still be appended.
        ArrayList<BleDevice> device_list = dbHelper.queryAllBondDevices(mBluetoothAdapter);
        if (device_list != null) {
            for (BleDevice device : device_list) {
                mDevicesInRange.put(device.getAddress(), device);
                mDevices.add(device);
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see devices added by later scans.
     */
    public synchronized List<BleDevice> getDevices() {
        return mDevices;
    }

    /**
     * Looks up by address in mDevicesInRange; returns null for an address neither stored nor seen
     * in a scan.
     */
    public synchronized BleDevice getDevicesByAddress(String address) {
        return mDevicesInRange.get(address);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service onStartCommand");
        //Make service sticky
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service onDestroy");
        unregisterReceiver(mBroadcastReceiver);
        // Nothing of the service may outlive it: its runnables, its scans and its link.
        mHandler.removeCallbacksAndMessages(null);
        // The scanner is fetched again, as elsewhere in this class, before both scan callbacks are
        // stopped.
        if (mBluetoothAdapter != null)
            mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mBleScanner != null) {
            mBleScanner.stopScan(scanCallback);
            mBleScanner.stopScan(conn_scanCallback);
        }
        if (mGatt != null) {
            mGatt.disconnect();
            close(mGatt, null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Handed out by onBind; getService is package-private, so only code in this package can reach
     * the service object through it.
     */
    public class BleDeviceBinder extends Binder {
        BleDeviceService getService() {
            return BleDeviceService.this;
        }

    }

    /**
     * Message id of the last request of each kind. onCharacteristicChanged applies a reply of that
     * kind only when its byte 1 equals the stored id, so a late reply to an earlier request is
     * logged and dropped.
     */
    private byte lastLightReqMsgId = 0;

    private byte lastCalibrationMsgId = 0;
    private byte lastMqttBrokerMsgId = 0;
    private byte lastWifiDfuMsgId = 0;
    private byte lastBaudRateResetMsgId = 0;
    private byte lastErvFilterResetMsgId = 0;
    private byte lastControlModeMsgId = 0;
    private byte lastTempDegreeUnitMsgId = 0;

    private byte lastErvThresholdReqMsgId = 0;

    /**
     * Ends the current sweep after SCAN_PERIOD with SCAN_STATE_FINISHED; stop_scan takes the
     * monitor itself.
     */
    Runnable mStopScan_Runnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mStopScan_Runnable:");
            stop_scan(OnStateListener.SCAN_STATE_FINISHED);
        }
    };

    /**
     * Watchdog posted CHECK_DISCONNECT_DELAY after a disconnect is asked for. If no disconnect
     * callback has moved the state on, it closes mGatt itself and does the same follow-up:
     * STOPPING goes to IDLE, SCAN_DISCONNECTING resumes sweeping with a fresh SCAN_PERIOD, and
     * CONNECT_DISCONNECTING connects to mDevice, or goes IDLE when no target is set.
     */
    Runnable mCheckDisconnect_Runnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleDeviceService.this) {
                if (mState == STATE_SCAN_STOPPING) {
                    Log.e(TAG, "@@~ mCheckDisconnect_Runnable: STATE_SCAN_STOPPING");
                    if (mGatt != null) {
                        mGatt.close();
                        mGatt = null;
                    }
                    mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                    mState = STATE_IDLE;

                } else if (mState == STATE_SCAN_DISCONNECTING) {
                    Log.e(TAG, "@@~ mCheckDisconnect_Runnable: STATE_SCAN_DISCONNECTING");
                    if (mGatt != null) {
                        mGatt.close();
                        mGatt = null;
                    }

                    mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                    mState = STATE_SCAN_SCANNING;
                    reStartScan();
                    mHandler.removeCallbacks(mStopScan_Runnable);
                    mHandler.postDelayed(mStopScan_Runnable, SCAN_PERIOD);

                } else if (mState == STATE_CONNECT_DISCONNECTING) {
                    Log.e(TAG, "@@~ mCheckDisconnect_Runnable: STATE_CONNECT_DISCONNECTING");
                    mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                    if (mGatt != null) {
                        mGatt.close();
                        mGatt = null;
                    }
                    // A null mDevice means the link was dropped by stopConnect; a set one means
                    // startConnect switched targets, so the new target is dialled now.
                    if (mDevice == null) {
                        mState = STATE_IDLE;
                    } else {
                        mState = STATE_CONNECT_CONNECTING;
                        if (mBluetoothAdapter.isEnabled()) {
                            connect(mDevice.getDevice());
                        } else {
                            mState = STATE_IDLE;
                            updateState_connectionChanged(mDevice, OnStateListener.STATE_BLE_OFF, null, null, null);
                        }
                    }
                }
            }
        }
    };
    /**
     * Does double duty: SCAN_DELAY after a scan starts it stops the scan and starts probing, and
     * in SCAN_CONNECTING it is the CHECK_NEXT_DELAY timeout for a probe that never connected.
     */
    Runnable mCheckDevice_Runnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleDeviceService.this) {
                if (mState == STATE_SCAN_SCANNING) {
                    Log.d(TAG, "mCheckDevice_Runnable: scanning stop");
                    mHandler.removeCallbacks(mCheckDevice_Runnable);
                    if (mBluetoothAdapter.isEnabled()) {
                        mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        if (mBleScanner != null) {
                            // Pending batched results are delivered before stopping, so devices
                            // seen just now still reach mScanList before the probe walk begins.
                            mBleScanner.flushPendingScanResults(scanCallback);
                            mBleScanner.stopScan(scanCallback);
                        }

                        checkNextDevice();
                    }
                } else if (mState == STATE_SCAN_CONNECTING) {
                    Log.d(TAG, "mCheckDevice_Runnable: connect no response");
                    checkNextDevice();
                }
            }
        }
    };

    /**
     * Advances the probe walk. It acts only in scan states other than STOPPING and DISCONNECTING.
     * Example: with two queued devices and checkIdx 0, it probes the first (checkIdx becomes 1),
     * then the second (2), and since 2 equals the list size the next call restarts the scan.
     */
    private synchronized void checkNextDevice() {
        if ((mState & STATE_SCAN_MASK) != 0
                && mState != STATE_SCAN_STOPPING && mState != STATE_SCAN_DISCONNECTING) {
            Log.d(TAG, "checkNextDevice: count=" + mScanList.size() + " idx" + checkIdx);
            if (checkIdx < mScanList.size()) {
                mDevice = mScanList.get(checkIdx++); // connect cached device
                if (mDevice != null) {

                    // Scanning is paused while a probe runs; reStartScan resumes it once the list
                    // is exhausted.
                    mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    if (mBleScanner != null)
                        mBleScanner.stopScan(scanCallback);

                    mState = STATE_SCAN_CONNECTING;
                    Log.d(TAG, "@@~, connect, checkNextDevice: previousDevice = null");
                    mHandler.removeCallbacks(mCheckDevice_Runnable);
                    // Eng-mode devices are reported without a connection. The check runnable is
                    // posted with no delay and, finding SCAN_CONNECTING, calls back here for the
                    // next entry.
                    if (mDevice.getEngMode()) {
                        mHandler.postDelayed(mCheckDevice_Runnable, 0);
                        updateState_scanResult(mDevice, OnStateListener.SCAN_STATE_UPDATE_DATA, 0);
                    } else {

                        // The 4 s timer moves on to the next device if the connection never comes
                        // up; the CONNECTED callback cancels it.
                        mHandler.postDelayed(mCheckDevice_Runnable, CHECK_NEXT_DELAY);
                        connect(mDevice.getDevice());

                    }
                } else {
                    // A null entry ends the whole sweep as a user stop.
                    stopScan();
                }

            } else {
                // List exhausted: mDevice is cleared and a fresh scan follows after SCAN_DELAY;
                // the sweep's original SCAN_PERIOD deadline is left running.
                mState = STATE_SCAN_SCANNING;
                mDevice = null;

                mHandler.removeCallbacks(mCheckDevice_Runnable);
                reStartScan();
            }
        } else {

            Log.d(TAG, "@@~ NextDevice: state=" + mState + " don't check next device");
        }
    }

    /**
     * Returns false only when Bluetooth is off or no scanner exists; in every other state it
     * returns true, even when the sweep was already running. From IDLE it starts a low-latency
     * scan filtered on both names. From a connect state it turns the link's teardown into a sweep.
     */
    public synchronized boolean startScan() {

        Log.d(TAG, "startScan begin: mState:" + mState);
        if (!bBluetoothEnabled)
            return false;

        mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mBleScanner == null)
            return false;

        if (mState == STATE_IDLE) {
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();

            List<ScanFilter> scanFilters = new ArrayList<>();
            scanFilters.add(new ScanFilter.Builder().setDeviceName(DEVICE_NAME).build());
            scanFilters.add(new ScanFilter.Builder().setDeviceName(DEVICE_NAME_ENG).build());
            mState = STATE_SCAN_SCANNING;

            mHandler.removeCallbacks(mCheckDevice_Runnable);
            // First probe pass after SCAN_DELAY, and the sweep's end after SCAN_PERIOD; both are
            // reposted, so a repeat call cannot leave duplicates queued.
            mHandler.postDelayed(mCheckDevice_Runnable, SCAN_DELAY);

            mHandler.removeCallbacks(mStopScan_Runnable);
            mHandler.postDelayed(mStopScan_Runnable, SCAN_PERIOD);
            checkIdx = 0;
            mScanList.clear();
            mBleScanner.startScan(scanFilters, scanSettings, scanCallback);
        } else if ((mState & STATE_SCAN_MASK) != 0) {
            // A stop is still winding down; switching to SCAN_DISCONNECTING makes that disconnect
            // resume sweeping instead of ending in IDLE.
            if (mState == STATE_SCAN_STOPPING) {
                mState = STATE_SCAN_DISCONNECTING;
                mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                mHandler.postDelayed(mCheckDisconnect_Runnable, CHECK_DISCONNECT_DELAY);
            }
        }
        // The IDLE branch above has already moved mState into the scan family, so at most one of
        // the two blocks acts on a call.
        if ((mState & STATE_CONNECT_MASK) != 0) {
            if (mState == STATE_CONNECT_CONNECTED || mState == STATE_CONNECT_SERVICE_DISCOVERED) {
                // The link's handle is closed and cleared; mDevice is left as it was and is
                // cleared by checkNextDevice once the new sweep's list runs out.
                close(mGatt, null);

                Log.d(TAG, "@@~, close, startScan");
                mState = STATE_SCAN_SCANNING;
                reStartScan();
                mHandler.removeCallbacks(mStopScan_Runnable);
                mHandler.postDelayed(mStopScan_Runnable, SCAN_PERIOD);
            } else if (mState == STATE_CONNECT_DISCONNECTING) {
                mState = STATE_SCAN_DISCONNECTING;
                mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                mHandler.postDelayed(mCheckDisconnect_Runnable, CHECK_DISCONNECT_DELAY);

            } else if (mState == STATE_CONNECT_CONNECTING) {
                // A pending connect becomes a probe: if its CONNECTED callback arrives, the scan
                // branch treats it as probing mDevice.
                mState = STATE_SCAN_CONNECTING;
                mHandler.removeCallbacks(mStopScan_Runnable);
                mHandler.postDelayed(mStopScan_Runnable, SCAN_PERIOD);
            }
        }

        Log.d(TAG, "startScan end: mState:" + mState);
        return true;
    }

    /**
     * error_code is 0 in every scan result this service sends. The STATE_* codes describe the
     * link, and STATE_BLE_OFF means the adapter went off while a link was wanted.
     */
    public interface OnStateListener {
        int SCAN_STATE_NEW_DEVICE = 0;
        int SCAN_STATE_UPDATE_DATA = 1;
        int SCAN_STATE_FINISHED = 2;
        int SCAN_STATE_USER_STOP = 3;
        int SCAN_STATE_BLE_OFF = 4;

        int STATE_DISCONNECTED = 0;
        int STATE_CONNECTING = 1;
        int STATE_CONNECTED = 2;
        int STATE_DISCONNECTING = 3;
        int STATE_BLE_OFF = 4;

        void onScanResult(BleDevice device, int scan_state, int error_code);

        void onConnectionStateChange(BleDevice device, int state,
                                     BluetoothGatt gatt,
                                     BluetoothGattCharacteristic tx,
                                     BluetoothGattCharacteristic rx);

        void onBleStateChanged(boolean bEnable);
    }

    public synchronized void stopScan() {
        stop_scan(OnStateListener.SCAN_STATE_USER_STOP);
    }

    /**
     * Stops the scan callback first, then winds down by state. SCANNING ends at once in IDLE. A
     * probe with a link up, or one still connecting, moves to STOPPING under the disconnect
     * watchdog. SCAN_DISCONNECTING becomes STOPPING, so it ends idle instead of rescanning.
     * Listeners hear the reason except in the last case.
     */
    private synchronized void stop_scan(int reason) {
        Log.d(TAG, "stopScan begin: mState" + mState);

        mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mBleScanner != null)
            mBleScanner.stopScan(scanCallback);

        if (mState == STATE_SCAN_SCANNING) {
            mHandler.removeCallbacks(mCheckDevice_Runnable);
            mHandler.removeCallbacks(mStopScan_Runnable);
            updateState_scanResult(null, reason, 0);
            mState = STATE_IDLE;
            mDevice = null;
        } else if (mState == STATE_SCAN_SERVICE_DISCOVERY
                || mState == STATE_SCAN_SERVICE_GET_INFO || mState == STATE_SCAN_SERVICE_GET_SENSOR) {
            updateState_scanResult(null, reason, 0);

            mState = STATE_SCAN_STOPPING;
            mDevice = null;
            if (mGatt != null) {
                // Only the discovery and request states have a link to drop; in SCAN_CONNECTING
                // the CONNECTED callback disconnects the link if it still arrives.
                mGatt.disconnect();
            }
            mHandler.removeCallbacks(mCheckDisconnect_Runnable);
            mHandler.postDelayed(mCheckDisconnect_Runnable, CHECK_DISCONNECT_DELAY);

            mHandler.removeCallbacks(mCheckDevice_Runnable);
            mHandler.removeCallbacks(mStopScan_Runnable);

        } else if (mState == STATE_SCAN_CONNECTING) {
            mHandler.removeCallbacks(mCheckDevice_Runnable);
            mHandler.removeCallbacks(mStopScan_Runnable);
            updateState_scanResult(null, reason, 0);

            mState = STATE_SCAN_STOPPING;
            mHandler.removeCallbacks(mCheckDisconnect_Runnable);
            mHandler.postDelayed(mCheckDisconnect_Runnable, CHECK_DISCONNECT_DELAY);

        } else if (mState == STATE_SCAN_DISCONNECTING) {
            mState = STATE_SCAN_STOPPING;
            mHandler.removeCallbacks(mCheckDisconnect_Runnable);
            mHandler.postDelayed(mCheckDisconnect_Runnable, CHECK_DISCONNECT_DELAY);
        } else {
            Log.e(TAG, "stopScan: mState" + mState);
        }
        Log.d(TAG, "stopScan end: mState" + mState);

    }

    /**
     * Runs RECONNECT_DELAY after reconnect(). It acts only in CONNECT_CONNECTING with a target and
     * no current handle, then dials mDevice and re-arms itself every 10 s until the state or
     * handle changes.
     */
    private Runnable ReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleDeviceService.this) {
                if (mDevice == null)
                    return;
                if (mState == STATE_CONNECT_CONNECTING) {
                    if (mGatt == null) {

                        close(mGatt, null);
                        mState = STATE_CONNECT_CONNECTING;

                        connect(mDevice.getDevice());
                        mHandler.removeCallbacks(ReconnectRunnable);
                        mHandler.postDelayed(ReconnectRunnable, 10000);
                    }
                }
            }
        }
    };
    /**
     * Acts only while in SCANNING; results that arrive during a probe are ignored until the scan
     * restarts.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            synchronized (BleDeviceService.this) {
                Log.d(TAG, "onScanResult: mState =" + mState);
                super.onScanResult(callbackType, result);
                if (mState != STATE_SCAN_SCANNING)
                    return;


                if (result == null) return;

                // A BleDevice is built for each result only to read its address and name; it is
                // kept only when the address is new.
                BleDevice device = new BleDevice(result, dbHelper);
                if (DEVICE_NAME_ENG.equals(device.getDevice().getName())) {
                    device.setEngMode(true);
                }

                // A new address is added to all three collections. A known one is requeued only
                // when HasSensorValue(true) returns false, with its RSSI, Wi-Fi info, device
                // handle and eng flag refreshed from this result.
                BleDevice known_device = mDevicesInRange.get(device.getAddress());
                if (known_device == null) {
                    mDevicesInRange.put(device.getAddress(), device);
                    mDevices.add(device);
                    mScanList.add(device);
                } else {
                    // The entry is re-read through mDevices and its address compared with the
                    // map's entry as a consistency check before it is updated.
                    int found = mDevices.indexOf(known_device);
                    Log.d(TAG, "found =" + found);
                    if (!mDevices.get(found).getAddress().equals(known_device.getAddress())) {
                        Log.e(TAG, "onScanResult, NOT the same device!!!!!");
                    } else if (!mDevices.get(found).HasSensorValue(true)) {
                        known_device.setRssi(result.getRssi());
                        known_device.resetWifiConnectionInfo();
                        known_device.setDevice(result.getDevice());
                        // The eng flag follows the name in this advertisement, so a unit that
                        // changes its advertised name switches mode.
                        if (DEVICE_NAME_ENG.equals(device.getDevice().getName())) {
                            known_device.setEngMode(true);
                        } else {
                            known_device.setEngMode(false);
                        }

                        // indexOf keeps a device queued at most once per sweep, however many
                        // results it sends.
                        int index = mScanList.indexOf(known_device);
                        if (index < 0)
                            mScanList.add(known_device);
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            synchronized (BleDeviceService.this) {
                Log.d(TAG, "onScanFailed:");
                super.onScanFailed(errorCode);
                if ((mState & STATE_SCAN_MASK) == 0) {
                    Log.d(TAG, "mState =" + mState);
                    return;
                }
                mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (mBleScanner != null)
                    mBleScanner.stopScan(scanCallback);


                mHandler.removeCallbacks(mCheckDevice_Runnable);

                if ((mState & STATE_SCAN_MASK) != 0) {

                    if (mState == STATE_SCAN_STOPPING) {
                        mState = STATE_IDLE;
                    } else {
                        mState = STATE_SCAN_SCANNING;

                        reStartScan();
                    }
                }
            }
        }
    };
    /**
     * Address-targeted scan used while a link is being re-established: when the wanted address
     * appears in CONNECT_CONNECTING it dials directly, cancels the delayed reconnect and stops
     * this scan.
     */
    private ScanCallback conn_scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, "conn_scanCallback onScanResult:");
            super.onScanResult(callbackType, result);
            Log.e(TAG, "mState =" + mState);

            if (result != null) {
                BluetoothDevice device = result.getDevice();
                if (device != null) {
                    Log.d(TAG, "conn_scanCallback :" + device.getAddress());
                    if (mState == STATE_CONNECT_CONNECTING) {
                        if (mDevice != null && mDevice.getAddress().equals(device.getAddress())) {
                            connect(device);

                            mHandler.removeCallbacks(ReconnectRunnable);

                            if (mBleScanner != null) {
                                mBleScanner.flushPendingScanResults(conn_scanCallback);
                                mBleScanner.stopScan(conn_scanCallback);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed targeted scan falls back to the delayed reconnect.
            if (mState == STATE_CONNECT_CONNECTING && mDevice != null) {
                reconnect(mDevice.getDevice());
            }
        }
    };
    /**
     * Id of the latest Wi-Fi setup chunk; SetWifiSetupResponse sends the next chunk only for a
     * reply that echoes it.
     */
    private byte mWifiSetupMsgId = 0;
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    // Taking the service monitor keeps link events from interleaving with
                    // runnables and public calls that change mState.
                    synchronized (BleDeviceService.this) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            Log.d(TAG, "Connected to GATT server.");
                            if ((mState & STATE_SCAN_MASK) != 0) {
                                // A stop is under way. If this is the current link, matched by
                                // object or address, it is disconnected under a fresh watchdog;
                                // otherwise it is swapped in as mGatt, so the pending watchdog
                                // closes it.
                                if (mState == STATE_SCAN_STOPPING || mState == STATE_SCAN_DISCONNECTING) {
                                    if (mGatt != null && (mGatt == gatt || mGatt.getDevice().getAddress().equals(gatt.getDevice().getAddress()))) { //close all
                                        mGatt.disconnect();
                                        mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                                        mHandler.postDelayed(mCheckDisconnect_Runnable, CHECK_DISCONNECT_DELAY);
                                    } else { // close connect gatt

                                        close(mGatt, gatt);
                                    }
                                } else if (mState == STATE_SCAN_CONNECTING
                                        && mDevice != null && mDevice.getAddress().equals(gatt.getDevice().getAddress())) {

                                    // Probe link is up: the no-response timer is cancelled and
                                    // discovery runs from the handler after this callback returns.
                                    mState = STATE_SCAN_SERVICE_DISCOVERY;

                                    mHandler.removeCallbacks(mCheckDevice_Runnable);

                                    close(mGatt, gatt);

                                    mHandler.removeCallbacks(mDiscover_Runnable);
                                    mHandler.postDelayed(mDiscover_Runnable, 0);

                                    Log.d(TAG, "Attempting to start service discovery");
                                } else {
                                    // A link for a device this sweep is not probing is closed at
                                    // once.
                                    close(gatt, null);
                                    Log.d(TAG, "@@~, close, onConnectionStateChange: state is scan Mask bug not same device");
                                }
                            } else if ((mState & STATE_CONNECT_MASK) != 0) {

                                // While disconnecting, a connection that arrives with no current
                                // handle means startConnect switched targets. The link is kept
                                // when it is the new target; otherwise it is closed and the target
                                // redialled, or listeners are told the adapter is off.
                                if (mState == STATE_CONNECT_DISCONNECTING) {
                                    if (mGatt == null) {
                                        Log.e(TAG, "@@~ connect, STATE_CONNECT_DISCONNECTING, mGatt == null!!!!");
                                        if (mDevice == null) {
                                            close(gatt, null);
                                            mState = STATE_IDLE;
                                        } else {
                                            // CONNECT_CONNECTING is set before the address test so
                                            // a link for the new target falls through to the
                                            // adoption branch below in this same call.
                                            mState = STATE_CONNECT_CONNECTING;
                                            if (mDevice.getAddress().equals(gatt.getDevice().getAddress())) {
                                                // already connect success

                                            } else {
                                                close(gatt, null);
                                                if (mBluetoothAdapter.isEnabled()) {
                                                    reconnect(mDevice.getDevice());
                                                } else {

                                                    mState = STATE_IDLE;
                                                    updateState_connectionChanged(mDevice, OnStateListener.STATE_BLE_OFF, null, null, null);
                                                }
                                            }
                                        }
                                        mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                                    } else {
                                        // The current handle is the one connecting: asking it to
                                        // disconnect again and re-arming the watchdog keeps the
                                        // teardown moving.
                                        if (mGatt == gatt || mGatt.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                                            mGatt.disconnect();
                                            mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                                            mHandler.postDelayed(mCheckDisconnect_Runnable, CHECK_DISCONNECT_DELAY);
                                        } else {
                                            close(gatt, null);
                                        }
                                    }
                                }
                                // The target's link is up. Eng devices are reported at once with
                                // the handles as they stand and stay in STATE_CONNECT_CONNECTED,
                                // which the request methods reject. Others start discovery and are
                                // reported connected with null characteristics; a second report
                                // with real ones follows discovery.
                                if (mState == STATE_CONNECT_CONNECTING
                                        && mDevice != null && mDevice.getAddress().equals(gatt.getDevice().getAddress())) {

                                    mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                                    mState = STATE_CONNECT_CONNECTED;

                                    close(mGatt, gatt);
                                    if (mDevice.getEngMode()) {
                                        updateState_connectionChanged(mDevice, OnStateListener.STATE_CONNECTED, mGatt, mTx, mRx);
                                    } else {
                                        mHandler.removeCallbacks(mDiscover_Runnable);
                                        mHandler.postDelayed(mDiscover_Runnable, 0);
                                        Log.d(TAG, "Attempting to start service discovery");
                                        updateState_connectionChanged(mDevice, OnStateListener.STATE_CONNECTED, mGatt, null, null);
                                    }

                                } else if (mState != STATE_CONNECT_DISCONNECTING) {
                                    // A link for a non-target device: listeners hear it as
                                    // disconnected, provided the address is known, and the link is
                                    // closed.
                                    Log.d(TAG, "@@~, close, onConnectionStateChange: state is Connect Mask but not same device");
                                    BluetoothDevice device = gatt.getDevice();
                                    if (device != null) {
                                        BleDevice known_device = mDevicesInRange.get(device.getAddress());
                                        if (known_device != null) {
                                            updateState_connectionChanged(known_device, OnStateListener.STATE_DISCONNECTED, null, null, null);
                                        }
                                    }
                                    close(gatt, null);
                                } else {
                                    Log.d(TAG, "@@~, close, onConnectionStateChange: state is STATE_CONNECT_DISCONNECTING");
                                }

                            } else {
                                // In IDLE no link is wanted, so any connection is closed.
                                close(gatt, null);
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            Log.d(TAG, "@@~, Disconnected from GATT server.");
                            // For the scan family, close(gatt, null) returns true only when gatt
                            // was the current handle; a stray link is closed and the callback
                            // returns.
                            if ((mState & STATE_SCAN_MASK) != 0) {
                                if (mGatt == null) {
                                    gatt.close();
                                    Log.d(TAG, "@@~, current GATT is null");
                                    return;
                                }

                                if (!close(gatt, null)) {
                                    gatt.close();
                                    Log.d(TAG, "@@~, not current GATT");
                                    return;
                                }
                                // close has already cleared mGatt, so STOPPING finishes here in
                                // IDLE and the watchdog is cancelled.
                                if (mState == STATE_SCAN_STOPPING) {
                                    mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                                    mState = STATE_IDLE;

                                } else if (mState == STATE_SCAN_DISCONNECTING) {
                                    mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                                    mState = STATE_SCAN_SCANNING;

                                    reStartScan();
                                    mHandler.removeCallbacks(mStopScan_Runnable);
                                    mHandler.postDelayed(mStopScan_Runnable, SCAN_PERIOD);

                                } else if (mDevice != null && mDevice.getAddress().equals(gatt.getDevice().getAddress())) {
                                    checkNextDevice();
                                }

                            } else if ((mState & STATE_CONNECT_MASK) != 0) {
                                if (mState == STATE_CONNECT_DISCONNECTING) {
                                    if (mGatt == null) {
                                        Log.e(TAG, "@@~ disconnect, STATE_CONNECT_DISCONNECTING, mGatt == null!!!!");
                                    }
                                    // The teardown is finished when this was the current link or
                                    // none is held. The link then goes to mDevice after
                                    // RECONNECT_DELAY when a target remains, or to IDLE.
                                    if (mGatt == null || mGatt == gatt || mGatt.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                                        close(gatt, null);
                                        close(mGatt, null);

                                        if (mDevice == null) {
                                            mState = STATE_IDLE;
                                        } else {
                                            mState = STATE_CONNECT_CONNECTING;
                                            if (mBluetoothAdapter.isEnabled()) {
                                                reconnect(mDevice.getDevice());
                                            } else {

                                                mState = STATE_IDLE;
                                                updateState_connectionChanged(mDevice, OnStateListener.STATE_BLE_OFF, null, null, null);
                                            }
                                        }
                                        mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                                    } else {
                                        close(gatt, null);
                                    }
                                } else {
                                    BluetoothDevice device = gatt.getDevice();
                                    if (device != null) {

                                        // An unrequested drop of the target's link starts an
                                        // automatic reconnect after RECONNECT_DELAY, and listeners
                                        // see STATE_CONNECTING.
                                        if (mDevice != null && mDevice.getAddress().equals(device.getAddress())) {

                                            close(gatt, null);

                                            close(mGatt, null);
                                            Log.d(TAG, "@@~, connect,  Disconnected, and device equal current device!!!!!");
                                            if (mBluetoothAdapter.isEnabled()) {

                                                reconnect(mDevice.getDevice());

                                                mState = STATE_CONNECT_CONNECTING;
                                                updateState_connectionChanged(mDevice, OnStateListener.STATE_CONNECTING, null, null, null);

                                            } else {
                                                mState = STATE_IDLE;
                                                updateState_connectionChanged(mDevice, OnStateListener.STATE_BLE_OFF, null, null, null);
                                            }

                                        } else {
                                            // Any other device's drop is passed on as
                                            // disconnected; known_device is null when the address
                                            // was never seen.
                                            close(gatt, null);

                                            BluetoothDevice gatt_device = gatt.getDevice();
                                            BleDevice known_device = mDevicesInRange.get(gatt_device.getAddress());
                                            updateState_connectionChanged(known_device, OnStateListener.STATE_DISCONNECTED, null, null, null);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Neither CONNECTED nor DISCONNECTED, or no family matched: the handle
                            // is closed, and mGatt is cleared too if it was this one.
                            Log.d(TAG, "mState = " + mState);
                            close(gatt, null);
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    Log.d(TAG, "@@~, close, onServicesDiscovered: status= " + status);
                    synchronized (BleDeviceService.this) {
                        BluetoothDevice device = gatt.getDevice();
                        // Results count only for the target device and only while a probe or a
                        // fresh link awaits discovery; anything else is logged.
                        if (device != null && mDevice != null && device.getAddress().equals(mDevice.getAddress())
                                && (mState == STATE_SCAN_SERVICE_DISCOVERY || mState == STATE_CONNECT_CONNECTED)) {
                            boolean discover_ret = false;

                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                BluetoothGattService service = gatt.getService(NUS_SERVICE_UUID);
                                if (service != null) {
                                    boolean ret;
                                    mRx = service.getCharacteristic(NUS_SERVICE_RX_CHARACTERISTIC_UUID);
                                    mTx = service.getCharacteristic(NUS_SERVICE_TX_CHARACTERISTIC_UUID);
                                    if (mTx == null || mRx == null) {
                                        Log.e(TAG, " get Tx/Rx characteristic failed");
                                    } else {
                                        // A probe asks for device info first when the serial
                                        // number is unknown (null or empty) and otherwise goes
                                        // straight to sensor data.
                                        if (mState == STATE_SCAN_SERVICE_DISCOVERY) {
                                            String sn = mDevice.getSn();
                                            if (sn == null || sn.equals(""))
                                                mState = STATE_SCAN_SERVICE_GET_INFO;
                                            else
                                                mState = STATE_SCAN_SERVICE_GET_SENSOR;
                                        }

                                        close(mGatt, gatt);
                                        // Local notification routing is enabled first, then the
                                        // descriptor write asks the device to send notifications;
                                        // both are needed for replies to arrive.
                                        ret = gatt.setCharacteristicNotification(mTx, true);

                                        if (ret) {
                                            Log.d(TAG, "@@~, setCharacteristicNotification SUCCESS");
                                            BluetoothGattDescriptor descriptor = mTx.getDescriptor(UUID_NOTIFICATION);
                                            if (descriptor == null) {
                                                Log.e(TAG, " cannot get the notification descriptor from Tx");
                                            } else {
                                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                                ret = gatt.writeDescriptor(descriptor);
                                                Log.d(TAG, " writeDescriptor ret=" + ret);
                                                // Set once the descriptor write has been issued,
                                                // whatever it returned; from here the attempt counts
                                                // as successful.
                                                discover_ret = true;
                                                // The probe request is only placed in mRx. The data
                                                // loop writes it 50 ms later and retries while
                                                // writeCharacteristic returns false because the
                                                // descriptor write is still pending. The 1 s timeout
                                                // abandons a silent device.
                                                if (mState == STATE_SCAN_SERVICE_GET_INFO || mState == STATE_SCAN_SERVICE_GET_SENSOR) {
                                                    byte[] data = {IAQ_CMD_DEVICE_INFO_REQ, msgId++};
                                                    if (mState == STATE_SCAN_SERVICE_GET_SENSOR) {
                                                        data[0] = IAQ_CMD_GET_SENSOR;
                                                        Log.d(TAG, " get sensor ret=" + ret);
                                                    }
                                                    ret = mRx.setValue(data);
                                                    Log.d(TAG, " setValue ret=" + ret);
                                                    mHandler.removeCallbacks(mGattGetData_Runnable);
                                                    mHandler.removeCallbacks(mScanGetDataTimeOut_Runnable);
                                                    mHandler.postDelayed(mGattGetData_Runnable, GATT_GET_DATA_TIMER);

                                                    mHandler.postDelayed(mScanGetDataTimeOut_Runnable, SCAN_GET_DATA_TIME_OUT);
                                                } else if (mState == STATE_CONNECT_CONNECTED) {
                                                    // From here the request methods accept calls; the
                                                    // STATE_CONNECTED report now carries the handles
                                                    // callers must pass back.
                                                    mState = STATE_CONNECT_SERVICE_DISCOVERED;
                                                    updateState_connectionChanged(mDevice, OnStateListener.STATE_CONNECTED, mGatt, mTx, mRx);

                                                }
                                            }
                                        } else {
                                            Log.e(TAG, " setCharacteristicNotification failed");
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "@@~, close, no service!!");
                                }
                            } else {
                                Log.e(TAG, "onServicesDiscovered received: " + status);
                                Log.e(TAG, "@@~, close, onServicesDiscovered: status fail");
                            }
                            // Cancels the 5 s discovery watchdog that mDiscover_Runnable armed.
                            mHandler.removeCallbacks(mServiceDiscoveryReconnect_Runnable);

                            // Any failure (bad status, missing service, characteristic or
                            // descriptor, or refused notification) closes the link and then either
                            // probes the next device or redials the target.
                            if (!discover_ret) {
                                Log.d(TAG, "@@~, close, onServicesDiscovered: bProcess is false, mState == " + mState);
                                close(gatt, null);
                                // A probe may already have moved on to GET_INFO or GET_SENSOR.
                                if ((mState & STATE_SCAN_MASK) != 0) {

                                    checkNextDevice();
                                } else {

                                    // On a link the target is redialled after RECONNECT_DELAY and
                                    // listeners are told it is connecting again.
                                    reconnect(mDevice.getDevice());

                                    mState = STATE_CONNECT_CONNECTING;
                                    updateState_connectionChanged(mDevice, OnStateListener.STATE_CONNECTING, null, null, null);
                                }
                            }
                        } else {
                            Log.e(TAG, "onServicesDiscovered received: " + status);
                            Log.e(TAG, "mState=" + mState);
                            if (device != null) {
                                Log.e(TAG, "device address: " + device.getAddress());

                            }
                        }
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    synchronized (BleDeviceService.this) {
                        // A reply has arrived, so the write retry and the probe timeout are
                        // cancelled before the state is examined.
                        mHandler.removeCallbacks(mGattGetData_Runnable);
                        mHandler.removeCallbacks(mScanGetDataTimeOut_Runnable);
                        // Info reply during a probe: it is stored on the matching device. From the
                        // target it leads to a sensor request on the same link, with the retry
                        // loop and timeout re-armed; from any other device the link is closed.
                        if (mState == STATE_SCAN_SERVICE_GET_INFO) {
                            byte[] data = characteristic.getValue();
                            BleDevice known_device = null;
                            if (!gatt.getDevice().getAddress().equals(mDevice.getAddress())) {
                                Log.d(TAG, "onCharacteristicChanged, NOT the same device!!!!!");
                                BluetoothDevice gatt_device = gatt.getDevice();
                                known_device = mDevicesInRange.get(gatt_device.getAddress());
                            } else {
                                known_device = mDevice;
                            }

                            if (known_device != null)
                                known_device.updateDeviceInfo(data);
                            if (known_device != mDevice) {
                                Log.d(TAG, "@@~, close, onCharacteristicChanged, STATE_SCAN_SERVICE_GET_INFO complete");
                                close(gatt, null);
                            } else {
                                mState = STATE_SCAN_SERVICE_GET_SENSOR;
                                byte[] request_data = {IAQ_CMD_GET_SENSOR, msgId++};
                                boolean ret = mRx.setValue(request_data);
                                Log.d(TAG, " setValue ret=" + ret);
                                mHandler.postDelayed(mGattGetData_Runnable, GATT_GET_DATA_TIMER);
                                mHandler.postDelayed(mScanGetDataTimeOut_Runnable, SCAN_GET_DATA_TIME_OUT);
                            }
                        } else if (mState == STATE_SCAN_SERVICE_GET_SENSOR) {
                            // Sensor reply during a probe: listeners hear of it only when
                            // SetSensorData returns true. The link is closed either way, and the
                            // walk continues only when the reply came from the device being
                            // probed.
                            byte[] data = characteristic.getValue();
                            BleDevice known_device = null;
                            if (!gatt.getDevice().getAddress().equals(mDevice.getAddress())) {
                                Log.d(TAG, "onCharacteristicChanged, NOT the same device!!!!!");
                                BluetoothDevice gatt_device = gatt.getDevice();
                                known_device = mDevicesInRange.get(gatt_device.getAddress());
                            } else {
                                known_device = mDevice;
                            }
                            if (known_device != null) {
                                boolean bUpdated = known_device.SetSensorData(data);

                                if (bUpdated) {
                                    updateState_scanResult(known_device, OnStateListener.SCAN_STATE_UPDATE_DATA, 0);
                                }
                            }
                            Log.d(TAG, "@@~, close, onCharacteristicChanged, STATE_SCAN_SERVICE_GET_SENSOR complete");
                            close(gatt, null);
                            if (known_device == mDevice) {
                                checkNextDevice();
                            }
                        } else if (mState == STATE_CONNECT_SERVICE_DISCOVERED) {

                            // On an established link, notifications from other addresses are
                            // ignored and the rest are routed by their command byte. Replies of
                            // kinds with a stored last id must echo it in byte 1. Sensor, info,
                            // ERV status, ERV response, bind and Wi-Fi status replies are applied
                            // without that check, and unknown codes are dropped.
                            byte[] data = characteristic.getValue();

                            if (gatt.getDevice().getAddress().equals(mDevice.getAddress())) {
                                if (data[0] == IAQ_CMD_SENSOR_STATUS) {
                                    boolean bUpdated = mDevice.SetSensorData(data);
                                    if (bUpdated) {
                                        updateState_scanResult(mDevice, OnStateListener.SCAN_STATE_UPDATE_DATA, 0);
                                    }
                                } else if (data[0] == IAQ_CMD_DEVICE_INFO_RSP) {
                                    mDevice.updateDeviceInfo(data);
                                } else if (data[0] == IAQ_CMD_ERV_STATUS) {
                                    mDevice.SetErvStatusData(data);
                                } else if (data[0] == IAQ_CMD_ERV_RESPONSE) {
                                    mDevice.SetErvResponse(data);
                                } else if (data[0] == IAQ_CMD_BIND_RESPONSE) {
                                    mDevice.SetBindResponse(data);
                                } else if (data[0] == IAQ_CMD_DFU_RESPONSE) {
                                    // DFU and Wi-Fi setup replies are handled here rather than on
                                    // the device, because their follow-up, the listener call or
                                    // the next chunk, lives in this class.
                                    SetDFUResponse(data);
                                } else if (data[0] == IAQ_CMD_WIFI_SETUP_RSP) {
                                    SetWifiSetupResponse(data);
                                } else if (data[0] == IAQ_CMD_WIFI_STATUS_RSP) {
                                    mDevice.SetWifiStatus(data);
                                } else if (data[0] == IAQ_CMD_LIGHT_RSP) {
                                    if (data[1] == lastLightReqMsgId) {

                                        mDevice.setLightResponse(data);
                                    } else {
                                        Log.d(TAG, "received msgId = " + data[1]);
                                        Log.d(TAG, "lastLightReqMsgId msgId = " + lastLightReqMsgId);
                                    }
                                } else if (data[0] == IAQ_CMD_ERV_THRESHOLD_RSP) {
                                    if (data[1] == lastErvThresholdReqMsgId) {
                                        mDevice.setErvThreshold(data);
                                    } else {
                                        Log.d(TAG, "received msgId = " + data[1]);
                                        Log.d(TAG, "lastErvThresholdReqMsgId msgId = " + lastErvThresholdReqMsgId);
                                    }
                                } else if (data[0] == IAQ_CMD_CALIBRATION_RSP) {
                                    if (data[1] == lastCalibrationMsgId) {

                                        mDevice.setCalibrationResponse(data);
                                    } else {
                                        Log.d(TAG, "received msgId = " + data[1]);
                                        Log.d(TAG, "lastCalibrationMsgId msgId = " + lastCalibrationMsgId);
                                    }
                                } else if (data[0] == IAQ_CMD_BROKER_RSP) {
                                    if (data[1] == lastMqttBrokerMsgId) {
                                        mDevice.setMqttBrokerResponse(data);
                                    } else {
                                        Log.d(TAG, "received msgId = " + data[1]);
                                        Log.d(TAG, "lastMqttBrokerMsgId msgId = " + lastMqttBrokerMsgId);
                                    }

                                } else if (data[0] == IAQ_CMD_BAUD_RATE_RESET_RSP) {
                                    if (data[1] == lastBaudRateResetMsgId) {


                                        mDevice.setBaudRateResetResponse(data);
                                    } else {
                                        Log.d(TAG, "received msgId = " + data[1]);
                                        Log.d(TAG, "lastBaudRateResetMsgId msgId = " + lastBaudRateResetMsgId);
                                    }

                                } else if (data[0] == IAQ_CMD_WIFI_DFU_RSP) {
                                    if (data[1] == lastWifiDfuMsgId) {


                                        mDevice.setWifiDfuResponse(data);
                                    } else {
                                        Log.d(TAG, "received msgId = " + data[1]);
                                        Log.d(TAG, "lastWifiDfuMsgId msgId = " + lastWifiDfuMsgId);
                                    }

                                } else if (data[0] == IAQ_CMD_CONTROL_MODE_RSP) {
                                    if (data[1] == lastControlModeMsgId) {


                                        mDevice.setControlModeResponse(data);


                                    } else {
                                        Log.d(TAG, "received msgId = " + data[1]);
                                        Log.d(TAG, "lastControlModeMsgId msgId = " + lastControlModeMsgId);
                                    }

                                } else if (data[0] == IAQ_CMD_ERV_FILTER_RESET_RSP) {
                                    if (data[1] == lastErvFilterResetMsgId) {
                                        mDevice.setErvFilterResetResponse(data);
                                    } else {
                                        Log.d(TAG, "received msgId = " + data[1]);
                                        Log.d(TAG, "lastErvFilterResetMsgId msgId = " + lastErvFilterResetMsgId);
                                    }

                                } else if (data[0] == IAQ_CMD_TEMP_DEGREE_UNIT_RSP) {
                                    if (data[1] == lastTempDegreeUnitMsgId) {
                                        mDevice.setTempDegreeUnit(data);
                                    } else {
                                        Log.d(TAG, "received msgId = " + data[1]);
                                        Log.d(TAG, "lastTempDegreeUnitMsgId msgId = " + lastTempDegreeUnitMsgId);
                                    }

                                }
                            }
                        }
                    }
                }

                // Answers the readRemoteRssi calls made by getWifiStatus, getDeviceInfo and
                // getSensorStatus; a reading counts only for the current handle on an established
                // link.
                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

                    synchronized (BleDeviceService.this) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (mGatt == gatt && mDevice != null && mState == STATE_CONNECT_SERVICE_DISCOVERED) {
                                Log.d(TAG, "RSSI read:" + rssi);
                                mDevice.setRssi(rssi);
                            }

                        }
                    }
                }

            };

    /**
     * Closes org_gatt unless it is null or is new_gatt itself, and then only when the manager
     * reports it connected or disconnected, not in between. If org_gatt was mGatt, mGatt becomes
     * new_gatt and the result is true; otherwise mGatt is untouched and the result is false. So
     * close(mGatt, g) swaps g in, and close(g, null) closes g and reports whether it was current.
     */
    private synchronized boolean close(BluetoothGatt org_gatt, BluetoothGatt new_gatt) {
        if (org_gatt != null && org_gatt != new_gatt) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            int state = bluetoothManager.getConnectionState(org_gatt.getDevice(),
                    BluetoothGatt.GATT);
            Log.d(TAG, "@@~,close: state = " + state + " address:" + org_gatt.getDevice().getAddress());

            if (state == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "@@~~~ ,disconnect address:" + org_gatt.getDevice().getAddress());
                org_gatt.close();

            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                org_gatt.close();
            }
        }
        if (mGatt == org_gatt) {
            mGatt = new_gatt;
            return true;
        }
        return false;
    }

    /**
     * Does not dial itself: it reposts ReconnectRunnable after RECONNECT_DELAY, which dials
     * mDevice. The device argument only appears in the log.
     */
    private synchronized void reconnect(BluetoothDevice device) {
        Log.d(TAG, "@@~,reconnect: " + device.getAddress());
        mHandler.removeCallbacks(ReconnectRunnable);
        mHandler.postDelayed(ReconnectRunnable, RECONNECT_DELAY);
    }

    /**
     * autoConnect is true, so the stack waits for the device to become available rather than
     * trying once. The new handle replaces mGatt straight away, so later close(mGatt, gatt) calls
     * in the connection callback find the same object and leave it open.
     */
    private synchronized void connect(BluetoothDevice device) {
        Log.d(TAG, "@@~,connect: " + device.getAddress());
        BluetoothGatt gatt = device.connectGatt(this, true, gattCallback);
        close(mGatt, gatt);
    }

    /**
     * Each call posts a new anonymous runnable after SCAN_DELAY that removeCallbacks cannot
     * target; only onDestroy clears them, so the state test at run time decides whether a stale
     * one does anything. It does not re-arm mStopScan_Runnable; callers that need a new deadline
     * post it themselves.
     */
    private synchronized void reStartScan() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (BleDeviceService.this) {

                    if (((mState & STATE_SCAN_MASK) == 0) || mState == STATE_SCAN_STOPPING) { // stop or connect state
                        Log.d(TAG, "@@~ NextDevice: state=" + mState + " don't check nect device");
                        return;
                    }

                    // Still in discovery means a probe link is open; it is closed, and the scan is
                    // not restarted on this pass.
                    if (mState == STATE_SCAN_SERVICE_DISCOVERY) {

                        if (mGatt != null) {
                            close(mGatt, null);
                        }

                    } else {
                        if (mBluetoothAdapter.isEnabled()) {
                            Log.d(TAG, "reStartScan");
                            ScanSettings scanSettings = new ScanSettings.Builder()
                                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                    .setReportDelay(0)
                                    .build();

                            List<ScanFilter> scanFilters = new ArrayList<>();
                            scanFilters.add(new ScanFilter.Builder().setDeviceName(DEVICE_NAME).build());
                            scanFilters.add(new ScanFilter.Builder().setDeviceName(DEVICE_NAME_ENG).build());

                            mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
                            if (mBleScanner != null) {
                                // Any running scan is flushed and stopped before starting, so at
                                // most one scan runs on scanCallback.
                                mBleScanner.flushPendingScanResults(scanCallback);
                                mBleScanner.stopScan(scanCallback);
                                mBleScanner.startScan(scanFilters, scanSettings, scanCallback);
                            }
                            checkIdx = 0;
                            mScanList.clear();
                            mState = STATE_SCAN_SCANNING;


                            mHandler.removeCallbacks(mCheckDevice_Runnable);
                            mHandler.postDelayed(mCheckDevice_Runnable, SCAN_DELAY);

                        }
                    }
                }
            }
        }, SCAN_DELAY);
    }

    /**
     * Fires 5 s after discoverServices when onServicesDiscovered has not cancelled it. The link is
     * closed, then a probe moves to the next device and a link is redialled.
     */
    Runnable mServiceDiscoveryReconnect_Runnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleDeviceService.this) {
                Log.d(TAG, " mServiceDiscoveryReconnect_Runnable mState=" + mState);
                if ((mState == STATE_CONNECT_CONNECTED || mState == STATE_SCAN_SERVICE_DISCOVERY)
                        && mDevice != null) {
                    close(mGatt, null);
                    if (mState == STATE_SCAN_SERVICE_DISCOVERY) {

                        checkNextDevice();
                    } else {
                        reconnect(mDevice.getDevice());

                        mState = STATE_CONNECT_CONNECTING;
                        updateState_connectionChanged(mDevice, OnStateListener.STATE_CONNECTING, null, null, null);
                    }
                }
            }
        }
    };

    /**
     * Posted with no delay from the connection callback, so discovery starts on the handler thread
     * after that callback returns. It arms the 5 s discovery watchdog.
     */
    Runnable mDiscover_Runnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleDeviceService.this) {
                if ((mState == STATE_CONNECT_CONNECTED || mState == STATE_SCAN_SERVICE_DISCOVERY)) {

                    if (mGatt != null) {
                        boolean ret = mGatt.discoverServices();
                        Log.d(TAG, " Services Discovery ret=" + ret);
                        mHandler.postDelayed(mServiceDiscoveryReconnect_Runnable, 5000);
                    }

                }
            }
        }
    };
    /**
     * Writes the bind or bind-cancel packet already placed in mRx; unlike the data loop it does
     * not retry a refused write.
     */
    Runnable mGattBind_Runnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleDeviceService.this) {
                if (mState == STATE_CONNECT_SERVICE_DISCOVERED) {
                    if (mGatt != null) {

                        boolean ret = mGatt.writeCharacteristic(mRx);
                        Log.d(TAG, " writeCharacteristic ret=" + ret);
                    }
                }
            }
        }
    };
    /**
     * Writes whatever mRx holds when it runs. Only the latest value is sent, so a request placed
     * in mRx before an earlier one has gone out replaces it. A refused write is retried every 50
     * ms until accepted or the state leaves these three.
     */
    Runnable mGattGetData_Runnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleDeviceService.this) {
                if (mState == STATE_SCAN_SERVICE_GET_SENSOR
                        || mState == STATE_SCAN_SERVICE_GET_INFO || mState == STATE_CONNECT_SERVICE_DISCOVERED) {
                    if (mGatt != null) {

                        boolean ret = mGatt.writeCharacteristic(mRx);
                        Log.d(TAG, " writeCharacteristic ret=" + ret);
                        if (ret == false) {
                            mHandler.removeCallbacks(mGattGetData_Runnable);
                            mHandler.postDelayed(mGattGetData_Runnable, GATT_GET_DATA_TIMER);
                        }
                    } else {
                        Log.e(TAG, " mGattGetData_Runnable mGatt = null");
                    }
                }
            }
        }
    };
    /**
     * A scan probe got no reply within SCAN_GET_DATA_TIME_OUT (1000 ms); the link is closed and
     * the sweep moves on.
     */
    Runnable mScanGetDataTimeOut_Runnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleDeviceService.this) {
                Log.e(TAG, "mScanGetDataTimeOut_Runnable!!!");
                if (mState == STATE_SCAN_SERVICE_GET_SENSOR
                        || mState == STATE_SCAN_SERVICE_GET_INFO) {
                    Log.d(TAG, "@@~, close, mScanGetDataTimeOut_Runnable");
                    mState = STATE_SCAN_CONNECTING;
                    // Clearing mGatt here means the later DISCONNECTED callback for this link
                    // fails the current-handle test and only closes that handle.
                    close(mGatt, null);
                    checkNextDevice();
                }

            }
        }
    };

    /**
     * Acts only in the connect family. With the adapter on, a live link is disconnected and a
     * pending one left to finish. Either way the state becomes CONNECT_DISCONNECTING under the
     * watchdog and the target is cleared, so the teardown ends in IDLE instead of reconnecting.
     * With the adapter off everything is dropped at once.
     */
    public synchronized void stopConnect() {
        Log.d(TAG, "stopConnect");
        mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mBleScanner != null)
            mBleScanner.stopScan(conn_scanCallback);
        if ((mState & STATE_CONNECT_MASK) != 0) {
            if (mBluetoothAdapter.isEnabled()) {
                if (mState == STATE_CONNECT_CONNECTED || mState == STATE_CONNECT_SERVICE_DISCOVERED) {
                    mState = STATE_CONNECT_DISCONNECTING;
                    if (mGatt != null) {
                        mGatt.disconnect();
                    }
                    mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                    mHandler.postDelayed(mCheckDisconnect_Runnable, CHECK_DISCONNECT_DELAY);
                    // The target is cleared before listeners are called, so they receive a null
                    // device with STATE_DISCONNECTED.
                    mDevice = null;
                    updateState_connectionChanged(null, OnStateListener.STATE_DISCONNECTED, null, null, null);
                } else if (mState == STATE_CONNECT_CONNECTING) {
                    Log.d(TAG, "@@~~~~, stopConnect ! mState = CONNECTING");
                    mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                    mHandler.postDelayed(mCheckDisconnect_Runnable, CHECK_DISCONNECT_DELAY);
                    mState = STATE_CONNECT_DISCONNECTING;
                    mDevice = null;
                    updateState_connectionChanged(null, OnStateListener.STATE_DISCONNECTED, null, null, null);
                }
            } else {
                mState = STATE_IDLE;
                mDevice = null;
                close(mGatt, null);
                Log.d(TAG, "@@~, bleService stop Connection, BLE OFF");
                updateState_connectionChanged(mDevice, OnStateListener.STATE_BLE_OFF, null, null, null);
            }
        }
    }

    /**
     * Compares by identity, so a separate BleDevice object with the same address does not count as
     * current.
     */
    public synchronized boolean isCurrentConnectedDevice(BleDevice device) {
        if (mState == STATE_CONNECT_SERVICE_DISCOVERED || mState == STATE_CONNECT_CONNECTED)
            return device == mDevice;
        return false;

    }

    /**
     * Returns false only when the adapter is off. Example: linked to A and called with B, it sets
     * B as target and dials it; connect() swaps in B's handle and closes A's, and B's CONNECTED
     * callback adopts the link. A call for the device already linked only repeats the
     * STATE_CONNECTED report.
     */
    public synchronized boolean startConnect(BleDevice device) {
        Log.d(TAG, "@@~, startConnect begin: mState" + mState + " device:" + device.getAddress());

        BleDevice orgDevice = mDevice;
        if (!mBluetoothAdapter.isEnabled()) {
            return false;
        }

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();

        List<ScanFilter> scanFilters = new ArrayList<>();
        scanFilters.add(new ScanFilter.Builder().setDeviceName(DEVICE_NAME)
                .setDeviceAddress(device.getAddress()).build());
        scanFilters.add(new ScanFilter.Builder().setDeviceName(DEVICE_NAME_ENG)
                .setDeviceAddress(device.getAddress()).build());
        // Any sweep in progress loses its probe queue, since the walk must not resume after a link
        // is requested.
        checkIdx = 0;
        mScanList.clear();

        if (mState == STATE_IDLE) {
            mDevice = device;
            Log.d(TAG, "@@~, connect, startConnect mState = STATE_IDLE");
            connect(mDevice.getDevice());
            mState = STATE_CONNECT_CONNECTING;
        } else if ((mState & STATE_SCAN_MASK) != 0) {
            // stop_scan either finishes synchronously in IDLE, when only scanning was running, or
            // leaves STOPPING while a probe link winds down; the two branches below handle those
            // outcomes.
            stop_scan(OnStateListener.SCAN_STATE_USER_STOP);
            mDevice = device;
            if (mState == STATE_IDLE) {
                Log.d(TAG, "@@~, connect, startConnect, stop_scan, mState = STATE_IDLE ");
                connect(mDevice.getDevice());
                mState = STATE_CONNECT_CONNECTING;
            } else if (mState == STATE_SCAN_STOPPING) {
                // The probe link is still going down; CONNECT_DISCONNECTING makes that teardown
                // dial the new target, which is already in mDevice.
                mState = STATE_CONNECT_DISCONNECTING;
                mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                mHandler.postDelayed(mCheckDisconnect_Runnable, CHECK_DISCONNECT_DELAY);
            }
        } else if ((mState & STATE_CONNECT_MASK) != 0) {
            mDevice = device;

            if (mState == STATE_CONNECT_SERVICE_DISCOVERED || mState == STATE_CONNECT_CONNECTED) {
                if (orgDevice == device) {

                    // Discovery done, or an eng device that never runs discovery, means the
                    // current handles are usable; otherwise discovery is pending and listeners get
                    // nulls for now.
                    if (mState == STATE_CONNECT_SERVICE_DISCOVERED || device.getEngMode()) {

                        updateState_connectionChanged(mDevice, OnStateListener.STATE_CONNECTED, mGatt, mTx, mRx);
                    } else {
                        updateState_connectionChanged(mDevice, OnStateListener.STATE_CONNECTED, null, null, null);
                    }

                } else { //disconnect current and start new

                    Log.d(TAG, "@@~, connect, start new when old exist");
                    connect(mDevice.getDevice());
                    mState = STATE_CONNECT_CONNECTING;

                }
            } else if (mState == STATE_CONNECT_CONNECTING) {
                // A connect to another device is pending: the disconnect watchdog closes it and,
                // with mDevice now the new device, dials that one.
                if (orgDevice != device) {

                    mState = STATE_CONNECT_DISCONNECTING;
                    mHandler.removeCallbacks(mCheckDisconnect_Runnable);
                    mHandler.postDelayed(mCheckDisconnect_Runnable, CHECK_DISCONNECT_DELAY);
                }
            }
        }

        Log.d(TAG, "startConnect end: mState" + mState);
        return true;
    }

    /**
     * Every request method starts with the same guard: the link must be in
     * STATE_CONNECT_SERVICE_DISCOVERED and the caller's device, gatt, tx and rx must be the
     * current objects by identity. This method writes directly and returns the stack's answer,
     * with no retry.
     */
    public synchronized boolean getErvStatus(BleDevice device, BluetoothGatt gatt, BluetoothGattCharacteristic tx, BluetoothGattCharacteristic rx) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "getErvStatus: wrong Stage=" + mState);
            return false;
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device) {
            Log.e(TAG, "getErvStatus: wrong device parameter");
            return false;
        }

        byte[] data = {IAQ_CMD_GET_ERV, msgId++};
        boolean ret = mRx.setValue(data);
        Log.d(TAG, " getErvStatus: setValue ret=" + ret);
        ret = gatt.writeCharacteristic(mRx);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        return ret;
    }

    /**
     * Outgoing Wi-Fi settings and the count of bytes already sent, shared by setupWifi,
     * sendWifiSetup and SetWifiSetupResponse.
     */
    int mWifiSendSize = 0;
    byte[] mWifiSettingData = null;

    /**
     * Sends the next chunk of mWifiSettingData through the retry loop. Example with 300 bytes: 300
     * + 6 − 0 > 240, so the first chunk is 234 bytes typed START; after its success reply, 72 ≤
     * 240 gives 66 bytes, and 234 + 66 = 300 types it END. Settings of 234 bytes or less go in a
     * single chunk typed START.
     */
    private synchronized boolean sendWifiSetup(BleDevice device, final BluetoothGatt gatt, final BluetoothGattCharacteristic tx, final BluetoothGattCharacteristic rx) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "sendWifiSetup: wrong Stage=" + mState);
            return false;
        }
        int wifi_total_length = mWifiSettingData.length;

        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "setupWifi: wrong device parameter");
            return false;
        }

        int packet_size;

        if (wifi_total_length + (WIFI_SETUP_REQ_PREFIX_LENGTH + BLE_CMD_PREFIX_LENGTH) - mWifiSendSize > PACKET_MAX_SIZE) {
            packet_size = PACKET_MAX_SIZE - (WIFI_SETUP_REQ_PREFIX_LENGTH + BLE_CMD_PREFIX_LENGTH);
        } else {
            packet_size = wifi_total_length - mWifiSendSize;
        }

        byte data_type;
        if (mWifiSendSize == 0) {
            data_type = WIFI_SETUP_START;
        } else if (wifi_total_length == mWifiSendSize + packet_size) {
            data_type = WIFI_SETUP_END;
        } else
            data_type = WIFI_SETUP_CONTINUE;
        byte[] data = new byte[packet_size + BLE_CMD_PREFIX_LENGTH + WIFI_SETUP_REQ_PREFIX_LENGTH];
        int idx = 0;
        data[idx++] = IAQ_CMD_WIFI_SETUP_REQ;

        data[idx++] = mWifiSetupMsgId = msgId++; //Msg Id
        // The total length goes in two little-endian bytes while the chunk length has one byte,
        // which holds because a chunk never exceeds 234.
        data[idx++] = (byte) ((wifi_total_length) & 0xff); // data Length
        data[idx++] = (byte) (((wifi_total_length) & 0xff00) >> 8); // data Length
        data[idx++] = data_type; //data type
        data[idx++] = (byte) ((packet_size) & 0xff); // data length
        System.arraycopy(mWifiSettingData, mWifiSendSize, data, idx, packet_size);

        // The counter advances before any reply, so SetWifiSetupResponse compares it with the
        // total to decide whether another chunk is due.
        mWifiSendSize += packet_size;
        boolean ret = mRx.setValue(data);
        Log.d(TAG, " sendWifiSetup: setValue ret=" + ret);
        mHandler.removeCallbacks(mGattGetData_Runnable);
        mHandler.postDelayed(mGattGetData_Runnable, GATT_GET_DATA_TIMER);

        return ret;
    }

    /**
     * Builds [security, SSID length, password length as two little-endian bytes, SSID, password]
     * and sends its first chunk; later chunks follow each success reply. Example: SSID "home" and
     * password "12345678" give the header {2, 4, 8, 0}, 16 bytes in all, sent as one 22-byte
     * packet. The return value covers only the first chunk being queued.
     */
    public synchronized boolean setupWifi(BleDevice device, BluetoothGatt gatt, BluetoothGattCharacteristic tx, BluetoothGattCharacteristic rx, String ssid, String password) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "setupWifi: wrong Stage=" + mState);
            return false;
        }

        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
                || ssid == null) {
            Log.e(TAG, "setupWifi: wrong device parameter");
            return false;
        }

        byte[] ssid_utf8 = ssid.getBytes(StandardCharsets.UTF_8);
        int ssid_len = ssid_utf8.length;
        // The SSID length has a single byte in the header, so more than 255 UTF-8 bytes is
        // refused.
        if (ssid_len > 255) {
            return false;
        }

        byte[] password_utf8 = null;
        int password_len = 0;
        byte security_type = SECURITY_TYPE_OPEN;
        if (password != null) {
            password_utf8 = password.getBytes(StandardCharsets.UTF_8);
            password_len = password_utf8.length;
            security_type = SECURITY_TYPE_WPA_PSK;
        }
        int wifi_setting_head_size = 1 + 1 + 2;

        byte[] wifi_setting_head = new byte[wifi_setting_head_size];


        wifi_setting_head[0] = security_type;
        wifi_setting_head[1] = (byte) (ssid_len & 0xff);
        wifi_setting_head[2] = (byte) (password_len & 0xff);
        wifi_setting_head[3] = (byte) ((password_len & 0xff00) >> 8);

        int wifi_total_size = wifi_setting_head_size + ssid_len + password_len;
        mWifiSendSize = 0;
        mWifiSettingData = new byte[wifi_total_size];
        System.arraycopy(wifi_setting_head, 0, mWifiSettingData, 0, wifi_setting_head.length);
        System.arraycopy(ssid_utf8, 0, mWifiSettingData, wifi_setting_head.length, ssid_len);
        if (password_len > 0) {
            System.arraycopy(password_utf8, 0, mWifiSettingData, wifi_setting_head_size + ssid_len, password_len);
        }
        return sendWifiSetup(device, gatt, tx, rx);
    }

    /**
     * The RSSI read goes out first, so the queued status request may be refused while it is
     * pending; the 50 ms retry loop covers that. The result only says mRx took the value.
     */
    public synchronized boolean getWifiStatus(BleDevice device, BluetoothGatt gatt, BluetoothGattCharacteristic tx, BluetoothGattCharacteristic rx) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "getWifiStatus: wrong Stage=" + mState);
            return false;
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "getWifiStatus: wrong device parameter");
            return false;
        }
        byte[] data = {IAQ_CMD_WIFI_STATUS_REQ, msgId++};
        boolean ret = mRx.setValue(data);
        Log.d(TAG, " getWifiStatus: setValue ret=" + ret);
        gatt.readRemoteRssi();
        mHandler.removeCallbacks(mGattGetData_Runnable);
        mHandler.postDelayed(mGattGetData_Runnable, GATT_GET_DATA_TIMER);
        return ret;
    }

    /**
     * Six-byte packet with zeros at bytes 2 and 4, the mask at byte 3 and the value at byte 5. The
     * id is recorded so only the reply to this request is applied.
     */
    public synchronized boolean lightRequest(BleDevice device, BluetoothGatt gatt, BluetoothGattCharacteristic tx, BluetoothGattCharacteristic rx, byte light_mask, byte light_value) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "lightRequest: wrong Stage=" + mState);
            return false;
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "lightRequest: wrong device parameter");
            return false;
        }

        byte[] data = {IAQ_CMD_LIGHT_REQ, msgId++, 0, light_mask, 0, light_value};
        lastLightReqMsgId = data[1];
        boolean ret = mRx.setValue(data);
        Log.d(TAG, " lightRequest: setMask=" + light_mask + " setValue ret=" + ret);
        ret = gatt.writeCharacteristic(mRx);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        return ret;
    }

    /**
     * Eight-byte packet: the type in two little-endian bytes, CO2 at 4-5 for types 1 and 3,
     * temperature at 6-7 for types 2 and 3, and zeros elsewhere. Example: type 3, co2 800 and temp
     * 6500 give {21, id, 3, 0, 0x20, 0x03, 0x64, 0x19}. Only the low 16 bits of each value are
     * sent.
     */
    public synchronized boolean calibrationRequest(BleDevice device, BluetoothGatt gatt, BluetoothGattCharacteristic tx, BluetoothGattCharacteristic rx, short calibration_req, int co2, int temp) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "calibrationRequest: wrong Stage=" + mState);
            return false;
        }
        if (calibration_req < CAL_SET_TYPE_START || calibration_req > CAL_SET_TYPE_END) {
            Log.e(TAG, "calibrationRequest: wrong req=" + calibration_req);
            return false;
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "calibrationRequest: wrong device parameter");
            return false;
        }

        byte[] data = {IAQ_CMD_CALIBRATION_REQ, msgId++, 0, 0, 0, 0, 0, 0};
        lastCalibrationMsgId = data[1];
        data[2] = (byte) (calibration_req & 0xff);
        data[3] = (byte) ((calibration_req & 0xff00) >> 8);
        if (calibration_req == CAL_SET_TYPE_CO2 || calibration_req == CAL_SET_TYPE_CO2_TEMP) {
            data[4] = (byte) (co2 & 0xff);
            data[5] = (byte) (((co2 & 0xff00) >> 8));
        }
        if (calibration_req == CAL_SET_TYPE_TEMP || calibration_req == CAL_SET_TYPE_CO2_TEMP) {
            data[6] = (byte) (temp & 0xff);
            data[7] = (byte) (((temp & 0xff00) >> 8));
        }
        mRx.setValue(data);
        Log.d(TAG, " calibrationRequest: req=" + calibration_req);
        boolean ret = gatt.writeCharacteristic(mRx);
        Log.d(TAG, " writeCharacteristic ret=" + ret);


        return ret;
    }

    /**
     * Checks run in order: state, type range, version gate for the flat type, field lengths, then
     * the handle guard. For SET and the flat type, bytes 3-8 carry the URL length (two bytes), the
     * port (two bytes, little-endian), the user length and the password length. The strings follow
     * from BleDevice.BROKER_REQ_SET_DATA_HEADER_LENGTH.
     */
    public synchronized boolean setMqttBrokerRequest(BleDevice device, BluetoothGatt gatt, BluetoothGattCharacteristic tx, BluetoothGattCharacteristic rx, byte req_type, String broker_url, short port, String broker_user, String broker_password) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "setMqttBrokerRequest: wrong Stage=" + mState);
            return false;
        }

        if (req_type < BROKER_REQ_TYPE_START || req_type > BROKER_REQ_TYPE_END) {

            Log.e(TAG, "setMqttBrokerRequest: wrong req=" + req_type);
            return false;
        }
        // The flat type needs both the firmware and the Wi-Fi version at or above the BleDevice
        // thresholds.
        if (req_type == BROKER_REQ_TYPE_END && (device.getFwVersion() < BleDevice.FW_VERSION_ENG_MQTT_BROKER_FLAT_MODE || device.getWifiVersion() < BleDevice.WIFI_VERSION_MQTT_BROKER_FLAT_MODE)) {
            return false;
        }

        byte[] broker_url_utf8 = null;
        int broker_url_utf8_len = 0;

        if (req_type == BROKER_REQ_TYPE_SET || req_type == BROKER_REQ_TYPE_END) {
            if (broker_url != null) {
                broker_url_utf8 = broker_url.getBytes(StandardCharsets.UTF_8);
                broker_url_utf8_len = broker_url_utf8.length;
                if (broker_url_utf8_len > BROKER_URL_MAX_BYTE_LENGTH) {
                    Log.e(TAG, "setMqttBrokerRequest: url byte length too long, len = " + broker_url_utf8_len);
                    return false;
                }
            }
        }
        byte[] user_utf8 = null;
        int user_utf8_len = 0;

        if (req_type == BROKER_REQ_TYPE_SET || req_type == BROKER_REQ_TYPE_END) {
            if (broker_user != null) {
                user_utf8 = broker_user.getBytes(StandardCharsets.UTF_8);
                user_utf8_len = user_utf8.length;
                if (user_utf8_len > BROKER_USER_MAX_BYTE_LENGTH) {
                    Log.e(TAG, "setMqttBrokerRequest: url user byte length too long, len = " + user_utf8_len);
                    return false;
                }
            }
        }
        byte[] pw_utf8 = null;
        int pw_utf8_len = 0;

        if (req_type == BROKER_REQ_TYPE_SET || req_type == BROKER_REQ_TYPE_END) {
            if (broker_password != null) {
                pw_utf8 = broker_password.getBytes(StandardCharsets.UTF_8);
                pw_utf8_len = pw_utf8.length;
                if (pw_utf8_len > BROKER_PW_MAX_BYTE_LENGTH) {
                    Log.e(TAG, "setMqttBrokerRequest: url pw byte length too long, len = " + pw_utf8_len);
                    return false;
                }
            }
        }


        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "setMqttBrokerRequest: wrong device parameter");
            return false;
        }

        int packet_len = BleDevice.BROKER_REQ_DATA_MIN_LENGTH;
        if (req_type == BROKER_REQ_TYPE_SET || req_type == BROKER_REQ_TYPE_END) {
            // Six header bytes plus the three string lengths are added; for example a 20-byte URL,
            // a 5-byte user and an 8-byte password add 39 bytes. A null string counts as length 0
            // and is not copied.
            packet_len += 6 + broker_url_utf8_len + user_utf8_len + pw_utf8_len;
        }

        byte[] data = new byte[packet_len];
        data[0] = IAQ_CMD_BROKER_REQ;
        data[1] = msgId++;
        lastMqttBrokerMsgId = data[1];
        data[2] = req_type;
        if (req_type == BROKER_REQ_TYPE_SET || req_type == BROKER_REQ_TYPE_END) {
            data[3] = (byte) (broker_url_utf8_len & 0xff);
            data[4] = (byte) ((broker_url_utf8_len & 0xff00) >> 8);
            // A port above 32767 arrives as a negative short, but masking still yields its two low
            // bytes; 1883, for instance, is sent as 0x5B, 0x07.
            data[5] = (byte) (port & 0xff);
            data[6] = (byte) (((port & 0xff00) >> 8));
            data[7] = (byte) (user_utf8_len & 0xff);
            data[8] = (byte) (pw_utf8_len & 0xff);

            int idx = BleDevice.BROKER_REQ_SET_DATA_HEADER_LENGTH;
            if (broker_url_utf8 != null)
                System.arraycopy(broker_url_utf8, 0, data, idx, broker_url_utf8_len);
            idx += broker_url_utf8_len;
            if (user_utf8 != null)
                System.arraycopy(user_utf8, 0, data, idx, user_utf8_len);
            idx += user_utf8_len;
            if (pw_utf8 != null)
                System.arraycopy(pw_utf8, 0, data, idx, pw_utf8_len);
        }
        mRx.setValue(data);
        Log.d(TAG, " setMqttBrokerRequest: req=" + req_type);
        boolean ret = gatt.writeCharacteristic(mRx);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        return ret;
    }

    /**
     * Nine-byte packet with the mask at byte 2. Only the fields the mask selects are filled, as
     * two little-endian bytes each, and the rest stay zero. The argument order (co2, pm2p5, pm10)
     * differs from the slot order (co2, pm10, pm2.5). Example: mask 0x05 with co2 1000 and pm2p5
     * 35 gives bytes 3-4 = 0xE8, 0x03 and bytes 7-8 = 0x23, 0x00.
     */
    public synchronized boolean ervThresholdRequest(BleDevice device, BluetoothGatt gatt, final BluetoothGattCharacteristic tx, final BluetoothGattCharacteristic rx, byte threshold_mask, int co2_threshold, int pm2p5_threshold, int pm10_threshold) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "ervThresholdRequest: wrong Stage=" + mState);
            return false;
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "ervThresholdRequest: wrong device parameter");
            return false;
        }

        byte[] data = new byte[9];
        data[0] = IAQ_CMD_ERV_THRESHOLD_REQ;
        data[1] = msgId++;
        lastErvThresholdReqMsgId = data[1];
        data[2] = threshold_mask;

        if ((threshold_mask & ERV_THRESHOLD_CO2_MASK) != 0) {
            data[3] = (byte) (co2_threshold & 0xff);
            data[4] = (byte) ((co2_threshold & 0xff00) >> 8);
        }
        if ((threshold_mask & ERV_THRESHOLD_PM10_MASK) != 0) {
            data[5] = (byte) (pm10_threshold & 0xff);
            data[6] = (byte) ((pm10_threshold & 0xff00) >> 8);
        }
        if ((threshold_mask & ERV_THRESHOLD_PM2P5_MASK) != 0) {
            data[7] = (byte) (pm2p5_threshold & 0xff);
            data[8] = (byte) ((pm2p5_threshold & 0xff00) >> 8);
        }


        mRx.setValue(data);
        Log.d(TAG, " ervThresholdRequest: setMask=" + threshold_mask);
        boolean ret = gatt.writeCharacteristic(mRx);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        return ret;
    }

    /**
     * Queued through the retry loop together with an RSSI read. The reply is applied without
     * matching a message id, and the result only reports that mRx took the value.
     */
    public synchronized boolean getDeviceInfo(BleDevice device, BluetoothGatt gatt, BluetoothGattCharacteristic tx, BluetoothGattCharacteristic rx) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "getDeviceInfo: wrong Stage=" + mState);
            return false;
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "getDeviceInfo: wrong device parameter");
            return false;
        }
        byte[] data = {IAQ_CMD_DEVICE_INFO_REQ, msgId++};
        boolean ret = mRx.setValue(data);
        Log.d(TAG, " getDeviceInfo: setValue ret=" + ret);
        gatt.readRemoteRssi();
        mHandler.removeCallbacks(mGattGetData_Runnable);
        mHandler.postDelayed(mGattGetData_Runnable, GATT_GET_DATA_TIMER);
        return ret;
    }

    /**
     * Same queued path as getDeviceInfo; the reply comes back as a SENSOR_STATUS notification, and
     * listeners hear of it when SetSensorData returns true.
     */
    public synchronized boolean getSensorStatus(BleDevice device, BluetoothGatt gatt, BluetoothGattCharacteristic tx, BluetoothGattCharacteristic rx) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "getSensorStatus: wrong Stage=" + mState);
            return false;
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "getSensorStatus: wrong device parameter");
            return false;
        }
        byte[] data = {IAQ_CMD_GET_SENSOR, msgId++};
        boolean ret = mRx.setValue(data);
        Log.d(TAG, " getSensorStatus: setValue ret=" + ret);
        gatt.readRemoteRssi();
        mHandler.removeCallbacks(mGattGetData_Runnable);
        mHandler.postDelayed(mGattGetData_Runnable, GATT_GET_DATA_TIMER);
        return ret;
    }

    /**
     * Six-byte packet: the command as two little-endian bytes (only the low 16 bits of
     * set_erv_cmd), then fan_rpm and pump. Written directly; the ERV response is applied without
     * matching an id.
     */
    public synchronized boolean sendErvCommand(BleDevice device, BluetoothGatt gatt, final BluetoothGattCharacteristic tx, final BluetoothGattCharacteristic rx, int set_erv_cmd, byte fan_rpm, byte pump) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "sendErvCommand: wrong Stage=" + mState);
            return false;
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "sendErvCommand: wrong device parameter");
            return false;
        }

        byte[] data = {IAQ_CMD_ERV_REQUEST, msgId++, (byte) (set_erv_cmd & 0xff), (byte) ((set_erv_cmd & 0xff00) >> 8), fan_rpm, pump};
        boolean ret = mRx.setValue(data);
        Log.d(TAG, " sendErvCommand: setValue ret=" + ret);
        ret = gatt.writeCharacteristic(mRx);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        return ret;
    }

    /**
     * Placed in mRx and written once by mGattBind_Runnable 50 ms later, so the result says nothing
     * about whether the write went out.
     */
    public synchronized boolean sendBindCancelCommand(BleDevice device, BluetoothGatt gatt, final BluetoothGattCharacteristic tx, final BluetoothGattCharacteristic rx) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "sendBindCancelCommand: wrong Stage=" + mState);
            return false;
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "sendBindCancelCommand: wrong device parameter");
            return false;
        }
        byte[] data = {IAQ_CMD_BIND_CANCEL, msgId++};
        boolean ret = mRx.setValue(data);
        Log.d(TAG, " sendBindCancelCommand: setValue ret=" + ret);
        mHandler.removeCallbacks(mGattBind_Runnable);
        mHandler.postDelayed(mGattBind_Runnable, GATT_START_BIND_TIMER);
        return ret;
    }

    /**
     * Same single delayed write as the bind cancel; the bind reply is passed to SetBindResponse
     * without matching an id.
     */
    public synchronized boolean sendBindCommand(BleDevice device, BluetoothGatt gatt, final BluetoothGattCharacteristic tx, final BluetoothGattCharacteristic rx) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "sendBindCommand: wrong Stage=" + mState);
            return false;
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "sendBindCommand: wrong device parameter");
            return false;
        }
        byte[] data = {IAQ_CMD_BIND_REQUEST, msgId++};
        boolean ret = mRx.setValue(data);
        Log.d(TAG, " sendBindCommand: setValue ret=" + ret);
        mHandler.removeCallbacks(mGattBind_Runnable);
        mHandler.postDelayed(mGattBind_Runnable, GATT_START_BIND_TIMER);
        return ret;
    }

    /**
     * Removes the cached instance stored under the device's address, which may be a different
     * object from the argument, from both collections. unBindDevice is then called on the argument
     * even when no cached entry existed.
     */
    public synchronized void unBindDevice(BleDevice device) {
        if (device == null)
            return;
        BleDevice cached_device = mDevicesInRange.get(device.getAddress());
        if (cached_device != null) {
            mDevicesInRange.remove(device.getAddress());
            mDevices.remove(cached_device);
        }
        device.unBindDevice();

    }

    /**
     * The unit must be one of the two BleDevice constants even for a GET, while req_type is passed
     * through unchecked. Four-byte packet with the id recorded for reply matching.
     */
    public synchronized boolean sendTempDegreeUnitRequest(BleDevice device, BluetoothGatt gatt, final BluetoothGattCharacteristic tx, final BluetoothGattCharacteristic rx, byte req_type, byte temp_unit) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "sendTempDegreeUnitRequest: wrong Stage=" + mState);
            return false;
        }
        if (temp_unit != BleDevice.TEMP_DEGREE_UNIT_CELSIUS && temp_unit != BleDevice.TEMP_DEGREE_UNIT_FAHRENHEIT) {
            Log.e(TAG, "sendTempDegreeUnitRequest: wrong unit=" + temp_unit);
            return false;
        }

        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "sendTempDegreeUnitRequest: wrong device parameter");
            return false;
        }
        byte[] data = {IAQ_CMD_TEMP_DEGREE_UNIT_REQ, msgId++, req_type, temp_unit};
        lastTempDegreeUnitMsgId = data[1];
        boolean ret = mRx.setValue(data);
        Log.d(TAG, " sendTempDegreeUnitRequest: setValue ret=" + ret);
        ret = gatt.writeCharacteristic(mRx);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        return ret;
    }

    public synchronized boolean sendControlModeRequest(BleDevice device, BluetoothGatt gatt, final BluetoothGattCharacteristic tx, final BluetoothGattCharacteristic rx, byte req_type, boolean bControl) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "sendControlModeRequest: wrong Stage=" + mState);
            return false;
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "sendControlModeRequest: wrong device parameter");
            return false;
        }
        // A GET, or a SET with control off, sends a value of 0; only a SET with control on sends
        // 1.
        byte control_value = 0;
        if (req_type == CONTROL_MODE_REQ_TYPE_SET) {
            if (bControl)
                control_value = 1;

        }
        byte[] data = {IAQ_CMD_CONTROL_MODE_REQ, msgId++, req_type, control_value};
        lastControlModeMsgId = data[1];
        boolean ret = mRx.setValue(data);
        Log.d(TAG, " sendControlModeRequest: setValue ret=" + ret);
        ret = gatt.writeCharacteristic(mRx);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        return ret;
    }

    /**
     * Two-byte packet; the recorded id makes onCharacteristicChanged apply only the reply to this
     * request.
     */
    public synchronized boolean sendErvFilterResetReq(BleDevice device, BluetoothGatt gatt, final BluetoothGattCharacteristic tx, final BluetoothGattCharacteristic rx) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "sendErvFilterResetReq: wrong Stage=" + mState);
            return false;
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "sendErvFilterResetReq: wrong device parameter");
            return false;
        }
        byte[] data = {IAQ_CMD_ERV_FILTER_RESET_REQ, msgId++};
        lastErvFilterResetMsgId = data[1];
        boolean ret = mRx.setValue(data);
        Log.d(TAG, " sendErvFilterResetReq: setValue ret=" + ret);
        ret = gatt.writeCharacteristic(mRx);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        return ret;
    }


    /**
     * Two-byte packet written directly; the result reports only whether the stack accepted the
     * write.
     */
    public synchronized boolean sendBaudRateResetRequest(BleDevice device, BluetoothGatt gatt, final BluetoothGattCharacteristic tx, final BluetoothGattCharacteristic rx) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "sendBaudRateResetRequest: wrong Stage=" + mState);
            return false;
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "sendBaudRateResetRequest: wrong device parameter");
            return false;
        }
        byte[] data = {IAQ_CMD_BAUD_RATE_RESET_REQ, msgId++};
        lastBaudRateResetMsgId = data[1];
        boolean ret = mRx.setValue(data);
        Log.d(TAG, " sendBaudRateResetRequest: setValue ret=" + ret);
        ret = gatt.writeCharacteristic(mRx);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        return ret;
    }


    /**
     * Two-byte packet; the reply is applied only when it echoes this request's id.
     */
    public synchronized boolean sendWifiDFURequest(BleDevice device, BluetoothGatt gatt, final BluetoothGattCharacteristic tx, final BluetoothGattCharacteristic rx) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "sendWifiDFURequest: wrong Stage=" + mState);
            return false;
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "sendWifiDFURequest: wrong device parameter");
            return false;
        }
        byte[] data = {IAQ_CMD_WIFI_DFU_REQ, msgId++};
        lastWifiDfuMsgId = data[1];
        boolean ret = mRx.setValue(data);
        Log.d(TAG, " sendWifiDFURequest: setValue ret=" + ret);
        ret = gatt.writeCharacteristic(mRx);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        return ret;
    }

    /**
     * Returns the message id used (0 to 255) or -1. Unlike other requests, msgId advances only
     * when mRx took the packet. Zero data bytes are allowed only for END. Example: total 10000,
     * state CONTINUE and 200 data bytes give a 208-byte packet with bytes 2-5 = 0x10, 0x27, 0, 0.
     */
    public synchronized int sendDFUCommand(BleDevice device, BluetoothGatt gatt, final BluetoothGattCharacteristic tx, final BluetoothGattCharacteristic rx, byte state, int total_size, byte data_length, byte[] data, OnDfuListener callback) {
        if (mState != STATE_CONNECT_SERVICE_DISCOVERED) {
            Log.e(TAG, "sendDFUCommand: wrong Stage=" + mState);
            return -1;
        }
        if (callback == null || data_length > SENSOR_DFU_DATA_LENGTH_MAX || total_size < 0 || total_size < data_length || data == null || data.length < data_length || (data_length == 0 && state != DFU_STATE_END))
            return -1;
        // The single listener is replaced by this call's callback; SetDFUResponse calls whichever
        // listener was stored last.
        dfuListener = callback;

        if (state == DFU_STATE_END) {
            Log.e(TAG, "sendDFUCommand: end");
        }
        if (mGatt != gatt
                || mTx != tx
                || mRx != rx
                || mDevice != device
        ) {
            Log.e(TAG, "sendDFUCommand: wrong device parameter");
            return -1;
        }

        // data_length is a signed byte, so it is read unsigned for sizing and copying: a length of
        // 200 arrives as -56 and still copies 200 bytes.
        byte[] packet = new byte[DFU_REQ_PREFIX_LENGTH + (data_length & 0xff)];

        ByteBuffer buffer = ByteBuffer.wrap(packet);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(IAQ_CMD_DFU_REQUEST);
        buffer.put(msgId);

        buffer.putInt(total_size);
        buffer.put(state);
        buffer.put(data_length);
        buffer.put(data, 0, (data_length & 0xff));

        boolean ret = mRx.setValue(packet);
        Log.d(TAG, " sendDFUCommand: state=" + state + " setValue ret=" + ret);
        boolean write = gatt.writeCharacteristic(mRx);
        Log.d(TAG, " writeCharacteristic ret=" + ret);
        // A refused write is not lost, since the packet already sits in mRx; the 50 ms data loop
        // retries it.
        if (write == false) {
            mHandler.removeCallbacks(mGattGetData_Runnable);
            mHandler.postDelayed(mGattGetData_Runnable, GATT_GET_DATA_TIMER);
        }
        if (ret) {
            int return_id = msgId & 0xff;
            msgId++;
            return return_id;
        } else {
            return -1;
        }
    }

    /**
     * The msg_id passed in is the raw byte from the reply, and a caller compares it with
     * sendDFUCommand's int result after masking with 0xff.
     */
    public interface OnDfuListener {
        byte DFU_RESULT_SUCCESS = 0;
        byte DFU_RESULT_FAIL = 1;

        void onDfuResponse(byte msg_id, byte result);
    }

    private OnDfuListener dfuListener = null;

    /**
     * Only the listener currently stored is cleared, so cancelling a stale callback leaves a newer
     * one in place.
     */
    public synchronized void cancelDfuCallback(OnDfuListener callback) {
        if (dfuListener == callback)
            dfuListener = null;
    }

    /**
     * Reads the reply as [type, id, result]. Replies that are short, arrive with no target set, or
     * answer an older chunk are ignored. Success sends the next chunk while data remains and
     * reports success after the last one; any failure code is reported at once and no further
     * chunks are sent.
     */
    private synchronized void SetWifiSetupResponse(final byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, data.length);
        buffer.rewind();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < WIFI_SETUP_RESPONSE_DATA_MIN_LENGTH)
            return;
        byte msg_type = buffer.get();
        Log.d(TAG, "msg type:" + msg_type);
        byte msg_id = buffer.get();
        Log.d(TAG, "msg Id:" + (msg_id & 0xff));
        byte result = buffer.get();
        Log.d(TAG, "result:" + (result & 0xff));
        if (mDevice == null || msg_id != mWifiSetupMsgId)
            return;
        if (result == WIFI_SETUP_RESULT_SUCCESS) {
            if (mWifiSettingData.length > mWifiSendSize) {
                sendWifiSetup(mDevice, mGatt, mTx, mRx);
            } else {
                Log.d(TAG, "SetWifiSetupResponse: SUCCESS");
                mDevice.SetWifiSetupResponse(WIFI_SETUP_RESULT_SUCCESS);
            }
        } else {
            Log.d(TAG, "SetWifiSetupResponse: Fail");
            mDevice.SetWifiSetupResponse(result);
        }
    }

    /**
     * Public and unfiltered: any DFU reply of at least three bytes is forwarded as (id, result),
     * and matching the id to a request is left to the listener.
     */
    public synchronized void SetDFUResponse(final byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, data.length);
        buffer.rewind();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < DFU_RESPONSE_DATA_MIN_LENGTH)
            return;
        byte msg_type = buffer.get();
        Log.d(TAG, "msg type:" + msg_type);
        byte msg_id = buffer.get();
        Log.d(TAG, "msg Id:" + (msg_id & 0xff));
        byte result = buffer.get();
        Log.d(TAG, "result:" + (result & 0xff));

        if (dfuListener != null)
            dfuListener.onDfuResponse(msg_id, result);
    }
}
