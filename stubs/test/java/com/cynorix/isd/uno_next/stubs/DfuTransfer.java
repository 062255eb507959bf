package com.cynorix.isd.uno_next.stubs;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the firmware transfer that a device in boot mode runs with BleDfuService (the Nordic
 * DFU library): it plays the progress broadcasts that the library sends the app during a transfer.
 */
public final class DfuTransfer {
    private DfuTransfer() {
    }

    /** Sends the library's progress broadcast for the device: a percentage or a DfuBaseService.PROGRESS_* state. */
    public static void progress(String address, int value) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
                        .putExtra(DfuBaseService.EXTRA_DATA, value).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
        AppHost.idle(100);
    }
}
