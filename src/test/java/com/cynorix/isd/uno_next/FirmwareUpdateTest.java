/*
 * Drives three firmware paths: sensor firmware sent in packets over the device connection, main
 * firmware handed by FwDfuActivity to the DFU library's BleDfuService, and DfuActivity copying a
 * picked file to the cache. The system document picker is answered by pick, which writes random
 * bytes under a content URI served by PickedDocuments and returns them for comparison. tap walks
 * the engineering menu by item id, ok confirms the dialog on top, and DfuTransfer.progress feeds
 * progress for a device address so the progress dialog can be checked. The checks are on the
 * stub's received data and request log, on the dialogs, and on activity results.
 */
package com.cynorix.isd.uno_next;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.adapter.EngMoideItemAdapter;
import com.cynorix.isd.uno_next.stubs.AppHost;
import com.cynorix.isd.uno_next.stubs.DfuTransfer;
import com.cynorix.isd.uno_next.stubs.PickedDocuments;
import com.cynorix.isd.uno_next.stubs.UnoDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final String ADDRESS = "C0:00:00:00:00:19";

    @Before
    public void setUp() {
        AppHost.start(false);
        Robolectric.setupContentProvider(PickedDocuments.class, PickedDocuments.AUTHORITY);
    }

    /** Sensor firmware from the engineering menu, in acknowledged 200-byte packets with progress. */
    @Test
    public void sensorFirmwareUpdate() throws Exception {
        UnoDevice uno = new UnoDevice(ADDRESS).advertise();
        DeviceActivity device = engMenu(uno);
        tap(device, EngMoideItemAdapter.ENG_ID_SENSOR_DFU);
        // The reminder dialog names the expected sensor file, and OK on it opens the document
        // picker that pick answers.
        assertTrue(ok().contains("UNOSNR_v1_1_46.bin"));
        byte[] file = pick(device, "UNOSNR_v1_1_46.bin", 1050);
        // Running main-looper tasks one at a time, up to 100, halts the transfer once 400 bytes
        // have arrived, so the dialog can be read midway.
        for (int i = 0; i < 100 && uno.sensorDfuData.size() < 400; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Progress reads as bytes received over file size.
        assertEquals("400/1050", ((TextView) progress.findViewById(R.id.progress_msg)).getText().toString());
        AppHost.idle(1000);
        assertArrayEquals(file, uno.sensorDfuData.toByteArray());
        assertTrue(uno.sensorDfuDone);
        assertEquals(1050, uno.sensorDfuTotal);
        // 1050 bytes in 200-byte packets make five full packets and one of 50, six in all,
        // matching the six code-8 requests.
        assertEquals(6, uno.requests.stream().filter(code -> code == 8).count());
        assertFalse(progress.isShowing());
    }

    /** A wrong name or a file over 150 KiB is refused; cancel ends the transfer with an empty last packet. */
    @Test
    public void sensorFirmwareRefusedOrCancelled() throws Exception {
        UnoDevice uno = new UnoDevice(ADDRESS).advertise();
        DeviceActivity device = engMenu(uno);
        tap(device, EngMoideItemAdapter.ENG_ID_SENSOR_DFU);
        ok();
        // A .zip is refused by its name alone, before any data is sent.
        pick(device, "UNOSNR_v1_1_46.zip", 1050);
        assertEquals(device.getString(R.string.wrong_file_name), ok());
        tap(device, EngMoideItemAdapter.ENG_ID_SENSOR_DFU);
        ok();
        // 150 * 1024 + 1 is 153601 bytes, one byte over 150 KiB, so the size check refuses it with
        // a toast.
        pick(device, "UNOSNR_v1_1_46.bin", 150 * 1024 + 1);
        assertEquals(device.getString(R.string.dfu_file_too_large), ShadowToast.getTextOfLatestToast());
        // Neither refusal may have started the transfer, so no code-8 request is logged.
        assertFalse(uno.requests.contains(8));
        tap(device, EngMoideItemAdapter.ENG_ID_SENSOR_DFU);
        ok();
        pick(device, "UNOSNR_v1_1_46.bin", 1050);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling after the first packet leaves 200 bytes on the device and still marks the
        // transfer done.
        progress.findViewById(R.id.progress_cancel_button).performClick();
        AppHost.idle(1000);
        assertTrue(uno.sensorDfuDone);
        assertEquals(200, uno.sensorDfuData.size());
        assertFalse(progress.isShowing());
    }

    /** Main firmware for a boot-mode device: model, file name, DFU service with the zip, progress, completed, RESULT_OK; a screen gone by rotation hears none of it. */
    @Test
    public void mainFirmwareUpdate() throws Exception {
        DeviceActivity device = engMenu(new UnoDevice(ADDRESS, true).advertise());
        Intent request = chooseFirmware(device);
        // A first FwDfuActivity is built, started and destroyed to act as a screen lost to
        // rotation; the progress sent after it must open no dialog.
        Robolectric.buildActivity(FwDfuActivity.class, request).setup().destroy();
        int shown = ShadowDialog.getShownDialogs().size();
        DfuTransfer.progress(ADDRESS, DfuBaseService.PROGRESS_CONNECTING);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        FwDfuActivity dfu = Robolectric.buildActivity(FwDfuActivity.class, request).setup().get();
        pick(dfu, "UNOBSN_v0.2.04_b01_app.zip", 3000);
        // The picked URI itself is passed to the DFU service as its file.
        assertEquals(Uri.parse("content://picked/UNOBSN_v0.2.04_b01_app.zip"), dfuService().getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        Dialog progress = ShadowDialog.getLatestDialog();
        DfuTransfer.progress(ADDRESS, DfuBaseService.PROGRESS_CONNECTING);
        assertEquals(dfu.getString(R.string.eng_dfu_status_connecting), ((TextView) progress.findViewById(R.id.progress_msg)).getText().toString());
        // A plain percentage such as 50 sets the progress bar.
        DfuTransfer.progress(ADDRESS, 50);
        assertEquals(50, ((ProgressBar) progress.findViewById(R.id.progress_bar)).getProgress());
        DfuTransfer.progress(ADDRESS, DfuBaseService.PROGRESS_COMPLETED);
        // Completion shows a dialog, and after OK the activity's result is RESULT_OK.
        assertEquals(dfu.getString(R.string.eng_dfu_status_completed), ok());
        assertEquals(Activity.RESULT_OK, shadowOf(dfu).getResultCode());
        // Delivering that result back to the device screen makes it finish.
        shadowOf(device).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(device.isFinishing());
    }

    /** A file not named as the model asks is refused: no DFU service, RESULT_CANCELED. */
    @Test
    public void mainFirmwareWrongNameRefused() throws Exception {
        DeviceActivity device = engMenu(new UnoDevice(ADDRESS, true).advertise());
        FwDfuActivity dfu = Robolectric.buildActivity(FwDfuActivity.class, chooseFirmware(device)).setup().get();
        // UNOBFL_ does not match the UNOBSN_ start the model asked for, so the file is refused,
        // the activity cancels and finishes, and no service starts.
        pick(dfu, "UNOBFL_v0.2.04_b01_app.zip", 3000);
        assertEquals(dfu.getString(R.string.wrong_file_name), ok());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dfu).getResultCode());
        assertTrue(dfu.isFinishing());
        assertNull(dfuService());
    }

    /** DfuActivity's button copies a picked file of at most 65535 bytes to the cache; a larger one is refused. */
    @Test
    public void dfuActivityCopiesFile() throws Exception {
        UnoDevice uno = new UnoDevice(ADDRESS).advertise();
        AppHost.tapRow(AppHost.launch(5000).get(), ADDRESS, View.NO_ID, DeviceActivity.class);
        DfuActivity dfu = Robolectric.buildActivity(DfuActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DfuActivity.class).putExtra(DfuActivity.EXTRA_DEVICE_ADDRESS, uno.address)).setup().get();
        dfu.findViewById(R.id.fab).performClick();
        // 65535 bytes, the largest size accepted, are copied byte for byte to test.test in the
        // cache.
        byte[] file = pick(dfu, "fw.bin", 65535);
        File copy = new File(dfu.getCacheDir(), "test.test");
        assertArrayEquals(file, Files.readAllBytes(copy.toPath()));
        dfu.findViewById(R.id.fab).performClick();
        // One byte more, 65536, gets the too-large toast, leaves the earlier copy unchanged and
        // keeps the activity open.
        pick(dfu, "fw.bin", 65536);
        assertEquals(dfu.getString(R.string.dfu_file_too_large), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(file, Files.readAllBytes(copy.toPath()));
        assertFalse(dfu.isFinishing());
    }

    /** From the engineering menu: firmware update, the first model, OK on the naming reminder; returns FwDfuActivity's intent. */
    private static Intent chooseFirmware(DeviceActivity device) {
        tap(device, EngMoideItemAdapter.ENG_ID_DFU);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppHost.idle(100);
        assertTrue(ok().contains("UNOBSN_v0.2.04_b01_app.zip"));
        // The intent that started FwDfuActivity carries the name start and end used to check the
        // picked file.
        Intent request = shadowOf(device).getNextStartedActivityForResult().intent;
        assertEquals("UNOBSN_", request.getStringExtra(FwDfuActivity.FILENAME_START));
        assertEquals("_b01_app.zip", request.getStringExtra(FwDfuActivity.FILENAME_END));
        return request;
    }

    /** The intent that started BleDfuService, or null. */
    private static Intent dfuService() {
        // Scans every started service for the one whose component is BleDfuService.
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(BleDfuService.class.getName())).findFirst().orElse(null);
    }

    /** Opens the engineering menu of the device from the launcher (a boot-mode device opens on it). */
    private static DeviceActivity engMenu(UnoDevice uno) {
        MainActivity launcher = AppHost.launch(5000).get();
        DeviceActivity device = AppHost.tapRow(launcher, uno.address, View.NO_ID, DeviceActivity.class).get();
        // A boot-mode device opens directly on the engineering menu, so only a normal device needs
        // the eng icon.
        if (!uno.bootMode) {
            device.findViewById(R.id.eng_icon).performClick();
            AppHost.idle(1000);
        }
        return device;
    }

    /** Scrolls the engineering menu to the item with that id and taps it. */
    private static void tap(DeviceActivity device, int id) {
        RecyclerView list = null;
        // The menu list is taken from the EngModeFragment among the screen's fragments.
        for (Fragment f : device.getSupportFragmentManager().getFragments())
            if (f instanceof EngModeFragment) list = f.getView().findViewById(R.id.list);
        // Each position is scrolled to and bound before its holder is read; the walk ends only at
        // the row with that id, so the id has to be in the menu.
        for (int i = 0; ; i++) {
            list.scrollToPosition(i);
            AppHost.idle(100);
            EngMoideItemAdapter.ViewHolder row = (EngMoideItemAdapter.ViewHolder) list.findViewHolderForAdapterPosition(i);
            if (row.mId == id) {
                row.itemView.performClick();
                AppHost.idle(100);
                return;
            }
        }
    }

    /** Presses OK on the dialog on top and returns its message. */
    private static String ok() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the click, because the positive button dismisses the dialog.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        return message;
    }

    /** Answers the activity's document picker with a new file of that name and size; returns its bytes. */
    private static byte[] pick(Activity activity, String name, int size) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The app launches a chooser that wraps an ACTION_OPEN_DOCUMENT request, so the check
        // looks inside the wrapper.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        byte[] bytes = new byte[size];
        // Seeding with the size makes the same size always give the same bytes, so a run can be
        // reproduced.
        new Random(size).nextBytes(bytes);
        Files.write(PickedDocuments.file(Uri.parse("content://picked/" + name)).toPath(), bytes);
        // The result names the content URI whose file was just written, so the app reads exactly
        // these bytes.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/" + name)));
        return bytes;
    }
}
