package com.cynorix.isd.uno_next;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cynorix.isd.uno_next.adapter.CalibrationItem;
import com.cynorix.isd.uno_next.adapter.MqttBrokerItem;
import com.cynorix.isd.uno_next.ble.BleDevice;

/**
 * Hosts the device pages and drives BLE polling so that the poller matching the current fragment
 * is the one kept scheduled.
 */
public class DeviceActivity extends AppCompatActivity {
    public static final String TAG = DeviceActivity.class.getName();
    private ProgressDialog mDialog;
    private BleDevice mBleDevice;
    private BleDeviceService mBleDeviceService;
    private Handler mHandler;
    BluetoothGatt mGatt;
    BluetoothGattCharacteristic mTx;
    BluetoothGattCharacteristic mRx;
    /**
     * True once a non-empty serial number has been received. It decides poll delays and the
     * engineering-mode path.
     */
    private boolean bGetDeviceInfo;
    /**
     * Set once by the first sensor status that arrives after device info.
     */
    private boolean bGetSensorStatus;
    /**
     * Wifi status poll interval in milliseconds: 5000 by default, 2000 after a successful wifi
     * setup.
     */
    private int wifi_status_timer = 5000;
    /**
     * Set when a device-info re-request is deferred because a light-setting poll is already
     * queued.
     */
    private boolean reCheckDeviceInfo = false;

    private String sn = null;

    /**
     * While true, no new BLE requests are sent from the listener.
     */
    private boolean bPause;

    private Fragment mCurrentFragment;
    private BindFragment bindFragment;
    private SensorFragment sensorFragment;
    private ErvControlFragment ervControlFragment;
    private ErvErrorFragment ervErrorFragment;
    private ErvThresholdFragment ervThresholdFragment;
    private SettingFragment settingFragment;
    private WifiSettingFragment wifiSettingFragment;
    private WifiScanFragment wifiScanFragment;
    private LineChartFragment lineChartFragment;

    private EngModeFragment engModeFragment;
    private CalibrationFragment calibrationFragment;
    private MqttBrokerSettingFragment mqttBrokerSettingFragment;

