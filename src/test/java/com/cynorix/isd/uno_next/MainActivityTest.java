package com.cynorix.isd.uno_next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.stubs.AppHost;
import com.cynorix.isd.uno_next.stubs.UnoDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        AppHost.start(false);
    }

    /** Job 1: the launcher scans and lists the stand-in device with its readings. */
    @Test
    public void listsScannedDevices() {
        UnoDevice uno = new UnoDevice("C0:00:00:00:00:01").advertise();
        MainActivity activity = AppHost.launch(5000).get();
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView co2 = list.getChildAt(0).findViewById(R.id.text_co2);
        assertEquals("812", co2.getText().toString());
    }
}
