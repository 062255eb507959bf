package com.cynorix.isd.uno_next.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the UNO sensor hardware, which cannot be had here, played through Robolectric's
 * Bluetooth shadows. It advertises as ISD_IAQ (DfuTarg in boot mode), accepts the app's GATT
 * connection, offers the Nordic UART service and answers every request code the app writes
 * (BleDeviceService) from its own public state below, as the app's parsers (ble/BleDevice) read
 * it: reply code = request code + 1, byte 1 = the request's msg id, little-endian, one
 * notification per reply, posted to the main looper so the app's write returns first. Call
 * advertise() after the adapter is enabled; idle the main looper to let replies arrive.
 */
public class UnoDevice {
    public static final UUID NUS_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NUS_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NUS_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    /** Boot (DFU) mode: advertises as DfuTarg, accepts a connection, offers no UART service. */
    public final boolean bootMode;
    public int rssi = -60;

    // Readings, as the sensor status reports them.
    public float temperature = 24.5f;   // °C
    public float humidity = 55.1f;      // %
    public int co2 = 812, pm10 = 20, pm2_5 = 12, aqi = 50, lux = 300, co = 1;
    public float tvoc = 0.12f, hcho = 0.02f, o3 = 0.01f;  // ppm
    public boolean ready = true;
    /** Available-sensor mask of the sensor status (BleDevice.AVAILABLE_SENSOR_*). */
    public int availableSensors = 0x07FD;

    // Device info.
    public String model = "UNO-NEXT";
    public String serial = "UNO000000001";  // 12 alphanumerics
    /** Sensor mask of the device info: 1 temp/humidity, 2 PM, 4 CO2, 8 lux, 16 TVOC, 32 HCHO, 64 CO, 128 O3. */
    public int sensorMask = 0xFF;
    public int firmwareVersion = 526, wifiFirmwareVersion = 270, sensorFirmwareVersion = 4397;
    public byte[] wifiMac = {0x24, 0x0A, (byte) 0xC4, 0x12, 0x34, 0x56};

    // ERV units (4 slots) and the controller state shared by them.
    public boolean[] ervOnline = {true, false, false, false};
    public int[] ervIds = {1, 0, 0, 0};
    public int[] ervErrors = {0, 0, 0, 0};
    public int ervModel = 1;           // BleDevice.ERV_MODEL_*
    public int ervMode = 1;            // 0 turbo, 1 manual, 2 smart, 3 remote
    public boolean ervPower = true;
    public int ervSpeed = 1, ervMaxSpeed = 3;
    public boolean ervLock = false;
    public int ervFilterUsage = 30;    // %

    // Settings.
    public int thresholdCo2 = 1000, thresholdPm10 = 75, thresholdPm2_5 = 35;
    /** Light bits (0x6800 = IAQ 0x4000, display 0x2000, LED 0x0800): the ones it has and the ones on. */
    public int lightDefault = 0x6800, lightStatus = 0x6800;
    public boolean tempUnitF = false;
    public boolean controlMode = false;
    /** Calibration: CO2 offset in ppm, temperature delta in 0.01 °C (the reading is the sensor minus it). */
    public int co2Offset = 0, temperatureDelta = 0;

    // Binding.
    public boolean bound = false;
    /** When set, a bind request is refused at once (0xFF). */
    public boolean failBind = false;

    // Wi-Fi: the access points it can see, ssid -> password (null = open network).
    public final Map<String, String> wifiApsInRange = new HashMap<>();
    public boolean wifiConnected = false;
    public String wifiSsid, wifiPassword;  // as last set up
    public int wifiSecurity = 0;           // 1 open, 2 WPA-PSK
    public int wifiRssi = -55;
    public boolean mqttConnected = true;   // reported only while on Wi-Fi

