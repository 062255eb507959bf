/*
 * Keeps the latest known state of one air-quality device that is reached over BLE or MQTT, and
 * turns each incoming packet or message into that state. The byte-array parsers read little-endian
 * BLE packets that begin with a message-type byte and a message-id byte. The JSON helper classes
 * parse MQTT and cloud payloads, and updateMqttData and updateErvData copy their results into the
 * fields. While the device is bound, selected values are written through the database helper.
 * Every successful parse ends by calling one callback on each registered OnStatusUpdate listener.
 * The ERV map, the error list and the threshold record are rebuilt in place and shared with
 * callers.
 */
package com.cynorix.isd.uno_next.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable state is guarded by the instance lock only in the synchronized methods. The plain
 * getters and several response parsers read or write fields without that lock, although the notify
 * helpers they call do take it.
 */
public class BleDevice implements Parcelable {

    /**
     * Each array holds three ascending limits for one pollutant. Three limits split a reading into
     * four bands, and there are four LEVEL_ constants below.
     */
    public static final float CO2_THRESHOLD[] = {800.0f, 1000.0f, 4000.0f};
    public static final float PM2_5_THRESHOLD[] = {28.0f, 35.0f, 140.0f};
    public static final float PM10_THRESHOLD[] = {60.0f, 75.0f, 300.0f};
    public static final float CO_THRESHOLD[] = {7.2f, 9.0f, 36.0f};
    public static final float HCHO_THRESHOLD[] = {0.064f, 0.08f, 0.32f};
    public static final float TVOC_THRESHOLD[] = {0.448F, 0.56f, 2.24f};
    public static final float O3_THRESHOLD[] = {0.048f, 0.06f, 0.24f};

    public static final int LEVEL_GOOD = 0;
    public static final int LEVEL_MODERATE = 1;
    public static final int LEVEL_UNHEALTHY = 2;
    public static final int LEVEL_VERY_UNHEALTHY = 3;

    /**
     * These are bits of available_sensor_mask, as reported by the device or built from MQTT data.
     * Their layout differs from the private SENSOR_MASK_ bits, which test the hardware mask, so
     * the two sets must not be mixed.
     */
    public static final short AVAILABLE_SENSOR_TEMP = (0x0001);
    public static final short AVAILABLE_SENSOR_TEMP_HD = (0x0002);
    public static final short AVAILABLE_SENSOR_HUMIDITY = (0x0004);
    public static final short AVAILABLE_SENSOR_CO2 = (0x0008);
    public static final short AVAILABLE_SENSOR_PM10 = (0x0010);
    public static final short AVAILABLE_SENSOR_PM2_5 = (0x0020);
    public static final short AVAILABLE_SENSOR_TVOC = (0x0040);
    public static final short AVAILABLE_SENSOR_HCHO = (0x0080);
    public static final short AVAILABLE_SENSOR_O3 = (0x0100);
    public static final short AVAILABLE_SENSOR_CO = (0x0200);
    public static final short AVAILABLE_SENSOR_LUX = (0x0400);

    /**
     * These indices are the sensor_type argument of hasSensor and
     * CloudHistoryData.getColNameFromSensorType. SENSOR_TYPE_SIZE equals the count of types, 0
     * through 9.
     */
    public static final int SENSOR_TYPE_CO2 = 0;
    public static final int SENSOR_TYPE_PM2_5 = 1;
    public static final int SENSOR_TYPE_PM10 = 2;
    public static final int SENSOR_TYPE_HUMIDITY = 3;
    public static final int SENSOR_TYPE_TEMPERATURE = 4;
    public static final int SENSOR_TYPE_CO = 5;
    public static final int SENSOR_TYPE_HCHO = 6;
    public static final int SENSOR_TYPE_TVOC = 7;
    public static final int SENSOR_TYPE_O3 = 8;
    public static final int SENSOR_TYPE_LUX = 9;
    public static final int SENSOR_TYPE_SIZE = 10;

    public static final int ERV_MODEL_UNKNOWN = 7;
    /**
     * When no ERV is online and the model id equals this value, the ERV count is forced to 1. The
     * BLE sensor path, the ERV status path and updateErvData all apply this rule.
     */
    public static final int ERV_MODEL_DRYCONTACT = 8;

    /**
     * As a signed Java byte, 0xFF compares equal to -1. SetBindResponse also passes this value to
     * listeners when a bind packet is shorter than three bytes.
     */
    public static final byte BLE_DEVICE_BIND_RESULT_FAIL         = (byte)0xFF;
    public static final byte BLE_DEVICE_BIND_RESULT_WAIT_BUTTON  = 0x00;
    public static final byte BLE_DEVICE_BIND_RESULT_BUTTON_PRESSED  = 0x01;

    //bind msg
    private static final int BIND_RESPONSE_DATA_MIN_LENGTH = 3;
    // end of bind msg

    //control msg
    private static final int ERV_CMD_RESPONSE_DATA_MIN_LENGTH	= 3;
    /**
     * This is the result byte at offset 2 of a command response. SetErvResponse only forwards that
     * byte to listeners and does not compare it with this value.
     */
    public static final byte ERV_CMD_RESPONSE_RESULT_SUCCESS	= 0x00;
    // end of control msg

    //calibration msg
    public static final int CALIBRATION_RESPONSE_DATA_MIN_LENGTH	= 9;
    public static final byte CALIBRATION_REQUEST_RESULT_SUCCESS		= 0x00;
    // end of calibration msg

    //broker & flat mode msg
    public static final int BROKER_REQ_SET_DATA_HEADER_LENGTH	= 9;
    /**
     * The response header is five bytes: type, id, result, then a little-endian port short. A full
     * response is 5 + 64 = 69 bytes, or 70 bytes when the flat-mode byte is present.
     */
    public static final int BROKER_RSP_DATA_HEADER_LENGTH	= 5;
    public static final int BROKER_REQ_DATA_MIN_LENGTH	= 3;
    public static final int BROKER_URL_MAX_LENGTH = 64;
    public static final int BROKER_FLAT_MODE_LENGTH = 1;
    public static final byte BROKER_REQUEST_RESULT_SUCCESS	= 0x00;
    // end of broker & flat mode  msg

    //temperature display msg
    public static final int TEMP_DEGREE_UNIT_RSP_MIN_LENGTH	= 4;
    public static final byte TEMP_DEGREE_UNIT_RESULT_SUCCESS	= 0x00;
    public static final byte TEMP_DEGREE_UNIT_RESULT_FAIL		= 0x01;
    public static final byte TEMP_DEGREE_UNIT_RESULT_SENSOR_NOT_SUPPORT		= 0x02;
    public static final byte TEMP_DEGREE_UNIT_CELSIUS		= 0x00;
    public static final byte TEMP_DEGREE_UNIT_FAHRENHEIT		= 0x01;
    // end of  temperature display msg

    //wifi DFU msg
    public static final int WIFI_DFU_RSP_MIN_LENGTH	= 3;
    public static final byte WIFI_DFU_RESULT_SUCCESS   = 0x00;
    public static final byte WIFI_DFU_RESULT_NO_WIFI_CONNECTION   = 0x03;
    // end of  wifi DFU msg

    //wifi status msg
    private static final int WIFI_STATUS_RESPONSE_DATA_LENGTH	= 38;
    /**
     * This sentinel marks an unknown Wi-Fi RSSI. resetBleRssi also uses it for the BLE rssi field.
     */
    private static final int WIFI_INVALID_RSSI = -999;
    public static final int WIFI_SEC_TYPE_INVALID = 0;
    public static final int WIFI_SEC_TYPE_OPEN = 1;
    public static final int WIFI_SEC_TYPE_WPA_PSK = 2;
    // end of wifi status msg

    //light msg
    private static final int LIGHT_RESPONSE_DATA_MIN_LENGTH	= 7;
    public static final byte LIGHT_REQUEST_RESULT_SUCCESS		= 0x00;
    /**
     * The mask equals 16384 + 8192 + 2048 = 0x6800. isLightOn tests it against the AND of the
     * default and current device status.
     */
    public static final int LIGHT_MASK = (1 << 14) | (1 << 13) | (1 << 11);
    // end of light msg

    //erv threshold msg
    private static final int ERV_THRESHOLD_RESPONSE_DATA_MIN_LENGTH	= 9;
    public static final byte ERV_THRESHOLD_RESPONSE_SUCCESS		= 0x00;
    // end of err threshold msg

    //erv filter reset msg
    public static final int ERV_FILTER_RESET_RSP_MIN_LENGTH	= 3;
    /**
     * This value marks an unknown filter usage. isErvFilterTimeOut excludes it, and the BLE sensor
     * path sets it for packets too short to carry usage.
     */
    public static final int FILTER_USAGE_INVALID = -1;
    // end of erv filter reset msg

    //baud rate reset msg
    public static final int BAUD_RATE_RESET_RSP_MIN_LENGTH	= 3;
    public static final byte BAUD_RATE_RESET_RESULT_SUCCESS	= 0x00;
    // end of baud rtate reset msg

    //control mode msg
    public static final int CONTROL_MODE_RSP_MIN_LENGTH	= 4;
    public static final int ERV_CTRL_MODE_TURBO = 0;
    public static final int ERV_CTRL_MODE_MANUAL = 1;
    public static final int ERV_CTRL_MODE_SMART = 2;
    public static final int ERV_CTRL_MODE_REMOTE = 3;
    public static final int ERV_CTRL_MODE_OFF = 4;
    public static final int ERV_CTRL_MODE_UNKNOWN = 5;
    public static final int ERV_CTRL_MODE_SIZE = 3;

    /**
     * getMaxSpeedLevel caps the speed level reported by the device at this value.
     */
    private static final int ERV_MAX_SPEED_LEVEL = 5;
    // end of control mode msg

    // erv status msg
    private static final int ERV_STATUS_DATA_MIN_LENGTH = 46;
    private static final int ERV_STATUS_DATA_MIN_LENGTH_OLD1= 32;

    public static final int ERV_MODEL_ERV_CLEANAIR_V2 = 1;
    public static final int ERV_MODEL_ERV_DELTA_V0 = 2;
    public static final int ERV_MODEL_FAN_DELTA_V0 = 3;
    public static final int ERV_MODEL_HEATER_DELTA = 4;
    public static final int ERV_MODEL_PURIFIER_ESUN = 5;

    /**
     * Every ERV packet and MQTT array is read as exactly this many slots. Each slot carries an
     * online flag, an id, an error code and a status.
     */
    private static final int ERV_MAX_NUM = 4;
    /**
     * Only the low 12 bits of an ERV error code count. For example, 0x1000 masks to 0 and reports
     * no error, while 0x1001 masks to 1.
     */
    private static final int ERROR_MASK = 0x0FFF;
    // end of erv status msg


    private static final short SENSOR_MASK_TEMP_HUMI		= 0x0001;
    private static final short SENSOR_MASK_PM				= 0x0002;
    private static final short SENSOR_MASK_CO2				= 0x0004;
    private static final short SENSOR_MASK_LUX				= 0x0008;

    private static final short SENSOR_MASK_TVOC				= 0x0010;
    private static final short SENSOR_MASK_HCHO				= 0x0020;
    private static final short SENSOR_MASK_CO				= 0x0040;
    private static final short SENSOR_MASK_O3				= 0x0080;

    private static final short SENSOR_MASK_ALL              = 0x00FF;

    private static final int MESSAGE_HEADER_LENGTH 			= 2;
    /**
     * The sensor packet grows in tiers, and SetSensorData reads each tier only if the packet
     * reaches its length. At 38 bytes it has readings and ERV slots; at 44 the ready, lock, model,
     * filter and Wi-Fi bytes; at 45 the MQTT flag; at 51 the three status shorts; and at 65 the
     * ESUN block.
     */
    private static final int SENSOR_DATA_MIN_LENGTH 		= 65;

    private static final int SENSOR_DATA_MIN_LENGTH_OLD_4 	= 51;
    private static final int SENSOR_DATA_MIN_LENGTH_OLD_3 	= 45;
    private static final int SENSOR_DATA_MIN_LENGTH_OLD_2 	= 44;
    private static final int SENSOR_DATA_MIN_LENGTH_OLD_1 	= 38;


    /**
     * Device info carries header, model, serial and mask in 34 bytes. Six more bytes hold three
     * version shorts (40 in all), and six more hold the Wi-Fi MAC (46 in all).
     */
    private static final int DEVICE_INFO_MIN_LENGTH			= 34;
    private static final int DEVICE_INFO_LENGTH_WITH_VER	= 40;
    private static final int DEVICE_INFO_LENGTH_WITH_WIFI_MAC	= 46;

    private static final int DEVICE_MODEL_SIZE				= 18;
    /**
     * Only DEVICE_SN_SIZE - 1 = 12 bytes, starting at offset 20, are read as the serial.
     */
    private static final int DEVICE_SN_SIZE					= 13;

