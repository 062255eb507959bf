package com.cynorix.isd.uno_next;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.cynorix.isd.uno_next.ble.BleDevice;

public class DeviceActivity extends AppCompatActivity {

    public static final String TAG = DeviceActivity.class.getName();
    private Handler mHandler;
    private int wifi_status_timer = 5000;
    private boolean bPause;
    private WifiScanFragment wifiScanFragment;
    private WifiSettingFragment wifiSettingFragment;
    private BindFragment bindFragment;
    private SensorFragment sensorFragment;
    private ErvControlFragment ervControlFragment;
    private ErvErrorFragment ervErrorFragment;
    private ErvThresholdFragment ervThresholdFragment;
    private SettingFragment settingFragment;
    private LineChartFragment lineChartFragment;
    private CalibrationFragment calibrationFragment;
    private EngModeFragment engModeFragment;
    private MqttBrokerSettingFragment mqttBrokerSettingFragment;
    private Fragment mCurrentFragment;
    private boolean isDfuStart;
    private boolean isEngineerMode = false;
    private int id = 0;
    private Uri mDfuUri;
    private boolean bGetSensorStatus;
    private boolean bGetDeviceInfo;
    private boolean isBind;
    private BluetoothAdapter mBluetoothAdapter;
    private String sn = null;
    private BleDeviceService mBleDeviceService;
    private BleDevice mBleDevice;
    BluetoothGatt mGatt;
    BluetoothGattCharacteristic mTx, mRx;
    private BleDeviceService.OnStateListener stateListener = new BleDeviceService.OnStateListener() {
        @Override
        public void onConnectionStateChange(BleDevice device, int new_state,
                                            BluetoothGatt gatt, BluetoothGattCharacteristic tx,
                                            BluetoothGattCharacteristic rx) {
            // Listener callbacks and activity code share the connection fields and flags, so every
            // change to them happens under the activity's lock.
            synchronized (DeviceActivity.this) {
                // state 2: connected
                if (new_state == 2) {
                    // New handles are taken only for the device this activity shows and only when
                    // gatt, tx and rx are all present. Otherwise the callback leaves the state
                    // unchanged.
                    if (mBleDevice == device && gatt != null && tx != null && rx != null) {
                        mGatt = gatt;
                        mTx = tx;
                        mRx = rx;
                        // Both flags are cleared on each new connection, so sensor status and
                        // device info are fetched again over the new link.
                        bGetSensorStatus = false;
                        bGetDeviceInfo = false;
                        if (mBleDevice.isBind() || isEngineerMode) {
                            updateUI(R.string.erv_status_retrieving);
                            // An update resumes only if its file URI is still held. Otherwise the
                            // flag is cleared so that polling below is not blocked.
                            if (isDfuStart && mDfuUri != null) {
                                handleDfu(mDfuUri);
                            } else {
                                isDfuStart = false;
                            }
                        } else {
                            if (bindFragment != null) {
                                bindFragment.setState(DeviceActivity.this, BindFragment.BindState.WAIT_BIND_REQ);
                            }
                        }
                        // Pending runnables are removed before one is posted again, so a reconnect
                        // never leaves two copies of the same updater queued.
                        removeAllBleDeviceRunnable();
                        // Polling runs only when the activity is not paused, is not updating
                        // firmware, and the device is bound or is in engineer mode on both sides.
                        if (!bPause && (mBleDevice.isBind() || (isEngineerMode && mBleDevice.getEngMode())) && !isDfuStart) {
                            if (sensorFragment != null && mCurrentFragment == sensorFragment) {
                                mHandler.postDelayed(SensorUpdaterRunnable, 0);
                            } else if (ervControlFragment != null && mCurrentFragment == ervControlFragment ||
                                        (ervErrorFragment != null && mCurrentFragment == ervErrorFragment) ||
                                        (ervThresholdFragment != null && mCurrentFragment == ervThresholdFragment)) {
                                mHandler.postDelayed(ErvUpdaterRunnable, 0);
                            } else if (wifiSettingFragment != null && mCurrentFragment == wifiSettingFragment) {
                                wifiSettingFragment.updateStatus(WifiSettingFragment.Status.START);
                            } else if (wifiScanFragment != null && mCurrentFragment == wifiScanFragment) {
                                // The Wi-Fi status interval starts again at its 5000 ms default on
                                // every reconnect.
                                wifi_status_timer = 5000;
                                mHandler.postDelayed(WifiStatusRunnable, 0);
                            } else if (settingFragment != null && mCurrentFragment == settingFragment) {
                                mHandler.postDelayed(LightSettingRunnable, 0);
                            } else if (lineChartFragment != null && mCurrentFragment == lineChartFragment) {
                                // the line chart has no periodic updater
                            } else if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                                mHandler.postDelayed(EngModeRunnable, 0);
                            } else if (calibrationFragment != null && calibrationFragment == mCurrentFragment) {
                                mHandler.postDelayed(CalibrationRunnable, 0);
                            } else if (mqttBrokerSettingFragment != null && mqttBrokerSettingFragment == mCurrentFragment) {
                                mHandler.postDelayed(MqttBrokerRunnable, 0);
                            }
                        }
                    }
                } else if (new_state == 0 || new_state == 4) {
                    // These dialogs need a live link, so they are closed for both state 0 and
                    // state 4.
                    hideResetBaudRateConfirmDialog();
                    hideEngTempUnitDialog();
                    // State 4 drops the link handles and any running update, but it does not
                    // reconnect.
                    if (new_state == 4) {
                        removeAllBleDeviceRunnable();
                        mGatt = null;
                        mTx = null;
                        mRx = null;
                        if (isDfuStart)
                            resetDfuStatus();
                    } else {
                        Log.e(TAG, "@@~ , DISCONNECTED!!! id =" + id);
                        //restart
                        if (mBleDeviceService != null && new_state == 0 && !bPause && !isFinishing()) {
                            mBleDeviceService.startConnect(mBleDevice);
                            Log.e(TAG, "@@~ , Start Connect !!! id =" + id);
                        }
                    }
                } else {
                    hideResetBaudRateConfirmDialog();
                    hideEngTempUnitDialog();
                    // States other than 0, 2 and 4 are handled only for the shown device. Events
                    // for other devices are ignored.
                    if (mBleDevice == device) {
                        removeAllBleDeviceRunnable();
                        mGatt = null;
                        mTx = null;
                        mRx = null;

                        // Only the fragment on screen is told that the link is connecting. An
                        // unbound device outside engineer mode shows it on the bind screen
                        // instead.
                        if (mBleDevice.isBind() || isEngineerMode) {
                            if (sensorFragment != null && sensorFragment == mCurrentFragment) {
                                sensorFragment.updateStatus(SensorFragment.Status.BLE_CONNECTING, false);
                            } else if (ervControlFragment != null && ervControlFragment == mCurrentFragment) {
                                ervControlFragment.updateStatus(ErvControlFragment.Status.BLE_CONNECTING, true);
                            } else if (ervErrorFragment != null && ervErrorFragment == mCurrentFragment) {
                                ervErrorFragment.updateStatus(ErvErrorFragment.Status.BLE_CONNECTING);
                            } else if (ervThresholdFragment != null && ervThresholdFragment == mCurrentFragment) {
                                ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.BLE_CONNECTING, true);
                            } else if (wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment) {
                                wifiSettingFragment.updateStatus(WifiSettingFragment.Status.BLE_CONNECTING);
                            } else if (wifiScanFragment != null && wifiScanFragment == mCurrentFragment) {
                                wifiScanFragment.updateStatus(WifiScanFragment.Status.BLE_CONNECTING);
                            } else if (settingFragment != null && settingFragment == mCurrentFragment) {
                                settingFragment.updateStatus(SettingFragment.Status.BLE_CONNECTING, true, 0);
                            } else if (lineChartFragment != null && lineChartFragment == mCurrentFragment) {
                                // the line chart shows no connection status
                            } else if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                                engModeFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);
                            } else if (calibrationFragment != null && calibrationFragment == mCurrentFragment) {
                                calibrationFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);
                            } else if (mqttBrokerSettingFragment != null && mqttBrokerSettingFragment == mCurrentFragment) {
                                mqttBrokerSettingFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);
                            }

                        } else {
                            if (bindFragment != null) {
                                bindFragment.setState(DeviceActivity.this, BindFragment.BindState.CONNECTING);
                            }
                        }
                        updateUI(R.string.connecting);
                        if (mBleDeviceService != null && new_state == 0)
                            mBleDeviceService.startConnect(mBleDevice);
                    }
                }
            }
        }

        @Override
        public void onBleStateChanged(boolean bEnabled) {
            synchronized (DeviceActivity.this) {
                // Bluetooth being turned on or off while the activity is paused is ignored.
                if (!bPause) {
                    if (bEnabled)
                        mBleDeviceService.startConnect(mBleDevice);
                    else {
                        // The dialog is shown on the UI thread. The adapter is checked again
                        // there, so Bluetooth turned back on in the meantime shows no dialog.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mBluetoothAdapter.isEnabled()) {
                                    showKeepBleOnDiloag();
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onScanResult(BleDevice device, int scan_state, int error_code) {
        }
    };

}