    // MQTT broker.
    public static final String DEFAULT_BROKER_URL = "mqtt.example";
    public static final int DEFAULT_BROKER_PORT = 1883;
    public String brokerUrl = DEFAULT_BROKER_URL, brokerUser = "", brokerPassword = "";
    public int brokerPort = DEFAULT_BROKER_PORT;
    public boolean brokerFlat = false;

    // Sensor firmware update over the UART service.
    public final ByteArrayOutputStream sensorDfuData = new ByteArrayOutputStream();
    public int sensorDfuTotal = 0;
    public boolean sensorDfuDone = false;

    /** Request codes received, in order. */
    public final List<Integer> requests = new ArrayList<>();

    private boolean answering = true;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Link> links = new ArrayList<>();
    private final ByteArrayOutputStream wifiSetup = new ByteArrayOutputStream();
    private Link bindLink;
    private byte bindMsgId;
    private BluetoothDevice device;
    private ScanResult scanResult;

    public UnoDevice(String address) {
        this(address, false);
    }

    public UnoDevice(String address, boolean bootMode) {
        this.address = address;
        this.bootMode = bootMode;
    }

    public String name() {
        return bootMode ? "DfuTarg" : "ISD_IAQ";
    }

    public BluetoothDevice device() {
        return device;
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Starts advertising (and answering): later scans find it, and so does any scan running now. */
    public UnoDevice advertise() {
        answering = true;
        BluetoothAdapter adapter = adapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name());
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        unlist();
        byte[] name = name().getBytes(StandardCharsets.US_ASCII);
        ByteBuffer adv = le(3 + 2 + name.length);
        adv.put(new byte[]{2, 0x01, 0x06});                       // flags: LE general discoverable
        adv.put((byte) (name.length + 1)).put((byte) 0x09).put(name); // complete local name
        scanResult = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(scanResult);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            List<ScanFilter> filters = scan.scanFilters();
            if (callback != null && (filters == null || filters.isEmpty()
                    || filters.stream().anyMatch(f -> f.matches(scanResult)))) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult);
            }
        }
        return this;
    }

    /** Goes out of range: no longer advertised, links dropped, nothing answered. */
    public void disappear() {
        answering = false;
        unlist();
        for (Link link : new ArrayList<>(links)) {
            ShadowBluetoothGatt gatt = shadowOf(link.gatt);
            if (gatt.isConnected()) gatt.notifyDisconnection(address);
        }
        links.clear();
    }

    /** Takes its advertisement out of the scanner's results. */
    private void unlist() {
        if (scanResult == null) return;
        Set<ScanResult> results = ReflectionHelpers.getField(
                shadowOf(adapter().getBluetoothLeScanner()), "scanResults");
        results.remove(scanResult);
        scanResult = null;
    }

    /** false: stays in range but accepts no connection and answers no request ("no signal"). */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The user presses the bind button: answers the pending bind request with 1 "bound". */
    public boolean pressBindButton() {
        if (bindLink == null) return false;
        bound = true;
        send(bindLink, reply(6, bindMsgId, 3).put((byte) 1));
        bindLink = null;
        return true;
    }

    /** Runs inside the app's connectGatt. */
    private void accept(BluetoothGatt gatt) {
        if (!answering) return;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        shadow.setRssi(rssi);
        if (!bootMode) {
            BluetoothGattService service = new BluetoothGattService(NUS_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(NUS_RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            link.tx = new BluetoothGattCharacteristic(NUS_TX,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            link.tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rx);
            service.addCharacteristic(link.tx);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(link.tx);
        }
        links.removeIf(l -> shadowOf(l.gatt).isClosed());
        links.add(link);
        main.post(() -> {
            if (answering && !shadow.isClosed()) shadow.notifyConnection(address);
        });
    }

    /** One GATT link: wraps the app's callback to see its writes and to notify it. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        BluetoothGattCharacteristic tx;
        boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (NUS_RX.equals(c.getUuid()) && c.getValue() != null) handle(this, c.getValue().clone());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid()))
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    /** Posts one notification on the link's TX characteristic, as the stack would deliver it. */
    private void send(Link link, ByteBuffer reply) {
        byte[] value = reply.array();
        main.post(() -> {
            ShadowBluetoothGatt shadow = shadowOf(link.gatt);
            if (!answering || !link.notifying || shadow.isClosed() || !shadow.isConnected()) return;
            link.tx.setValue(value);
            link.app.onCharacteristicChanged(link.gatt, link.tx, value);
        });
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A reply buffer of the given total length, its code and msg id already in place. */
    private static ByteBuffer reply(int requestCode, byte msgId, int length) {
        return le(length).put((byte) (requestCode + 1)).put(msgId);
    }

    private static short scaled(float v, int scale) {
        return (short) Math.round(v * scale);
    }

    private static byte[] text(String s, int size) {
        byte[] out = new byte[size];
        if (s != null) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(b, 0, out, 0, Math.min(b.length, size));
        }
        return out;
    }

    private static String string(ByteBuffer in, int length) {
        byte[] b = new byte[length];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** ERV control (BLE request 4, MQTT ctl_erv): mode 0 turbo, 1 manual, 2 smart; false = refused. */
    boolean controlErv(int mode, boolean power, int speed) {
        boolean ok = !ervLock && mode <= 2;
        if (ok) {
            ervMode = mode;
            if (mode == 0) {
                ervPower = true;
                ervSpeed = ervMaxSpeed;
            } else if (mode == 1) {
                ervPower = power;
                ervSpeed = power ? Math.max(1, Math.min(speed, ervMaxSpeed)) : 0;
            } else {
                ervPower = true;
                if (ervSpeed == 0) ervSpeed = 1;
            }
        }
        return ok;
    }

    int ervUnitStatus() {
        return (ervPower ? 1 : 0) | (ervSpeed & 0xF) << 8 | (ervModel & 0xF) << 12;
    }

    private void handle(Link link, byte[] request) {
        if (!answering || request.length < 2) return;
        int code = request[0] & 0xFF;
        byte id = request[1];
        requests.add(code);
        ByteBuffer in = le(request.length).put(request);
        in.position(2);
        ByteBuffer out;
        switch (code) {
            case 0: // sensor status, the 51-byte layout (up to the available-sensor and light words)
                out = reply(code, id, 51)
                        .putShort((short) (Math.round(temperature * 100) + 4500))
                        .putShort(scaled(humidity, 100)).putShort((short) co2)
                        .putShort((short) pm10).putShort((short) pm2_5).putShort((short) aqi)
                        .putShort(scaled(tvoc, 1000)).putShort(scaled(hcho, 1000))
                        .putShort(scaled(o3, 1000)).putShort((short) lux).putShort((short) co)
                        .putShort((short) 0);
                for (int i = 0; i < 4; i++) out.put((byte) (ervOnline[i] ? 1 : 0));
                for (int i = 0; i < 4; i++) out.putShort((short) ervErrors[i]);
                out.put((byte) (ready ? 1 : 0)).put((byte) (ervLock ? 1 : 0)).put((byte) ervModel)
                        .put((byte) ervFilterUsage).put((byte) (wifiConnected ? 1 : 0))
                        .put((byte) (wifiConnected ? wifiRssi : 0))
                        .put((byte) (wifiConnected && mqttConnected ? 1 : 0))
                        .putShort((short) availableSensors).putShort((short) lightDefault)
                        .putShort((short) lightStatus);
                break;
            case 2: // ERV status, 32 bytes
                out = reply(code, id, 32);
                for (int i = 0; i < 4; i++) out.put((byte) (ervOnline[i] ? 1 : 0));
                for (int i = 0; i < 4; i++) out.put((byte) ervIds[i]);
                out.put((byte) ervMaxSpeed).put((byte) ervMode).put((byte) (ervPower ? 1 : 0))
                        .put((byte) ervSpeed);
                for (int i = 0; i < 4; i++) out.putShort((short) ervErrors[i]).putShort((short) ervUnitStatus());
                out.put((byte) (ervLock ? 1 : 0)).put((byte) ervFilterUsage);
                break;
            case 4: { // ERV control: mode u16, power, speed
                int mode = in.getShort() & 0xFFFF;
                boolean power = in.get() != 0;
                int speed = in.get();
                out = reply(code, id, 3).put((byte) (controlErv(mode, power, speed) ? 0 : 1));
                break;
            }
            case 6: // bind: wait for the button, or refuse
                if (failBind) {
                    out = reply(code, id, 3).put((byte) 0xFF);
                } else {
                    bindLink = link;
                    bindMsgId = id;
                    out = reply(code, id, 3).put((byte) 0);
                }
                break;
            case 8: { // sensor DFU packet: total u32, state, length, data
                int total = in.getInt();
                int state = in.get();
                int length = in.get() & 0xFF;
                if (state == 0 || sensorDfuDone) {
                    sensorDfuData.reset();
                    sensorDfuDone = false;
                }
                sensorDfuTotal = total;
                sensorDfuData.write(request, 8, Math.min(length, request.length - 8));
                if (state == 2) sensorDfuDone = true;
                boolean ok = state != 2 || sensorDfuData.size() == total;
                out = reply(code, id, 3).put((byte) (ok ? 0 : 1));
                break;
            }
            case 10: // bind cancel, no reply
                bindLink = null;
                return;
            case 11: { // Wi-Fi setup chunk: total u16, type, length, chunk
                int total = in.getShort() & 0xFFFF;
                int type = in.get();
                int length = in.get() & 0xFF;
                if (type == 0) wifiSetup.reset();
                wifiSetup.write(request, 6, Math.min(length, request.length - 6));
                if (wifiSetup.size() >= total) joinWifi(le(total).put(wifiSetup.toByteArray(), 0, total));
                out = reply(code, id, 3).put((byte) 0);
                break;
            }
            case 13: // Wi-Fi status, 38 bytes
                out = reply(code, id, 38);
                if (wifiConnected) {
                    out.put((byte) 1).put((byte) wifiRssi).put((byte) wifiSecurity)
                            .put(text(wifiSsid, 32)).put((byte) (mqttConnected ? 1 : 0));
                }
                break;
            case 15: // device info, 46 bytes
                out = reply(code, id, 46).put(text(model, 18)).put(text(serial, 12)).put((byte) 0)
                        .put((byte) sensorMask).putShort((short) firmwareVersion)
                        .putShort((short) wifiFirmwareVersion).putShort((short) sensorFirmwareVersion)
                        .put(wifiMac, 0, 6);
                break;
            case 17: { // ERV thresholds: mask (1 CO2, 2 PM10, 4 PM2.5; 0 = read), co2, pm10, pm2.5
                int mask = in.get();
                int c = in.getShort() & 0xFFFF, p10 = in.getShort() & 0xFFFF, p25 = in.getShort() & 0xFFFF;
                if ((mask & 1) != 0) thresholdCo2 = c;
                if ((mask & 2) != 0) thresholdPm10 = p10;
                if ((mask & 4) != 0) thresholdPm2_5 = p25;
                out = reply(code, id, 9).put((byte) 0).putShort((short) thresholdCo2)
                        .putShort((short) thresholdPm10).putShort((short) thresholdPm2_5);
                break;
            }
            case 19: { // light: mask u16, value u16 (mask 0 = read)
                int mask = in.getShort() & 0xFFFF;
                int value = in.getShort() & 0xFFFF;
                lightStatus = (lightStatus & ~mask) | (value & mask & lightDefault);
                out = reply(code, id, 7).put((byte) 0).putShort((short) lightDefault)
                        .putShort((short) lightStatus);
                break;
            }
            case 21: { // calibration: req u16 (bit 1 CO2, bit 2 temperature, 4 reset temp), co2, temp raw
                int req = in.getShort();
                int targetCo2 = in.getShort() & 0xFFFF;
                int targetTemp = in.getShort() & 0xFFFF;  // °C * 100 + 4500
                if ((req & 1) != 0) {
                    co2Offset += targetCo2 - co2;
                    co2 = targetCo2;
                }
                if ((req & 2) != 0) {
                    int raw = Math.round(temperature * 100) + 4500;
                    temperatureDelta += raw - targetTemp;
                    temperature = (targetTemp - 4500) / 100f;
                }
                if (req == 4) {
                    temperature += temperatureDelta / 100f;
                    temperatureDelta = 0;
                }
                out = reply(code, id, 9).put((byte) 0).putShort((short) co2)
                        .putShort((short) (Math.round(temperature * 100) + 4500))
                        .putShort((short) temperatureDelta);
                break;
            }
            case 23: { // MQTT broker: type 0 get, 1 set nested, 2 reset, 3 set flat
                int type = in.get();
                if (type == 1 || type == 3) {
                    int urlLength = in.getShort() & 0xFFFF;
                    brokerPort = in.getShort() & 0xFFFF;
                    int userLength = in.get() & 0xFF, passwordLength = in.get() & 0xFF;
                    brokerUrl = string(in, urlLength);
                    brokerUser = string(in, userLength);
                    brokerPassword = string(in, passwordLength);
                    brokerFlat = type == 3;
                } else if (type == 2) {
                    brokerUrl = DEFAULT_BROKER_URL;
                    brokerPort = DEFAULT_BROKER_PORT;
                    brokerUser = "";
                    brokerPassword = "";
                    brokerFlat = false;
                }
                out = reply(code, id, 70).put((byte) 0).putShort((short) brokerPort)
                        .put(text(brokerUrl, 64)).put((byte) (brokerFlat ? 1 : 0));
                break;
            }
            case 25: // baud-rate reset
                out = reply(code, id, 3).put((byte) 0);
                break;
            case 27: // Wi-Fi firmware update: 3 = no Wi-Fi connection
                out = reply(code, id, 3).put((byte) (wifiConnected ? 0 : 3));
                break;
            case 29: { // control mode: type 0 get / 1 set, value
                int type = in.get();
                int value = in.get();
                if (type == 1) controlMode = value == 1;
                out = reply(code, id, 4).put((byte) 0).put((byte) (controlMode ? 1 : 0));
                break;
            }
            case 31: // ERV filter reset
                ervFilterUsage = 0;
                out = reply(code, id, 3).put((byte) 0);
                break;
            case 33: { // temperature unit: type 0 get / 1 set, unit 0 C / 1 F; 2 = sensor can't
                int type = in.get();
                int unit = in.get();
                int result = 0;
                if (type == 1) {
                    if (sensorFirmwareVersion < 4397) result = 2;
                    else tempUnitF = unit == 1;
                }
                out = reply(code, id, 4).put((byte) result).put((byte) (tempUnitF ? 1 : 0));
                break;
            }
            default:
                return;
        }
        send(link, out);
    }

    /** Wi-Fi setting payload: security, ssid length, password length u16, ssid, password. */
    private void joinWifi(ByteBuffer payload) {
        payload.rewind();
        wifiSecurity = payload.get();
        int ssidLength = payload.get() & 0xFF;
        int passwordLength = payload.getShort() & 0xFFFF;
        wifiSsid = string(payload, ssidLength);
        String password = string(payload, passwordLength);
        wifiPassword = wifiSecurity == 1 ? null : password;
        wifiConnected = wifiApsInRange.containsKey(wifiSsid)
                && Objects.equals(wifiApsInRange.get(wifiSsid), wifiPassword);
    }
}
