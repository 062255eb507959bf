package com.cynorix.isd.uno_next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cynorix.isd.uno_next.adapter.DeviceSpinnerAdapter;
import com.cynorix.isd.uno_next.stubs.AppHost;
import com.cynorix.isd.uno_next.stubs.UnoDevice;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
    private static final String ADDR = "C0:00:00:00:00:07";
    private UnoDevice uno;
    private MainActivity launcher;
    private ActivityController<DeviceActivity> device;

    @Before
    public void setUp() {
        AppHost.start(false);
        uno = new UnoDevice(ADDR).advertise();
        launcher = AppHost.launch(5000).get();
    }

    /** Taps the device's row (or the view viewId in it): this build's launcher opens it in engineering mode, which binds it. */
    private DeviceActivity open(int viewId) {
        device = AppHost.tapRow(launcher, ADDR, viewId, DeviceActivity.class);
        return device.get();
    }

    private static Fragment page(DeviceActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View view(DeviceActivity a, int id) {
        return page(a).getView().findViewById(id);
    }

    private static String text(DeviceActivity a, int id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog d) {
        return ((TextView) d.findViewById(R.id.alertTitle)).getText().toString();
    }

    /** A row tap on an unbound device (as the user build's launcher sends it) shows the bind page; a refused bind, then one bound by the device's button, kept in the database, the page left after a pause. */
    @Test
    public void bindsDevice() {
        AppHost.layOut(launcher.findViewById(R.id.list)).getChildAt(0).performClick();
        Intent tap = shadowOf(launcher).getNextStartedActivity().putExtra(DeviceActivity.EXTRA_IS_ENGINEERING_MODE, false);
        ActivityController<DeviceActivity> c = Robolectric.buildActivity(DeviceActivity.class, tap).create();
        AppHost.idle(10); // the service connects before the bind page has its views
        DeviceActivity a = c.start().resume().visible().get();
        AppHost.idle(3000);
        uno.failBind = true;
        view(a, R.id.bind_button).performClick();
        AppHost.idle(1000);
        assertEquals(a.getString(R.string.bind_fail), text(a, R.id.bind_dialog_title));
        uno.failBind = false;
        view(a, R.id.bind_button).performClick();
        AppHost.idle(1000);
        assertEquals(a.getString(R.string.long_press_the_bind_button_on_device), text(a, R.id.bind_dialog_title));
        assertTrue(uno.pressBindButton());
        AppHost.idle(500);
        assertEquals(a.getString(R.string.bind_success), text(a, R.id.bind_dialog_title));
        c.pause().resume();
        AppHost.idle(4000);
        assertTrue(page(a) instanceof SensorFragment);
        assertTrue(Robolectric.setupService(BleDeviceService.class).getDevices().get(0).isBind());
    }

    /** The sensor page's bind icon asks to unbind; OK removes the device from the database. */
    @Test
    public void unbindsDevice() {
        DeviceActivity a = open(View.NO_ID);
        assertEquals(1, Robolectric.setupService(BleDeviceService.class).getDevices().size());
        view(a, R.id.bond_icon).performClick();
        assertEquals(a.getString(R.string.unbind_the_device_title), title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);
        assertTrue(a.isFinishing());
        assertTrue(Robolectric.setupService(BleDeviceService.class).getDevices().isEmpty());
    }

    /** The sensor page shows the device's readings and AQI, follows a change, and shows "no signal" once it stops answering. */
    @Test
    public void showsLiveReadings() {
        DeviceActivity a = open(View.NO_ID);
        TextView co2 = AppHost.layOut(page(a).getView().findViewById(R.id.list)).getChildAt(0).findViewById(R.id.sensor_value);
        assertEquals("812ppm", co2.getText().toString());
        assertEquals(a.getString(R.string.good), text(a, R.id.iaq_text));
        uno.co2 = 1200;
        AppHost.idle(6000);
        assertEquals("1200ppm", ((TextView) AppHost.layOut(page(a).getView().findViewById(R.id.list)).getChildAt(0).findViewById(R.id.sensor_value)).getText().toString());
        uno.disappear();
        AppHost.idle(20000);
        assertEquals(a.getString(R.string.no_signal), text(a, R.id.iaq_text));
    }

    /** Opens the Wi-Fi page, lets the phone's scan list HomeAP, and picks it. */
    private DeviceActivity pickHomeAp() {
        uno.wifiApsInRange.put("HomeAP", "secret123");
        DeviceActivity a = open(R.id.wifi_icon);
        ScanResult home = new ScanResult();
        home.SSID = "HomeAP";
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(home));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        AppHost.idle(500);
        View row = AppHost.layOut(page(a).getView().findViewById(R.id.list)).getChildAt(0);
        assertEquals("HomeAP", ((TextView) row.findViewById(R.id.wifi_ssid)).getText().toString());
        row.performClick();
        AppHost.idle(500);
        return a;
    }

    /** The phone's scan list, an AP picked, a paste past the password's limit cut, a too-short password refused, a wrong one not connected, the right one connected. */
    @Test
    public void setsUpWifi() {
        DeviceActivity a = pickHomeAp();
        EditText password = (EditText) view(a, R.id.password);
        password.setText("p".repeat(64));
        password.getText().replace(0, 4, "pasted text");
        assertEquals(64, password.length());
        password.setText("short");
        assertFalse(view(a, R.id.send_button).isEnabled());
        password.setText("wrongpass");
        view(a, R.id.send_button).performClick();
        AppHost.idle(27000);
        assertEquals(a.getString(R.string.fail_to_connect), text(a, R.id.result_text));
        AppHost.idle(3500);
        password.setText("secret123");
        view(a, R.id.send_button).performClick();
        AppHost.idle(2500);
        assertEquals(a.getString(R.string.wifi_connected), text(a, R.id.result_text));
        assertEquals("secret123", uno.wifiPassword);
        AppHost.idle(3500);
        assertTrue(a.isFinishing());
    }

    /** A setup failed as the link dropped leaves no timer to fail the retry early; a result shown as the user leaves the app keeps its page until the app is back. */
    @Test
    public void retriesWifiThenLeavesApp() {
        DeviceActivity a = pickHomeAp();
        ((EditText) view(a, R.id.password)).setText("secret123");
        view(a, R.id.send_button).performClick();
        uno.disappear();
        uno.advertise();
        AppHost.idle(4000);
        assertEquals(a.getString(R.string.fail_to_connect), text(a, R.id.result_text));
        uno.setAnswering(false);
        view(a, R.id.send_button).performClick();
        AppHost.idle(1500);
        assertEquals(a.getString(R.string.sending), text(a, R.id.result_text));
        AppHost.idle(4000);
        assertEquals(a.getString(R.string.fail_to_connect), text(a, R.id.result_text));
        uno.setAnswering(true);
        AppHost.idle(3000);
        view(a, R.id.send_button).performClick();
        AppHost.idle(2500);
        assertEquals(a.getString(R.string.wifi_connected), text(a, R.id.result_text));
        device.pause().stop();
        AppHost.idle(3500);
        assertFalse(a.isFinishing());
    }

    /** Night mode on and off, the device's temperature unit set and read back, the device info text. */
    @Test
    public void changesSettings() {
        DeviceActivity a = open(View.NO_ID);
        view(a, R.id.setting_icon).performClick();
        AppHost.idle(3000);
        assertTrue(text(a, R.id.device_info_text).contains(uno.serial));
        assertTrue(text(a, R.id.device_info_text).contains("24:0A:C4:12:34:56"));
        Spinner night = (Spinner) view(a, R.id.night_mode_spinner);
        ((DeviceSpinnerAdapter) night.getAdapter()).getDropDownView(0, null, night).performClick();
        AppHost.idle(3000);
        assertEquals(0, uno.lightStatus);
        assertEquals(a.getString(R.string.on), ((TextView) night.getSelectedView()).getText().toString());
        ((DeviceSpinnerAdapter) night.getAdapter()).getDropDownView(1, null, night).performClick();
        AppHost.idle(3000);
        assertEquals(0x6800, uno.lightStatus);
        view(a, R.id.temp_unit_layout).performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        AppHost.idle(3000);
        assertTrue(uno.tempUnitF);
        assertEquals(2, Collections.frequency(uno.requests, 33));
    }

    /** Bluetooth off and location off each show their dialog, whose OK closes the page; an unknown or missing address closes it at once. */
    @Test
    public void guards() {
        BluetoothManager bt = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        shadowOf(bt.getAdapter()).setEnabled(false);
        DeviceActivity a = open(View.NO_ID);
        assertEquals(a.getString(R.string.ble_not_enabled), title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertTrue(a.isFinishing());
        shadowOf(bt.getAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        a = open(View.NO_ID);
        assertEquals(a.getString(R.string.location_not_enabled_title), title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertTrue(a.isFinishing());
        Intent unknown = new Intent(launcher, DeviceActivity.class).putExtra(DeviceActivity.EXTRA_DEVICE_ADDRESS, "C0:00:00:00:00:99");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(true);
        ActivityController<DeviceActivity> c = Robolectric.buildActivity(DeviceActivity.class, unknown).setup();
        AppHost.idle(100);
        assertTrue(c.get().isFinishing());
        c = Robolectric.buildActivity(DeviceActivity.class, new Intent(launcher, DeviceActivity.class)).create();
        assertTrue(c.get().isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        c.destroy();
    }
}
