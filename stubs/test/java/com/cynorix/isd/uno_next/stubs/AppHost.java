package com.cynorix.isd.uno_next.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.MainActivity;
import com.cynorix.isd.uno_next.MqttService;
import com.cynorix.isd.uno_next.R;

import io.moquette.broker.Server;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowProcess;

/**
 * Stand-in for the Android host under Robolectric, for the tests and the start: it grants the
 * runtime permissions, turns Bluetooth on, runs an MQTT broker (Moquette) on a loopback port that
 * the app's broker setting points at, and creates the app's bound services as Android would when
 * an activity binds them (Robolectric itself hands a bound activity no service).
 */
public final class AppHost {
    /** The broker's port, kept in a system property so that every Robolectric sandbox shares one broker. */
    private static final String BROKER_PORT = "uno.broker.port";
    /** The app's last pid, in a system property for the same reason. */
    private static final String LAST_PID = "uno.last.pid";

    public static BleDeviceService bleService;
    public static MqttService mqttService;

    private AppHost() {
    }

    /** tcp://127.0.0.1:port of the broker on this machine, started on first use. */
    public static synchronized String brokerUri() {
        String port = System.getProperty(BROKER_PORT);
        if (port == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = String.valueOf(socket.getLocalPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Properties config = new Properties();
            config.setProperty("host", "127.0.0.1");
            config.setProperty("port", port);
            config.setProperty("websocket_port", "disabled");
            config.setProperty("allow_anonymous", "true");
            config.setProperty("persistence_enabled", "false");
            try {
                new Server().startServer(config);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(BROKER_PORT, port);
        }
        return "tcp://127.0.0.1:" + port;
    }

    /** Prepares the host and the app's services; the intro counts as seen unless showIntro. */
    public static void start(boolean showIntro) {
        // Each start is a new process of the app, with its own pid (set before the permissions,
        // which are granted per pid) and so its own MQTT client id (MqttHelper): the last test's
        // client, which Android would have ended, would otherwise stay on the broker under the
        // same id, and the two would push each other off.
        if (mqttService != null) mqttService.onDestroy();
        int pid = Integer.getInteger(LAST_PID, 1000) + 1;
        System.setProperty(LAST_PID, String.valueOf(pid));
        ShadowProcess.setPid(pid);
        Application app = RuntimeEnvironment.getApplication();
        // A screen draws a frame every 16 ms; Robolectric's default would run frames back to back.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("UNOnext_mqtt_server", brokerUri())
                .putBoolean("UNOnext_intro", !showIntro).commit();

        bleService = Robolectric.setupService(BleDeviceService.class);
        mqttService = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BleDeviceService.class),
                new ComponentName(app, BleDeviceService.class), bleService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MqttService.class),
                new ComponentName(app, MqttService.class), mqttService.onBind(null));
    }

    /** Starts the launcher as Android does, and lets its first scan run for the given time. */
    public static ActivityController<MainActivity> launch(long scanMillis) {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        idle(scanMillis);
        return launcher;
    }

    /**
     * Taps the view with the given id in the launcher's row for the device (the row itself for
     * View.NO_ID) and starts the activity that the tap asked for, as Android would.
     */
    public static <T extends Activity> ActivityController<T> tapRow(MainActivity launcher, String address, int viewId, Class<T> expected) {
        Intent intent = tapRow(launcher, address, viewId);
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
            return null;
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        idle(3000);
        return controller;
    }

    /** Taps as above and returns the Intent that the tap started, or null when it started none. */
    public static Intent tapRow(MainActivity launcher, String address, int viewId) {
        RecyclerView list = layOut(launcher.findViewById(R.id.list));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int position = list.getChildAdapterPosition(row);
            if (bleService.getDevices().get(position).getAddress().equals(address)) {
                (viewId == View.NO_ID ? row : row.findViewById(viewId)).performClick();
                idle(100);
                return shadowOf(launcher).getNextStartedActivity();
            }
        }
        throw new IllegalStateException("no row for " + address);
    }

    /** Lays the list out on a 1080x4000 screen, so that its rows exist. */
    public static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The text of the TextView with that id in parent. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs what the main looper has due within the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
