package com.cynorix.isd.uno_next.stubs;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the UNO device's MQTT side (its Wi-Fi module on the cloud broker), played from the
 * state of the same UnoDevice: a paho client on AppHost.brokerUri(). While the device is on Wi-Fi
 * with MQTT up it publishes, when told to, its readings on unonextw/<sn>/nextData (the form
 * BleDevice.updateMqttData parses; each publish is recorded in its history) and its ERV state on
 * unonextw/<sn>/ERVData (BleDevice.MqttErvData), and answers unonextw/<sn>/actionRequest on
 * unonextw/<sn>/actionResponse/<clientId>: req_erv with ERVData; ctl_erv by applying
 * [mode, power, speed] to the ERV state, replying {"api":"reply","msg_id":N,"ret":R} and
 * publishing ERVData; "data" with the last param2 recorded values of sensor param1
 * ({"api":"data","param1":…,"param2":n,"ts":…,"data":[…]}, BleDevice.MqttHistoryData). Values travel in the device's MQTT units (HCHO, TVOC, O3 x 1000).
 * close() it at the end of a test: the broker outlives the test.
 */
public class UnoDeviceMqtt implements MqttCallback {
    public final UnoDevice uno;
    /** Readings published on nextData, oldest first, by history name (MqttService.getMqttParamFromSensorType). */
    public final List<Map<String, Object>> history = new CopyOnWriteArrayList<>();
    private final String topic;
    /** Asynchronous: a publish that waited inside messageArrived would block paho's callback thread. */
    private final MqttAsyncClient client;

    public UnoDeviceMqtt(UnoDevice uno) throws MqttException {
        this.uno = uno;
        topic = "unonextw/" + uno.serial + "/";
        client = new MqttAsyncClient(AppHost.brokerUri(), MqttAsyncClient.generateClientId(), new MemoryPersistence());
        client.setCallback(this);
        client.connect().waitForCompletion();
        client.subscribe(topic + "actionRequest", 1).waitForCompletion();
    }

    private boolean online() {
        return uno.wifiConnected && uno.mqttConnected;
    }

    /** The value if the sensor status would report the sensor (UnoDevice.availableSensors bit), else JSON null. */
    private Object has(int bit, Object value) {
        return (uno.availableSensors & bit) != 0 ? value : JSONObject.NULL;
    }

    private JSONArray versions() {
        return new JSONArray().put(1).put(uno.wifiFirmwareVersion).put(uno.firmwareVersion).put(uno.sensorFirmwareVersion);
    }

    public void publish(String to, JSONObject message) throws MqttException {
        client.publish(to, message.toString().getBytes(StandardCharsets.UTF_8), 0, false);
    }

    /** Publishes the current readings on nextData, as the device does periodically, and records them. */
    public void publishReadings() throws Exception {
        if (!online()) return;
        Map<String, Object> r = new HashMap<>();
        r.put("temp", has(0x001, uno.temperature));
        r.put("humi", has(0x004, uno.humidity));
        r.put("co2", has(0x008, uno.co2));
        r.put("pm10", has(0x010, uno.pm10));
        r.put("pm2p5", has(0x020, uno.pm2_5));
        r.put("tvoc", has(0x040, Math.round(uno.tvoc * 1000)));
        r.put("hcho", has(0x080, Math.round(uno.hcho * 1000)));
        r.put("o3", has(0x100, Math.round(uno.o3 * 1000)));
        r.put("co", has(0x200, uno.co));
        history.add(r);
        JSONArray ervs = new JSONArray();
        for (int i = 0; i < 4; i++) ervs.put(uno.ervOnline[i] ? 1 : 0).put(uno.ervErrors[i]);
        JSONObject sensor = new JSONObject().put("aqi", uno.aqi)
                .put("environment", new JSONArray().put(r.get("temp")).put(has(0x002, uno.temperature))
                        .put(r.get("humi")).put(has(0x400, uno.lux)))
                .put("realtime", new JSONArray().put(r.get("co2")).put(r.get("co")).put(r.get("hcho"))
                        .put(r.get("tvoc")).put(r.get("o3")).put(r.get("pm10")).put(r.get("pm2p5")));
        publish(topic + "nextData", new JSONObject().put("sensor", sensor)
                .put("device", new JSONObject().put("err_code", ervs))
                .put("wifi", new JSONObject().put("rssi", uno.wifiRssi))
                .put("filter_time", uno.ervFilterUsage).put("filter_threshold", 100)
                .put("dry_contact", 0).put("fw_ver", versions()));
    }

    /** Publishes the ERV state on ERVData. */
    public void publishErv() throws Exception {
        if (!online()) return;
        JSONArray online = new JSONArray(), ids = new JSONArray(), err = new JSONArray(), status = new JSONArray();
        for (int i = 0; i < 4; i++) {
            online.put(uno.ervOnline[i] ? 1 : 0);
            ids.put(uno.ervIds[i]);
            err.put(uno.ervErrors[i]);
            status.put(uno.ervUnitStatus());
        }
        publish(topic + "ERVData", new JSONObject().put("fw_ver", versions()).put("model_id", uno.ervModel)
                .put("max_sp_lvl", uno.ervMaxSpeed).put("ctl_mode", uno.ervMode).put("ctl_sp", uno.ervSpeed)
                .put("ctl_pwr", uno.ervPower ? 1 : 0).put("is_lock", uno.ervLock ? 1 : 0)
                .put("tmp_filter_usage", uno.ervFilterUsage)
                .put("online", online).put("ids", ids).put("err", err).put("status", status));
    }

    @Override
    public void messageArrived(String from, MqttMessage message) throws Exception {
        if (!online()) return;
        JSONObject request = new JSONObject(message.toString());
        String reply = topic + "actionResponse/" + request.getString("clientId");
        String param1 = request.getString("param1");
        if ("data".equals(request.getString("api"))) {
            int n = Math.min(request.getInt("param2"), history.size());
            JSONArray data = new JSONArray();
            for (Map<String, Object> r : history.subList(history.size() - n, history.size()))
                data.put(r.getOrDefault(param1, JSONObject.NULL));
            publish(reply, new JSONObject().put("api", "data").put("param1", param1).put("param2", n)
                    .put("ts", System.currentTimeMillis() / 1000).put("data", data));
        } else if ("ctl_erv".equals(param1)) {
            JSONArray p = request.getJSONArray("param2");
            boolean ok = uno.controlErv(p.getInt(0), p.getInt(1) != 0, p.getInt(2));
            publish(reply, new JSONObject().put("api", "reply").put("msg_id", request.getInt("msg_id")).put("ret", ok ? 0 : 1));
            publishErv();
        } else if ("req_erv".equals(param1)) {
            publishErv();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    public void close() throws MqttException {
        client.disconnect().waitForCompletion();
        client.close();
    }
}
