package com.cynorix.isd.uno_next;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that FwDfuActivity starts. A tap on the library's notification opens
 * NotificationActivity, which finishes at once.
 */
public class BleDfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
