/*
 * Robolectric tests of the launcher activity. Each test starts from AppHost.start, which sets up a
 * fresh app process with Bluetooth on, a local MQTT broker, and the Bluetooth and MQTT services
 * bound in. A test then advertises a simulated device, builds the launcher and idles it through a
 * scan window. Rows only exist once the RecyclerView is laid out, so the test forces a layout with
 * AppHost.layOut before reading them. Taps go through AppHost.tapRow, which finds the row by the
 * address of the service's device at that adapter position and returns the Intent the tap started.
 */
package com.cynorix.isd.uno_next;

import static com.cynorix.isd.uno_next.stubs.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.cynorix.isd.uno_next.ble.BleDevice;
import com.cynorix.isd.uno_next.ble.UnoNextDBHelper;
import com.cynorix.isd.uno_next.stubs.AppHost;
import com.cynorix.isd.uno_next.stubs.UnoDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Address of the simulated device. tapRow finds rows by comparing it with the service's device
     * list, so each test advertises and taps the same address.
     */
    private static final String ADDRESS = "C0:00:00:00:00:01";

    @Before
    public void setUp() {
        // Every test starts a new app process with the intro marked as seen. showsIntroOnce calls
        // start again with true to override that.
        AppHost.start(false);
    }

    /** The scanned device is listed with its readings, Bluetooth off reaches its row, once bound it is listed again from the database on the next start, and the service's end stops its scan. */
    @Test
    public void listsScannedDevices() {
        UnoDevice uno = new UnoDevice(ADDRESS).advertise();
        // 5000 ms of main-looper time lets the first scan find the advertised device before any
        // row is read.
        ActivityController<MainActivity> launcher = AppHost.launch(5000);
        assertEquals("812", text(row(launcher.get()), R.id.text_co2));
        assertEquals(R.drawable.bluetooth_active, icon(row(launcher.get()), R.id.ble));

        // The adapter is disabled and the state-change broadcast is sent explicitly. The looper is
        // then idled so the receiver's update reaches the row's Bluetooth icon.
        BluetoothAdapter.getDefaultAdapter().disable();
        launcher.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AppHost.idle(100);
        assertEquals(R.drawable.bluetooth_deactive, icon(row(launcher.get()), R.id.ble));

        // Binding puts the device in the database. With the device gone and the launcher
        // destroyed, the next start can only list it from there.
        AppHost.bleService.getDevices().get(0).setBindAndAddDb();
        uno.disappear();
        launcher.pause().stop().destroy();
        // start replaces both services and the pid, so the second launch shows what survived in
        // storage rather than in memory.
        AppHost.start(false);
        assertEquals(uno.serial, text(row(AppHost.launch(0).get()), R.id.device_name));
        // Ending the service must stop its Bluetooth LE scan, checked through Robolectric's list
        // of active scans.
        AppHost.bleService.onDestroy();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    /** The first start shows the intro, Next runs through its pages and Finish closes it for good. */
    @Test
    public void showsIntroOnce() {
        // Clears the intro-seen preference, so the launcher starts the intro activity on top of
        // itself.
        AppHost.start(true);
        MainActivity launcher = AppHost.launch(0).get();
        // Robolectric records started activities without running them, so the intro is built by
        // hand from the captured intent.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(IntroViewPagerActivity.class.getName(), intent.getComponent().getClassName());
        IntroViewPagerActivity intro = Robolectric.buildActivity(IntroViewPagerActivity.class, intent).setup().get();
        // Four pages show Next and the fifth shows Finish. The loop checks the label before each
        // of its four taps.
        for (int page = 0; page < 4; page++) {
            assertEquals("Next", text(intro.getWindow().getDecorView(), R.id.next_button_text));
            intro.findViewById(R.id.next_button).performClick();
        }
        assertEquals("Finish", text(intro.getWindow().getDecorView(), R.id.next_button_text));
        intro.findViewById(R.id.next_button).performClick();
        assertTrue(intro.isFinishing());
        // Defaults to false, so the check fails unless Finish actually stored the flag.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(intro).getBoolean("UNOnext_intro", false));
        // The flag is now stored, so this second launch must start no intro.
        AppHost.launch(0);
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /** A bound device renamed from its row keeps its name in the database. */
    @Test
    public void renamesBoundDevice() {
        new UnoDevice(ADDRESS).advertise();
        MainActivity launcher = AppHost.launch(5000).get();
        // Binding first puts the device in the database, where the rename has to land.
        AppHost.bleService.getDevices().get(0).setBindAndAddDb();
        rename(launcher, "Kitchen");
        assertEquals("Kitchen", text(row(launcher), R.id.device_name));
        // A fresh DB helper reads the stored row, which proves the name reached the database and
        // not only the list.
        assertEquals("Kitchen", new UnoNextDBHelper(launcher).queryAllBondDevices(BluetoothAdapter.getDefaultAdapter()).get(0).getName());
    }

    /** The launcher's °F control writes UNOnext_temp_unit and the list shows °F. */
    @Test
    public void showsFahrenheit() {
        new UnoDevice(ADDRESS).advertise();
        MainActivity launcher = AppHost.launch(5000).get();
        launcher.findViewById(R.id.temp_unit_f).performClick();
        // The -1 default makes a missing write fail the check instead of matching by chance.
        assertEquals(DeviceActivity.TEMP_UNIT_IN_F, PreferenceManager.getDefaultSharedPreferences(launcher).getInt("UNOnext_temp_unit", -1));
        // After the unit change, the row already shows the temperature converted and suffixed with
        // °F, without a relaunch.
        assertEquals("76.1°F", text(row(launcher), R.id.text_temp));
    }

    /** Row taps open DeviceActivity for the part tapped, not a tap before the changed list is laid out; BIND on a bound device asks, then unbinds it. */
    @Test
    public void rowOpensDevice() {
        new UnoDevice(ADDRESS).advertise();
        MainActivity launcher = AppHost.launch(5000).get();
        // Keeps a row view from before the reload. The reload rebuilds the list, and a click on
        // this stale view must start nothing.
        View old = row(launcher);
        launcher.findViewById(R.id.reload).performClick();
        old.performClick();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // Each icon in the row puts its own start mode on the DeviceActivity intent.
        assertEquals(DeviceActivity.START_MODE_WIFI, AppHost.tapRow(launcher, ADDRESS, R.id.wifi_icon).getStringExtra(DeviceActivity.EXTRA_START_MODE));
        assertEquals(DeviceActivity.START_MODE_ERV, AppHost.tapRow(launcher, ADDRESS, R.id.erv_btn).getStringExtra(DeviceActivity.EXTRA_START_MODE));
        Intent bind = AppHost.tapRow(launcher, ADDRESS, R.id.bond_icon);
        assertEquals(DeviceActivity.START_MODE_BIND, bind.getStringExtra(DeviceActivity.EXTRA_START_MODE));
        // The default is the opposite of ENG_MODE, so the check fails if the extra is missing.
        assertEquals(BuildConfig.ENG_MODE, bind.getBooleanExtra(DeviceActivity.EXTRA_IS_ENGINEERING_MODE, !BuildConfig.ENG_MODE));
        // NO_ID taps the row itself. That opens DeviceActivity with the address and the binding
        // flag but no start mode.
        DeviceActivity device = AppHost.tapRow(launcher, ADDRESS, View.NO_ID, DeviceActivity.class).get();
        assertEquals(ADDRESS, device.getIntent().getStringExtra(DeviceActivity.EXTRA_DEVICE_ADDRESS));
        assertTrue(device.getIntent().getBooleanExtra(DeviceActivity.EXTRA_SHOW_BINDING, false));
        assertNull(device.getIntent().getStringExtra(DeviceActivity.EXTRA_START_MODE));

        BleDevice bound = AppHost.bleService.getDevices().get(0);
        bound.setBindAndAddDb();
        // On a bound device, the bind icon starts no activity and opens a confirmation dialog
        // instead. Its positive button does the unbinding.
        assertNull(AppHost.tapRow(launcher, ADDRESS, R.id.bond_icon));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertFalse(bound.isBind());
        // Once no bound device is stored, the query gives null rather than an empty list.
        assertNull(new UnoNextDBHelper(launcher).queryAllBondDevices(BluetoothAdapter.getDefaultAdapter()));
    }

    /**
     * Opens the rename dialog from the row, which must start no activity. It types the name into
     * the EditText that is the first child of the dialog's custom view, then confirms and idles so
     * the change is applied.
     */
    private static void rename(MainActivity launcher, String name) {
        assertNull(AppHost.tapRow(launcher, ADDRESS, R.id.rename));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
    }

    /** The launcher's first row, laid out as on a 1080x4000 screen. */
    private static View row(MainActivity launcher) {
        return AppHost.layOut(launcher.findViewById(R.id.list)).getChildAt(0);
    }

    /**
     * Reads, through Robolectric's drawable shadow, the resource id the ImageView's drawable was
     * created from, so icons compare as R.drawable ids.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