    private static final int SSID_START_IDX					= 5;
    private static final int SSID_SIZE						= 32;

    private String TAG = BleDevice.class.toString();

    /**
     * These values are compared with fw_version, sensor_version and wifi_version as parsed from
     * device info or MQTT. Those fields are read as signed shorts on the BLE path.
     */
    public static final int RELEASE_FW_VERSION = 516;
    public static final int RELEASE_SENSOR_VERSION = 4389;
    public static final int RELEASE_WIFI_VERSION = 263;
    public static final int WIFI_VERSION_MQTT_BROKER_FLAT_MODE = 269;
    public static final int WIFI_VERSION_ERV_CTRL_OVER_MQTT = 270;

    /**
     * Each constant is the lowest firmware version that the shown code treats as having a feature.
     * For example, FW_VERSION_AVAILABLE_SENSOR decides whether a missing MQTT reading clears its
     * available bit.
     */
    public static final int FW_VERSION_AVAILABLE_SENSOR = 518;
    public static final int FW_VERSION_SET_LIGHT = 518;
    public static final int FW_VERSION_ENG_MQTT_BROKER = 520;
    public static final int FW_VERSION_ENG_CALIBRATION = 520;
    public static final int FW_VERSION_ENG_BAUD_RATE_RESET = 521;
    public static final int FW_VERSION_ENG_ERV_FILTER_RESET = 521;
    public static final int FW_VERSION_ENG_CONTROL_MODE = 521;
    public static final int FW_VERSION_ENG_MQTT_BROKER_FLAT_MODE = 521;
    public static final int FW_VERSION_ENG_WIFI_DFU = 521;
    public static final int FW_VERSION_TEMP_DEGREE = 521;
    public static final int FW_VERSION_ERV_CTRL_OVER_MQTT = 526;

    public static final int SENSOR_VERSION_TEMP_DEGREE = 4397;

    //common msg
    public static final int RESULT_SUCCESS	= 0x00;

    // Data storage === start
    private BluetoothDevice	device;
    private ScanResult		scanResult;
    private String			name;
    private String			sn;
    private boolean			eng_mode;

    /**
     * This is the hardware sensor byte from device info offset 33, read by hasSensor. It is stored
     * into the database as an unsigned value, sensor_mask & 0xFF.
     */
    private byte            sensor_mask;
    /**
     * This holds the sensors the device reports as working. SetSensorData sets it to -1, which
     * sets every bit, when the packet is too old to carry it, so isAvailableSensor then answers
     * true for every sensor.
     */
    private short           available_sensor_mask;
    /**
     * Set when the object is built from a scan, on each BLE sensor packet and when engineering
     * mode is switched on. MQTT updates leave it unchanged.
     */
    private long		 	bleTimestamp;//ms
    /**
     * Refreshed by both BLE sensor packets and accepted MQTT messages. updateMqttData compares it
     * with uiReloadTime to decide whether a message may be applied.
     */
    private long            lastUpdateTime; //ms, Original data(mqtt/ble)
    /**
     * This is the reload time recorded by updateReloadTime. HasSensorValue and updateMqttData use
     * it as a cut-off.
     */
    private long            uiReloadTime; //ms
    private int				rssi;

    /**
     * Set true once a BLE sensor packet or an MQTT message has filled the readings.
     * setEngMode(true) clears it.
     */
    private boolean			bGetSensorValue;
    private float			temperature;
    private float			humidity;
    private int	 			co2;
    private float			tvoc;
    private int				pm2_5;
    private int				pm_10;
    private float 			hcho;
    private int				lux;
    private int             aqi;
    private int             co;
    private float           o3;

    private boolean         hasFanHeater;
    /**
     * Filled from the BLE packets as a signed byte, or from MQTT as a percentage.
     * isErvFilterTimeOut treats 100 or more as due.
     */
    private int             erv_filter_usage = FILTER_USAGE_INVALID;
    private int				erv_count;
    private boolean 		hasErvError;

    private boolean         isTempDegreeInF;
    private boolean         isErvCtrlMode;
    private int				fw_version;
    private int				wifi_version;
    private int				sensor_version;

    /**
     * The six MAC bytes from device info. They are all zero and hasWifiMac is false when the
     * packet is shorter than 46 bytes.
     */
    private byte            wifi_mac[] = {0,0,0,0,0,0};
    private boolean         hasWifiMac;
    /**
     * Binding gates most database writes: sensor rows, ERV rows on the BLE paths and name changes
     * are stored only while this is true.
     */
    private boolean			isBind = false;

    //----wifi status - start---
    private boolean			wifi_status_conn = false;
    private boolean 		wifi_status_mqtt_conn = false;
    private int 			wifi_status_sec_type = WIFI_SEC_TYPE_INVALID;
    private String 			wifi_status_ssid = null;
    private int 			wifi_status_rssi = WIFI_INVALID_RSSI;

    //---- erv status - start-----
    private HashMap<Integer, Erv> mErvMap = new HashMap<>();
    /**
     * Cleared and refilled on every ERV status update, so a caller holding the list from
     * getErrorErvs sees its contents change.
     */
    private List<Erv> mErvErrorList = new ArrayList<>();


    private int             maxSpeedLevel;
    private int				erv_model_id;
    private boolean			isLock = false;

    //---erv threshold --- start---
    private class ErvThreshold {
        private boolean hasGetThreshold = false;
        private int co2 = 0;
        private int pm2p5 = 0;
        private int pm10 = 0;
        private int sensor_mask = 0;

        void SetSensorMask(int mask) {
            sensor_mask = mask;
        }
        int GetSensorMask() {
            return sensor_mask;
        }
    }
    private ErvThreshold mErvThreshold = new ErvThreshold();

    //---erv threshold --- end---
    // control mode - start ___
    private int					ctrl_mode;
    private boolean				ctrl_power;
    private int					ctrl_speed;

    private boolean             raReady;
    private boolean             hasLightValue = false;
    /**
     * These two status words are compared by isLightOn. They are set by SetSensorData packets of
     * 51 bytes or more, or by setLightResponse.
     */
    private short               device_status = 0;
    private short               device_default_status = 0;

    // Data storage === end

    private ArrayList<OnStatusUpdate> statusListeners = new ArrayList<>();

    private UnoNextDBHelper	 dbHelper;

    /**
     * Holds the message parsed by the latest updateMqttData call, kept even when that call returns
     * false.
     */
    private MqttData mqttData = null;

    /**
     * Parcels rebuild a device through the protected Parcel constructor, so the write and read
     * order in writeToParcel and that constructor must stay the same.
     */
    public static final Parcelable.Creator<BleDevice> CREATOR
            = new Parcelable.Creator<BleDevice>() {
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    // esun status --- start ---
    int	esun_ver = 0; // 0: not connect, 2: 2nd ESUN,, 3: 3rd ESUN
    /**
     * A negative esun_ver (ESUN_VER_NOT_SUPPORT_ESUN) means the packet or message carried no ESUN
     * block at all. 0 means the block was present with nothing connected.
     */
    boolean	esun_has_read = false; // flag for ready
    int	esun_uv_status; // 1: on, 0: off
    int	esun_filter_status;
    int	esun_uv_hr; // hours
    int	esun_filter_hr; // hours
    int	esun_air_pa;
    public static final int ESUN_VER_NOT_SUPPORT_ESUN = -1;
    public static final int ESUN_VER_NOT_CONNECT = 0;
    public static final int ESUN_VER_2ND_GEN = 2;
    public static final int ESUN_VER_3RD_GEN = 3;
    // esun status --- end ---
    public BleDevice(BluetoothDevice device, UnoNextDBHelper dbHelper,
                     String sn, byte sensor_mask, String name,
                     long last_update_time, int rssi,
                     boolean hasSensorValue, float temp, float humidity,
                     int co2, float tvoc, int pm2_5, int co, float hcho, int lux, int pm_10, float o3, int aqi,
                     int erv_count, boolean hasErvError,
                     int fw_version, int sensor_version, int wifi_version) {
        // Rebuilds a device from stored values, presumably a saved database row. bleTimestamp
        // starts at 0 so getBleTimestamp shows that no BLE packet has arrived yet.
        this.device = device;
        this.name = name;
        this.sn = sn;
        this.sensor_mask = sensor_mask;
        this.bleTimestamp = 0;
        this.lastUpdateTime = last_update_time;
        this.rssi = rssi;

        this.bGetSensorValue = hasSensorValue;
        this.temperature = temp;
        this.humidity = humidity;
        this.co2 = co2;
        this.tvoc = tvoc;
        this.pm2_5 = pm2_5;
        this.aqi = aqi;
        this.co = co;
        this.hcho = hcho;
        this.lux = lux;
        this.pm_10 = pm_10;
        this.o3 = o3;

        this.erv_count = erv_count;
        this.hasErvError = hasErvError;

        this.fw_version = fw_version;
        this.sensor_version = sensor_version;
        this.wifi_version = wifi_version;

        // erv_model_id is still 0 here, so only the firmware version decides the threshold mask
        // below. The later parsers also exclude the ESUN purifier model.
        this.dbHelper = dbHelper;

        // CO2 and PM thresholds
        if (fw_version >= RELEASE_FW_VERSION)
            mErvThreshold.SetSensorMask(6);
        else
            mErvThreshold.SetSensorMask(0);
    }

    public long getBleTimestamp()
    {
        return bleTimestamp;
    }

    /**
     * Builds a device from a fresh scan. Both timestamps start at the scan time, and no readings
     * are marked as present yet.
     */
    public BleDevice(ScanResult scanResult, UnoNextDBHelper dbHelper) {
        this.scanResult = scanResult;
        this.device = scanResult.getDevice();
        rssi = scanResult.getRssi();

        bGetSensorValue = false;
        eng_mode = false;
        bleTimestamp = System.currentTimeMillis();
        this.lastUpdateTime = this.bleTimestamp;
        this.dbHelper = dbHelper;
    }

    /**
     * Only the four parceled fields are restored. dbHelper, the readings, the version numbers and
     * the listeners keep their defaults, so dbHelper is null in the rebuilt object.
     */
    protected BleDevice(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        scanResult = in.readParcelable(ScanResult.class.getClassLoader());
        name = in.readString();
        rssi = in.readInt();
    }

    public synchronized void resetWifiConnectionInfo() {
        wifi_status_conn = false;
        wifi_status_mqtt_conn = false;
        wifi_status_sec_type = WIFI_SEC_TYPE_INVALID;
        wifi_status_ssid = null;
        wifi_status_rssi = WIFI_INVALID_RSSI;
    }

    /**
     * The BLE rssi is reset to the same -999 sentinel used for Wi-Fi.
     */
    public synchronized void resetBleRssi() {
        rssi = WIFI_INVALID_RSSI;
    }

    public synchronized void removeAvailableSensor(short sensor) {
        // Clears just the given bits. For example, a mask of 0x000C with AVAILABLE_SENSOR_CO2
        // (0x0008) removed leaves 0x0004.
        available_sensor_mask &= ~sensor;
    }

    public synchronized void addAvailableSensor(short sensor) {
        available_sensor_mask |= sensor;
    }

    /**
     * Answers true if any bit of the argument is set in the mask, so a combined argument passes
     * when only one of its sensors is available.
     */
    public synchronized boolean isAvailableSensor(short sensor) {
        return ((available_sensor_mask & sensor) != 0);
    }

    /**
     * Maps a sensor type onto the hardware byte from device info. PM2.5 and PM10 share one bit, as
     * do humidity and temperature, and an unknown type returns false.
     */
    public boolean hasSensor(int sensor_type) {
        boolean ret = false;
        switch (sensor_type) {
            case SENSOR_TYPE_CO2:
                ret = ((sensor_mask & SENSOR_MASK_CO2 & 0xFF) != 0);
                break;
            case SENSOR_TYPE_PM2_5:
            case SENSOR_TYPE_PM10:
                ret = ((sensor_mask & SENSOR_MASK_PM & 0xFF) != 0);
                break;
            case SENSOR_TYPE_HUMIDITY:
            case SENSOR_TYPE_TEMPERATURE:
                ret = ((sensor_mask & SENSOR_MASK_TEMP_HUMI & 0xFF) != 0);
                break;
            case SENSOR_TYPE_CO:
                ret = ((sensor_mask & SENSOR_MASK_CO & 0xFF) != 0);
                break;
            case SENSOR_TYPE_HCHO:
                ret = ((sensor_mask & SENSOR_MASK_HCHO & 0xFF) != 0);
                break;
            case SENSOR_TYPE_TVOC:
                ret = ((sensor_mask & SENSOR_MASK_TVOC & 0xFF) != 0);
                break;
            case SENSOR_TYPE_O3:
                ret = ((sensor_mask & SENSOR_MASK_O3 & 0xFF) != 0);
                break;
            case SENSOR_TYPE_LUX:
                ret = ((sensor_mask & SENSOR_MASK_LUX & 0xFF) != 0);
                break;
            default:
                break;
        }

        return ret;
    }

    public synchronized void setHasSensor(boolean bValue) {
        bGetSensorValue = bValue;
    }

    /**
     * Without the check, this only tells whether readings were ever filled. With it, the readings
     * must also be newer than the last UI reload: lastUpdateTime 5000 and uiReloadTime 4000 give
     * true, and equal values give false.
     */
    public synchronized boolean HasSensorValue(boolean bCheckUiloadTime) {
        return (bGetSensorValue && ((!bCheckUiloadTime) || (lastUpdateTime > uiReloadTime)));
    }

    /**
     * Returns the live map that the ERV parsers rebuild, not a copy.
     */
    public synchronized HashMap<Integer, Erv> getErvs() {
        return mErvMap;
    }
    public synchronized List<Erv> getErrorErvs() {
        return mErvErrorList;
    }

    /**
     * Parses a device-info packet laid out as type, id, an 18-byte model at 2, a serial at 20, the
     * sensor mask at 33, three version shorts at 34 and a MAC at 40. Each section is read only
     * when the packet is long enough, and every path ends with listeners notified and true
     * returned.
     */
    public synchronized boolean updateDeviceInfo(byte param[]) {
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        // Shorter packets skip the model, serial and mask, and then fall into the no-version
        // branch below, which clears the versions.
        if (param.length >= DEVICE_INFO_MIN_LENGTH) {
            Log.d(TAG, "characteristic data: " + param.toString());

            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);

            // The model string is built only for the log and is not stored. Both strings use the
            // platform default charset.
            String model = new String(param, 2, DEVICE_MODEL_SIZE);
            Log.d(TAG, "model = " + model);

            // A zero first serial byte gives an empty serial instead of a string of NUL
            // characters.
            if (param[20] == 0)
                sn = "";
            else
                sn = new String(param, 20, DEVICE_SN_SIZE - 1);
            Log.d(TAG, "sn = " + sn);

            sensor_mask = param[33];
        }

        // Without version bytes, all three versions become 0 and the threshold mask is cleared.
        // The stored versions are not written to the database on this path.
        if (param.length < DEVICE_INFO_LENGTH_WITH_VER) {
            Log.d(TAG, "updateDeviceInfo: No version info");
            fw_version = 0;
            wifi_version = 0;
            sensor_version = 0;
            mErvThreshold.sensor_mask = 0;
            updateStatus_devInfo();
            return true;
        }

        // The versions are read as signed little-endian shorts, so a raw value above 32767 becomes
        // negative.
        data.position(DEVICE_INFO_MIN_LENGTH);
        int new_fw_version = data.getShort();
        int new_wifi_version = data.getShort();
        int new_sensor_version = data.getShort();
        // The database row is rewritten only when some version changed and the device is bound.
        // The row reuses the current readings and the last update time in seconds.
        if ((new_fw_version != fw_version) || (new_wifi_version != wifi_version) || (new_sensor_version != sensor_version)) {
            sensor_version = new_sensor_version;
            wifi_version = new_wifi_version;
            fw_version = new_fw_version;
            if (isBind)
                dbHelper.updateDevice(getAddress(), name, (int) (lastUpdateTime / 1000), rssi, bGetSensorValue, temperature, humidity, co2, tvoc, pm2_5, co, hcho, lux, pm_10, o3, aqi, fw_version, sensor_version, wifi_version);
        }

        // The threshold mask is set only for firmware at or above RELEASE_FW_VERSION when the
        // model is not the ESUN purifier. erv_model_id comes from the last sensor packet or MQTT
        // message.
        if ((fw_version >= RELEASE_FW_VERSION) && (erv_model_id != ERV_MODEL_PURIFIER_ESUN)) {
            mErvThreshold.SetSensorMask(6);
        }
        else
            mErvThreshold.SetSensorMask(0);


        Log.d(TAG, "fw ver: " + fw_version);
        Log.d(TAG, "wifi ver: " + wifi_version);
        Log.d(TAG, "sensor ver: " + sensor_version);


        if (param.length < DEVICE_INFO_LENGTH_WITH_WIFI_MAC) {
            Log.d(TAG, "updateDeviceInfo: No Wifi Mac info");
            Arrays.fill(wifi_mac, (byte)0);
            hasWifiMac = false;
        }
        else {
            // The six MAC bytes follow the versions directly, at offsets 40-45.
            for (int i = 0; i < 6; i++)
                wifi_mac[i] = data.get();
            hasWifiMac = true;
        }

        updateStatus_devInfo();
        return true;
    }

