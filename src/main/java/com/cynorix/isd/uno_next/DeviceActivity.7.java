package com.cynorix.isd.uno_next;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.cynorix.isd.uno_next.adapter.EngMoideItemAdapter;
import com.cynorix.isd.uno_next.ble.BleDevice;
import java.util.List;

public class DeviceActivity extends AppCompatActivity {
    public static final String TAG = DeviceActivity.class.getName();

    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private BleDevice mBleDevice;
    private BleDeviceService mBleDeviceService;
    BluetoothGatt mGatt;
    BluetoothGattCharacteristic mRx;
    BluetoothGattCharacteristic mTx;
    private boolean bPause;
    private boolean isDfuStart;

    private View mErvTabGroup;
    private TextView mIaqTab;
    private TextView mErvTab;
    private TextView mHeaterTab;
    private ImageView mReloadIcon;
    private Fragment mCurrentFragment;
    private SensorFragment sensorFragment;
    private boolean isEngineerMode = false;
    private ErvControlFragment ervControlFragment;
    private ErvErrorFragment ervErrorFragment;
    private ErvThresholdFragment ervThresholdFragment;

    /**
     * Last model id applied to the ERV tab label. checkErvTab relabels only when the device
     * reports a different id.
     */
    private int erv_model_id = 7;
    /**
     * Reset to 5000 each time the Wi-Fi screen is opened.
     */
    private int wifi_status_timer = 5000;

    /**
     * Reuses an existing instance but attaches a fresh listener on every call; the listener reads
     * the activity's current device and GATT fields at call time.
     */
    private void createErvControlFragment() {
        if (ervControlFragment == null) {
            ervControlFragment = new ErvControlFragment(this);
        }
        ervControlFragment.setListener(new ErvControlFragment.OnErvControlListener() {
            @Override
            public void OnSendRequest(int mode, byte power, byte speed) {
                // Locks the activity, the same monitor as the synchronized show/hide methods, so a
                // command send cannot interleave with a fragment switch.
                synchronized (DeviceActivity.this) {
                    boolean ret;
                    if (mBleDeviceService != null) {
                        // Drops the pending ERV poll so a status read does not go out while the
                        // command is in flight. Nothing here reschedules it; polling resumes only
                        // through OnErvStatusPull or a later post.
                        mHandler.removeCallbacks(ErvUpdaterRunnable);
                        // Only mode 1 carries power and speed; every other mode sends zeros.
                        if (mode == 1) {
                            ret = mBleDeviceService.sendErvCommand(mBleDevice,mGatt,mTx, mRx, mode, power, speed);
                        } else {
                            ret = mBleDeviceService.sendErvCommand(mBleDevice,mGatt,mTx, mRx,mode, (byte) 0, (byte) 0);
                        }
                        // WAIT_RSP is shown first and rolled back to WAIT_STATUS if the send
                        // reported failure.
                        ervControlFragment.updateStatus(ErvControlFragment.Status.WAIT_RSP, true);
                        if (!ret) {
                            ervControlFragment.updateStatus(ErvControlFragment.Status.WAIT_STATUS, false);
                        }
                    } else {
                        ervControlFragment.updateStatus(ErvControlFragment.Status.WAIT_STATUS, false);
                    }
                }
            }
            @Override
            public void OnErvStatusPull() {
                mHandler.removeCallbacks(ErvUpdaterRunnable);
                // Removing first keeps at most one poll queued; a delay of 0 runs it on the next
                // loop pass.
                mHandler.postDelayed(ErvUpdaterRunnable, 0);
            }
            @Override
            public void OnSelectErvError() {
                // All periodic BLE runnables stop before the screen switch; only the ERV poll is
                // restarted, and only while not paused.
                removeAllBleDeviceRunnable();
                hideErvControlFragment();
                showErvErrorFragment();
                if (!bPause) {
                    mHandler.postDelayed(ErvUpdaterRunnable, 0);
                }
            }
            @Override
            public void OnSelectErvThreshold() {
                removeAllBleDeviceRunnable();
                hideErvControlFragment();
                showErvThresholdFragment();
                if (!bPause) {
                    mHandler.postDelayed(ErvUpdaterRunnable, 0);
                }
            }
            @Override
            public void onMqttDataUpdate() {
                checkTabVisible();
                checkFwOldAlert();
                checkErvTab();
            }
        });
    }