    /*
     * BLE device status listener: reacts to device, sensor, ERV, light, wifi, calibration, MQTT and
     * engineering-mode responses by updating the current fragment or scheduling the next poll.
     */
    BleDevice.OnStatusUpdate deviceListener = new BleDevice.OnStatusUpdate() {
        @Override
        public void onDeviceInfoUpdate(BleDevice device) {
            // An empty or null serial number means device info is incomplete. The next poll then
            // waits 200 ms instead of running at once.
            int delay = 0;
            String new_sn = device.getSn();
            if (new_sn == null || new_sn.equals("")) {
                bGetDeviceInfo = false;
                delay = 200;
            } else {
                bGetDeviceInfo = true;
            }
            // The device views are rebuilt only on the first report or when the serial number
            // changes, not on every repeated info update.
            if (sn == null || !sn.equals(new_sn)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            updateDeviceData();
                        }
                    }
                });
            }
            // Pending pollers are cleared before the branch below queues the one that fits the
            // current page, so two pages' pollers never run together.
            removeAllBleDeviceRunnable();
            checkFwOldAlert();
            if (sensorFragment != null && sensorFragment == mCurrentFragment) {
                // Device info is still missing (empty serial number), so sensor status is
                // requested directly and the next poll waits 500 ms instead of 200 ms to give that
                // request time to answer.
                if (!bGetDeviceInfo && !bPause && mBleDeviceService != null) {
                    delay = 500;
                    mBleDeviceService.getSensorStatus(mBleDevice, mGatt, mTx, mRx);
                }
                mHandler.postDelayed(SensorUpdaterRunnable, delay);

            } else if (wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment) {
                wifiSettingFragment.updateStatus(WifiSettingFragment.Status.START);

            } else if (wifiScanFragment != null && wifiScanFragment == mCurrentFragment) {
                // Entering the scan page restores the default 5000 ms wifi status interval, which
                // a successful setup may have shortened to 2000 ms.
                wifi_status_timer = 5000;
                mHandler.postDelayed(WifiStatusRunnable, delay);

            } else if (settingFragment != null && settingFragment == mCurrentFragment) {
                mHandler.postDelayed(LightSettingRunnable, delay);

            } else if (lineChartFragment != null && lineChartFragment == mCurrentFragment) {
                // Do Nothing!!

            } else if (ervControlFragment != null && ervControlFragment == mCurrentFragment ||
                       ervErrorFragment != null && ervErrorFragment == mCurrentFragment ||
                       ervThresholdFragment != null && ervThresholdFragment == mCurrentFragment) {
                mHandler.postDelayed(ErvUpdaterRunnable, delay);

            } else if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                // Firmware below 0x209, or device info not yet received (empty serial number),
                // skips the control-mode request and just refreshes the page and polls again every
                // 5000 ms. Otherwise the control-mode request is sent, and its response schedules
                // the next poll.
                if (!bGetDeviceInfo || mBleDevice.getFwVersion() < 0x209) {
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, 0, mBleDevice);
                    mHandler.postDelayed(EngModeRunnable, 5000);
                } else {
                    mBleDeviceService.sendControlModeRequest(mBleDevice, mGatt, mTx, mRx, (byte) 0, false);
                }

            } else if (calibrationFragment != null && calibrationFragment == mCurrentFragment) {
                mHandler.postDelayed(CalibrationRunnable, delay);

            } else if (mqttBrokerSettingFragment != null && mqttBrokerSettingFragment == mCurrentFragment) {
                mHandler.postDelayed(MqttBrokerRunnable, delay);
            }
        }

        @Override
        public void onErvStatusUpdate(BleDevice device) {
            checkTabVisible();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the ERV page currently shown is updated. The others are left as they
                    // are until they become current.
                    if (ervControlFragment != null && ervControlFragment == mCurrentFragment) {
                        ervControlFragment.updateStatus(ErvControlFragment.Status.STATUS_UPDATE, true);
                    } else if (ervErrorFragment != null && ervErrorFragment == mCurrentFragment) {
                        ervErrorFragment.updateStatus(ErvErrorFragment.Status.STATUS_UPDATE);
                    } else if (ervThresholdFragment != null && ervThresholdFragment == mCurrentFragment) {
                        ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.ERV_STATUS, true);
                    }
                }
            });
            checkErvTab();
        }

        @Override
        public void onSensorStatusUpdate(BleDevice device) {
            // Latched once: the first sensor status that arrives after device info triggers an
            // immediate ERV refresh on the ERV pages. Later sensor updates do not.
            if (!bGetSensorStatus && bGetDeviceInfo) {
                bGetSensorStatus = true;
                if (ervControlFragment != null && ervControlFragment == mCurrentFragment ||
                    ervErrorFragment != null && ervErrorFragment == mCurrentFragment ||
                    ervThresholdFragment != null && ervThresholdFragment == mCurrentFragment) {
                    mHandler.removeCallbacks(ErvUpdaterRunnable);
                    mHandler.postDelayed(ErvUpdaterRunnable, 0);
                }
            }
            checkTabVisible();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The latch is passed along so the sensor page can tell whether ERV data has
                    // started flowing.
                    if (sensorFragment != null && sensorFragment == mCurrentFragment) {
                        sensorFragment.updateStatus(SensorFragment.Status.SENSOR_UPDATE, bGetSensorStatus);
                    }
                }
            });
            checkErvTab();
        }

        @Override
        public void onLightRequestResponse(BleDevice device, byte result) {
            // Result 0 is success. Any other value is reported as failure.
            boolean bSuccess = (result == 0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (settingFragment != null && settingFragment == mCurrentFragment) {
                        if (settingFragment.getStatus() == SettingFragment.Status.WAIT_RSP &&
                                settingFragment.getSettingItem() == 1) {
                            settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, bSuccess, 1);
                        } else {
                            settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, bSuccess, 1);
                        }
                        // A sensor or wifi version of 0 means device info is still incomplete, so
                        // it is fetched again. If a light-setting poll is already queued, only
                        // reCheckDeviceInfo is set instead of sending a second request.
                        if (mBleDevice.getSensorVersion() == 0 || mBleDevice.getWifiVersion() == 0) {
                            synchronized (DeviceActivity.this) {
                                if (!bPause && mBleDeviceService != null) {
                                    if (mHandler.hasCallbacks(LightSettingRunnable)) {
                                        reCheckDeviceInfo = true;
                                    } else {
                                        mHandler.removeCallbacks(LightSettingRunnable);
                                        if (!bPause && mBleDeviceService != null) {
                                            mBleDeviceService.getDeviceInfo(mBleDevice, mGatt, mTx, mRx);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onErvThresholdRequestResponse(BleDevice device, byte result) {
            boolean bSuccess = (result == 0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ervThresholdFragment != null && ervThresholdFragment == mCurrentFragment) {
                        ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.ERV_THRESHOLD_STATUS,
                                bSuccess);
                    }
                }
            });
        }

        @Override
        public void onErvCmdResponse(BleDevice device, byte result) {
            boolean ok = (result == 0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ervControlFragment != null && ervControlFragment == mCurrentFragment) {
                        ervControlFragment.updateStatus(ErvControlFragment.Status.WAIT_STATUS, ok);
                    }
                }
            });
        }

        @Override
        public void onBindCmdResponse(BleDevice device, byte result) {
            // Bind replies are ignored unless the page is waiting for bind confirmation. A result
            // of 0 keeps it waiting, 1 is success, and any other value fails and cancels the bind.
            if (bindFragment != null && bindFragment.isWaitBindConfirm()) {
                byte received = result;
                if (bindFragment != null && bindFragment.isWaitBindConfirm()) {
                    if (received == 0) {
                        if (mDialog != null) mDialog.dismiss();
                        bindFragment.setState(DeviceActivity.this, BindFragment.BindState.WAIT_BIND_CONFIRM);
                    } else if (received == 1) {
                        bindFragment.setState(DeviceActivity.this, BindFragment.BindState.BIND_SUCCESS);
                    } else {
                        bindFragment.setState(DeviceActivity.this, BindFragment.BindState.BIND_FAIL);
                        // The cancel is sent only while the activity is not paused and the service
                        // exists.
                        if (!bPause && mBleDeviceService != null) {
                            mBleDeviceService.sendBindCancelCommand(mBleDevice, mGatt, mTx, mRx);
                        }
                    }
                }
            }
        }

        @Override
        public void onWifiStatusCmdResponse(BleDevice device) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment) {
                        wifiSettingFragment.updateStatus(WifiSettingFragment.Status.WIFI_STATUS_UPDATE);
                    }
                    if (wifiScanFragment != null && wifiScanFragment == mCurrentFragment) {
                        wifiScanFragment.updateStatus(WifiScanFragment.Status.WIFI_STATUS_UPDATE);
                    }
                }
            });
        }

        @Override
        public void onWifiSetupResponse(BleDevice device, byte result) {
            Log.d(TAG, "onWifiSetupResponse: result=" + result);
            boolean ok = (result == 0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment) {
                        if (ok) {
                            // Only the first success while in WAIT_RSP starts status polling
                            // (first check after 1000 ms, 2000 ms interval). A repeated success in
                            // another state does nothing.
                            if (wifiSettingFragment.getStatus() == WifiSettingFragment.Status.WAIT_RSP) {
                                wifiSettingFragment.updateStatus(WifiSettingFragment.Status.WAIT_STATUS);
                                wifi_status_timer = 2000;
                                mHandler.postDelayed(WifiStatusRunnable, 1000);
                            }
                        } else {
                            wifiSettingFragment.updateStatus(WifiSettingFragment.Status.FAIL);
                        }
                    }
                }
            });
        }

        @Override
        public void onCalibrationResponse(BleDevice device, byte result, short cal_co2, short cal_temp, short temp_delta) {
            Log.d(TAG, "onCalibrationResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (calibrationFragment != null && calibrationFragment == mCurrentFragment) {
                        CalibrationItem item = new CalibrationItem();
                        item.cur_co2 = cal_co2;
                        item.cur_temp = cal_temp;
                        item.delta_temp = temp_delta;
                        // Masking turns the signed byte into 0..255 before the page sees it, e.g.
                        // byte -1 becomes 255.
                        calibrationFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, result & 0xff, item);
                    }
                }
            });
        }

        @Override
        public void onMqttBrokerResponse(BleDevice device, byte result, short port, String url, boolean flat_mode) {
            Log.d(TAG, "onMqttBrokerResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mqttBrokerSettingFragment != null && mqttBrokerSettingFragment == mCurrentFragment) {
                        MqttBrokerItem item = new MqttBrokerItem();
                        item.cur_port = port;
                        item.cur_brokerUrl = url;
                        item.cur_flatMode = flat_mode;
                        mqttBrokerSettingFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, result & 0xff, item);
                    }
                }
            });
        }

        @Override
        public void onWifiDfuResponse(BleDevice device, byte result) {
            Log.d(TAG, "onWifiDfuResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, result & 0xff, mBleDevice);
                    }
                }
            });
        }

        @Override
        public void onBaudRateResetResponse(BleDevice device, byte result) {
            Log.d(TAG, "onBaudRateResetResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, result & 0xff, mBleDevice);
                    }
                }
            });
        }

        @Override
        public void onErvFilterResetResponse(BleDevice device, byte result) {
            Log.d(TAG, "onErvFilterResetResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, result & 0xff, mBleDevice);
                    }
                }
            });
        }

        @Override
        public void onControlModeResponse(BleDevice device, byte result, byte mode) {
            Log.d(TAG, "onControlModeResponse: result=" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                        // While the page waits for its own response (WAIT_RSP), the poll is not
                        // rescheduled. In any other state, pending pollers are cleared and one
                        // 5000 ms engineering-mode poll is queued, so at most one stays pending.
                        if (engModeFragment.getStatus() != EngSettingBaseFragment.Status.WAIT_RSP) {
                            removeAllBleDeviceRunnable();
                            mHandler.postDelayed(EngModeRunnable, 5000);
                        }
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, result & 0xff, mBleDevice);
                    }
                }
            });
        }

        @Override
        public void onTempDegreeUnitResponse(BleDevice device, byte result, byte mode) {
            boolean bSuccess = (result == 0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, result & 0xff, mBleDevice);
                    } else if (settingFragment != null && settingFragment == mCurrentFragment) {
                        settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, bSuccess, 2);
                    }
                }
            });
        }
    };
}