    /**
     * Decodes a BLE sensor packet in tiers by length (see SENSOR_DATA_MIN_LENGTH), then updates
     * the ERV row and the device row when bound. It returns false only for packets under 38 bytes,
     * and then it changes nothing.
     */
    public synchronized boolean SetSensorData(byte param[]) {
        boolean ret = false;
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        if (param.length >= SENSOR_DATA_MIN_LENGTH_OLD_1) {
            Log.d(TAG, "characteristic data: " + param.toString());
            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);
            short tmp = data.getShort();
            // The raw value is offset by 4500 and scaled by 100: 6950 gives (6950 - 4500) / 100 =
            // 24.5, and 4500 gives 0.
            setTemperature((float)(tmp - 4500) / 100.f);
            // Humidity is scaled by 100 (5530 gives 55.3). TVOC, HCHO and O3 below are scaled by
            // 1000 (560 gives 0.56).
            setHumidity((float)data.getShort() / 100.f);
            setCo2(data.getShort());
            setPm10(data.getShort());
            setPm2_5(data.getShort());
            setAqi(data.getShort());
            setTvoc((float)data.getShort() / 1000.f);
            setHcho((float)data.getShort() / 1000.f);
            setO3((float)data.getShort() / 1000.f);
            setLux(data.getShort());
            setCo(data.getShort());


            short airQuality = data.getShort();

            // Fresh BLE data moves lastUpdateTime past any earlier uiReloadTime, and
            // updateMqttData then ignores MQTT readings until the reload time is advanced.
            bGetSensorValue = true;
            lastUpdateTime = System.currentTimeMillis();
            bleTimestamp = lastUpdateTime;

            int new_erv_count = 0;

            // The four online bytes at offsets 26-29 count the reported ERVs. Any nonzero value
            // counts as online.
            byte[] erv_online = new byte[ERV_MAX_NUM];
            for (int i = 0; i < ERV_MAX_NUM; i++) {
                erv_online[i] = data.get();
                if (erv_online[i] != 0) {
                    new_erv_count += 1;
                }
            }

            boolean bHasErvError = false;

            // Four error shorts at offsets 30-37 follow. Only the masked low 12 bits decide
            // whether the device has an ERV error.
            short erv_error_code[] = new short[ERV_MAX_NUM];
            for (int i = 0; i < ERV_MAX_NUM; i++) {
                erv_error_code[i] = data.getShort();
                if ((erv_error_code[i] & ERROR_MASK) != 0) {
                    bHasErvError = true;
                }
            }

            boolean update_db = false;
            // A change in the error flag or the ERV count marks the ERV database row for rewriting
            // below.
            if (bHasErvError != hasErvError) {
                hasErvError = bHasErvError;
                update_db = true;
            }

            if (param.length >= SENSOR_DATA_MIN_LENGTH_OLD_2) {
                byte bReadyFlag = data.get();
                if (bReadyFlag == 1)
                    raReady = true;
                else
                    raReady = false;
                Log.d(TAG, "@@~ raReady = " + raReady);

                byte bLock = data.get();
                if (bLock == 1)
                    isLock = true;
                else
                    isLock = false;

                // The model byte is signed, so raw values above 127 become negative ids.
                erv_model_id = data.get();
                if ((fw_version >= RELEASE_FW_VERSION) && (erv_model_id != ERV_MODEL_PURIFIER_ESUN)) {
                    mErvThreshold.SetSensorMask(6);
                }
                else
                    mErvThreshold.SetSensorMask(0);


                // The heater flag on this path comes from the device model byte. The ERV status
                // path instead derives it from the models of the individual ERVs.
                if (erv_model_id == ERV_MODEL_HEATER_DELTA) {
                    hasFanHeater = true;
                } else {
                    hasFanHeater = false;
                }

                // Filter usage is a signed byte, so a raw 0xFF reads as -1, which equals
                // FILTER_USAGE_INVALID.
                erv_filter_usage = data.get();

                // wifi connection status
                wifi_status_sec_type = WIFI_SEC_TYPE_INVALID;
                wifi_status_ssid = null;
                // The RSSI byte at offset 43 is always consumed, so the MQTT flag that follows
                // keeps its offset even when Wi-Fi is down.
                byte wifi_status_conn_val = data.get();
                if (wifi_status_conn_val == 1) {
                    wifi_status_conn = true;
                    // The RSSI is signed: raw 0xC4 reads as -60.
                    wifi_status_rssi = data.get();
                } else {
                    wifi_status_conn = false;
                    wifi_status_rssi = WIFI_INVALID_RSSI;
                    data.get();
                }
            } else {
                // wifi connection status
                wifi_status_conn = false;
                wifi_status_rssi = WIFI_INVALID_RSSI;
                wifi_status_sec_type = WIFI_SEC_TYPE_INVALID;
                wifi_status_ssid = null;

                // for older version, does not support erv filter status
                Log.d(TAG, "old version, not support wifi conn and erv filter");
                hasFanHeater = false;
                erv_model_id = 0;
                erv_filter_usage = FILTER_USAGE_INVALID;
            }

            if (param.length >= SENSOR_DATA_MIN_LENGTH_OLD_3) {
                int value = data.get();
                // The MQTT flag counts only while Wi-Fi is connected, and a disconnected device
                // always reads as not connected to MQTT.
                if (wifi_status_conn) {
                    if (value == 1) {
                        wifi_status_mqtt_conn = true;
                    } else {
                        wifi_status_mqtt_conn = false;
                    }
                } else {
                    wifi_status_mqtt_conn = false;
                }
            } else {
                wifi_status_mqtt_conn = false;
                // for older version, does not support wifi MQTT conn info
                Log.d(TAG, "old version, not support wifi MQTT conn");
            }

            if (param.length >= SENSOR_DATA_MIN_LENGTH_OLD_4) {
                available_sensor_mask = data.getShort();
                device_default_status = data.getShort();
                device_status = data.getShort();
                Log.d(TAG, "@@~ available_sensor_mask = " + available_sensor_mask);
            } else {
                // -1 sets all 16 bits, so every sensor counts as available on firmware that cannot
                // report the mask.
                available_sensor_mask = -1;
                device_default_status = 0;
                device_status = 0;
            }

            // The ESUN block fills offsets 51-64. Packets without it set esun_ver to
            // ESUN_VER_NOT_SUPPORT_ESUN.
            if (param.length >= SENSOR_DATA_MIN_LENGTH) {
                esun_ver = data.get();
                esun_has_read = (data.get() == 1);
                esun_uv_status = data.get();
                esun_filter_status = data.get();
                // Air pressure is an unsigned short minus 10000: raw 10250 gives 250, and raw 9000
                // gives -1000.
                esun_air_pa = (data.getShort() & 0xFFFF) - 10000;

                // The two unsigned halves are combined low half first, then divided by 60. Halves
                // 3600 and 0 give 3600, which becomes 60.
                long uv = (long)data.getShort() & 0xFFFF;
                uv |= ((long)data.getShort() & 0xFFFF) << 16;
                esun_uv_hr = (int)(uv / 60);

                long filter = (long)data.getShort() & 0xFFFF;
                filter |= ((long)data.getShort() & 0xFFFF) << 16;
                esun_filter_hr = (int)(filter / 60);

                Log.d(TAG, "@@~ esun ver = " + esun_ver);
                Log.d(TAG, "@@~ esun has_stauts = " + esun_has_read);
                Log.d(TAG, "@@~ esun uv_led = " + esun_uv_status);
                Log.d(TAG, "@@~ esun filter_status = " + esun_filter_status);
                Log.d(TAG, "@@~ esun air_pressure = " + esun_air_pa);
                Log.d(TAG, "@@~ esun uv = " + uv);
                Log.d(TAG, "@@~ esun filter = " + filter);
            } else {
                esun_ver = ESUN_VER_NOT_SUPPORT_ESUN;
                esun_has_read = false;
            }

            // A dry-contact model with no ERV online still counts as one ERV.
            if ((new_erv_count == 0) && (erv_model_id == ERV_MODEL_DRYCONTACT))
                new_erv_count = 1;

            if (new_erv_count != erv_count) {
                erv_count = new_erv_count;
                update_db = true;
            }

            // When the device is unbound, the readings change in memory but nothing is written.
            // The ERV row is updated first, and inserted only when the update reports failure.
            if (isBind) {
                if (update_db) {
                    // database update erv info
                    if (!dbHelper.updateERV(getAddress(), erv_count, hasErvError))
                        dbHelper.insertERV(getAddress(), erv_count, hasErvError);
                }
                dbHelper.updateDevice(getAddress(), name, (int) (lastUpdateTime / 1000), rssi, bGetSensorValue, temperature, humidity, co2, tvoc, pm2_5, co, hcho, lux, pm_10, o3, aqi, fw_version, sensor_version, wifi_version);
            }
            ret = true;
            // Listeners are notified only after all fields and database rows have been updated.
            updateStatus_sensor();
        }
        return ret;
    }

    /**
     * Forwards the result byte at offset 2 to the Wi-Fi DFU listeners. Packets under three bytes
     * are ignored and the method returns false.
     */
    public boolean setWifiDfuResponse(byte param[]) {
        boolean ret = false;
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        if (param.length >= WIFI_DFU_RSP_MIN_LENGTH) {

            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);
            msg = data.get();
            Log.d(TAG, "result:" + msg);
            notify_wifi_dfu_response(msg);
            ret = true;
        }

        return ret;
    }

    public boolean isTempDegreeInF() {
        return  isTempDegreeInF;
    }
    /**
     * Reads type, id, result and a unit byte. The Fahrenheit flag follows the unit byte even when
     * the result is not success, and listeners get both bytes.
     */
    public boolean setTempDegreeUnit(byte param[]) {
        boolean ret = false;
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        if (param.length >= TEMP_DEGREE_UNIT_RSP_MIN_LENGTH) {

            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);
            byte result = data.get();
            Log.d(TAG, "result:" + result);
            msg = data.get();

            if (msg == TEMP_DEGREE_UNIT_FAHRENHEIT)
                isTempDegreeInF = true;
            else
                isTempDegreeInF = false;

            Log.d(TAG, "unit:" + msg);
            notify_temp_degree_unit_response(result, msg);
            ret = true;
        }

        return ret;
    }

    /**
     * The mode byte at offset 3 turns ERV control mode on only when it equals 1. Any other value
     * turns it off, whatever the result byte says.
     */
    public boolean setControlModeResponse(byte param[]) {
        boolean ret = false;
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        if (param.length >= CONTROL_MODE_RSP_MIN_LENGTH) {

            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);
            byte result = data.get();
            Log.d(TAG, "result:" + result);
            msg = data.get();

            if (msg == 1)
                isErvCtrlMode = true;
            else
                isErvCtrlMode = false;

            Log.d(TAG, "mode:" + msg);
            notify_control_mode_response(result, msg);
            ret = true;
        }

        return ret;
    }

    /**
     * Forwards only the result byte. No filter-usage field is changed here, so the new usage
     * arrives with the next status update.
     */
    public boolean setErvFilterResetResponse(byte param[]) {
        boolean ret = false;
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        if (param.length >= ERV_FILTER_RESET_RSP_MIN_LENGTH) {

            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);
            byte result = data.get();
            Log.d(TAG, "result:" + result);

            notify_erv_filter_reset_response(result);
            ret = true;
        }

        return ret;
    }

    /**
     * Forwards only the result byte at offset 2. Shorter packets are ignored, and no field
     * changes.
     */
    public boolean setBaudRateResetResponse(byte param[]) {
        boolean ret = false;
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        if (param.length >= BAUD_RATE_RESET_RSP_MIN_LENGTH) {

            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);
            byte result = data.get();
            Log.d(TAG, "result:" + result);

            notify_baudrate_reset_response(result);
            ret = true;
        }

        return ret;
    }

    /**
     * Needs the full 69-byte response. The port is a signed short, so a port above 32767 reaches
     * listeners as a negative number.
     */
    public boolean setMqttBrokerResponse(byte param[]) {
        boolean ret = false;
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        if (param.length >= (BROKER_RSP_DATA_HEADER_LENGTH + BROKER_URL_MAX_LENGTH)) {

            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);
            byte result = data.get();
            Log.d(TAG, "result:" + result);

            short port = data.getShort();
            // The URL starts after the response header. The 64 bytes are decoded up to the first
            // zero byte, so the padding is not shown.
            String url = new String(param, BROKER_RSP_DATA_HEADER_LENGTH, BROKER_URL_MAX_LENGTH, StandardCharsets.UTF_8).split("\0", 2)[0];
            Log.d(TAG, "setMqttBrokerResponse port:" + port);
            Log.d(TAG, "setMqttBrokerResponse url:" + url);

            if (param.length >= (BROKER_RSP_DATA_HEADER_LENGTH + BROKER_URL_MAX_LENGTH + BROKER_FLAT_MODE_LENGTH)) {
                // The flat-mode byte is read at absolute offset 69, which leaves the buffer
                // position unchanged. A device that omits this byte is reported as not in flat
                // mode.
                byte flat_mode = data.get(BROKER_RSP_DATA_HEADER_LENGTH + BROKER_URL_MAX_LENGTH);
                Log.d(TAG, "flat_mode:" + flat_mode);
                notify_mqttBroker_response(result, port, url, flat_mode == 1);
            }
            else {
                Log.d(TAG, "flat_mode not support");
                notify_mqttBroker_response(result, port, url, false);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Reads three signed little-endian shorts after the result byte, CO2 then temperature then
     * delta, and hands them to listeners without storing them.
     */
    public boolean setCalibrationResponse(byte param[]) {
        boolean ret = false;
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        if (param.length >= CALIBRATION_RESPONSE_DATA_MIN_LENGTH) {

            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);
            byte result = data.get();
            Log.d(TAG, "result:" + result);

            short cal_co2 = data.getShort();
            short cal_temp = data.getShort();
            short temp_delta = data.getShort();
            Log.d(TAG, "calibration co2:" + cal_co2);
            Log.d(TAG, "calibration temp:" + cal_temp);
            Log.d(TAG, "calibration delta_temp:" + temp_delta);

            notify_calibration_response(result, cal_co2, cal_temp, temp_delta);

            ret = true;
        }
        return ret;
    }

    /**
     * The light counts as on only when one of the masked bits is set in both words. Default 0x2000
     * with status 0x2000 gives true, while default 0x2000 with status 0x0800 ANDs to 0 and gives
     * false.
     */
    public boolean isLightOn() {
        return ((device_default_status & device_status & LIGHT_MASK) != 0);
    }
    /**
     * Both status words are overwritten from the packet before the result byte is passed to
     * listeners, so isLightOn already reflects the packet inside the callback.
     */
    public boolean setLightResponse(byte param[]) {
        boolean ret = false;
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        if (param.length >= LIGHT_RESPONSE_DATA_MIN_LENGTH) {

            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);
            byte result = data.get();
            Log.d(TAG, "result:" + result);

            device_default_status = data.getShort();
            device_status = data.getShort();
            Log.d(TAG, "light default value:" + device_default_status);
            Log.d(TAG, "light value:" + device_status);

            notify_light_response(result);

            ret = true;
        }
        return ret;
    }

    /**
     * Stores the three thresholds and marks them as read, whatever the result byte is. PM10 comes
     * before PM2.5 in the packet.
     */
    public boolean setErvThreshold(byte param[]) {
        boolean ret = false;
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        if (param.length >= ERV_THRESHOLD_RESPONSE_DATA_MIN_LENGTH) {

            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);
            byte result = data.get();
            Log.d(TAG, "result:" + result);

            mErvThreshold.co2 = data.getShort();
            mErvThreshold.pm10 = data.getShort();
            mErvThreshold.pm2p5 = data.getShort();
            mErvThreshold.SetSensorMask(6);
            mErvThreshold.hasGetThreshold = true;

            notify_erv_threshold_response(result);
            ret = true;
        }
        return ret;
    }
    /**
     * Forwards the result byte of an ERV command response. No ERV state changes here, so new state
     * arrives with the next status packet.
     */
    public boolean SetErvResponse(byte param[]) {
        boolean ret = false;
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        if (param.length >= ERV_CMD_RESPONSE_DATA_MIN_LENGTH) {

            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);
            byte result = data.get();
            Log.d(TAG, "result:" + result);

            notify_erv_cmd_response(result);
            ret = true;
        }
        return ret;
    }

    /**
     * Returns true for any packet of at least three bytes, whatever bind result it carries. The
     * returned value only says that the packet was long enough to parse.
     */
    public boolean SetBindResponse(byte param[]) {
        boolean result = false;
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        if (param.length >= BIND_RESPONSE_DATA_MIN_LENGTH) {

            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);

            byte bind_result = data.get();
            Log.d(TAG, "result:" + bind_result);

            // Only a button press binds and stores the device. A waiting result is just forwarded,
            // and a packet shorter than 3 bytes is reported as BLE_DEVICE_BIND_RESULT_FAIL.
            if (bind_result == BLE_DEVICE_BIND_RESULT_BUTTON_PRESSED) {
                dbHelper.insertDevice(getAddress(), sn, sensor_mask & 0xFF, name, (int) (lastUpdateTime / 1000), rssi, bGetSensorValue, temperature, humidity, co2, tvoc, pm2_5, co, hcho, lux, pm_10, o3, aqi, fw_version, sensor_version, wifi_version);
                isBind = true;
            }
            notify_bind_cmd_response(bind_result);
            result = true;
        } else
            notify_bind_cmd_response(BLE_DEVICE_BIND_RESULT_FAIL);

        return result;
    }

    /**
     * Parses an ERV status packet (see ERV_STATUS_DATA_MIN_LENGTH), syncs mErvMap with the online
     * slots, recomputes the count, error and heater flags, and notifies the ERV listeners. Packets
     * under 32 bytes are ignored and the method returns false.
     */
    public synchronized boolean SetErvStatusData(byte param[]) {
        boolean ret = false;
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        if (param.length >= ERV_STATUS_DATA_MIN_LENGTH_OLD1) {
            byte[] erv_online = new byte[ERV_MAX_NUM];
            byte[] erv_id = new byte[ERV_MAX_NUM];
            short[] erv_error = new short[ERV_MAX_NUM];
            short[] erv_status = new short[ERV_MAX_NUM];

            Log.d(TAG, "characteristic data: " + param.toString());

            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);

            for (int i = 0; i < ERV_MAX_NUM; i++)
                erv_online[i] = data.get();

            for (int i = 0; i < ERV_MAX_NUM; i++)
                erv_id[i] = data.get();


            // These four bytes follow the online and id arrays at offsets 10-13. The speed level
            // is stored raw and capped only by getMaxSpeedLevel.
            maxSpeedLevel = data.get();
            ctrl_mode = data.get();
            byte ctrl_power_buffer = data.get();

            if (ctrl_power_buffer == 0)
                ctrl_power = false;
            else
                ctrl_power = true;

            ctrl_speed = data.get();

            // Errors and statuses are interleaved per slot (error, status, error, status) across
            // offsets 14-29.
            for (int i = 0; i < ERV_MAX_NUM; i++) {
                erv_error[i] = data.getShort();
                erv_status[i] = data.getShort();
            }

            byte bLock = data.get();
            if (bLock == 1)
                isLock = true;
            else
                isLock = false;


            erv_filter_usage = data.get();

            // The ESUN block at offsets 32-45 is decoded exactly as in SetSensorData.
            if (param.length >= ERV_STATUS_DATA_MIN_LENGTH) {
                esun_ver = data.get();
                esun_has_read = (data.get() == 1);
                esun_uv_status = data.get();
                esun_filter_status = data.get();
                esun_air_pa = (data.getShort() & 0xFFFF) - 10000;

                long uv = (long)data.getShort() & 0xFFFF;
                uv |= ((long)data.getShort() & 0xFFFF) << 16;
                esun_uv_hr = (int)(uv / 60);

                long filter = (long)data.getShort() & 0xFFFF;
                filter |= ((long)data.getShort() & 0xFFFF) << 16;
                esun_filter_hr = (int)(filter / 60);

                Log.d(TAG, "@@~ ERV Status: esun ver = " + esun_ver);
                Log.d(TAG, "@@~ ERV Status: esun has_stauts = " + esun_has_read);
                Log.d(TAG, "@@~ ERV Status: esun uv_led = " + esun_uv_status);
                Log.d(TAG, "@@~ ERV Status: esun filter_status = " + esun_filter_status);
                Log.d(TAG, "@@~ ERV Status: esun air_pressure = " + esun_air_pa);
                Log.d(TAG, "@@~ ERV Status: esun uv = " + uv);
                Log.d(TAG, "@@~ ERV Status: esun filter = " + filter);
            } else {
                esun_ver = ESUN_VER_NOT_SUPPORT_ESUN;
                esun_has_read = false;
            }


            boolean bHasErvError = false;
            boolean bHasFanHeater = false;
            // The error list is rebuilt from scratch, so it holds exactly the online ERVs whose
            // masked error is nonzero in this packet.
            mErvErrorList.clear();

            //Update or insert erv
            for (int i = 0; i < ERV_MAX_NUM; i++) {
                // An ERV is created on first sight and reused afterwards, so each Erv object keeps
                // its identity across updates.
                if (erv_online[i] != 0) {
                    Erv erv = mErvMap.get(erv_id[i] & 0xFF);
                    if (erv == null) {
                        erv = new Erv(this, erv_id[i] & 0xFF);
                        mErvMap.put(erv.getId(), erv);
                    }

                    erv.setMaxSpeedLevel(maxSpeedLevel);
                    erv.setErrorCode(erv_error[i] & ERROR_MASK);

                    if ((erv_error[i] & ERROR_MASK) != 0) {
                        bHasErvError = true;
                        mErvErrorList.add(erv);
                    }

                    erv.setStatus(erv_status[i]);
                    if (erv.getModel() == ERV_MODEL_HEATER_DELTA)
                        bHasFanHeater = true;
                }
            }
            //Remove erv which are offline and not in response data
            Iterator<Integer> keys = mErvMap.keySet().iterator();
            // Ids not reported by any slot with an online byte of exactly 1 are dropped, through
            // the iterator so the map can be changed while it is walked.
            while (keys.hasNext()) {
                Integer id = keys.next();
                boolean bFound = false;
                for (int i = 0; i < ERV_MAX_NUM; i++) {
                    if (((erv_id[i] & 0xFF) == id) && (erv_online[i] == 1)) {
                        bFound = true;
                        break;
                    }
                 }
                if (!bFound) {
                    keys.remove();
                }
            }
            boolean update_db = false;
            // The count comes from the map after pruning, not from the raw online bytes as on the
            // sensor path.
            int new_erv_count = mErvMap.size();

            if ((new_erv_count == 0) && (erv_model_id == ERV_MODEL_DRYCONTACT))
                new_erv_count = 1;

            if (new_erv_count != erv_count) {
                erv_count = new_erv_count;
                update_db = true;
            }

            if (bHasFanHeater != hasFanHeater)
                hasFanHeater = bHasFanHeater;

            if (bHasErvError != hasErvError) {
                hasErvError = bHasErvError;
                update_db = true;
            }

            // As on the sensor path, nothing is written for an unbound device.
            if (update_db && isBind) {
                // database update erv info
                if (!dbHelper.updateERV(getAddress(), erv_count, hasErvError))
                    dbHelper.insertERV(getAddress(), erv_count, hasErvError);
            }

            updateStatus_erv();
            ret = true;
        }

        return ret;
    }

    /**
     * Takes an already extracted result byte, unlike the other handlers, and only notifies
     * listeners.
     */
    public synchronized void SetWifiSetupResponse(byte resp) {
        notify_wifi_setup_response(resp);
    }

    /**
     * A status byte of 0 clears every Wi-Fi field, including the MQTT flag. Any other value reads
     * rssi, security type, the 32-byte SSID and the MQTT flag in that order.
     */
    public synchronized boolean SetWifiStatus(byte param[]) {
        boolean ret = false;
        ByteBuffer data = ByteBuffer.wrap(param, 0, param.length);
        data.rewind();
        data.order(ByteOrder.LITTLE_ENDIAN);

        if (param.length >= WIFI_STATUS_RESPONSE_DATA_LENGTH) {

            byte msg = data.get();
            Log.d(TAG, "msg type:" + msg);
            msg = data.get();
            Log.d(TAG, "msg id:" + msg);

            byte wifi_status = data.get();
            if (wifi_status == 0) {
                wifi_status_conn = false;
                wifi_status_rssi = WIFI_INVALID_RSSI;
                wifi_status_sec_type = WIFI_SEC_TYPE_INVALID;
                wifi_status_ssid = null;
                wifi_status_mqtt_conn = false;
            }
            else {
                wifi_status_conn = true;
                // Both the RSSI and the security type are signed bytes, so raw 0xC4 gives an RSSI
                // of -60.
                wifi_status_rssi = data.get();
                wifi_status_sec_type = data.get();

                byte ssid[] = new byte[SSID_SIZE];
                data.get(ssid, 0, SSID_SIZE);
                int i;
                // The SSID ends at the first zero byte, or runs all 32 bytes if there is none. For
                // example, bytes "home" followed by zeros decode to "home".
                for (i = 0; i < SSID_SIZE; i++) {
                    if (ssid[i] == 0)
                        break;
                }
                wifi_status_ssid = new String(ssid, 0, i, StandardCharsets.UTF_8);
                Log.d(TAG, "SetWifiStatus wifi ssid: " + wifi_status_ssid);

                byte mqtt_status = data.get();
                if (mqtt_status == 0)
                    wifi_status_mqtt_conn = false;
                else
                    wifi_status_mqtt_conn = true;
            }

            updateStatus_wifi();
            ret = true;
        }

        return ret;
    }

    /**
     * Each notify helper reads the list size once, then calls one callback on each listener by
     * index while holding this device's lock.
     */
    private synchronized void updateStatus_devInfo() {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onDeviceInfoUpdate(this);
        }
    }

    private synchronized void updateStatus_erv() {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onErvStatusUpdate(this);
        }
    }

    private synchronized void notify_erv_threshold_response(byte result) {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onErvThresholdRequestResponse(this, result);
        }
    }

    private synchronized void notify_mqttBroker_response(byte result, short port, String url, boolean flat_mode) {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onMqttBrokerResponse(this, result, port, url, flat_mode);
        }
    }

    private synchronized void notify_calibration_response(byte result, short cal_co2, short cal_temp, short temp_delta) {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onCalibrationResponse(this, result, cal_co2, cal_temp, temp_delta);
        }
    }

    private synchronized void notify_wifi_dfu_response(byte result) {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onWifiDfuResponse(this, result);
        }
    }

    private synchronized void notify_temp_degree_unit_response(byte result, byte mode) {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onTempDegreeUnitResponse(this, result, mode);
        }
    }

    private synchronized void notify_control_mode_response(byte result, byte mode) {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onControlModeResponse(this, result, mode);
        }
    }

    private synchronized void notify_erv_filter_reset_response(byte result) {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onErvFilterResetResponse(this, result);
        }
    }

    private synchronized void notify_baudrate_reset_response(byte result) {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onBaudRateResetResponse(this, result);
        }
    }

    private synchronized void notify_light_response(byte result) {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onLightRequestResponse(this, result);
        }
    }
    private synchronized void updateStatus_sensor() {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onSensorStatusUpdate(this);
        }
    }

    private synchronized void notify_wifi_setup_response(byte result) {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onWifiSetupResponse(this, result);
        }
    }


    private synchronized void updateStatus_wifi() {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onWifiStatusCmdResponse(this);
        }
    }

    private synchronized void notify_erv_cmd_response(byte result) {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onErvCmdResponse(this, result);
        }
    }

    private synchronized void notify_bind_cmd_response(byte result) {
        int size = statusListeners.size();

        for (int i = 0; i < size; i++) {
            OnStatusUpdate statusUpdate = statusListeners.get(i);
            statusUpdate.onBindCmdResponse(this, result);
        }
    }

    /**
     * Null is ignored, and a listener that is already registered (by equals) is not added again.
     */
    public synchronized void addListener(OnStatusUpdate statusUpdate) {
        if (statusUpdate == null)
            return;
        if (statusListeners.indexOf(statusUpdate) >= 0)
            return;
        statusListeners.add(statusUpdate);
    }

    public synchronized void removeListener(OnStatusUpdate statusUpdate) {
        if (statusUpdate != null)
            statusListeners.remove(statusUpdate);
    }

    /**
     * Writes the fields in the same order the Parcel constructor reads them back. Adding a field
     * means changing both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeParcelable(scanResult, flags);
        dest.writeString(name);
        dest.writeInt(rssi);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Turning engineering mode on restarts the BLE timestamp and marks the readings as not yet
     * received. Turning it off changes only the flag.
     */
    public void setEngMode(boolean enable_eng) {
        eng_mode = enable_eng;
        if (enable_eng) {
            bleTimestamp = System.currentTimeMillis();
            bGetSensorValue = false;
        }
    }
    public boolean getEngMode() {
        return eng_mode;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getSn() {
        return sn;
    }

    public int getCtrlMode() {
        return ctrl_mode;
    }

    public void setErvCtrlMode(boolean mode) {
        isErvCtrlMode = mode;
    }
    public boolean isErvCtrlMode() {
        return isErvCtrlMode;
    }

    public boolean getCtrlPower() {
        return ctrl_power;
    }

    public int getCtrlSpeed() {
        return ctrl_speed;
    }

    /**
     * A reported level of 7 returns 5, while 3 returns 3.
     */
    public int getMaxSpeedLevel()
    {
        return (ERV_MAX_SPEED_LEVEL <= maxSpeedLevel) ? ERV_MAX_SPEED_LEVEL : maxSpeedLevel;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int value) {
        rssi = value;
    }

    public void setDevice(BluetoothDevice new_device) {
        device = new_device;
    }

    public void setTemperature(float value) {
        Log.d(TAG, "@@~ setTemperature = " + value);
        temperature = value;
    }

    public float getTemperature() {
        Log.d(TAG, "@@~ getTemperature = " + temperature);
        return temperature;
    }

    public void setHumidity(float value) {
        humidity = value;
    }

    public float getHumidity() {
        return humidity;
    }

    public void setCo2(int value) {
        co2 = value;
    }
    public int getCo2() {
        return co2;
    }

    public void setTvoc(float value) { tvoc = value; }
    public float getTvoc() {
        return tvoc;
    }

    public void setHcho(float value) { hcho = value; }
    public float getHcho() {
        return hcho;
    }

    public void setO3(float value) { o3 = value; }
    public float getO3() {
        return o3;
    }

    public void setPm2_5(int value) {
        pm2_5 = value;
    }
    public int getPm2_5() {
        return pm2_5;
    }

    public void setPm10(int value) {
        pm_10 = value;
    }
    public int getPm_10() {
        return pm_10;
    }

    public void setLux(int value) { lux = value; }
    public int getLux() {
        return lux;
    }
    public void setCo(int value) { co = value; }
    public int getCo() {
        return co;
    }

    public void setAqi(int value) {
        aqi = value;
    }
    public int getAqi() {
        return aqi;
    }

    public int getWifiSecType() {
        return wifi_status_sec_type;
    }

    public String getWifiSsid() {
        return wifi_status_ssid;
    }

    public boolean getWifiConn() {
        return wifi_status_conn;
    }

    /**
     * Firmware below RELEASE_FW_VERSION never reports MQTT state, so any Wi-Fi connection on such
     * firmware counts as MQTT connected. For example, version 515 with Wi-Fi up and the flag false
     * gives true.
     */
    public boolean getWifiMqttConn() {
        if (wifi_status_mqtt_conn == true)
            return true;

        if (wifi_status_conn && (fw_version < RELEASE_FW_VERSION))
            return true;

        return false;
    }

    /**
     * Returns null, not the sentinel, whenever Wi-Fi is down.
     */
    public Integer getWifiRssi() {
        return (wifi_status_conn)? wifi_status_rssi : null;
    }

    public int getErvModelId() {
        return erv_model_id;
    }



    public ScanResult getScanResult() {
        return scanResult;
    }

    public boolean isBind() {
        return isBind;
    }

    /**
     * Sets the bound flag before the insert, and uses the serial and mask read from device info.
     */
    public void setBindAndAddDb() {
        isBind = true;
        dbHelper.insertDevice(getAddress(), sn, sensor_mask & 0xFF, name, (int) (lastUpdateTime / 1000), rssi, bGetSensorValue, temperature, humidity, co2, tvoc, pm2_5, co, hcho, lux, pm_10, o3, aqi, fw_version, sensor_version, wifi_version);
    }

    public void setBind(boolean bind) {
        isBind = bind;
    }

    /**
     * Removes the database row, then clears the bound flag, so later parsers stop writing rows.
     */
    public void unBindDevice() {
        dbHelper.removeDevice(getAddress());
        isBind = false;
    }

    public int getErvFilterUsage() {
        return erv_filter_usage;
    }

    public boolean getErvIsLock() {
        return isLock;
    }

    public int getErvCount() {
        return erv_count;
    }

    /**
     * Usage of 100 or more counts as due, and the -1 sentinel is excluded.
     */
    public boolean isErvFilterTimeOut() {
        return (erv_filter_usage != FILTER_USAGE_INVALID) && (erv_filter_usage >= 100);
    }

    public boolean isErvError() {
        return hasErvError;
    }

    public boolean hasFanHeater() {
        return hasFanHeater;
    }

    public int getFwVersion() {
        return fw_version;
    }

    public int getWifiVersion() {
        return wifi_version;
    }

    public int getSensorVersion() {
        return sensor_version;
    }

    /**
     * Copies six bytes into the caller's array, which must hold at least six. The return value
     * tells whether the bytes came from the device or are the zero fill.
     */
    public synchronized boolean getWifiMac(byte mac[]) {
        for(int i =0 ; i < 6; i++)
            mac[i] = wifi_mac[i];
        return hasWifiMac;
    }

    /**
     * Matches on Bluetooth address alone, so a new scan of the same device matches even with
     * different scan data.
     */
    public boolean matches(ScanResult scanResult) {
        return device.getAddress().equals(scanResult.getDevice().getAddress());
    }

    /**
     * Records when the UI last reloaded. updateMqttData applies MQTT readings only while
     * lastUpdateTime is not after this value.
     */
    public void updateReloadTime(long new_reload_timestamp) {
        uiReloadTime = new_reload_timestamp;
    }
    public long getUiReloadTime() {
        return uiReloadTime;
    }

    public long getBleTimeStamp() {
        return bleTimestamp;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Equality uses the Bluetooth address alone.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BleDevice) {
            BleDevice dev = (BleDevice) o;
            return device.getAddress().equals(dev.device.getAddress());
        }
        return false;
    }

    /**
     * A rename of an unbound device is ignored completely, including the in-memory name.
     */
    public void updateName(String new_name) {
        if (isBind) {
            name = new_name;
            dbHelper.updateDevice(getAddress(), new_name, (int) (lastUpdateTime / 1000), rssi, bGetSensorValue, temperature, humidity, co2, tvoc, pm2_5, co, hcho, lux, pm_10, o3, aqi, fw_version, sensor_version, wifi_version);
        }
    }

    /**
     * Parses the message into a new MqttHistoryData each time and keeps nothing on this device.
     */
    public synchronized MqttHistoryData updateMqttHistoryData(String history_data) {
        Log.d("@@~~", "Mqtt History Data: \n" + history_data);

        return new MqttHistoryData(history_data);
    }

    /**
     * Parses an MQTT ERV status message into plain fields. The ESUN object is optional. Any other
     * missing key ends parsing where it occurs, and later fields keep their defaults.
     */
    public static class MqttErvData {
        private static final int MQTT_VERSION_MQTT_IDX = 0;
        private static final int MQTT_VERSION_WIFI_IDX = 1;
        private static final int MQTT_VERSION_BLE_IDX = 2;
        private static final int MQTT_VERSION_SENSOR_IDX = 3;
        private static final int ERR_CODE_IDX_SIZE = 8;

        int wifi_ver = 0;
        int ble_ver = 0;
        int sensor_ver = 0;

        byte[] erv_online = {0, 0,0,0};
        byte[] erv_id = {0, 0,0,0};
        short[] erv_error = {0,0,0,0};
        short[] erv_status = {0,0,0,0};

        int model_id;
        int maxSpeedLevel;
        int ctrl_mode;
        int	ctrl_speed;
        boolean ctrl_power;
        boolean isLock;
        int erv_filter_usage;

        // esun status --- start ---
        int	esun_ver;  // 0: not connect, 2: 2nd ESUN,, 3: 3rd ESUN
        boolean	esun_has_read;
        int	esun_uv_status; // 1: on, 0: off
        int	esun_filter_status;
        int	esun_uv_hr; // hours
        int	esun_filter_hr; // hours
        int	esun_air_pa;
        // esun status --- end ---

        public MqttErvData(String ervMqttData) {
            //Parse Ble status from Mqtt
            try {
                Log.d("@@~", "message");
                JSONObject json = new JSONObject(ervMqttData);
                JSONArray data_array;

                // Index 0 of fw_ver is skipped. Indices 1-3 are the Wi-Fi, BLE and sensor
                // versions. A missing fw_ver aborts parsing with all versions still 0.
                data_array = json.getJSONArray("fw_ver");
                if (data_array != null) {
                    wifi_ver = data_array.getInt(MQTT_VERSION_WIFI_IDX);
                    ble_ver = data_array.getInt(MQTT_VERSION_BLE_IDX);
                    sensor_ver = data_array.getInt(MQTT_VERSION_SENSOR_IDX);
                }

                JSONObject esun = null;
                // A missing ESUN object is swallowed here, so the ESUN fields fall to the
                // not-supported branch below instead of aborting the parse.
                try {
                    esun = json.getJSONObject("esun");
                } catch (JSONException e) {

                }
                model_id = json.getInt("model_id");
                maxSpeedLevel = json.getInt("max_sp_lvl");
                ctrl_mode = json.getInt("ctl_mode");
                ctrl_speed = json.getInt("ctl_sp");
                ctrl_power = (json.getInt("ctl_pwr") == 1);
                isLock = (json.getInt("is_lock") == 1);
                erv_filter_usage = json.getInt("tmp_filter_usage");

                data_array = json.getJSONArray("online");
                if(data_array != null)
                    for(int i =0; i < ERV_MAX_NUM; i++)
                        erv_online[i] = (byte) data_array.getInt(i);

                data_array = json.getJSONArray("ids");
                if (data_array != null)
                    for(int i = 0; i < ERV_MAX_NUM; i++)
                        erv_id[i] = (byte) data_array.getInt(i);

                data_array = json.getJSONArray("err");
                if (data_array != null)
                    for(int i = 0; i < ERV_MAX_NUM; i++)
                        erv_error[i] = (short) data_array.getInt(i);

                data_array = json.getJSONArray("status");
                if (data_array != null)
                    for(int i = 0; i < ERV_MAX_NUM; i++)
                        erv_status[i] = (short) data_array.getInt(i);

                // A connected ESUN with any missing field marks the block unread but keeps the
                // version number.
                if (esun != null) {
                    esun_ver = esun.getInt("version");
                    if (esun_ver == ESUN_VER_NOT_CONNECT) {
                        esun_has_read = false;
                    } else {
                        try {
                            // air_pa is offset by 10000 as on the BLE path: 10250 gives 250.
                            esun_air_pa = esun.getInt("air_pa")- 10000;
                            esun_uv_status = esun.getInt("uv");
                            esun_filter_status =esun.getInt("st_filter");
                            esun_uv_hr = esun.getInt("uv_hr");
                            esun_filter_hr = esun.getInt("filter_hr");
                            esun_has_read = true;
                        } catch (JSONException e) {
                            esun_has_read = false;
                        }
                    }
                } else {
                    esun_ver = ESUN_VER_NOT_SUPPORT_ESUN;
                    esun_has_read = false;
                }
            }catch(JSONException e) {
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies MQTT ERV status the same way SetErvStatusData applies the BLE packet. It returns
     * false, without touching any ERV state, when firmware or Wi-Fi is below the version that
     * supports ERV control over MQTT.
     */
    public synchronized boolean updateErvData(String message) {
        MqttErvData mqttErvData = new MqttErvData(message);

        int new_fw_version = mqttErvData.ble_ver;
        int new_wifi_version = mqttErvData.wifi_ver;
        int new_sensor_version = mqttErvData.sensor_ver;
        // Versions are replaced whenever they differ, even when the call then returns false. A
        // message whose fw_ver failed to parse resets them to 0.
        if ((new_fw_version != fw_version) || (new_sensor_version != sensor_version) || (new_wifi_version != wifi_version)) {
            fw_version = new_fw_version;
            sensor_version = new_sensor_version;
            wifi_version = new_wifi_version;

            if (isBind)
                dbHelper.updateDevice(getAddress(), name, (int) (lastUpdateTime / 1000), rssi, bGetSensorValue, temperature, humidity, co2, tvoc, pm2_5, co, hcho, lux, pm_10, o3, aqi, fw_version, sensor_version, wifi_version);

            if ((fw_version >= RELEASE_FW_VERSION) && (mqttErvData.model_id != ERV_MODEL_PURIFIER_ESUN)) {
                mErvThreshold.SetSensorMask(6);
            } else
                mErvThreshold.SetSensorMask(0);
        }

        if ((fw_version < FW_VERSION_ERV_CTRL_OVER_MQTT) || (wifi_version < WIFI_VERSION_ERV_CTRL_OVER_MQTT)) {
            return false;
        }
        maxSpeedLevel = mqttErvData.maxSpeedLevel;
        erv_model_id = mqttErvData.model_id;
        esun_ver = mqttErvData.esun_ver;
        esun_has_read = mqttErvData.esun_has_read;
        // ESUN details are copied only for a third-generation unit that was read. Otherwise the
        // fields keep their previous values while the version and read flag are replaced.
        if ((esun_ver == ESUN_VER_3RD_GEN) && esun_has_read) {
            esun_filter_status = mqttErvData.esun_filter_status;
            // Only 0 and 1 are kept as UV states, and anything else is stored as 0xFF (255).
            esun_uv_status = ((mqttErvData.esun_uv_status == 0) || (mqttErvData.esun_uv_status == 1)) ? mqttErvData.esun_uv_status : 0xFF;
            esun_air_pa = mqttErvData.esun_air_pa;
            esun_uv_hr = mqttErvData.esun_uv_hr;
            esun_filter_hr = mqttErvData.esun_filter_hr;
        }
        Log.d(TAG, "@@~ ERV MQTT Status: esun ver = " + esun_ver);
        Log.d(TAG, "@@~ ERV MQTT tatus: esun has_stauts = " + esun_has_read);
        Log.d(TAG, "@@~ ERV MQTT Status: esun uv_led = " + esun_uv_status);
        Log.d(TAG, "@@~ ERV MQTT Status: esun filter_status = " + esun_filter_status);
        Log.d(TAG, "@@~ ERV MQTT Status: esun air_pressure = " + esun_air_pa);
        Log.d(TAG, "@@~ ERV MQTT Status: esun esun_uv_hr = " + esun_uv_hr);
        Log.d(TAG, "@@~ ERV MQTT Status: esun esun_filter_hr = " + esun_filter_hr);

        // Recomputed here because erv_model_id was just replaced from the message.
        if ((fw_version >= RELEASE_FW_VERSION) && (erv_model_id != ERV_MODEL_PURIFIER_ESUN)) {
            mErvThreshold.SetSensorMask(6);
        } else
            mErvThreshold.SetSensorMask(0);

        ctrl_mode = mqttErvData.ctrl_mode;
        ctrl_power = mqttErvData.ctrl_power;
        ctrl_speed = mqttErvData.ctrl_speed;
        Log.d("@@~", "Mqtt Erv: mode" + ctrl_mode + " power:" + ctrl_power + " speed:" + ctrl_speed);
        isLock = mqttErvData.isLock;
        erv_filter_usage = mqttErvData.erv_filter_usage;

        boolean bHasErvError = false;
        boolean bHasFanHeater = false;
        mErvErrorList.clear();
        // As on the BLE path, any nonzero online value adds an ERV, while the pruning below keeps
        // only ids whose online value is exactly 1.
        for (int i = 0; i < ERV_MAX_NUM; i++) {
            if (mqttErvData.erv_online[i] != 0) {
                Erv erv = mErvMap.get(mqttErvData.erv_id[i] & 0xFF);
                if (erv == null) {
                    erv = new Erv(this, mqttErvData.erv_id[i] & 0xFF);
                    mErvMap.put(erv.getId(), erv);
                }

                erv.setMaxSpeedLevel(maxSpeedLevel);
                erv.setErrorCode(mqttErvData.erv_error[i] & ERROR_MASK);

                if ((mqttErvData.erv_error[i] & ERROR_MASK) != 0) {
                    bHasErvError = true;
                    mErvErrorList.add(erv);
                }

                erv.setStatus(mqttErvData.erv_status[i]);
                if (erv.getModel() == ERV_MODEL_HEATER_DELTA)
                    bHasFanHeater = true;
            }
        }
        //Remove erv which are offline and not in response data
        Iterator<Integer> keys = mErvMap.keySet().iterator();
        while (keys.hasNext()) {
            Integer id = keys.next();
            boolean bFound = false;
            for (int i = 0; i < ERV_MAX_NUM; i++) {
                if (((mqttErvData.erv_id[i] & 0xFF) == id) && (mqttErvData.erv_online[i] == 1)) {
                    bFound = true;
                    break;
                }
            }
            if (!bFound) {
                keys.remove();
            }
        }
        boolean update_db = false;
        // As on the BLE ERV path, a dry-contact model with no ERV online still counts as one.
        int new_erv_count = mErvMap.size();
        if ((new_erv_count == 0) && (erv_model_id == ERV_MODEL_DRYCONTACT))
            new_erv_count = 1;

        if (new_erv_count != erv_count) {
            erv_count = new_erv_count;
            update_db = true;
        }
        if (bHasFanHeater != hasFanHeater)
            hasFanHeater = bHasFanHeater;

        if (bHasErvError != hasErvError) {
            hasErvError = bHasErvError;
            update_db = true;
        }
        if (update_db) {
            // database update erv info
            if (!dbHelper.updateERV(getAddress(), erv_count, hasErvError))
                dbHelper.insertERV(getAddress(), erv_count, hasErvError);
        }
        return true;
    }

    /**
     * An inner class, so each instance holds a reference to its BleDevice. It carries one sensor's
     * history series from MQTT, and erv_data starts empty until setErvData supplies it.
     */
    public class MqttHistoryData {

        String sensor_type;
        int count;
        long timestamp;
        ArrayList<Double> data = new ArrayList<>();

        ArrayList<Double> erv_data = new ArrayList<>();

        public MqttHistoryData(String history_data) {
            try {
                JSONArray data_array;
                JSONObject json = new JSONObject(history_data);
                sensor_type = json.getString("param1");
                count = json.getInt("param2");
                // The timestamp is read as a double and truncated to long. For example, 1.5e3
                // becomes 1500.
                timestamp = (long) json.getDouble("ts");

                // Null entries are kept as null, so positions in data stay aligned with the source
                // array.
                data_array = json.getJSONArray("data");
                for (int i = 0; i < data_array.length(); i++) {
                    if (data_array.isNull(i)) {
                        data.add(null);
                    } else {
                        data.add(data_array.getDouble(i));
                    }
                }
                Log.d("@@~", "TS: " + timestamp);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getSensor() {
            return sensor_type;
        }
        public ArrayList<Double> getData() {
            return data;
        }
        public ArrayList<Double> getErvData() {
            return erv_data;
        }
        public long getTimeStamp() {
            return timestamp;
        }
        public void setErvData(ArrayList<Double> ervData) {
            erv_data = ervData;
        }
    }

    /**
     * Splits a cloud history payload into column names, plus per-row time and PWR values. The
     * lists stay row-aligned because every row adds exactly one entry, or a null, to both
     * time_list and erv_list.
     */
    public static class CloudHistoryData {
        long timeStamp;
        int count;
        JSONArray data_set = null;
        ArrayList<String> col_list = new ArrayList<>();
        ArrayList<Long> time_list = new ArrayList<>();
        ArrayList<Integer> erv_list = new ArrayList<>();

        /**
         * Both indices stay -1 when the payload has no matching column.
         */
        int		ervIdx = -1;
        int		timeIdx = -1;

        /**
         * This is the time of the last row with a readable time, not the largest time.
         */
        private long latest_time;

        public CloudHistoryData(String cldHistoryData, long requestTimeStamp) {
            try {
                JSONArray data_array;
                JSONObject json = new JSONObject(cldHistoryData);
                timeStamp = requestTimeStamp;

                count = json.getInt("count");
                JSONObject payload = json.getJSONObject("payload");
                JSONArray columns = payload.getJSONArray("columns");

                int colLen = columns.length();
                // If a name repeats, the last matching column wins.
                for (int i = 0; i < colLen; i++) {
                    String col_name = columns.getString(i);
                    col_list.add(col_name);
                    if (col_name.equals("time"))
                        timeIdx = i;
                    else if (col_name.equals("PWR"))
                        ervIdx = i;
                }

                data_set = payload.getJSONArray("data");

                int dataLen = data_set.length();
                for (int i = 0; i < dataLen; i++) {
                    data_array = data_set.getJSONArray(i);

                    // Any failure to read a cell, including an index still at -1, adds null
                    // instead of stopping the parse.
                    try {
                        long time = data_array.getLong(timeIdx);
                        time_list.add(time);
                        latest_time = time;
                    } catch (JSONException e) {
                        time_list.add(null);
                    } catch (Exception e) {
                        Log.e("@@!", "CloudHistoryData Exception", e);
                        time_list.add(null);
                    }

                    try {
                        int erv = data_array.getInt(ervIdx);
                        erv_list.add(erv);
                    } catch (JSONException e) {
                        erv_list.add(null);
                    } catch (Exception e) {
                        Log.e("@@!", "CloudHistoryData Exception", e);
                        erv_list.add(null);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONArray getData() {
            return data_set;
        }

        public ArrayList<Integer> getErvData() {
            return erv_list;
        }

        public long getRequestTimestamp() {
            return timeStamp;
        }

        public ArrayList<Long> getTimestampsData() {
            return time_list;
        }

        public long getLatestTimeStamp() {
            return latest_time;
        }

        public ArrayList<String> getCols() {
            return col_list;
        }

        /**
         * Temperature maps to two candidate column names, and an unknown type returns null.
         */
        public static String[] getColNameFromSensorType(int type) {
            switch (type) {
                case SENSOR_TYPE_CO2:
                    return new String[] {"CO2"};
                case SENSOR_TYPE_PM2_5:
                    return new String[] {"PM2p5"};
                case SENSOR_TYPE_PM10:
                    return new String[] {"PM10"};
                case SENSOR_TYPE_HUMIDITY:
                    return new String[] {"HUMI"};
                case SENSOR_TYPE_TEMPERATURE:
                    return new String[] {"NTC", "TEMP"};
                case SENSOR_TYPE_CO:
                    return new String[] {"CO"};
                case SENSOR_TYPE_HCHO:
                    return new String[] {"HCHO"};
                case SENSOR_TYPE_TVOC:
                    return new String[] {"TVOC"};
                case SENSOR_TYPE_O3:
                    return new String[] {"O3"};
                case SENSOR_TYPE_LUX:
                    return new String[] {"LUX"};

            }
            return null;
        }
    }

    /**
     * Parses one MQTT status message. sensor, device, wifi, filter_time, filter_threshold,
     * dry_contact and fw_ver are all required, and esun is optional. A failure after the sensor
     * arrays are filled leaves later fields at their defaults, such as wifi_rssi at
     * WIFI_INVALID_RSSI.
     */
    public class MqttData {
        /**
         * These are positions in the environment array. updateMqttData rejects a message whose
         * array does not reach SENSOR_ENV_IDX_LUX.
         */
        private static final int SENSOR_ENV_IDX_TEMP = 0;
        private static final int SENSOR_ENV_IDX_TEMP_HP = 1;
        private static final int SENSOR_ENV_IDX_HUMI = 2;
        private static final int SENSOR_ENV_IDX_LUX = 3;

        /**
         * These are positions in the realtime array, which must reach SENSOR_REALTIME_IDX_PM2_5
         * for the message to be accepted.
         */
        private static final int SENSOR_REALTIME_IDX_CO2 = 0;
        private static final int SENSOR_REALTIME_IDX_CO = 1;
        private static final int SENSOR_REALTIME_IDX_HCHO = 2;
        private static final int SENSOR_REALTIME_IDX_TVOC = 3;
        private static final int SENSOR_REALTIME_IDX_O3 = 4;
        private static final int SENSOR_REALTIME_IDX_PM10 = 5;
        private static final int SENSOR_REALTIME_IDX_PM2_5 = 6;

        private static final int MQTT_VERSION_MQTT_IDX = 0;
        private static final int MQTT_VERSION_WIFI_IDX = 1;
        private static final int MQTT_VERSION_BLE_IDX = 2;
        private static final int MQTT_VERSION_SENSOR_IDX = 3;
        private static final int ERR_CODE_IDX_SIZE = 8;

        int wifi_ver = 0;
        int ble_ver = 0;
        int sensor_ver = 0;

        private long timestamp;

        int aqi;
        boolean hasSensorData = false;

        ArrayList<Double> sensor_env = new ArrayList<>();
        ArrayList<Double> sensor_realtime = new ArrayList<>();

        int erv_count = 0;
        boolean erv_hasError = false;

        int wifi_rssi = WIFI_INVALID_RSSI;
        boolean dry_contact;

        int filter_time;
        int filter_threshold;

        // esun status --- start ---
        int	esun_ver; // 0: not connect, 2: 2nd ESUN,, 3: 3rd ESUN
        boolean	esun_has_read;
        int	esun_uv_status; // 1: on, 0: off
        int	esun_filter_status;
        int	esun_uv_hr; // hours
        int	esun_filter_hr; // hours
        int	esun_air_pa;
        // esun status --- end ---

        public MqttData(String message, long ts) {
            //Parse Ble status from Mqtt
            try {
                JSONObject json = new JSONObject(message);
                JSONArray data_array;

                JSONObject sensor = json.getJSONObject("sensor");
                JSONObject device = json.getJSONObject("device");
                JSONObject wifi = json.getJSONObject("wifi");
                JSONObject esun = null;
                try {
                    esun = json.getJSONObject("esun");
                } catch (JSONException e) {

                }
                // Both filter values feed the usage percentage in updateMqttData. A threshold of 0
                // leaves the stored usage unchanged.
                filter_time = json.getInt("filter_time");
                filter_threshold = json.getInt("filter_threshold");
                timestamp = ts;

                dry_contact = (json.getInt("dry_contact") == 1);

                data_array = json.getJSONArray("fw_ver");
                if (data_array != null) {
                    wifi_ver = data_array.getInt(MQTT_VERSION_WIFI_IDX);
                    ble_ver = data_array.getInt(MQTT_VERSION_BLE_IDX);
                    sensor_ver = data_array.getInt(MQTT_VERSION_SENSOR_IDX);
                }

                if (sensor != null) {
                    hasSensorData = true;
                    aqi = sensor.getInt("aqi");

                    JSONArray env = sensor.getJSONArray("environment");
                    JSONArray realtime = sensor.getJSONArray("realtime");
                    // Null entries are kept as null, so each index still names the same sensor,
                    // and a null marks that reading as missing.
                    for (int i = 0; i < env.length(); i++) {
                        if (env.isNull(i)) {
                            sensor_env.add(null);
                        } else {
                            sensor_env.add(env.getDouble(i));
                        }
                    }
                    for (int i = 0; i < realtime.length(); i++) {
                        if (realtime.isNull(i)) {
                            sensor_realtime.add(null);
                        } else  {
                            sensor_realtime.add(realtime.getDouble(i));
                        }
                    }
                }

                if (device != null) {
                    data_array = device.getJSONArray("err_code");

                    // pairs of (online, error code)
                    for (int i = 0; i < ERR_CODE_IDX_SIZE; i += 2) {
                        // err_code holds four (online, error) pairs. [1,0,1,5,0,0,0,0] gives
                        // erv_count 2 and erv_hasError true. Only an online value of exactly 1
                        // counts, and the error here is not masked.
                        if (data_array.getInt(i) == 1) {
                            erv_count += 1;
                            if (data_array.getInt(i + 1) != 0)
                                erv_hasError = true;
                        }
                    }
                }

                if (wifi != null) {
                    wifi_rssi = wifi.getInt("rssi");
                }

                if (esun != null) {
                    esun_ver = esun.getInt("version");
                    if (esun_ver == ESUN_VER_NOT_CONNECT) {
                        esun_has_read = false;
                    } else {
                        try {
                            // air_pa is offset by 10000, so 9000 becomes -1000.
                            esun_air_pa = esun.getInt("air_pa");
                            esun_air_pa -= 10000;
                            esun_uv_status = esun.getInt("uv");
                            esun_filter_status =esun.getInt("st_filter");
                            esun_uv_hr = esun.getInt("uv_hr");
                            esun_filter_hr = esun.getInt("filter_hr");
                            esun_has_read = true;
                        } catch (JSONException e) {
                            esun_has_read = false;
                        }
                    }
                } else {
                    esun_ver = ESUN_VER_NOT_SUPPORT_ESUN;
                    esun_has_read = false;
                }
            }catch(JSONException e) {
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies one MQTT status message: readings and available-sensor bits, ESUN state, model id,
     * AQI, ERV count and error, filter usage and Wi-Fi state. It returns false when the message is
     * incomplete or when newer data arrived after the last UI reload.
     */
    public synchronized boolean updateMqttData(String message) {
        long ts = System.currentTimeMillis();
        mqttData = new MqttData(message, ts);

        // A message missing a required key, or with short sensor arrays, is dropped whole before
        // anything is taken from it.
        if (mqttData.sensor_env.size() <= MqttData.SENSOR_ENV_IDX_LUX
                || mqttData.sensor_realtime.size() <= MqttData.SENSOR_REALTIME_IDX_PM2_5) {
            return false;
        }

        // Versions are overwritten on every parsed message, even one rejected below.
        fw_version = mqttData.ble_ver;
        wifi_version = mqttData.wifi_ver;
        sensor_version = mqttData.sensor_ver;

        // Once a message is applied, lastUpdateTime moves past uiReloadTime, so later messages are
        // ignored until updateReloadTime is called again. For example, reload 1000 and last update
        // 900 apply; the update time becomes 1200, and the next message is dropped.
        if (lastUpdateTime > uiReloadTime) {
            return false;
        }

        Double value;

        //---------- Temperatre & Humidity start-----
        value = mqttData.sensor_env.get(MqttData.SENSOR_ENV_IDX_TEMP_HP);
        Log.d(TAG, "@@~ MQTT data");
        // The unboxed value is compared as a number. The second temperature slot is preferred, the
        // first is the fallback, and -45 counts as no reading in both.
        if ((value != null) && (value != -45)) {
            setTemperature(value.floatValue());
            addAvailableSensor(AVAILABLE_SENSOR_TEMP_HD);
        } else {
            value = mqttData.sensor_env.get(MqttData.SENSOR_ENV_IDX_TEMP);
            removeAvailableSensor(AVAILABLE_SENSOR_TEMP_HD);
            if ((value != null) && (value != -45)) {
                setTemperature(value.floatValue());
                addAvailableSensor(AVAILABLE_SENSOR_TEMP);
            } else {
                // Firmware at FW_VERSION_AVAILABLE_SENSOR or later clears the bit for a missing
                // reading. Older firmware only logs it, so the bit keeps its earlier value.
                if (fw_version >= FW_VERSION_AVAILABLE_SENSOR)
                    removeAvailableSensor(AVAILABLE_SENSOR_TEMP);
                else
                    Log.e(TAG, "!!!!MQTT No Temperatore data");
            }
        }


        value = mqttData.sensor_env.get(MqttData.SENSOR_ENV_IDX_HUMI);
        if (value != null) {
            setHumidity(value.floatValue());
            addAvailableSensor(AVAILABLE_SENSOR_HUMIDITY);

        }
        else {
            if (fw_version >= FW_VERSION_AVAILABLE_SENSOR)
                removeAvailableSensor(AVAILABLE_SENSOR_HUMIDITY);
            else
                Log.e(TAG, "!!!!MQTT No Humidity data");
        }
        //---------- Temperatre & Humidity end-----

        value = mqttData.sensor_env.get(MqttData.SENSOR_ENV_IDX_LUX);
        // For lux, CO, HCHO, TVOC and O3, a missing value clears the bit only if the hardware mask
        // says the sensor is fitted.
        if (value != null) {
            setLux(value.intValue());
            addAvailableSensor(AVAILABLE_SENSOR_LUX);
        } else {
            if (hasSensor(SENSOR_TYPE_LUX)) {
                if (fw_version >= FW_VERSION_AVAILABLE_SENSOR)
                    removeAvailableSensor(AVAILABLE_SENSOR_LUX);
                else
                    Log.d(TAG, "!!!!MQTT No Lux data");

            }
        }

        value = mqttData.sensor_realtime.get(MqttData.SENSOR_REALTIME_IDX_CO2);
        if (value != null) {
            setCo2(value.intValue());
            addAvailableSensor(AVAILABLE_SENSOR_CO2);
        } else{
            if (fw_version >= FW_VERSION_AVAILABLE_SENSOR)
                removeAvailableSensor(AVAILABLE_SENSOR_CO2);
            else
                Log.e(TAG, "!!!!MQTT No CO2 data");
        }

        value = mqttData.sensor_realtime.get(MqttData.SENSOR_REALTIME_IDX_CO);
        if (value != null) {
            setCo(value.intValue());
            addAvailableSensor(AVAILABLE_SENSOR_CO);
        }
        else {
            if (hasSensor(SENSOR_TYPE_CO)) {
                if (fw_version >= FW_VERSION_AVAILABLE_SENSOR)
                    removeAvailableSensor(AVAILABLE_SENSOR_CO);
                else
                    Log.e(TAG, "!!!!MQTT No CO data");
            }
        }

        value = mqttData.sensor_realtime.get(MqttData.SENSOR_REALTIME_IDX_HCHO);
        if (value != null) {
            // HCHO, TVOC and O3 arrive scaled by 1000. A raw 80 becomes 0.08.
            setHcho(value.floatValue() / 1000F);
            addAvailableSensor(AVAILABLE_SENSOR_HCHO);
        }
        else {
            if (hasSensor(SENSOR_TYPE_HCHO)) {
                if (fw_version >= FW_VERSION_AVAILABLE_SENSOR)
                    removeAvailableSensor(AVAILABLE_SENSOR_HCHO);
                else
                    Log.e(TAG, "!!!!MQTT No HCHO data");
            }
        }

        value = mqttData.sensor_realtime.get(MqttData.SENSOR_REALTIME_IDX_TVOC);
        if (value != null) {
            setTvoc(value.floatValue() / 1000F);
            addAvailableSensor(AVAILABLE_SENSOR_TVOC);
        }
        else {
            if (hasSensor(SENSOR_TYPE_TVOC)) {
                if (fw_version >= FW_VERSION_AVAILABLE_SENSOR)
                    removeAvailableSensor(AVAILABLE_SENSOR_TVOC);
                else
                    Log.e(TAG, "!!!!MQTT No TVOC data");
            }
        }


        value = mqttData.sensor_realtime.get(MqttData.SENSOR_REALTIME_IDX_O3);
        if (value != null) {
            setO3(value.floatValue() / 1000F);
            addAvailableSensor(AVAILABLE_SENSOR_O3);
        }
        else {
            if (hasSensor(SENSOR_TYPE_O3)) {
                if (fw_version >= FW_VERSION_AVAILABLE_SENSOR)
                    removeAvailableSensor(AVAILABLE_SENSOR_O3);
                else
                    Log.e(TAG, "!!!!MQTT No O3 data");
            }
        }

        value = mqttData.sensor_realtime.get(MqttData.SENSOR_REALTIME_IDX_PM10);
        if (value != null) {
            setPm10(value.intValue());
            addAvailableSensor(AVAILABLE_SENSOR_PM10);
        }
        else {
            if (fw_version >= FW_VERSION_AVAILABLE_SENSOR)
                removeAvailableSensor(AVAILABLE_SENSOR_PM10);
            else
                Log.e(TAG, "!!!!MQTT No PM10 data");
        }

        value = mqttData.sensor_realtime.get(MqttData.SENSOR_REALTIME_IDX_PM2_5);
        if (value != null) {
            setPm2_5(value.intValue());
            addAvailableSensor(AVAILABLE_SENSOR_PM2_5);
        }
        else {
            if (fw_version >= FW_VERSION_AVAILABLE_SENSOR)
                removeAvailableSensor(AVAILABLE_SENSOR_PM2_5);
            else
                Log.e(TAG, "!!!!MQTT No PM2_5 data");
        }


        // The ESUN version and read flag are always replaced, while the detailed fields change
        // only for a third-generation unit that was read.
        esun_ver = mqttData.esun_ver;
        esun_has_read = mqttData.esun_has_read;
        if ((esun_ver == ESUN_VER_3RD_GEN) && esun_has_read) {
            esun_filter_status = mqttData.esun_filter_status;
            esun_uv_status = ((mqttData.esun_uv_status == 0)  || (mqttData.esun_uv_status == 1))? mqttData.esun_uv_status : 0xFF;
            esun_air_pa = mqttData.esun_air_pa;
            esun_uv_hr = mqttData.esun_uv_hr;
            esun_filter_hr = mqttData.esun_filter_hr;
        }
        Log.d(TAG, "@@~ MQTT Status: esun ver = " + esun_ver);
        Log.d(TAG, "@@~ MQTT tatus: esun has_stauts = " + esun_has_read);
        Log.d(TAG, "@@~ MQTT Status: esun uv_led = " + esun_uv_status);
        Log.d(TAG, "@@~ MQTT Status: esun filter_status = " + esun_filter_status);
        Log.d(TAG, "@@~ MQTT Status: esun air_pressure = " + esun_air_pa);
        Log.d(TAG, "@@~ MQTT Status: esun esun_uv_hr = " + esun_uv_hr);
        Log.d(TAG, "@@~ MQTT Status: esun esun_filter_hr = " + esun_filter_hr);

        // Check if it's ESUN or not. It could affect ERV Model ID
        if ((esun_ver == ESUN_VER_2ND_GEN) || (esun_ver == ESUN_VER_3RD_GEN)) {
            // Any connected ESUN makes the model the ESUN purifier. A disconnect resets that model
            // to unknown only when ERVs or a dry contact are present. A not-supported version
            // leaves the model as it was.
            erv_model_id = ERV_MODEL_PURIFIER_ESUN;
        } else if (esun_ver == ESUN_VER_NOT_CONNECT) {
            if ((erv_model_id == ERV_MODEL_PURIFIER_ESUN) && (mqttData.erv_count > 0 || mqttData.dry_contact)) {
                //There are ERV devices and Esun is disconnect, so Model ID needs to be unknown
                erv_model_id = ERV_MODEL_UNKNOWN;
            }
        }

        // Computed after the model fix-up above, so a connected ESUN clears the threshold mask.
        if ((fw_version >= RELEASE_FW_VERSION) && (erv_model_id != ERV_MODEL_PURIFIER_ESUN)) {
            mErvThreshold.SetSensorMask(6);
        } else
            mErvThreshold.SetSensorMask(0);


        aqi = mqttData.aqi;

        // This row is written before lastUpdateTime is refreshed at the end, so it stores the
        // previous update time.
        if (isBind)
            dbHelper.updateDevice(getAddress(), name, (int) (lastUpdateTime / 1000), rssi, bGetSensorValue, temperature, humidity, co2, tvoc, pm2_5, co, hcho, lux, pm_10, o3, aqi, fw_version, sensor_version, wifi_version);

        boolean updateDb  = false;
        // As on the BLE paths, a dry contact with no ERV online counts as one ERV.
        int new_erv_count = mqttData.erv_count;
        if ((new_erv_count == 0) && mqttData.dry_contact)
            new_erv_count += 1;


        if (erv_count != new_erv_count) {
            erv_count = new_erv_count;
            updateDb  = true;
        }

        if (hasErvError != mqttData.erv_hasError) {
            hasErvError = mqttData.erv_hasError;
            updateDb  = true;
        }

        //filter usage >= 100%, filter error
        if (mqttData.filter_threshold != 0)
        {
            // Usage is a whole percentage. Time 250 with threshold 500 gives 50, and any time at
            // or above the threshold gives 100.
            if (mqttData.filter_threshold > mqttData.filter_time)
                erv_filter_usage = (mqttData.filter_time * 100) / mqttData.filter_threshold;
            else
                erv_filter_usage = 100;
        }

        // Receiving MQTT data implies that both Wi-Fi and MQTT are up. The SSID and security type
        // are cleared because this message does not carry them.
        if ((mqttData.wifi_rssi != wifi_status_rssi) || !wifi_status_conn || !wifi_status_mqtt_conn) {
            wifi_status_conn = true;
            wifi_status_mqtt_conn = true;
            wifi_status_rssi = mqttData.wifi_rssi;
            wifi_status_sec_type = WIFI_SEC_TYPE_INVALID;
            wifi_status_ssid = null;
        }

        if (updateDb) {
            // database update erv info
            if (!dbHelper.updateERV(getAddress(), erv_count, hasErvError))
                dbHelper.insertERV(getAddress(), erv_count, hasErvError);
        }
        // The readings count as fresh from here on, which also blocks the next message until the
        // UI reload time moves forward.
        lastUpdateTime = System.currentTimeMillis();
        bGetSensorValue = true;

        return true;
    }

    /**
     * These threshold getters return 0 until setErvThreshold has read values from the device.
     * hasGetErvThreshold tells whether that has happened.
     */
    public int getErvThreshold_CO2() {
        return mErvThreshold.co2;
    }

    public int getErvThreshold_PM2P5() {
        return mErvThreshold.pm2p5;
    }

    public int getErvThreshold_PM10() {
        return mErvThreshold.pm10;
    }

    public int getErvThreshold_Mask() {
        return mErvThreshold.sensor_mask;
    }

    public boolean hasGetErvThreshold() {
        return mErvThreshold.hasGetThreshold;
    }

    /**
     * Clears only the read flag. The stored values and the mask stay as they were.
     */
    public void resetErvThreshold() {
        mErvThreshold.hasGetThreshold = false;
    }

    /**
     * Every callback receives the device, and most receive the raw result byte. The handlers run
     * while this device's lock is held.
     */
    public interface OnStatusUpdate {
        void onSensorStatusUpdate(BleDevice bleDevice);
        void onDeviceInfoUpdate(BleDevice bleDevice);
        void onErvStatusUpdate(BleDevice bleDevice);

        void onErvThresholdRequestResponse(BleDevice bleDevice, byte result);
        void onErvCmdResponse(BleDevice bleDevice, byte result);
        void onLightRequestResponse(BleDevice bleDevice, byte result);
        void onBaudRateResetResponse(BleDevice bleDevice, byte result);

        void onErvFilterResetResponse(BleDevice bleDevice, byte result);
        void onControlModeResponse(BleDevice bleDevice, byte result, byte mode);
        void onTempDegreeUnitResponse(BleDevice bleDevice, byte result, byte mode);
        void onWifiDfuResponse(BleDevice bleDevice, byte result);
        void onMqttBrokerResponse(BleDevice bleDevice, byte result, short port, String url, boolean flat_mode);
        void onCalibrationResponse(BleDevice bleDevice, byte result, short cal_co2, short cal_temp, short temp_delta);
        void onBindCmdResponse(BleDevice bleDevice, byte result);
        void onWifiSetupResponse(BleDevice bleDevice, byte result);
        void onWifiStatusCmdResponse(BleDevice bleDevice);
    }
}
