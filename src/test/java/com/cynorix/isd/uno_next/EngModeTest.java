/*
 * Drives the device screen's engineering menu through Robolectric against a simulated UnoDevice
 * advertised at ADDRESS. Each test opens the menu with openEng, which sets the activity field that
 * page, row and tap read, so openEng must run first. Rows are addressed by their position in the
 * menu's list, and each action is checked twice: on the stub's fields and request log, and on the
 * page text or on the dialog read by dialog(). AppHost.idle advances time so that the page's
 * commands, replies and timers can run before each assertion.
 */
package com.cynorix.isd.uno_next;

import static com.cynorix.isd.uno_next.stubs.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynorix.isd.uno_next.stubs.AppHost;
import com.cynorix.isd.uno_next.stubs.UnoDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EngModeTest {
    private static final String ADDRESS = "C0:00:00:00:00:01";
    private UnoDevice uno;
    private DeviceActivity activity;

    @Before
    public void setUp() {
        // Each test advertises a new device, so stub fields changed by one test start from their
        // defaults in the next.
        AppHost.start(false);
        uno = new UnoDevice(ADDRESS).advertise();
    }

    /** Opens the device from its row and the engineering menu from the sensor page's eng icon. */
    private View openEng() {
        // View.NO_ID taps the row itself rather than a view inside it, which opens the sensor page
        // that holds the eng icon.
        activity = AppHost.tapRow(AppHost.launch(5000).get(), ADDRESS, View.NO_ID, DeviceActivity.class).get();
        page().findViewById(R.id.eng_icon).performClick();
        AppHost.idle(2000);
        return page();
    }

    private View page() {
        // The page is whichever fragment fills fragment_container at the moment, so after a menu
        // item opens a sub-page this returns that sub-page and not the menu.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    /** The menu row at the given position. */
    private View row(int position) {
        // layOut is applied before each read so the RecyclerView has child views to index;
        // position is a child index of the laid-out list.
        return AppHost.layOut(page().findViewById(R.id.list)).getChildAt(position);
    }

    /** Taps a menu row and lets the page answer. */
    private void tap(int position, long millis) {
        row(position).performClick();
        // millis has to cover the device round trip and any timer the item starts; the one-command
        // items here need up to eleven seconds.
        AppHost.idle(millis);
    }

    /** Title (and message, if any) of the dialog on screen, or null. */
    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog still counts as the latest one, so isShowing separates "no dialog"
        // (null) from a stale one.
        if (d == null || !d.isShowing()) return null;
        TextView message = d.findViewById(android.R.id.message);
        // Framework AlertDialogs keep their title in the shadow; other dialogs are read from their
        // alertTitle view.
        String title = d instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) d).getTitle().toString()
                : ((TextView) d.findViewById(R.id.alertTitle)).getText().toString();
        // Example: the title "Firmware too old" with its message gives "Firmware too old /
        // Firmware 0.2.09 or later is needed."; an empty message gives the title alone.
        return message == null || message.getText().length() == 0 ? title : title + " / " + message.getText();
    }

    /** Types into the input dialog on screen and presses its positive button. */
    private static void enter(String value) {
        // The calibration input is a framework AlertDialog whose custom view is the EditText
        // itself, and both casts depend on that.
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(value);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(2000);
    }

    /** The engineering menu shows the versions and its items; old firmware gets the version alerts. */
    @Test
    public void showsMenu() {
        // The page shows these two values as 0.2.08 and 1.1.44 in the first rows; both are below
        // what Reset baud rate and Temperature unit need.
        uno.firmwareVersion = 520;
        uno.sensorFirmwareVersion = 4396;
        openEng();
        String[] rows = {"Firmware version: 0.2.08", "Sensor version: 1.1.44", "Wi-Fi version: 0.1.14", "Calibrate",
                "MQTT broker", "Reset baud rate", "ERV control mode: N/A", "Temperature unit: N/A", "Reset ERV filter",
                "Wi-Fi firmware update", "Sensor firmware update", "Firmware update"};
        // The rows are checked in order, so positions 3 to 9 used by the other tests are Calibrate
        // through Wi-Fi firmware update.
        for (int i = 0; i < rows.length; i++) assertEquals(rows[i], text(row(i), R.id.content));
        // Position 5 is Reset baud rate, which checks only the main firmware.
        tap(5, 500);
        assertEquals("Firmware too old / Firmware 0.2.09 or later is needed.", dialog());
        ShadowDialog.getLatestDialog().dismiss();
        // Position 7, Temperature unit, checks both versions and names both in one alert.
        tap(7, 500);
        assertEquals("Versions too old / Firmware 0.2.09 and sensor firmware 1.1.45 or later are needed.", dialog());
        ShadowDialog.getLatestDialog().dismiss();
        uno.firmwareVersion = 521;
        // Raising the main firmware and idling lets the page pick up the new version, so the
        // second tap reports only the sensor firmware.
        AppHost.idle(6000);
        tap(7, 500);
        assertEquals("Sensor firmware too old / Sensor firmware 1.1.45 or later is needed.", dialog());
    }

    /** CO2 and temperature calibration and the temperature reset reach the device and show. */
    @Test
    public void calibrates() {
        openEng();
        // Position 3 opens the calibration page; three seconds let it read the current values, 812
        // ppm and 24.5 °C.
        tap(3, 3000);
        View page = page();
        assertEquals("812 ppm", text(page, R.id.co2_value));
        assertEquals("24.5 \u00b0C\ndelta=0", text(page, R.id.temp_value));
        page.findViewById(R.id.co2_calibrate).performClick();
        // The entered value is sent and, once the device answers, shown on the page, so both the
        // stub and the text are checked.
        enter("900");
        assertEquals(900, uno.co2);
        assertEquals("900 ppm", text(page, R.id.co2_value));
        page.findViewById(R.id.temp_calibrate).performClick();
        enter("22.5");
        assertEquals(22.5f, uno.temperature, 0.001f);
        // The delta field moves from 0 to 200 after this calibration and back to 0 after the reset
        // below.
        assertEquals("22.5 \u00b0C\ndelta=200", text(page, R.id.temp_value));
        page.findViewById(R.id.temp_reset).performClick();
        AppHost.idle(2000);
        // The reset brings the stub's reading back to 24.5, the value from before calibration.
        assertEquals(24.5f, uno.temperature, 0.001f);
        assertEquals("24.5 \u00b0C\ndelta=0", text(page, R.id.temp_value));
    }

    /** Values out of range are refused before anything is sent. */
    @Test
    public void refusesCalibrationOutOfRange() {
        openEng();
        tap(3, 3000);
        page().findViewById(R.id.temp_calibrate).performClick();
        // 700 is refused as out of range: only a toast appears, and the stub temperature stays at
        // 24.5.
        enter("700");
        assertEquals(activity.getString(R.string.eng_input_out_of_range), ShadowToast.getTextOfLatestToast());
        assertEquals(24.5f, uno.temperature, 0.001f);
        // The toast is cleared so the next assertion sees the CO2 refusal and not the one left
        // over from the temperature.
        ShadowToast.reset();
        page().findViewById(R.id.co2_calibrate).performClick();
        // 2001 is refused for CO2 in the same way, and the stub keeps its 812.
        enter("2001");
        assertEquals(activity.getString(R.string.eng_input_out_of_range), ShadowToast.getTextOfLatestToast());
        assertEquals(812, uno.co2);
    }

    /** The device's broker is read, set nested and flat, and reset. */
    @Test
    public void setsBroker() {
        openEng();
        // Position 4 opens the broker page, which reads mqtt.example, port 1883 and the nested
        // structure from the device.
        tap(4, 3000);
        View page = page();
        assertEquals("mqtt.example", text(page, R.id.url_value));
        assertEquals("1883", text(page, R.id.port_value));
        assertEquals("Nested", text(page, R.id.data_struct_value));
        // Spinner position 0 selects nested and 1 selects flat, so mode == 1 is the flat flag the
        // device should then hold.
        for (int mode = 0; mode < 2; mode++) {
            page.findViewById(R.id.edit_btn).performClick();
            ((EditText) page.findViewById(R.id.edit_url)).setText("broker" + mode + ".example");
            ((EditText) page.findViewById(R.id.edit_port)).setText("8883");
            ((EditText) page.findViewById(R.id.edit_user)).setText("user");
            ((EditText) page.findViewById(R.id.edit_password)).setText("secret");
            ((Spinner) page.findViewById(R.id.data_struct_spinner)).setSelection(mode);
            page.findViewById(R.id.ok_btn).performClick();
            AppHost.idle(2000);
            assertEquals("broker" + mode + ".example", uno.brokerUrl);
            assertEquals(8883, uno.brokerPort);
            assertEquals("user", uno.brokerUser);
            assertEquals("secret", uno.brokerPassword);
            assertEquals(mode == 1, uno.brokerFlat);
            assertEquals("broker" + mode + ".example", text(page, R.id.url_value));
            assertEquals("8883", text(page, R.id.port_value));
            assertEquals(mode == 1 ? "Flat" : "Nested", text(page, R.id.data_struct_value));
        }
        // Reset sends the device back to its default broker, and the page shows the same URL and
        // port it read at the start.
        page.findViewById(R.id.reset_btn).performClick();
        AppHost.idle(2000);
        assertEquals(UnoDevice.DEFAULT_BROKER_URL, uno.brokerUrl);
        assertEquals("mqtt.example", text(page, R.id.url_value));
        assertEquals("1883", text(page, R.id.port_value));
    }

    /** An invalid port is refused; flat mode is offered only from the firmware that has it. */
    @Test
    public void refusesBadPortAndOldFlatMode() {
        // This Wi-Fi firmware is below the version flat mode needs, so the structure spinner keeps
        // only its nested entry.
        uno.wifiFirmwareVersion = 268;
        openEng();
        tap(4, 3000);
        View page = page();
        page.findViewById(R.id.edit_btn).performClick();
        ((EditText) page.findViewById(R.id.edit_url)).setText("broker.example");
        ((EditText) page.findViewById(R.id.edit_port)).setText("port");
        page.findViewById(R.id.ok_btn).performClick();
        AppHost.idle(1000);
        assertEquals("Please enter a valid port", dialog());
        assertEquals(UnoDevice.DEFAULT_BROKER_URL, uno.brokerUrl);
        assertEquals(1, ((Spinner) page.findViewById(R.id.data_struct_spinner)).getCount());
        assertEquals("Flat mode needs firmware 0.2.09 and Wi-Fi 0.1.13 or later.", text(page, R.id.flat_mode_version_info));
    }

    /** The one-command items reach the device and show their results. */
    @Test
    public void runsOneCommandItems() {
        openEng();
        // Reset baud rate asks for confirmation first; its positive button sends request code 25,
        // and after the long wait the restart notice appears.
        tap(5, 500);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(11000);
        assertTrue(uno.requests.contains(25));
        assertEquals("Please restart the device", dialog());
        ShadowDialog.getLatestDialog().dismiss();
        // ERV control mode turns from N/A to On, and the row relabels itself once the device
        // confirms.
        tap(6, 11000);
        assertTrue(uno.controlMode);
        assertEquals("ERV control mode: On", text(row(6), R.id.content));
        // Resetting the filter shows no dialog when the device answers; showsCommandTimeout covers
        // the silent case.
        tap(8, 1000);
        assertEquals(0, uno.ervFilterUsage);
        assertEquals(null, dialog());
        // The simulated device is not on Wi-Fi, so the Wi-Fi update is refused with a notice.
        tap(9, 1000);
        assertEquals("No Wi-Fi connection / The Wi-Fi update needs the device to be on Wi-Fi.", dialog());
        ShadowDialog.getLatestDialog().dismiss();
        tap(7, 500);
        androidx.appcompat.app.AlertDialog units = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 in the unit list selects Fahrenheit.
        shadowOf(units.getListView()).performItemClick(1);
        AppHost.idle(1000);
        assertTrue(uno.tempUnitF);
        assertEquals(null, dialog());
    }

    /** A device that does not answer gets the timeout message after the timer. */
    @Test
    public void showsCommandTimeout() {
        openEng();
        // With the device silent, no dialog is up two seconds after the tap, but the timeout
        // message is up after three and a half, which brackets the command timer; the filter usage
        // keeps its starting 30.
        uno.setAnswering(false);
        tap(8, 2000);
        assertEquals(null, dialog());
        AppHost.idle(1500);
        assertEquals("Failed to send the command", dialog());
        assertEquals(30, uno.ervFilterUsage);
    }
}
