package com.cynorix.isd.uno_next;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.cynorix.isd.uno_next.ble.BleDevice;

public class DeviceActivity extends AppCompatActivity {
    public static final String TAG = DeviceActivity.class.getName();


    private BleDevice mBleDevice;
    private BleDeviceService mBleDeviceService;
    private Handler mHandler;

    private TextView mErvTab;
    private TextView mIaqTab;
    private TextView mHeaterTab;
    private View mErvTabGroup;
    private View mTab;
    
    private Fragment mCurrentFragment;

    private ErvControlFragment ervControlFragment;
    private EngModeFragment engModeFragment;
    private LineChartFragment lineChartFragment;
    private SettingFragment settingFragment;

    private AlertDialog mTempUnitDialog;
    private boolean bPause;

    BluetoothGatt mGatt;
    BluetoothGattCharacteristic mRx;
    BluetoothGattCharacteristic mTx;

    /**
     * Posted as the 10000 ms timeout for the control-mode request. It hides the dialog only while
     * the eng-mode fragment is still the current one, so a late timeout after navigating away does
     * nothing.
     */
    private Runnable EngControlModeTimeout = new Runnable() {
        @Override
        public void run() {
            if ( engModeFragment == mCurrentFragment) {
                engModeFragment.hideDialog();
            }
        }
    };


