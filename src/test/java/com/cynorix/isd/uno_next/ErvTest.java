/*
 * Drives the ERV page, opened from a device row's ERV button, against a simulated UnoDevice. The
 * tests press mode cards, set thresholds and read errors, then check both the stub's ERV fields
 * and the page text. ervPolls counts status reads, logged by the stub as request code 2, to show
 * that the page keeps polling. Each test must call openErv first, because page reads the activity
 * field that openErv sets.
 */
package com.cynorix.isd.uno_next;

import static com.cynorix.isd.uno_next.stubs.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.stubs.AppHost;
import com.cynorix.isd.uno_next.stubs.UnoDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErvTest {
    private static final String ADDRESS = "C0:00:00:00:00:01";
    private UnoDevice uno;
    private DeviceActivity activity;

    @Before
    public void setUp() {
        AppHost.start(false);
        uno = new UnoDevice(ADDRESS).advertise();
    }

    /** Taps the row's ERV button and returns the ERV page. */
    private View openErv() {
        // Passing R.id.erv_btn taps that button inside the row instead of the row itself, which
        // lands on the ERV page.
        activity = AppHost.tapRow(AppHost.launch(5000).get(), ADDRESS, R.id.erv_btn, DeviceActivity.class).get();
        return page();
    }

    private View page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private static String dialogTitle() {
        // Reads the title held by the shadow of the latest framework AlertDialog, which here is
        // the threshold result dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private long ervPolls() {
        return uno.requests.stream().filter(r -> r == 2).count();
    }

    /** Each card sets the ERV; the status is polled; filter life, lock and remote notices. */
    @Test
    public void controlsErv() {
        View page = openErv();
        // Each card lists its background view, then the mode and the speed the device should
        // report afterwards; off is mode 1 with speed 0.
        int[][] cards = {{R.id.turbo_background, 0, 3}, {R.id.smart_background, 2, 3}, {R.id.hi_background, 1, 3},
                {R.id.mid_background, 1, 2}, {R.id.low_background, 1, 1}, {R.id.off_background, 1, 0}};
        for (int[] card : cards) {
            page.findViewById(card[0]).performClick();
            AppHost.idle(2000);
            assertEquals(card[1], uno.ervMode);
            assertEquals(card[2], uno.ervSpeed);
            // Power is expected on for every speed except 0, so only the off card turns it off.
            assertEquals(card[2] != 0, uno.ervPower);
        }
        assertEquals("70%", text(page, R.id.filter_life_value));
        long polls = ervPolls();
        uno.ervLock = true;
        // Three seconds should bring at least three more status polls, and the lock set on the
        // stub must show as the lock warning.
        AppHost.idle(3000);
        assertTrue(ervPolls() >= polls + 3);
        assertEquals(activity.getString(R.string.mode_lock_info), text(page, R.id.erv_warning));
        uno.ervLock = false;
        // With the lock cleared, mode 3 is shown as remote control instead.
        uno.ervMode = 3;
        AppHost.idle(2000);
        assertEquals(activity.getString(R.string.mode_remote_control_info), text(page, R.id.erv_warning));
    }

    /** An ERV that reports an error is listed on the error page. */
    @Test
    public void listsErvErrors() {
        // 0x12 is 18 in decimal, the code that the error row prints for the first ventilation
        // unit.
        uno.ervErrors[0] = 0x12;
        View page = openErv();
        assertEquals(View.VISIBLE, page.findViewById(R.id.erv_error).getVisibility());
        page.findViewById(R.id.erv_error_code).performClick();
        AppHost.idle(2000);
        RecyclerView list = AppHost.layOut(page().findViewById(R.id.list));
        assertEquals(1, list.getChildCount());
        assertEquals("Ventilation 1: Error code 18", text(list.getChildAt(0), R.id.erv_error));
    }

    /** The thresholds are read from the device, and CO2, PM2.5 and PM10 are each set. */
    @Test
    public void setsThresholds() {
        openErv().findViewById(R.id.setting_icon).performClick();
        AppHost.idle(3000);
        int[] spinners = {R.id.co2_spinner, R.id.pm2p5_spinner, R.id.pm10_spinner};
        // These are the device's starting thresholds, which each spinner selects once the settings
        // page has read them.
        String[] read = {"1000 ppm", "35 μg/m3", "75 μg/m3"};
        for (int i = 0; i < 3; i++) {
            Spinner spinner = page().findViewById(spinners[i]);
            assertEquals(read[i], spinner.getSelectedItem().toString());
            // Selecting position 1 sends the new threshold; after all three, the device holds 800,
            // 28 and 60.
            spinner.setSelection(1);
            AppHost.idle(1000);
            assertEquals(activity.getString(R.string.set_success), dialogTitle());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        assertEquals(800, uno.thresholdCo2);
        assertEquals(28, uno.thresholdPm2_5);
        assertEquals(60, uno.thresholdPm10);
    }

    /** A threshold set the device does not answer fails after the timer. */
    @Test
    public void thresholdTimesOut() {
        openErv().findViewById(R.id.setting_icon).performClick();
        AppHost.idle(3000);
        uno.setAnswering(false);
        ((Spinner) page().findViewById(R.id.co2_spinner)).setSelection(0);
        AppHost.idle(5500);
        assertEquals(activity.getString(R.string.set_fail), dialogTitle());
        assertEquals(1000, uno.thresholdCo2);
    }
}