    private void checkErvTab() {
        if (mBleDevice == null) {
            return;
        }
        int id = mBleDevice.getErvModelId();
        if (erv_model_id != id) {
            // Stored before posting, so repeated updates with the same id queue no further
            // relabels.
            erv_model_id = id;
            // The label change is posted to the main thread whichever thread delivers the data
            // update.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Model 5 gets the purifier label; any other id gets the ventilation label.
                    if (erv_model_id == 5) {
                        mErvTab.setText(R.string.esun_purifier);
                    } else {
                        mErvTab.setText(R.string.ventilation);
                    }
                }
            });
        }
    }

    /**
     * Removes rather than hides, and clears mCurrentFragment only if it pointed here, so the next
     * show takes the replace path.
     */
    private synchronized void hideErvThresholdFragment() {
        if (ervThresholdFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(ervThresholdFragment).commit();
            if (mCurrentFragment == ervThresholdFragment) {
                mCurrentFragment = null;
            }
        }
    }

    private synchronized void showErvThresholdFragment() {
        createErvThresholdFragment();
        if (ervThresholdFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            // If already current, show() is enough; otherwise replace whatever occupies the
            // container.
            if (ervThresholdFragment == mCurrentFragment) {
                fm.beginTransaction().show(ervThresholdFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, ervThresholdFragment, "ERV_THRESHOLD").commit();
            }
            mCurrentFragment = ervThresholdFragment;
            ervThresholdFragment.setBleDevice(mBleDevice);
            ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.BLE_CONNECTING,true);
        }
        checkTabVisible();
    }

    /**
     * A setMask of 0 is a plain read: no WAIT_RSP is shown. The listener sends 1 for CO2, 4 for
     * PM2.5 and 2 for PM10, with only that field non-zero. Assumes ervThresholdFragment is
     * non-null, since only its listener calls this.
     */
    private void sendErvThresholdRequset(byte setMask, int co2 , int pm2p5 , int pm10 ) {
        boolean ret;
        if (mBleDeviceService != null) {
            mHandler.removeCallbacks(ErvUpdaterRunnable);
            ret = mBleDeviceService.ervThresholdRequest(mBleDevice,mGatt,mTx, mRx, setMask,co2,pm2p5,pm10);
            if (setMask != 0 ) {
                ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.WAIT_RSP, true);
            }
            // A failed send reverts the status at once, so the screen does not wait for a response
            // that will not come.
            if (!ret) {
                ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.ERV_THRESHOLD_STATUS, false);
            }
        } else {
            ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.ERV_THRESHOLD_STATUS, false);
        }
    }

    private void createErvThresholdFragment() {
        if (ervThresholdFragment == null) {
            ervThresholdFragment = new ErvThresholdFragment(this);
        }
        ervThresholdFragment.setListener(new ErvThresholdFragment.OnErvThresholdListener() {

            @Override
            public void onSetCo2(int value) {
                sendErvThresholdRequset((byte) 1,value,0,0);
            }

            @Override
            public void onSetPM2P5(int value) {
                sendErvThresholdRequset((byte) 4,0,value,0);
            }

            @Override
            public void onSetPM10(int value) {
                BleDeviceService bleDevice = mBleDeviceService;
                sendErvThresholdRequset((byte) 2,0,0,value);
            }

            @Override
            public void onErvThresholdRequest() {
                sendErvThresholdRequset((byte)0,0,0,0);
            }

            @Override
            public void onErvStatusUpdate() {
                mHandler.removeCallbacks(ErvUpdaterRunnable);
                // Schedules the next poll 1000 ms out, replacing any pending one.
                mHandler.postDelayed(ErvUpdaterRunnable, 1000);
            }
        });
    }

    private synchronized void hideErvErrorFragment() {
        if (ervErrorFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(ervErrorFragment).commit();
            if (mCurrentFragment == ervErrorFragment) {
                mCurrentFragment = null;
            }
        }
    }

    private synchronized void showErvErrorFragment() {
        createErvErrorFragment();
        if (ervErrorFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            if (ervErrorFragment == mCurrentFragment) {
                fm.beginTransaction().show(ervErrorFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, ervErrorFragment, "ERV_ERROR").commit();
            }
            mCurrentFragment = ervErrorFragment;
            ervErrorFragment.setBleDevice(mBleDevice);
            ervErrorFragment.updateStatus(ErvErrorFragment.Status.BLE_CONNECTING);
        }
        checkTabVisible();
    }

    /**
     * Unlike the other screens, no listener is attached.
     */
    private void createErvErrorFragment() {
        if (ervErrorFragment == null) {
            ervErrorFragment = new ErvErrorFragment(this);
        }
    }

    private synchronized void hideSensorFragment() {
        if (sensorFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(sensorFragment).commit();
            if (mCurrentFragment == sensorFragment) {
                mCurrentFragment = null;
            }
        }
    }

    private synchronized void showSensorFragment() {
        createSensorFragment();
        // Marks the IAQ tab selected and the others unselected; the reload icon is hidden on this
        // screen.
        mIaqTab.setTextColor(getColor(R.color.select_tab_font_color));
        mIaqTab.setBackgroundColor(getColor(R.color.select_tab_background));
        mErvTab.setTextColor(getColor(R.color.non_select_tab_font_color));
        mErvTabGroup.setBackgroundColor(getColor(R.color.non_select_tab_background));
        mHeaterTab.setTextColor(getColor(R.color.non_select_tab_font_color));
        mHeaterTab.setBackgroundColor(getColor(R.color.non_select_tab_background));
        mReloadIcon.setVisibility(View.GONE);

        if (sensorFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentManager.enableDebugLogging(true);
            if (sensorFragment == mCurrentFragment) {
                fm.beginTransaction().show(sensorFragment).commit();
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                // commitNowAllowingStateLoss runs the replace synchronously, so getFragments below
                // already reflects it. It also does not throw if the state was already saved,
                // which commit() would.
                ft.replace(R.id.fragment_container, sensorFragment).commitNowAllowingStateLoss();
                List<Fragment> lists = fm.getFragments();
                Log.d(TAG, ""+ lists.size());
            }
            mCurrentFragment = sensorFragment;
            sensorFragment.setBleDevice(mBleDevice);
            // The sensor screen passes false here, where the ERV threshold screen passes true.
            sensorFragment.updateStatus(SensorFragment.Status.BLE_CONNECTING,false);
        }
    }

    /**
     * Returns true and shows a dialog when location is off, false otherwise. A missing setting
     * counts as off.
     */
    private boolean checkLocationSetting() {
        int mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        if (mode == Settings.Secure.LOCATION_MODE_OFF) {
            showLocationAlertDialog();
            return true;
        }
        return false;
    }

    /**
     * Not cancelable, so OK is the only way out, and it finishes the activity.
     */
    private void showKeepBleOnDiloag() {
        int titleID = R.string.ble_not_enabled;
        int messageID = R.string.make_sure_ble_is_on;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(titleID)
                .setMessage(messageID)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * The version is formatted with "." as the separator. OK only dismisses the dialog.
     */
    private void showSensorVersionAlertDialog(int sensor_version) {
        String title = getString(R.string.eng_sensor_too_old);
        String ver = EngMoideItemAdapter.getVerString(this,sensor_version,".");
        String msg = getString(R.string.eng_sensor_version_minmum,ver);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
    }

    private void showFWSensorVersionAlertDialog(int fw_version,int sensor_version) {
        String title = getString(R.string.eng_version_too_old);
        String fw_ver = EngMoideItemAdapter.getVerString(this,fw_version,".");
        String sensor_ver = EngMoideItemAdapter.getVerString(this,sensor_version,".");
        String msg = getString(R.string.eng_fw_sensor_version_minmum,fw_ver, sensor_ver);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
    }


    private void showFWVersionAlertDialog(int fw_version) {
        String title = getString(R.string.eng_fw_too_old);
        String ver = EngMoideItemAdapter.getVerString(this,fw_version,".");
        String msg = getString(R.string.eng_fw_version_minmum,ver);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
    }

    /**
     * isMqttError picks the MQTT wording. OK still opens the chart; dismissing with back leaves
     * the sensor screen in place.
     */
    private void showWifiAlertDialog(boolean isMqttError , int sensor_type) {
        int titleID = R.string.no_wifi_connection;
        int messageID = R.string.no_wifi_connection_alert;
        if (isMqttError) {
            titleID = R.string.no_wifi_mqtt_connection;
            messageID = R.string.no_wifi_mqtt_connection_alert;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(titleID)
                .setMessage(messageID)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAllBleDeviceRunnable();
                        hideSensorFragment();
                        showLineChartFragment(sensor_type);
                    }
                })
                .create();
        dialog.show();
    }

    private void createSensorFragment() {
        if (sensorFragment == null) {
            sensorFragment = new SensorFragment(this, isEngineerMode);
        }
        sensorFragment.setListener(new SensorFragment.OnSensorListener() {
            @Override
            public void onSensorClicked(int sensor_type) {
                Log.d(TAG,"onSensorClicdked");
                // A null RSSI counts as no Wi-Fi and is checked before the MQTT state.
                Integer wifi_rssi = mBleDevice.getWifiRssi();
                if (wifi_rssi == null) {
                    showWifiAlertDialog(false, sensor_type);
                } else if (mBleDevice.getWifiMqttConn() == false) {
                    showWifiAlertDialog(true, sensor_type);
                } else {
                    removeAllBleDeviceRunnable();
                    hideSensorFragment();
                    showLineChartFragment(sensor_type);
                }
            }

            @Override
            public void onDfuClicked() {
                // DFU opens only in engineer mode, with both service and device present, and not
                // while a DFU is already running.
                if (!isEngineerMode || mBleDeviceService == null || mBleDevice == null || isDfuStart) {
                    return;
                }
                removeAllBleDeviceRunnable();
                hideSensorFragment();
                showEngModeFragment();
                if (!bPause)
                    mHandler.postDelayed(EngModeRunnable, 0);
            }

            @Override
            public void onSettingClicked() {
                // With the adapter off, only a dialog appears and the screen is unchanged. The
                // location check runs after switching, so its dialog sits over the new screen.
                if (mBluetoothAdapter.isEnabled()) {
                    removeAllBleDeviceRunnable();
                    hideSensorFragment();
                    showSettingFragment();
                    if (!bPause)
                        mHandler.postDelayed(LightSettingRunnable, 0);
                    checkLocationSetting();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(DeviceActivity.this)
                            .setTitle(R.string.ble_not_enabled)
                            .setMessage(R.string.make_sure_ble_is_on)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    dialog.show();
                }
            }

            @Override
            public void onWifiClicked() {
                if (mBluetoothAdapter.isEnabled()) {
                    removeAllBleDeviceRunnable();
                    hideSensorFragment();
                    showWifiScanFragment();
                    if (!bPause) {
                        wifi_status_timer = 5000;
                        mHandler.postDelayed(WifiStatusRunnable, 0);
                    }
                    checkLocationSetting();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(DeviceActivity.this)
                            .setTitle(R.string.ble_not_enabled)
                            .setMessage(R.string.make_sure_ble_is_on)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    dialog.show();
                }
            }

            @Override
            public void onBindClicked() {
                AlertDialog dialog = new AlertDialog.Builder(DeviceActivity.this)
                        .setTitle(R.string.unbind_the_device_title)
                        .setMessage(R.string.unbind_the_device_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Unbinds, stops the connection, then closes the activity. With no
                                // service the dialog just closes.
                                if (mBleDeviceService != null) {
                                    mBleDeviceService.unBindDevice(mBleDevice);
                                    mBleDeviceService.stopConnect();
                                    finish();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel , null)
                        .create();
                dialog.show();
                // getButton returns the buttons only after show(), so the colors must be set after
                // it.
                Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setTextColor(getColor(R.color.dialog_red));
                button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextColor(getColor(R.color.dialog_blue));
            }
            @Override
            public void onMqttDataUpdate() {
                checkTabVisible();
                checkFwOldAlert();
                checkErvTab();
            }
        });
    }
}
