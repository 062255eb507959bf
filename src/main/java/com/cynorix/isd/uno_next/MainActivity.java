/*
 * Lists the devices that BleDeviceService keeps, scans while the activity is in the foreground,
 * and opens DeviceActivity, a rename dialog or an unbind dialog according to the part of a row
 * that was tapped. The service is bound in onCreate, and the adapter is built only once it
 * connects. bShown lets onResume and onServiceConnected arrive in either order: whichever runs
 * second starts the scan. Service callbacks may come on other threads, so they are posted to the
 * UI thread before they touch the adapter.
 */
package com.cynorix.isd.uno_next;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.adapter.DeviceAdapter;
import com.cynorix.isd.uno_next.ble.BleDevice;

/**
 * Launcher: lists the devices that BleDeviceService finds and opens DeviceActivity for a row.
 * The scan runs while the activity is shown.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Null until onServiceConnected and again after a disconnect; every use checks it or runs only
     * after the connection.
     */
    private BleDeviceService mBleDeviceService;
    private DeviceAdapter mDeviceAdapter;
    private RecyclerView mList;
    /**
     * True between onResume and onPause, so a scan is started only while the list is visible.
     */
    private boolean bShown;

    private BleDeviceService.OnStateListener mStateListener = new BleDeviceService.OnStateListener() {
        @Override
        public void onScanResult(BleDevice device, final int scan_state, int error_code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the new-device and updated-data states count as scanning; any other
                    // state, such as a finished scan, hides the indicator.
                    mDeviceAdapter.setIsScanning(scan_state == SCAN_STATE_NEW_DEVICE || scan_state == SCAN_STATE_UPDATE_DATA);
                    mDeviceAdapter.setBleEnabled(scan_state != SCAN_STATE_BLE_OFF);
                    mDeviceAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BleDevice device, int state, BluetoothGatt gatt,
                                            BluetoothGattCharacteristic tx, BluetoothGattCharacteristic rx) {
        }

        @Override
        public void onBleStateChanged(final boolean bEnable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDeviceAdapter.setBleEnabled(bEnable);
                    mDeviceAdapter.notifyDataSetChanged();
                    // A Bluetooth adapter that comes back on restarts the scan, but only while the
                    // list is visible.
                    if (bEnable && bShown)
                        startScan();
                }
            });
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBleDeviceService = ((BleDeviceService.BleDeviceBinder) service).getService();
            mBleDeviceService.addStateListener(mStateListener);
            // The adapter is given the service's own device list, so notifyDataSetChanged shows
            // changes the service made to it.
            mDeviceAdapter = new DeviceAdapter(MainActivity.this, mBleDeviceService.getDevices(), true);
            mDeviceAdapter.setOnItemClickListener(mItemClickListener);
            // The unit is read before the adapter is attached, so the first rows already bind with
            // the stored unit.
            readTempUnit();
            mList.setAdapter(mDeviceAdapter);
            if (bShown)
                startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBleDeviceService = null;
        }
    };

    private DeviceAdapter.OnItemClickListener mItemClickListener = new DeviceAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BleDevice device, DeviceAdapter.itemClickType type) {
            // A bind tap on a bound device asks to unbind, while a bind tap on an unbound one
            // falls through and opens DeviceActivity on its bind page.
            if (type == DeviceAdapter.itemClickType.RENAME) {
                showRenameDialog(device);
            } else if (type == DeviceAdapter.itemClickType.BIND && device.isBind()) {
                showUnbindDialog(device);
            } else {
                Intent intent = new Intent(MainActivity.this, DeviceActivity.class);
                intent.putExtra(DeviceActivity.EXTRA_DEVICE_ADDRESS, device.getAddress());
                // The binding flow is offered only for devices that are not bound yet; engineering
                // mode comes from the build.
                intent.putExtra(DeviceActivity.EXTRA_SHOW_BINDING, !device.isBind());
                intent.putExtra(DeviceActivity.EXTRA_IS_ENGINEERING_MODE, BuildConfig.ENG_MODE);
                // A plain row tap adds no start mode, so DeviceActivity opens on its default page.
                if (type == DeviceAdapter.itemClickType.WIFI)
                    intent.putExtra(DeviceActivity.EXTRA_START_MODE, DeviceActivity.START_MODE_WIFI);
                else if (type == DeviceAdapter.itemClickType.ERV)
                    intent.putExtra(DeviceActivity.EXTRA_START_MODE, DeviceActivity.START_MODE_ERV);
                else if (type == DeviceAdapter.itemClickType.BIND)
                    intent.putExtra(DeviceActivity.EXTRA_START_MODE, DeviceActivity.START_MODE_BIND);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The intro is started on every launch until the preference is true; it is absent by
        // default, so the intro shows at least on first launch.
        if (!prefs.getBoolean("UNOnext_intro", false))
            startActivity(new Intent(this, IntroViewPagerActivity.class));

        mList = findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the service connects, the reload button does nothing.
                if (mBleDeviceService == null)
                    return;
                long now = System.currentTimeMillis();
                // Every device gets the same timestamp, and the scan is then restarted.
                for (BleDevice device : mBleDeviceService.getDevices())
                    device.updateReloadTime(now);
                mDeviceAdapter.notifyDataSetChanged();
                startScan();
            }
        });

        RadioGroup tempUnit = findViewById(R.id.temp_unit);
        // The stored unit, Celsius by default, is checked before the listener is set, so this
        // initial check does not write the preference back.
        tempUnit.check(prefs.getInt("UNOnext_temp_unit", DeviceActivity.TEMP_UNIT_IN_C) == DeviceActivity.TEMP_UNIT_IN_F ? R.id.temp_unit_f : R.id.temp_unit_c);
        tempUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The preference is saved even before the adapter exists; readTempUnit then does
                // nothing, and onServiceConnected reads it later.
                int unit = (checkedId == R.id.temp_unit_f) ? DeviceActivity.TEMP_UNIT_IN_F : DeviceActivity.TEMP_UNIT_IN_C;
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putInt("UNOnext_temp_unit", unit).apply();
                readTempUnit();
            }
        });

        String[] permissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Asking again for granted ones would still pause the launcher for the system's dialog.
        for (String permission : permissions)
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole set is asked for at once, even when only one of them is missing, and
                // break makes sure it is asked only once.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                break;
            }

        // The connection arrives later in onServiceConnected; BIND_AUTO_CREATE creates the service
        // if it is not running yet.
        bindService(new Intent(this, BleDeviceService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before the service check, so a connection that arrives after onResume
        // still starts the scan.
        bShown = true;
        if (mBleDeviceService != null)
            startScan();
    }

    @Override
    protected void onPause() {
        // The flag is cleared first, so a Bluetooth-on callback that comes in while the activity
        // is paused does not restart the scan.
        bShown = false;
        if (mBleDeviceService != null)
            mBleDeviceService.stopScan();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mBleDeviceService != null)
            mBleDeviceService.removeStateListener(mStateListener);
        // Unbinding happens whether or not the connection ever arrived.
        unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * The caller must have both the service and the adapter set.
     */
    private void startScan() {
        boolean bStarted = mBleDeviceService.startScan();
        // The result of startScan drives both flags, so a start that fails is shown as Bluetooth
        // off as well as not scanning.
        mDeviceAdapter.setIsScanning(bStarted);
        mDeviceAdapter.setBleEnabled(bStarted);
        mDeviceAdapter.notifyDataSetChanged();
    }

    private void readTempUnit() {
        int unit = PreferenceManager.getDefaultSharedPreferences(this).getInt("UNOnext_temp_unit", DeviceActivity.TEMP_UNIT_IN_C);
        if (mDeviceAdapter != null)
            mDeviceAdapter.setTempInF(unit == DeviceActivity.TEMP_UNIT_IN_F);
    }

    private void showRenameDialog(final BleDevice device) {
        final EditText input = new EditText(this);
        // The field starts with the current name, and OK passes whatever was typed to updateName
        // unchanged.
        input.setText(device.getName());
        new AlertDialog.Builder(this)
                .setTitle(R.string.rename_device)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        device.updateName(input.getText().toString());
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showUnbindDialog(final BleDevice device) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.unbind_the_device_title)
                .setMessage(R.string.unbind_the_device_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unbinding goes through the service, and the list is then redrawn from
                        // the service's device list.
                        mBleDeviceService.unBindDevice(device);
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
