/*
 * Robolectric tests of the device screens when data flows over MQTT through the local broker that
 * AppHost runs. Setup marks a simulated device as Wi-Fi connected, advertises it and gives it an
 * MQTT side. It then launches the list after a 5 s scan and binds the device, so every test begins
 * with a bound device in the launcher. Broker round trips run on real network threads, so until
 * alternates real sleeps with main-looper time until a condition holds, and assertions come after
 * it. DeviceActivity views are looked up inside the fragment shown in its fragment_container.
 */
package com.cynorix.isd.uno_next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.stubs.AppHost;
import com.cynorix.isd.uno_next.stubs.UnoDevice;
import com.cynorix.isd.uno_next.stubs.UnoDeviceMqtt;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    private static final String ADDR = "C0:00:00:00:00:22";
    private UnoDevice uno;
    private UnoDeviceMqtt mqtt;
    private ActivityController<MainActivity> launcher;

    @Before
    public void setUp() throws Exception {
        AppHost.start(false);
        uno = new UnoDevice(ADDR);
        // Marked as Wi-Fi connected before it is advertised or given its MQTT side.
        uno.wifiConnected = true;
        uno.advertise();
        mqtt = new UnoDeviceMqtt(uno);
        launcher = AppHost.launch(5000);
        AppHost.bleService.getDevicesByAddress(ADDR).setBindAndAddDb();
    }

    @After
    public void tearDown() throws Exception {
        // Null if setUp failed before creating it. Closing ends this device's connection to the
        // broker, which AppHost keeps running across tests.
        if (mqtt != null) mqtt.close();
    }

    private DeviceActivity open(int viewId) {
        return AppHost.tapRow(launcher.get(), ADDR, viewId, DeviceActivity.class).get();
    }

    private static View view(DeviceActivity a, int id) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(id);
    }

    private static View row(RecyclerView list, int id) {
        View row = AppHost.layOut(list).getChildAt(0);
        // NO_ID returns the first row itself, so a test can tap the whole row.
        return id == View.NO_ID ? row : row.findViewById(id);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Runs the app, the broker's round trips included, until done holds (at most 5 s). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms give the 5 s limit. Sleeping lets broker threads deliver, and idling
        // lets the main looper handle what arrived. A timeout does not fail here; the assertion
        // that follows reports it.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppHost.idle(50);
        }
    }

    /** Out of BLE range, readings the device publishes over MQTT show on the sensor page and in the launcher's list; a message without its sensor block is dropped. */
    @Test
    public void showsMqttReadings() throws Exception {
        // The device leaves BLE range, so anything the page shows must have come over MQTT.
        uno.disappear();
        DeviceActivity a = open(View.NO_ID);
        // First sends a nextData message whose device object is empty. It must be dropped rather
        // than shown before the real readings arrive.
        mqtt.publish("unonextw/" + uno.serial + "/nextData", new JSONObject().put("device", new JSONObject()));
        uno.co2 = 1350;
        uno.aqi = 150;
        mqtt.publishReadings();
        // Waits until the first sensor row shows the CO2 reading just published, with its ppm
        // suffix.
        until(() -> text(row((RecyclerView) view(a, R.id.list), R.id.sensor_value)).equals("1350ppm"));
        assertEquals("1350ppm", text(row((RecyclerView) view(a, R.id.list), R.id.sensor_value)));
        // An AQI of 150 must map to the unhealthy label.
        assertEquals(a.getString(R.string.unhealthy), text(view(a, R.id.iaq_text)));
        // The launcher's list is read after a pause and resume, and it must show the MQTT reading
        // as well.
        launcher.pause().resume();
        assertEquals("1350", text(row(launcher.get().findViewById(R.id.list), R.id.text_co2)));
    }

    /** A sensor tap asks the device for its history over MQTT and plots it; a tap on the chart shows the value in the marker. */
    @Test
    public void plotsHistory() throws Exception {
        // Publishes three readings in turn; the chart must later show them in this order.
        for (int co2 : new int[]{700, 900, 1100}) {
            uno.co2 = co2;
            mqtt.publishReadings();
        }
        DeviceActivity a = open(View.NO_ID);
        // Tapping the first sensor row asks for its history. The 500 ms idle lets the tap's work
        // start before the wait on the broker.
        row((RecyclerView) view(a, R.id.list), View.NO_ID).performClick();
        AppHost.idle(500);
        LineChart chart = (LineChart) view(a, R.id.line_chart);
        until(() -> chart.getData() != null);
        assertEquals(Arrays.asList(700f, 900f, 1100f), chart.getData().getDataSets().get(0).getValues()
                .stream().map(Entry::getY).collect(Collectors.toList()));
        // The chart has no size in the test, so it is laid out 1000 by 500 by hand. A touch at x
        // 990 is nearest the right-most point, the last entry.
        chart.layout(0, 0, 1000, 500);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 990, 250, 0));
        // The marker must show 1100, the y of the entry the touch picked.
        assertEquals("1100", text(((View) chart.getMarker()).findViewById(R.id.sensor_data)));
    }

    /** Out of BLE range, the ERV page shows the device's MQTT data and a mode goes out and comes back over MQTT. */
    @Test
    public void controlsErvOverMqtt() throws Exception {
        uno.disappear();
        // A usage of 40 should show as 100 - 40 = 60% filter life.
        uno.ervFilterUsage = 40;
        DeviceActivity a = open(R.id.erv_btn);
        // The dialog view is visible while the page waits on the device and is hidden once its
        // data arrives.
        View dialog = view(a, R.id.dialog);
        until(() -> dialog.getVisibility() == View.GONE);
        assertEquals("60%", text(view(a, R.id.filter_life_value)));
        // Tapping turbo shows the dialog at once, and it hides again only after the reply has come
        // back over MQTT.
        view(a, R.id.turbo_background).performClick();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        until(() -> dialog.getVisibility() == View.GONE);
        assertEquals(0, uno.ervMode);
        assertEquals(View.GONE, dialog.getVisibility());
        assertFalse(uno.requests.contains(4));
    }
}
