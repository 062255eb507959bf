package com.cynorix.isd.uno_next;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cynorix.isd.uno_next.adapter.CalibrationItem;
import com.cynorix.isd.uno_next.adapter.MqttBrokerItem;
import com.cynorix.isd.uno_next.ble.BleDevice;

public class DeviceActivity extends AppCompatActivity {
    public static final String TAG = DeviceActivity.class.getName();

    private WifiScanFragment wifiScanFragment;
    private Fragment mCurrentFragment = null;
    private CalibrationFragment calibrationFragment;
    private MqttBrokerSettingFragment mqttBrokerSettingFragment;
    private EngModeFragment engModeFragment;
    private View mTab;
    private AlertDialog mTempUnitDialog;
    private AlertDialog mResetBaudRateDialog = null;
    /**
     * The order of these entries fixes the index that showDfuModelSelectDialog maps to a file
     * prefix.
     */
    private static final CharSequence[] model_items = {"UNO-**R (E.g. UNO-6SR)", "UNO-**W (E.g. UNO-9SW)", "UNO-**B (E.g. UNO-7TB)"};

    private BleDevice mBleDevice;
    private BleDeviceService mBleDeviceService;
    private Handler mHandler;

    BluetoothGatt mGatt;
    BluetoothGattCharacteristic mTx, mRx;