    /**
     * The fragment is created lazily and reused on later calls.
     */
    private void createEngModeFragment() {
        if (engModeFragment == null) {
            engModeFragment = new EngModeFragment(this, R.layout.eng_mode_fragment);
        }

        // The listener is set on every call, including when the fragment is reused, so it always
        // reports to this activity instance.
        engModeFragment.setListener(new EngModeFragment.OnEngModeListener() {
            @Override
            public void onSetReq(BleDevice device) {

            }

            @Override
            public void onGetSettingReq() {

                // This locks the same monitor as the synchronized show and hide methods, so
                // requests don't interleave with fragment switching.
                synchronized (DeviceActivity.this) {
                    if (null != mBleDeviceService) {

                        // Removing before posting keeps at most one pending EngModeRunnable. A
                        // delay of 0 runs it on the handler's next turn.
                        mHandler.removeCallbacks(EngModeRunnable);
                        Log.d(TAG, "EngModeFragment onGetSettingReq");
                        mHandler.postDelayed(EngModeRunnable, 0);
                    }
                }
            }

            @Override
            public void onBaudRateRestRequest() {

                // Pending device runnables are cleared before each one-shot request so that
                // scheduled traffic doesn't run alongside it.
                removeAllBleDeviceRunnable();
                if ( null != mBleDeviceService) {
                    Log.d(TAG, "onBaudRateRestRequest");
                    boolean ret = mBleDeviceService.sendBaudRateResetRequest(mBleDevice, mGatt, mTx, mRx);
                    // WAIT_RSP is always set first, and a failed send then overrides it with
                    // STATUS_UPDATE and code -2. Swapping the order would leave the fragment
                    // waiting for a response that was never requested.
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.WAIT_RSP, 0,  null);
                    if ( !ret ) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, -2, null);
                    }
                } else {
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, -2, null);
                }

            }
            @Override
            public void onWifiDfuRequest() {
                removeAllBleDeviceRunnable();
                if (null != mBleDeviceService) {

                    Log.d(TAG, "onWifiDfuRequst");
                    boolean ret = mBleDeviceService.sendWifiDFURequest(mBleDevice, mGatt, mTx, mRx);
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.WAIT_RSP, 0,null);
                    if (!ret) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, -2, null);
                    }
                } else {
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, -2, null);
                }
            }


            @Override
            public void onControlModeRequest(){

                removeAllBleDeviceRunnable();
                if ( null != mBleDeviceService) {
                    Log.d(TAG, "onControlModeRequest");
                    // The second byte is 1, the same set flag that the settings path sends for a
                    // set request. The value is the inverse of the current mode, so each call
                    // toggles ERV control mode.
                    boolean ret = mBleDeviceService.sendControlModeRequest(mBleDevice, mGatt, mTx, mRx, (byte)1, !mBleDevice.isErvCtrlMode());
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.WAIT_RSP, 0, null);
                    if ( !ret ) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, -2, null);
                    }
                } else {
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, -2, null);
                }
            }

            @Override
            public void onErvFilterResetRequest() {
                removeAllBleDeviceRunnable();
                if ( null != mBleDeviceService) {
                    Log.d(TAG, "onErvFilterResetRequest");
                    boolean ret = mBleDeviceService.sendErvFilterResetReq(mBleDevice, mGatt, mTx, mRx);
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.WAIT_RSP, 0, null);
                    if ( !ret ) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, -2, null);
                    }
                } else {
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, -2, null);
                }
            }

            @Override
            public void onTempDegreeUnitSetRequest(boolean bTempInF) {
                removeAllBleDeviceRunnable();
                if ( null != mBleDeviceService) {
                    Log.d(TAG, "onTempDegreeUnitSetRequest");
                    // The value byte is 1 for Fahrenheit and 0 for Celsius. The first byte 1 marks
                    // this as a set request.
                    boolean ret = mBleDeviceService.sendTempDegreeUnitRequest(mBleDevice, mGatt, mTx, mRx, (byte)1, bTempInF ? (byte)1:(byte)0);
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.WAIT_RSP, 0, null);
                    if ( !ret ) {
                        engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, -2, null);
                    }
                } else {
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.STATUS_UPDATE, -2, null);
                }
            }

            @Override
            public void onMenuItemSelect(int id) {

                // Feature gates: calibration and MQTT broker need fw 520 or later. Baud-rate
                // reset, Wi-Fi DFU, control mode, ERV filter reset and temperature unit need 521.
                // Sensor DFU (5) and the DFU model dialog (6) have no check.
                int fw_ver = mBleDevice.getFwVersion();

                switch ( id) {
                    // calibration
                    case 3: {
                        if ( fw_ver >= 520) {
                            removeAllBleDeviceRunnable();
                            hideEngModeFragment();
                            showCalibrationFragment();
                            // The runnable is posted only while the activity is not paused. The
                            // fragment is still switched either way.
                            if ( !bPause) {
                                mHandler.postDelayed(CalibrationRunnable, 0);
                            }
                        } else {
                            showFWVersionAlertDialog(520);
                        }
                    }
                    break;

                    // MQTT broker setting
                    case 4: {
                        if ( fw_ver >= 520) {
                            removeAllBleDeviceRunnable();
                            hideEngModeFragment();
                            showMqttBrokerSettingFragment();
                            if ( !bPause) {
                                mHandler.postDelayed(MqttBrokerRunnable, 0);
                            }
                        } else {
                            showFWVersionAlertDialog(520);
                        }
                    }
                    break;

                    // sensor DFU
                    case 5: {

                        showSensorDfuFileChooser();
                    }
                    break;

                    case 6: {
                        showDfuModelSelectDialog();
                    }
                    break;

                    // reset baud rate
                    case 8: {
                        if ( fw_ver >= 521) {
                            // The baud-rate reset is sent only after the user confirms the dialog.
                            showResetBaudRateConfirmDialog();
                        } else {
                            showFWVersionAlertDialog(521);
                        }

                    }
                    break;
                    // Wi-Fi DFU
                    case 7: {
                        if ( fw_ver >= 521) {
                            // The Wi-Fi DFU request carries a 10000 ms timeout. The filter reset
                            // in case 10 passes 0 and null, so it has no timeout.
                            engModeFragment.sendWifiDFUReq(10000, EngWifiDfuTimeout);
                        } else {
                            showFWVersionAlertDialog(521);
                        }
                    }
                    break;
                    // control mode
                    case 9: {
                        if ( fw_ver >= 521) {
                            removeAllBleDeviceRunnable();
                            engModeFragment.sendControlModeSetReq(10000, EngControlModeTimeout);
                        } else {
                            showFWVersionAlertDialog(521);
                        }

                    }
                    break;

                    // ERV filter reset
                    case 10: {
                        if ( fw_ver >= 521) {
                            removeAllBleDeviceRunnable();
                            engModeFragment.sendErvFilterResetReq(0, null);
                        } else {
                            showFWVersionAlertDialog(521);
                        }

                    }
                    break;

                    // temperature degree unit
                    case 11: {
                        int sensor_version = mBleDevice.getSensorVersion();
                        // The combined check must come first so that a device below both
                        // thresholds gets one dialog naming both. For example, fw 520 with sensor
                        // 4000 gets the combined dialog, while fw 521 with sensor 4000 gets the
                        // sensor-only dialog.
                        if ( fw_ver < 521 && sensor_version < 4397) {
                            showFWSensorVersionAlertDialog(521, 4397);
                            // This break leaves the switch, not just the block, so no request is
                            // sent.
                            break;
                        }

                        if ( fw_ver < 521) {
                            showFWVersionAlertDialog(521);
                            break;
                        }

                        if ( sensor_version < 4397) {
                            showSensorVersionAlertDialog(4397);
                            break;
                        }

                        synchronized (DeviceActivity.this) {
                            // Item index 0 is Celsius and index 1 is Fahrenheit, which is why the
                            // click handler passes which == 1 as "in F".
                            CharSequence[] items = {getString(R.string.celsius), getString(R.string.fahrenheit)};
                            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceActivity.this);
                            builder.setTitle(R.string.temp_unit)
                                .setItems(items, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        synchronized (DeviceActivity.this) {

                                            removeAllBleDeviceRunnable();
                                            engModeFragment.sendTempDegreeUnitSetReq(0, which == 1, null);
                                            dialog.dismiss();
                                            // The field is cleared once the dialog is dismissed,
                                            // so a non-null mTempUnitDialog means the chooser is
                                            // still open.
                                            mTempUnitDialog = null;
                                        }

                                    }
                                });

                            mTempUnitDialog =  builder.create();
                            mTempUnitDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * The eng-mode page hides the tab bar. If it is already current it is only shown again;
     * otherwise it replaces whatever occupies fragment_container.
     */
    private synchronized void showEngModeFragment() {
        createEngModeFragment();
        mTab.setVisibility(View.GONE);

        if (engModeFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            engModeFragment.setBleDevice(mBleDevice);
            engModeFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0 , null);
            if ( engModeFragment == mCurrentFragment) {
                fm.beginTransaction().show(engModeFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, engModeFragment, "Eng_Mode").commit();
            }
            mCurrentFragment = engModeFragment;
        }
    }

    /**
     * The fragment is removed in every case. mCurrentFragment is cleared only if this fragment was
     * current, so hiding a non-current fragment keeps the tracked one.
     */
    private synchronized void hideEngModeFragment() {
        if (engModeFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(engModeFragment).commit();
            if ( mCurrentFragment == engModeFragment) {
                mCurrentFragment = null;
            }
        }
    }

    /**
     * This hides the tab bar and sets the sensor type on every call, including when the chart is
     * already current.
     */
    private synchronized void showLineChartFragment(int sensor_type) {
        createLineChartFragment();
        mTab.setVisibility(View.GONE);
        if ( lineChartFragment != null) {

            FragmentManager fm = getSupportFragmentManager();
            lineChartFragment.setBleDevice(mBleDevice);
            lineChartFragment.setSensorType(sensor_type);
            if ( lineChartFragment == mCurrentFragment) {
                fm.beginTransaction().show(lineChartFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, lineChartFragment, "HISTORY_CHART").commit();
            }
            mCurrentFragment = lineChartFragment;
        }
    }
    private synchronized void hideLineChartFragment() {
        if (lineChartFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(lineChartFragment).commit();
            if ( mCurrentFragment == lineChartFragment) {
                mCurrentFragment = null;
            }
        }
    }

    private void createLineChartFragment() {
        if (lineChartFragment == null) {
            lineChartFragment = new LineChartFragment(this);
        }
    }

    private void createSettingFragment() {
        if ( settingFragment == null) {
            settingFragment = new SettingFragment(this);
        }

        settingFragment.setListener(new SettingFragment.OnSettingListener() {
            @Override
            public void onLightRequest(boolean bSet, boolean bOn) {
                synchronized (DeviceActivity.this) {
                    if (null != mBleDeviceService) {
                        byte setMask = 0;
                        byte value = 0;
                        if ( bSet ) {
                            // A set sends the mask with the value equal to the mask for on and 0
                            // for off. A read sends mask 0 and value 0.
                            setMask = 104;
                            value = setMask;
                            if ( !bOn) {
                                value = 0;
                            }
                            // A set cancels the pending light-setting poll so that it can't
                            // overwrite the state while the set's response is outstanding.
                            mHandler.removeCallbacks(LightSettingRunnable);
                        }

                        Log.d(TAG,"@@~~   onLightRequest bSet =" + bSet);
                        boolean ret = mBleDeviceService.lightRequest(mBleDevice, mGatt, mTx, mRx, setMask, value);
                        Log.d(TAG,"onLightRequest ret=" + ret);
                        if ( bSet ) {
                            // The third argument names the item being updated: 1 is the light and
                            // 2 is the temperature unit.
                            settingFragment.updateStatus(SettingFragment.Status.WAIT_RSP, true, 1);
                            if ( !ret ) {
                                settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, false, 1);
                            }
                        } else {
                            // A read is not answered through WAIT_RSP. Instead the light-setting
                            // poll is rescheduled 1500 ms later, replacing any pending one.
                            mHandler.removeCallbacks(LightSettingRunnable);
                            mHandler.postDelayed(LightSettingRunnable, 1500);
                        }
                    } else {
                        settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, false, 1);
                    }
                }

            }

            @Override
            public void onTempDegreeUnitRequest(boolean bSet, boolean bUnitInF) {
                synchronized (DeviceActivity.this) {
                    if (null != mBleDeviceService) {
                        byte setReq = 0;
                        if ( bSet ) {
                            // The temperature-unit request shares LightSettingRunnable with the
                            // light request, so it cancels and reschedules the same poll.
                            mHandler.removeCallbacks(LightSettingRunnable);
                        }
                        Log.d(TAG,"onTempDegreeUnitRequest bSet =" + bSet );
                        setReq = bSet ? (byte)1:(byte)0;
                        // The value is 1 only when setting Fahrenheit. Reads always send 0
                        // regardless of bUnitInF.
                        byte setValue = bSet && bUnitInF ? (byte)1:(byte)0;

                        boolean ret = mBleDeviceService.sendTempDegreeUnitRequest(mBleDevice, mGatt, mTx, mRx, setReq, setValue);
                        Log.d(TAG,"onTempDegreeUnitRequest ret=" + ret);
                        if ( bSet ) {
                            settingFragment.updateStatus(SettingFragment.Status.WAIT_RSP, true, 2);
                            if ( !ret ) {
                                settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, false, 2);
                            }
                        } else {
                            mHandler.removeCallbacks(LightSettingRunnable);
                            mHandler.postDelayed(LightSettingRunnable, 1500);
                        }
                    } else {
                        settingFragment.updateStatus(SettingFragment.Status.STATUS_UPDATE, false, 2);
                    }
                }

            }
        });
    }

    private synchronized void hideSettingFragment() {
        if ( settingFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(settingFragment).commit();
            if ( mCurrentFragment == settingFragment) {
                mCurrentFragment = null;
            }
        }
    }


    /**
     * Unlike the eng-mode and chart pages, the settings page leaves the tab bar visible.
     */
    private synchronized void showSettingFragment() {
        createSettingFragment();
        if ( settingFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            settingFragment.setBleDevice(mBleDevice);
            settingFragment.updateStatus(SettingFragment.Status.BLE_CONNECTING, true, 0);
            if ( settingFragment == mCurrentFragment) {
                fm.beginTransaction().show(settingFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, settingFragment, "SETTING").commit();
            }
            mCurrentFragment = settingFragment;
        }
    }



    private synchronized void hideErvControlFragment() {
        if ( ervControlFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(ervControlFragment).commit();
            if ( mCurrentFragment == ervControlFragment) {
                mCurrentFragment = null;
            }
        }

    }


    /**
     * The ERV tab is styled as selected and the IAQ and Heater tabs as unselected before the
     * fragment is switched. checkTabVisible runs last, after mCurrentFragment is updated.
     */
    private synchronized void showErvControlFragment() {
        createErvControlFragment();

        mErvTab.setTextColor(getColor(R.color.select_tab_font_color));
        mErvTabGroup.setBackgroundColor(getColor(R.color.select_tab_background));
        mIaqTab.setTextColor(getColor(R.color.non_select_tab_font_color));
        mIaqTab.setBackgroundColor(getColor(R.color.non_select_tab_background));
        mHeaterTab.setTextColor(getColor(R.color.non_select_tab_font_color));
        mHeaterTab.setBackgroundColor(getColor(R.color.non_select_tab_background));


        if ( ervControlFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            if ( ervControlFragment == mCurrentFragment) {
                fm.beginTransaction().show(ervControlFragment).commit();
            } else {
                fm.beginTransaction().replace(R.id.fragment_container, ervControlFragment, "ERV").commit();
            }
            mCurrentFragment = ervControlFragment;

            // The device and connecting status are applied after the transaction is committed
            // here, whereas the other show methods apply them before.
            ervControlFragment.setBleDevice(mBleDevice);
            ervControlFragment.updateStatus(ErvControlFragment.Status.BLE_CONNECTING, true);
        }
        checkTabVisible();
    }

}
