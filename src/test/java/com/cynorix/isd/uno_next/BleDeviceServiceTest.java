package com.cynorix.isd.uno_next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.cynorix.isd.uno_next.ble.BleDevice;
import com.cynorix.isd.uno_next.ble.UnoNextDBHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceServiceTest {

    /** A bound device comes back from the database in a new service, with its last readings. */
    @Test
    public void boundDeviceComesBackFromDatabase() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult scan = new ScanResult(adapter.getRemoteDevice("C0:00:00:00:00:01"),
                ScanRecord.parseFromBytes(new byte[0]), -60, 0);
        BleDevice device = new BleDevice(scan, new UnoNextDBHelper(RuntimeEnvironment.getApplication()));

        ByteBuffer status = ByteBuffer.allocate(38).order(ByteOrder.LITTLE_ENDIAN);
        status.put((byte) 1).put((byte) 0).putShort((short) (2450 + 4500)).putShort((short) 5510)
                .putShort((short) 812).putShort((short) 20).putShort((short) 12).putShort((short) 50);
        assertTrue(device.SetSensorData(status.array()));
        device.setBindAndAddDb();

        List<BleDevice> devices = Robolectric.setupService(BleDeviceService.class).getDevices();
        assertEquals(1, devices.size());
        BleDevice restored = devices.get(0);
        assertTrue(restored.isBind());
        assertEquals("C0:00:00:00:00:01", restored.getAddress());
        assertEquals(24.5f, restored.getTemperature(), 0.01f);
        assertEquals(812, restored.getCo2());
        assertEquals(12, restored.getPm2_5());
    }
}