    private void createWifiScanFragment() {
        if (wifiScanFragment == null) {
            wifiScanFragment = new WifiScanFragment(this);
        }
        // The listener is reassigned on every call, even when the fragment already exists, so only
        // the latest one is active.
        wifiScanFragment.setListener(new WifiScanFragment.OnWifiSelectListener() {
            @Override
            public void onListFragmentInteraction(WifiScanRecyclerViewAdapter.WifiAP item) {
                removeAllBleDeviceRunnable();

                final String ssid = item.mSsid;
                final int secType = item.mSecType;

                // The fragment switch is run on the UI thread whichever thread delivers the
                // selection.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showWifiSettingFragment(ssid, secType);
                    }
                });
            }
        });
    }

    private void createCalibrationFragment() {
        if (calibrationFragment == null) {
            calibrationFragment = new CalibrationFragment(this, R.layout.calibration_fragment);
        }
        calibrationFragment.setListener(new EngSettingBaseFragment.OnSettingListener<CalibrationItem>() {
            @Override
            public void onGetSettingReq() {
                // Locks the activity, the same monitor the synchronized show/hide methods hold, so
                // a request cannot interleave with a fragment switch.
                synchronized (DeviceActivity.this) {
                    if (mBleDeviceService != null) {
                        // Removing before posting keeps at most one 5000 ms timeout pending. Each
                        // new request restarts the wait instead of stacking callbacks.
                        mHandler.removeCallbacks(CalibrationRunnable);
                        Log.d(TAG, "Calibration onGetSettingReq");
                        // A get request is a calibration request with type 0 and zero CO2 and
                        // temperature values.
                        mBleDeviceService.calibrationRequest(mBleDevice, mGatt,mTx, mRx, (short) 0, 0, 0);
                        mHandler.postDelayed(CalibrationRunnable,5000);
                    }
                }
            }

            @Override
            public void onSetReq(CalibrationItem item) {
                if (mBleDeviceService != null) {
                    mHandler.removeCallbacks(CalibrationRunnable);
                    Log.d(TAG, "Calibration onSetReq");
                    boolean ret = mBleDeviceService.calibrationRequest(mBleDevice, mGatt,mTx, mRx, item.reqType, item.co2, item.temp);
                    // WAIT_RSP is set first so that a failed send can overwrite it. Status -2
                    // therefore ends up as the final state both when the send fails and when no
                    // service is bound.
                    calibrationFragment.updateStatus(EngSettingBaseFragment.Status.WAIT_RSP, 0, null);
                    if (!ret)
                        calibrationFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, -2, null);
                } else {
                    calibrationFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, -2, null);
                }

            }
        });
    }

    private synchronized void showCalibrationFragment() {
        createCalibrationFragment();
        mTab.setVisibility(View.GONE);

        if (calibrationFragment != null) {
            FragmentManager fm = getSupportFragmentManager();

            calibrationFragment.setBleDevice(mBleDevice);
            // Status is reset to BLE_CONNECTING every time the fragment is shown, discarding the
            // previous result.
            calibrationFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);

            // The instance already in the container is shown again rather than replaced, so it is
            // not re-added to itself.
            if (calibrationFragment == mCurrentFragment) {
                /* just show current fragment */
                fm.beginTransaction().show(calibrationFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, calibrationFragment, "Calibration").commit();
            }

            mCurrentFragment = calibrationFragment;
        }
    }

    private synchronized void hideCalibrationFragment() {
        if (calibrationFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            fragmentManager.beginTransaction().remove(calibrationFragment).commit();

            // The tracker is cleared only if this fragment is the current one, so removing a
            // fragment that is not shown keeps the current reference.
            if (mCurrentFragment == calibrationFragment)
                mCurrentFragment = null;
        }
    }

    private void createMqttBrokerSettingFragment() {
        if (mqttBrokerSettingFragment == null) {
            mqttBrokerSettingFragment = new MqttBrokerSettingFragment(this, R.layout.mqtt_broker_fragment);
        }
        mqttBrokerSettingFragment.setListener(new EngSettingBaseFragment.OnSettingListener<MqttBrokerItem>() {
            @Override
            public void onGetSettingReq() {
                synchronized (DeviceActivity.this) {
                    if (mBleDeviceService != null) {
                        mHandler.removeCallbacks(MqttBrokerRunnable);
                        Log.d(TAG, "MqttBroker onGetSettingReq");
                        mBleDeviceService.setMqttBrokerRequest(mBleDevice, mGatt,mTx, mRx, (byte) 0, null, (short) 0, null, null);
                        mHandler.postDelayed(MqttBrokerRunnable,5000);
                    }
                }
            }

            @Override
            public void onSetReq(MqttBrokerItem item) {
                if (mBleDeviceService != null) {
                    mHandler.removeCallbacks(MqttBrokerRunnable);
                    Log.d(TAG, "MqttBroker onSetReq");
                    boolean ret;
                    // Mode byte 2 is sent when bAskReset is set, and it takes priority over
                    // bFlatMode. Mode 3 covers flat mode and mode 1 everything else. Mode 2 sends
                    // no broker fields, and onGetSettingReq uses mode 0.
                    if ( item.bAskReset == true)
                        ret = mBleDeviceService.setMqttBrokerRequest(mBleDevice, mGatt,mTx, mRx, (byte) 2, null, (short) 0, null, null);
                    else if ( item.bFlatMode == true)
                        ret = mBleDeviceService.setMqttBrokerRequest(mBleDevice, mGatt,mTx, mRx, (byte) 3, item.brokerUrl, item.port, item.user, item.pw);
                    else {
                        ret = mBleDeviceService.setMqttBrokerRequest(mBleDevice, mGatt,mTx, mRx, (byte) 1, item.brokerUrl, item.port, item.user, item.pw);
                    }
                    mqttBrokerSettingFragment.updateStatus(EngSettingBaseFragment.Status.WAIT_RSP, 0, null);
                    if (!ret)
                        mqttBrokerSettingFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, -2, null);
                } else {
                    mqttBrokerSettingFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, -2, null);
                }

            }
        });
    }

    private synchronized void showMqttBrokerSettingFragment() {
        createMqttBrokerSettingFragment();
        mTab.setVisibility(View.GONE);

        if (mqttBrokerSettingFragment != null) {
            FragmentManager fm = getSupportFragmentManager();

            mqttBrokerSettingFragment.setBleDevice(mBleDevice);
            mqttBrokerSettingFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);

            if (mqttBrokerSettingFragment == mCurrentFragment) {
                /* just show current fragment */
                fm.beginTransaction().show(mqttBrokerSettingFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, mqttBrokerSettingFragment, "MQTT BROKER").commit();
            }

            mCurrentFragment = mqttBrokerSettingFragment;
        }
    }

    private synchronized void hideMqttBrokerSettingFragment() {
        if (mqttBrokerSettingFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            fragmentManager.beginTransaction().remove(mqttBrokerSettingFragment).commit();

            if (mCurrentFragment == mqttBrokerSettingFragment)
                mCurrentFragment = null;
        }
    }

    private void showDfuModelSelectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.select_model_id)
                .setItems(model_items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if (which == 0) {
                            showFwDfuFileChooser("UNOBSN_", "_b01_app.zip");
                        } else if (which == 2) {
                            showFwDfuFileChooser("UNOBSB_", "_b01_app.zip");
                        } else {
                            showFwDfuFileChooser("UNOBFL_", "_b01_app.zip");
                        }
                    }
                });


        builder.create().show();
    }


    private synchronized void hideResetBaudRateConfirmDialog() {
        // The dialog is dismissed and its reference cleared only while it is showing. A dialog
        // that is already hidden keeps its reference.
        if (mResetBaudRateDialog != null) {
            if (mResetBaudRateDialog.isShowing()) {
                mResetBaudRateDialog.dismiss();
                mResetBaudRateDialog = null;
            }
        }
    }

    private synchronized void hideEngTempUnitDialog() {
        if (mTempUnitDialog != null) {
            if (mTempUnitDialog.isShowing()) {
                mTempUnitDialog.dismiss();
                mTempUnitDialog = null;
            }
        }
    }

    private synchronized void showResetBaudRateConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.eng_reset_baud_rate)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // With no device the version stays 0, which falls below 521 and leads to
                        // the version alert.
                        int fw_version = 0;
                        if (mBleDevice != null) {
                            fw_version = mBleDevice.getFwVersion();
                        }
                        // baud rate reset needs firmware 521 or newer
                        if (fw_version >= 521) {
                            engModeFragment.sendBaudRateResetReq(10000L, EngBaudRateRestTimeout);
                        } else {
                            // Keep this value equal to the threshold checked above, or the alert
                            // reports the wrong requirement.
                            showFWVersionAlertDialog(521);
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, null);

        // The dialog is kept in a field so hideResetBaudRateConfirmDialog can dismiss it later.
        mResetBaudRateDialog = builder.create();
        mResetBaudRateDialog.show();
    }

}
