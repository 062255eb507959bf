/*
 * Keeps an MQTT connection open for the app and carries device data between the broker and UI
 * listeners, keyed by each device's serial number. Public methods record devices and, while the
 * client is connected, subscribe to per-serial topics. A successful connect clears all
 * subscriptions and resubscribes from the recorded state, so devices added while offline are
 * picked up then. Incoming messages are matched by topic, parsed by BleDevice and reported through
 * MqttServiceListener callbacks. One ERV device and one history device are tracked at a time, and
 * ERV data is re-requested on a Handler timer; the service lock guards those fields and the
 * listener list.
 */
package com.cynorix.isd.uno_next;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.cynorix.isd.uno_next.ble.BleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttService extends Service {
    private final IBinder mBinder = new MqttServiceBinder();
    private static final String TAG = MqttService.class.toString();

    // Concurrent: the MQTT client's thread reads and removes entries outside the service lock.
    private final Map<String, BleDevice> mDevicesInRange = new ConcurrentHashMap<>();

    /**
     * Built in onCreate. Its mqttAsyncClient is also used directly here for publishing, for the
     * client id and for connection checks.
     */
    private MqttHelper mMqttHelper;

    /**
     * Milliseconds to wait before a reconnect attempt after a lost connection or a failed connect.
     */
    private static final int RECONNECT_DELAY = 5000;
    /**
     * Bound to the looper of the thread that ran onCreate, so both runnables run there and not on
     * the MQTT client thread.
     */
    private Handler mHandler;

    /**
     * Single reconnect task. Callers remove it before posting it, so at most one attempt is
     * pending.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "reconnectRunnable");
            mMqttHelper.connect();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * START_STICKY asks the system to recreate the service if it is killed; the MQTT setup happens
     * in onCreate, not here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service onStartCommand");
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Service onCreate");
        mHandler = new Handler(Looper.myLooper());

        // The callback handles incoming traffic and connection loss; the action listener handles
        // the result of each connect attempt.
        mMqttHelper = new MqttHelper(this, new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                // We should reconnect here
                Log.e(TAG, "connection Lost", cause);
                // Removing first keeps a burst of losses from stacking up several reconnect
                // attempts.
                mHandler.removeCallbacks(reconnectRunnable);
                mHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Log.d(TAG, topic);
                // First route is per-device sensor data; the captured group is the serial, used as
                // the key into mDevicesInRange.
                Pattern p = Pattern.compile("unonextw/([a-zA-fZ0-9]*)/nextData");
                Matcher matcher = p.matcher(topic);
                if (matcher.matches()) {
                    String sn = matcher.group(1);
                    BleDevice device = mDevicesInRange.get(sn);
                    if (device != null) {
                        // A device that is no longer bound stops its own stream: the topic is
                        // dropped and the entry removed, so later messages on it are not
                        // processed.
                        if (!device.isBind()) {
                            mMqttHelper.unsubscribeTopic(topic);
                            mDevicesInRange.remove(sn);
                        } else {
                            // updateMqttData reports whether the payload changed anything, and
                            // listeners are told only then.
                            boolean update = device.updateMqttData(message.toString());
                            if (update) {
                                updateDeviceNotify(device);
                            }
                        }
                    } else {
                        // Data for a serial that is not in range is unsubscribed, so the broker
                        // stops sending it.
                        mMqttHelper.unsubscribeTopic(topic);
                    }
                    return;
                }

                // Second route is ERV data, accepted only for the serial of the current ERV
                // device.
                Pattern erv_p = Pattern.compile("unonextw/([a-zA-Z0-9]*)/ERVData");
                Matcher erv_matcher = erv_p.matcher(topic);
                if (erv_matcher.matches()) {
                    String sn = erv_matcher.group(1);
                    BleDevice device;
                    boolean needCheckErvData = false;
                    // The decision reads mErvBleDevice under the lock; the notification comes
                    // after the block and takes the lock again inside updateErvDataNotify.
                    synchronized (MqttService.this) {
                        device = mErvBleDevice;
                        if (device == null || sn == null || !sn.equals(device.getSn())) {
                            mMqttHelper.unsubscribeTopic(topic);
                        } else {
                            if (!device.isBind()) {
                                mMqttHelper.unsubscribeTopic(topic);
                            } else {
                                needCheckErvData = true;
                            }
                        }
                    }
                    if (needCheckErvData) {
                        updateErvDataNotify(device, message.toString());
                    }
                    return;
                }

                // Third route is replies addressed to this client, since the topic ends with its
                // own client id.
                Pattern p_his = Pattern.compile("unonextw/([a-zA-Z0-9]*)/actionResponse/" + mMqttHelper.mqttAsyncClient.getClientId());
                Matcher matcher_his = p_his.matcher(topic);
                if (matcher_his.matches()) {
                    String sn = matcher_his.group(1);
                    // A reply can come from an in-range device or, failing that, from the ERV
                    // device with the same serial.
                    BleDevice device = mDevicesInRange.get(sn);
                    if (device == null) {
                        synchronized (MqttService.this) {
                            if (mErvBleDevice != null && sn != null && sn.equals(mErvBleDevice.getSn())) {
                                device = mErvBleDevice;
                            }
                        }
                    }
                    if (device != null) {
                        if (!device.isBind()) {
                            mMqttHelper.unsubscribeTopic(topic);
                            // Clears the history device only if it is this same object; otherwise
                            // only the topic is dropped.
                            removeHistoryBleDevice(device);
                        } else {
                            // A payload that is not JSON is handled as one without an api.
                            JSONObject json = null;
                            String api;
                            try {
                                json = new JSONObject(message.toString());
                                api = json.getString("api");
                            } catch (JSONException e) {
                                api = null;
                                Log.e(TAG, "no api in actionResponse: " + message.toString());
                            }
                            // When api is "reply", the payload parsed, so json is non-null here. A
                            // missing msg_id or ret is logged and no listener is called.
                            if ("reply".equals(api)) {
                                try {
                                    int msg_id = json.getInt("msg_id");
                                    int ret = json.getInt("ret");
                                    Log.d(TAG, "reply msgId= " + msg_id + " ret=" + ret);
                                    updateDeviceReply(device, msg_id, ret);
                                } catch (JSONException e) {
                                    Log.e(TAG, "no msg_id and ret in reply" + message.toString());
                                }
                            } else {
                                // Any other api, including none, is treated as history data; a
                                // null result from the device means there is nothing to report.
                                BleDevice.MqttHistoryData mqttHistoryData = device.updateMqttHistoryData(message.toString());
                                if (mqttHistoryData != null) {
                                    updateDeviceHistoryNotify(device, mqttHistoryData);
                                }
                            }
                        }
                    } else {
                        mMqttHelper.unsubscribeTopic(topic);
                    }
                    return;
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.d(TAG, "deliveryComplete");
            }
        }, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                // Holds the service lock so the resubscription sees a consistent set of devices
                // while the public methods wait.
                synchronized (MqttService.this) {
                    Log.d(TAG, "connection Success");
                    mHandler.removeCallbacks(reconnectRunnable);
                    int count = mDevicesInRange.size();
                    // Clears every subscription under the prefix first, so only devices still
                    // recorded and bound are resubscribed below.
                    mMqttHelper.unsubscribeTopic("unonextw/#");
                    // With nothing recorded, the connection stays up with no subscriptions.
                    if (count == 0 && mErvBleDevice == null) {
                        return;
                    }

                    ArrayList<String> topicArray = new ArrayList<String>();
                    for (Map.Entry<String, BleDevice> entry : mDevicesInRange.entrySet()) {
                        BleDevice device = entry.getValue();
                        String key = entry.getKey();
                        if (device != null && device.isBind()) {
                            topicArray.add("unonextw/" + key + "/nextData");
                        }
                    }
                    // The history device needs only its reply topic; the ERV device gets its two
                    // topics in a separate subscribe below.
                    if (mHistoryBleDevice != null && mHistoryBleDevice.isBind()) {
                        String sn = mHistoryBleDevice.getSn();
                        if (sn != null) {
                            String topic = "unonextw/" + sn + "/actionResponse/" + mMqttHelper.mqttAsyncClient.getClientId();
                            topicArray.add(topic);
                        }
                    }

                    int size = topicArray.size();
                    if (size > 0) {
                        String[] topicList = new String[size];
                        topicList = topicArray.toArray(topicList);
                        mMqttHelper.subscribeToTopic(topicList);
                    }

                    // A bound ERV device gets its data and reply topics plus an immediate data
                    // request, as setErvBleDevice does.
                    if (mErvBleDevice != null && mErvBleDevice.isBind()) {
                        String sn = mErvBleDevice.getSn();
                        if (sn != null) {
                            String[] topic = new String[2];
                            topic[0] = "unonextw/" + sn + "/ERVData";
                            topic[1] = "unonextw/" + sn + "/actionResponse/" + mMqttHelper.mqttAsyncClient.getClientId();
                            mMqttHelper.subscribeToTopic(topic);
                        }

                        long current = System.currentTimeMillis();
                        String request = "{\"api\":\"devcmd\", \"clientId\":\"" + mMqttHelper.mqttAsyncClient.getClientId() +
                                "\", \"param1\":\"req_erv\", \"param2\":" + NOTIFY_COUNT + "}";
                        byte[] payload = request.getBytes();
                        try {
                            mMqttHelper.mqttAsyncClient.publish("unonextw/" + sn + "/actionRequest", payload, 1, false, null, null);
                            // As in setErvBleDevice, the periodic re-request follows a successful
                            // publish.
                            mHandler.removeCallbacks(ervDataReqRunnable);
                            mHandler.postDelayed(ervDataReqRunnable, SEND_ERV_REQ_TIMER);
                        } catch (MqttException e) {
                            e.printStackTrace();
                            Log.e(TAG, "request ERV Data publish: " + request, e);
                        }
                        // The time is recorded even if the publish threw, so setErvBleDevice waits
                        // ERV_REQ_DELAY before it tries again.
                        lastERVDataReqTime = current;
                    }
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                // Failed connects are retried on the same 5000 ms schedule as lost connections.
                Log.d(TAG, "connection Fail");
                mHandler.removeCallbacks(reconnectRunnable);
                mHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
            }
        });
    }

    /**
     * Local binder: in-process clients get the service object directly through getService.
     */
    public class MqttServiceBinder extends Binder {
        MqttService getService() {
            return MqttService.this;
        }
    }

    /**
     * Callbacks run on the MQTT client thread while the service lock is held, so a listener that
     * blocks stalls message handling and every synchronized method.
     */
    public interface MqttServiceListener {
        public void deviceUpdate(BleDevice ble_device);

        public void deviceActionReply(BleDevice ble_device, int msgId, int result);

        public void deviceUpdateHistory(BleDevice ble_device, BleDevice.MqttHistoryData mqttHistoryData);

        /**
         * Receives the raw ERVData payload unparsed, unlike the other callbacks.
         */
        public void deviceUpdateErvData(BleDevice ble_device, String mqttMsg);
    }

    /**
     * Guarded by the service lock; it is only touched in synchronized methods.
     */
    private List<MqttServiceListener> listeners = new ArrayList<>();

    /**
     * Null and already registered listeners are ignored, so each listener is called at most once
     * per event.
     */
    public synchronized void addListener(MqttServiceListener listener) {
        if (listener == null)
            return;
        if (listeners.contains(listener))
            return;
        listeners.add(listener);
    }

    public synchronized void removeListener(MqttServiceListener listener) {
        if (listener == null)
            return;
        listeners.remove(listener);
    }

    /**
     * Listeners are called in registration order. Other threads cannot change the list during the
     * loop, because adding and removing need the same lock.
     */
    private synchronized void updateDeviceNotify(BleDevice device) {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            MqttServiceListener listener = listeners.get(i);
            listener.deviceUpdate(device);
        }
    }

    private synchronized void updateDeviceHistoryNotify(BleDevice device, BleDevice.MqttHistoryData mqttHistoryData) {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            MqttServiceListener listener = listeners.get(i);
            listener.deviceUpdateHistory(device, mqttHistoryData);
        }
    }

    private synchronized void updateDeviceReply(BleDevice device, int msgId, int result) {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            MqttServiceListener listener = listeners.get(i);
            listener.deviceActionReply(device, msgId, result);
        }
    }

    private synchronized void updateErvDataNotify(BleDevice device, String mqttMsg) {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            MqttServiceListener listener = listeners.get(i);
            listener.deviceUpdateErvData(device, mqttMsg);
        }
    }

    /**
     * Keyed by serial, so a new device with a serial already present replaces the old entry. When
     * offline, the subscription is left to the next successful connect.
     */
    public synchronized void addDevices(BleDevice bleDevice) {
        String sn = bleDevice.getSn();
        if (sn == null || sn.equals("")) {
            return;
        }
        mDevicesInRange.put(sn, bleDevice);
        if (mMqttHelper.mqttAsyncClient.isConnected()) {
            String[] topic = new String[1];
            topic[0] = "unonextw/" + sn + "/nextData";
            mMqttHelper.subscribeToTopic(topic);
        }
    }

    /**
     * Current ERV and history devices, matched by identity in the remove methods and by serial in
     * messageArrived.
     */
    private BleDevice mErvBleDevice;
    private BleDevice mHistoryBleDevice;

    /**
     * Last id handed out by getMsgId; it starts at 0, so the first id is 1.
     */
    private int msgId = 0;
    /**
     * Time in ms of the last req_erv publish attempt, or -1 when there has been none since the ERV
     * device was cleared.
     */
    private long lastERVDataReqTime = -1;
    /**
     * Re-runs setErvBleDevice with the same device. No resubscribe happens, and because the last
     * request is far older than ERV_REQ_DELAY it publishes again and posts itself for the next
     * round.
     */
    private Runnable ervDataReqRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (MqttService.this) {
                if (mErvBleDevice != null) {
                    Log.d(TAG, "ervDataReqRunnable");
                    MqttService.this.setErvBleDevice(mErvBleDevice);
                }
            }
        }
    };

    /**
     * getMsgId yields ids in 1..65535; -1 marks a request that was not sent.
     */
    static int MSG_ID_INVALID = -1;
    static int MIN_MSG_ID = 1;
    static int MAX_MSG_ID = 65535;
    private static long ERV_REQ_DELAY = 5000; // 5 seconds
    private static int NOTIFY_COUNT = 30;
    /**
     * (30 - 1) * 10000 = 290000 ms, so req_erv is repeated about every 290 seconds while an ERV
     * device is set.
     */
    private static int SEND_ERV_REQ_TIMER = (NOTIFY_COUNT - 1) * 10000;

    /**
     * Wraps after the top: 65534 becomes 65535, then 65535 + 1 = 65536 exceeds MAX_MSG_ID and
     * becomes 1.
     */
    private synchronized int getMsgId() {
        if (++msgId > MAX_MSG_ID) {
            msgId = MIN_MSG_ID;
        }
        return msgId;
    }

    public static String getMqttParamForErv() {
        return "erv_pwr";
    }

    /**
     * Maps a BleDevice sensor type to the param1 name used in history requests; unknown types give
     * null, and requestHistory then sends nothing.
     */
    public static String getMqttParamFromSensorType(int sensor_type) {
        switch (sensor_type) {
            case BleDevice.SENSOR_TYPE_CO2:
                return "co2";
            case BleDevice.SENSOR_TYPE_PM2_5:
                return "pm2p5";
            case BleDevice.SENSOR_TYPE_PM10:
                return "pm10";
            case BleDevice.SENSOR_TYPE_HUMIDITY:
                return "humi";
            case BleDevice.SENSOR_TYPE_TEMPERATURE:
                return "temp";
            case BleDevice.SENSOR_TYPE_CO:
                return "co";
            case BleDevice.SENSOR_TYPE_HCHO:
                return "hcho";
            case BleDevice.SENSOR_TYPE_TVOC:
                return "tvoc";
            case BleDevice.SENSOR_TYPE_O3:
                return "o3";
            default:
                break;
        }
        return null;
    }

    /**
     * Acts only when given the current ERV object. Cancelling the timer and resetting
     * lastERVDataReqTime makes the next setErvBleDevice publish at once. Only the ERVData topic is
     * dropped here; the reply topic stays subscribed.
     */
    public synchronized void removeErvBleDevice(BleDevice bleDevice) {
        if (bleDevice == mErvBleDevice) {
            mHandler.removeCallbacks(ervDataReqRunnable);
            mErvBleDevice = null;
            lastERVDataReqTime = -1;
            String sn = bleDevice.getSn();
            if (sn == null || sn.equals("")) {
                return;
            }
            if (mMqttHelper.mqttAsyncClient.isConnected()) {
                String topic = "unonextw/" + sn + "/ERVData";
                mMqttHelper.unsubscribeTopic(topic);
            }
        }
    }

    /**
     * Returns the msg_id put in the command, so a caller can match it against deviceActionReply.
     * Returns MSG_ID_INVALID for an empty serial, for a device other than the current ERV device,
     * or when publish throws. Connection state is not checked first.
     */
    public synchronized int sendErvCtrlReq(BleDevice bleDevice, int mode, int power, int speed) {
        String sn = bleDevice.getSn();
        if (sn == null || sn.equals("")) {
            return MSG_ID_INVALID;
        }
        if (mErvBleDevice != bleDevice) {
            return MSG_ID_INVALID;
        }
        // The id is taken before publishing, so a failed send still uses one up.
        int id = getMsgId();
        String ervCmd = "{\"api\":\"devcmd\", " +
                "\"clientId\":\"" + mMqttHelper.mqttAsyncClient.getClientId() + "\", " +
                "\"msg_id\":" + id + "," +
                "\"param1\":\"ctl_erv\", " +
                "\"param2\":[" + mode + ", " + power + ", " + speed + "]}";
        byte[] cmd_payload = ervCmd.getBytes();
        try {
            // Published with QoS 1 and not retained, like every request in this class.
            mMqttHelper.mqttAsyncClient.publish("unonextw/" + sn + "/actionRequest", cmd_payload, 1, false, null, null);
            Log.d(TAG, "send ERV Control over MQTT: msg=" + msgId);
            Log.d(TAG, "MQTT: " + ervCmd);
        } catch (MqttException e) {
            e.printStackTrace();
            id = MSG_ID_INVALID;
            Log.e(TAG, "send ERV Ctrl request publish: " + ervCmd, e);
        }
        return id;
    }

    /**
     * Stores the device even when offline, so onSuccess can subscribe and request later. The
     * comparisons with mErvBleDevice below see the previous device, because the field is replaced
     * only at the end.
     */
    public synchronized void setErvBleDevice(BleDevice bleDevice) {
        String sn = bleDevice.getSn();
        if (sn == null || sn.equals("")) {
            return;
        }
        // A different serial first releases the old device, which cancels its timer and resets
        // lastERVDataReqTime to -1.
        if (mErvBleDevice != null && !sn.equals(mErvBleDevice.getSn())) {
            removeErvBleDevice(mErvBleDevice);
        }
        if (mMqttHelper.mqttAsyncClient.isConnected()) {
            if (bleDevice != mErvBleDevice) {
                String[] topic = new String[2];
                topic[0] = "unonextw/" + sn + "/ERVData";
                topic[1] = "unonextw/" + sn + "/actionResponse/" + mMqttHelper.mqttAsyncClient.getClientId();
                mMqttHelper.subscribeToTopic(topic);
            }
            long current = System.currentTimeMillis();
            // Publishes for a new device, for the first request, or when the last one is more than
            // ERV_REQ_DELAY old. With the last request at 10000 ms: at 14000 ms, 10000 < 9000 is
            // false and nothing is sent; at 16000 ms, 10000 < 11000 is true and the request goes
            // out.
            if (bleDevice != mErvBleDevice || lastERVDataReqTime < 0 || lastERVDataReqTime < current - ERV_REQ_DELAY) {
                String request = "{\"api\":\"devcmd\", \"clientId\":\"" + mMqttHelper.mqttAsyncClient.getClientId() +
                        "\", \"param1\":\"req_erv\", \"param2\":" + NOTIFY_COUNT + "}";
                byte[] payload = request.getBytes();
                try {
                    mMqttHelper.mqttAsyncClient.publish("unonextw/" + sn + "/actionRequest", payload, 1, false, null, null);
                    // The re-request timer is restarted only after a successful publish; a failure
                    // leaves any earlier pending timer as it was.
                    mHandler.removeCallbacks(ervDataReqRunnable);
                    mHandler.postDelayed(ervDataReqRunnable, SEND_ERV_REQ_TIMER);
                } catch (MqttException e) {
                    e.printStackTrace();
                    Log.e(TAG, "request ERV Data publish: " + request, e);
                }
                lastERVDataReqTime = current;
            }
        }
        mErvBleDevice = bleDevice;
    }

    /**
     * Matches by identity, as removeErvBleDevice does; an empty serial clears the field without
     * touching subscriptions.
     */
    public synchronized void removeHistoryBleDevice(BleDevice bleDevice) {
        if (bleDevice == mHistoryBleDevice) {
            mHistoryBleDevice = null;
            String sn = bleDevice.getSn();
            if (sn == null || sn.equals("")) {
                return;
            }
            if (mMqttHelper.mqttAsyncClient.isConnected()) {
                String topic = "unonextw/" + sn + "/actionResponse/" + mMqttHelper.mqttAsyncClient.getClientId();
                mMqttHelper.unsubscribeTopic(topic);
            }
        }
    }

    /**
     * Subscribes to the reply topic again even when the device is unchanged. When offline,
     * onSuccess subscribes it on the next connect if the device is bound.
     */
    public synchronized void setHistoryBleDevice(BleDevice bleDevice) {
        String sn = bleDevice.getSn();
        if (sn == null || sn.equals("")) {
            return;
        }
        if (mHistoryBleDevice != null && !sn.equals(mHistoryBleDevice.getSn())) {
            removeHistoryBleDevice(mHistoryBleDevice);
        }
        if (mMqttHelper.mqttAsyncClient.isConnected()) {
            String[] topic = new String[1];
            topic[0] = "unonextw/" + sn + "/actionResponse/" + mMqttHelper.mqttAsyncClient.getClientId();
            mMqttHelper.subscribeToTopic(topic);
        }
        mHistoryBleDevice = bleDevice;
    }

    /**
     * Nothing is sent while disconnected or for an unknown sensor type. The reply topic is
     * subscribed before publishing, and the answer is delivered only if its serial is in range or
     * belongs to the ERV device.
     */
    public synchronized void requestHistory(BleDevice bleDevice, int sensor_type, int ask_records) {
        String sn = bleDevice.getSn();
        if (sn == null || sn.equals("")) {
            return;
        }
        String sensor = getMqttParamFromSensorType(sensor_type);
        if (sensor == null) {
            return;
        }
        if (mMqttHelper.mqttAsyncClient.isConnected()) {
            String[] topic = new String[1];
            topic[0] = "unonextw/" + sn + "/actionResponse/" + mMqttHelper.mqttAsyncClient.getClientId();
            mMqttHelper.subscribeToTopic(topic);

            String request = "{\"api\":\"data\", \"clientId\":\"" + mMqttHelper.mqttAsyncClient.getClientId() +
                    "\", \"param1\":\"" + sensor + "\", \"param2\":" + ask_records + "}";
            byte[] payload = request.getBytes();
            try {
                mMqttHelper.mqttAsyncClient.publish("unonextw/" + sn + "/actionRequest", payload, 1, false, null, null);
            } catch (MqttException e) {
                e.printStackTrace();
                Log.e(TAG, "requestHistory publish: " + request, e);
            }
        }
    }

    /**
     * Unlike addDevices, only a null serial is rejected. Both the data and reply topics are
     * dropped, but only if the serial was recorded and the client is connected.
     */
    public synchronized void removeDevices(BleDevice bleDevice) {
        String sn = bleDevice.getSn();
        if (sn == null) {
            return;
        }
        BleDevice device = mDevicesInRange.remove(sn);
        if (device != null && mMqttHelper.mqttAsyncClient.isConnected()) {
            mMqttHelper.unsubscribeTopic("unonextw/" + sn + "/nextData");
            mMqttHelper.unsubscribeTopic("unonextw/" + sn + "/actionResponse/" + mMqttHelper.mqttAsyncClient.getClientId());
        }
    }

    /**
     * The wildcard unsubscribe also drops the ERV and history topics. mErvBleDevice and
     * mHistoryBleDevice stay set, and they are resubscribed on the next successful connect if
     * bound.
     */
    public synchronized void removeDeviceAll() {
        mDevicesInRange.clear();
        if (mMqttHelper.mqttAsyncClient.isConnected()) {
            mMqttHelper.unsubscribeTopic("unonextw/#");
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service onDestroy");
        mMqttHelper.disconnect();
        // Cancels any pending reconnect and ERV re-request, so neither runs after the service is
        // gone.
        mHandler.removeCallbacks(reconnectRunnable);
        mHandler.removeCallbacks(ervDataReqRunnable);
        super.onDestroy();
    }
}
