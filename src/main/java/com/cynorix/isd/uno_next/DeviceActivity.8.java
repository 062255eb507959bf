package com.cynorix.isd.uno_next;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.cynorix.isd.uno_next.ble.BleDevice;

public class DeviceActivity extends AppCompatActivity {

    public static final String TAG = DeviceActivity.class.getName();
    static int next_id = 0;
    private int id = 0;

    // GATT service & characteristic
    BluetoothGatt mGatt;
    BluetoothGattCharacteristic mTx, mRx;

    private BluetoothAdapter mBluetoothAdapter;
    private String mDeviceAddress;
    private boolean bPause, bGetSensorStatus, bGetDeviceInfo;

    private Fragment mCurrentFragment;
    private BindFragment bindFragment;

    private SensorFragment sensorFragment;

    private WifiScanFragment wifiScanFragment;
    private WifiSettingFragment wifiSettingFragment;
    private CalibrationFragment calibrationFragment;

    private SettingFragment settingFragment;
    private MqttBrokerSettingFragment mqttBrokerSettingFragment;
    private LineChartFragment lineChartFragment;

    private ErvControlFragment ervControlFragment;
    private ErvErrorFragment ervErrorFragment;
    private ErvThresholdFragment ervThresholdFragment;

    private EngModeFragment engModeFragment;

    private Handler mHandler;
    private int wifi_status_timer = 5000;
    private int mStartMode;
    private BleDevice mBleDevice;
    private BleDeviceService mBleDeviceService;

    private TextView mTitleView;
    private View mTab;
    private ImageView mErvErrorIcon;
    private TextView mIaqTab, mHeaterTab, mErvTab;
    private View mErvTabGroup;
    private ImageView mReloadIcon;

    private AlertDialog mNoErvDialog;
    private boolean bShowOldFWAlert;

    private boolean isEngineerMode = false;

    private void checkTabVisible() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Locks the same monitor as the synchronized methods here, so the tab state is not
                // read while a page switch is under way.
                synchronized(DeviceActivity.this) {
                    if ((
                            (mBleDevice != null) && (
                                    (sensorFragment != null && mCurrentFragment == sensorFragment) ||
                                            (settingFragment != null && mCurrentFragment == settingFragment) ||
                                            (ervControlFragment != null && mCurrentFragment == ervControlFragment) ||
                                            (ervErrorFragment != null && mCurrentFragment == ervErrorFragment) ||
                                            (ervThresholdFragment != null && mCurrentFragment == ervThresholdFragment)
                            )
                    )) {
                        if (mBleDevice.getErvCount() > 0) {
                            boolean bError = mBleDevice.isErvError();
                            boolean bHeater = mBleDevice.hasFanHeater();
                            boolean bFilterTimeOut = mBleDevice.isErvFilterTimeOut();
                            if (bError || bFilterTimeOut) {
                                // Visibility is compared first so repeated checks don't reapply
                                // the same state.
                                if (mErvErrorIcon.getVisibility() != View.VISIBLE) {
                                    mErvErrorIcon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (mErvErrorIcon.getVisibility() != View.GONE) {
                                    mErvErrorIcon.setVisibility(View.GONE);
                                }
                            }

                            if (mTab.getVisibility() != View.VISIBLE) {
                                mTab.setVisibility(View.VISIBLE);
                            }

                            // This only hides the heater tab; it starts hidden in onCreate.
                            if (!bHeater && (mHeaterTab.getVisibility() != View.GONE)) {
                                mHeaterTab.setVisibility(View.GONE);
                            }
                        } else {
                            // With no ERV attached, an ERV page cannot stay open: hide the tabs,
                            // fall back to the IAQ page and tell the user.
                            if ((ervControlFragment != null && mCurrentFragment == ervControlFragment) ||
                                    (ervErrorFragment != null && mCurrentFragment == ervErrorFragment) ||
                                    (ervThresholdFragment != null && mCurrentFragment == ervThresholdFragment)) {
                                if (mTab.getVisibility() != View.GONE) {
                                    mTab.setVisibility(View.GONE);
                                }

                                selectIaqTab();

                                // The dialog is built once and reused, and only shown when not
                                // already showing, so repeated checks never stack dialogs.
                                if (mNoErvDialog == null) {
                                    mNoErvDialog = new AlertDialog.Builder(DeviceActivity.this)
                                            .setTitle(R.string.no_erv_connected)
                                            .setMessage(R.string.no_erv_connected_message)
                                            .create();
                                }

                                if (!mNoErvDialog.isShowing()) {
                                    mNoErvDialog.show();
                                }
                            } else {
                                if (mTab.getVisibility() != View.GONE) {
                                    mTab.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else {
                        if (mTab.getVisibility() != View.GONE) {
                            // the tab stays visible while the ERV control page is shown
                            if (ervControlFragment == null || ervControlFragment != mCurrentFragment)
                                mTab.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    private void checkFwOldAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // bShowOldFWAlert limits this alert to once per activity instance. Firmware
                // versions below 516 trigger it.
                if (!bShowOldFWAlert && mBleDevice.getFwVersion() < 516) {
                    bShowOldFWAlert = true;
                    AlertDialog dialog = new AlertDialog.Builder(DeviceActivity.this)
                            .setTitle(R.string.fw_too_old)
                            .setMessage(R.string.fw_too_old_message)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    dialog.show();
                }
            }
        });
    }


    private synchronized void hideBindFragment() {
        if (bindFragment != null) {
            if (bindFragment == mCurrentFragment) {
                FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction().remove(bindFragment).commit();
                if (mCurrentFragment == bindFragment)
                    mCurrentFragment = null;
            }
        }
    }

    private synchronized void showBindFragment() {
        createBindFragment();
        // Tabs stay hidden while binding.
        mTab.setVisibility(View.GONE);

        if (bindFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            // A bind page that is already current is shown again rather than replaced, so it is
            // not added twice.
            if (bindFragment == mCurrentFragment)
                fm.beginTransaction().show(bindFragment).commit();
            else
                fm.beginTransaction().replace(R.id.fragment_container, bindFragment, "BIND").commit();
            mCurrentFragment = bindFragment;
        }
    }

    private void createBindFragment() {
        if (bindFragment == null)
            bindFragment = new BindFragment();

        // The listener is set on every call, including when the fragment is reused, so its
        // callbacks use this activity's current fields.
        bindFragment.setListener(new BindFragment.BindFragmentListener() {
            @Override
            public boolean isDeviceReadySendCommand() {
                // Commands need the GATT connection and both characteristics. A missing one makes
                // sendBindRequest return false.
                return (mGatt != null && mTx != null && mRx != null);
            }

            @Override
            public boolean sendBindRequest() {
                if (mGatt == null || mTx == null || mRx == null)
                    return false;

                return mBleDeviceService.sendBindCommand(mBleDevice, mGatt, mTx, mRx);
            }

            @Override
            public void cancelBind() {
                finish();
            }

            @Override
            public void dialogTimeoutNotify() {
                // Ignored while paused or before the service is bound, so no cancel is sent
                // through a missing service.
                if (bPause)
                    return;

                if (mBleDeviceService == null)
                    return;

                mBleDeviceService.sendBindCancelCommand(mBleDevice, mGatt, mTx, mRx);
            }

            @Override
            public void bindDone() {
                if (bPause)
                    return;

                if (mBleDeviceService == null)
                    return;

                hideBindFragment();
                // Pending pollers are cleared before the next page starts, so only that page's
                // updater runs.
                removeAllBleDeviceRunnable();
                // When the activity was opened only to bind, it closes once binding is done. Other
                // modes open their page and start its updater right away.
                if (mStartMode == 1) {
                    finish();
                } else if (mStartMode == 0) {
                    showSensorFragment();
                    if (!bPause)
                        mHandler.postDelayed(SensorUpdaterRunnable, 0);
                } else if (mStartMode == 3) {
                    showErvControlFragment();
                    if (!bPause)
                        mHandler.postDelayed(ErvUpdaterRunnable, 0);
                } else if (mStartMode == 2) {
                    showWifiScanFragment();
                    if (!bPause) {
                        // The WiFi status interval is reset to 5000 before each restart of its
                        // poller.
                        wifi_status_timer = 5000;
                        mHandler.postDelayed(WifiStatusRunnable, 0);
                    }
                }
            }
        });
    }

    /**
     * Back goes up one level: WiFi settings to the scan, or to sensors once connected; settings,
     * chart and the ERV subpages to their parent; calibration and MQTT to engineer mode. Anything
     * else closes the activity.
     */
    private void backPress() {
        if (wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideWifiSettingFragment();

            // Without a connection the user goes back to the scan list. Once connected, a
            // WiFi-only start closes the activity.
            if (wifiSettingFragment.getStatus() != WifiSettingFragment.Status.CONNECTED) {
                showWifiScanFragment();
                if (!bPause) {
                    wifi_status_timer = 5000;
                    mHandler.postDelayed(WifiStatusRunnable, 0);
                }
            } else {
                if (mStartMode != 2) {
                    hideWifiScanFragment();
                    showSensorFragment();
                    if (!bPause)
                        mHandler.postDelayed(SensorUpdaterRunnable, 0);
                } else finish();
            }
        } else if (wifiScanFragment != null && wifiScanFragment == mCurrentFragment) {
            if (mStartMode == 2)
                finish();
            else {
                removeAllBleDeviceRunnable();
                hideWifiScanFragment();
                showSensorFragment();
                if (!bPause)
                    mHandler.postDelayed(SensorUpdaterRunnable, 0);
            }
        } else if (settingFragment != null && settingFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideSettingFragment();
            showSensorFragment();
            if (!bPause)
                mHandler.postDelayed(SensorUpdaterRunnable, 0);
        } else if (lineChartFragment != null && lineChartFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideLineChartFragment();
            showSensorFragment();
            if (!bPause)
                mHandler.postDelayed(SensorUpdaterRunnable, 0);
        } else if (ervErrorFragment != null && ervErrorFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideErvErrorFragment();
            showErvControlFragment();
            if (!bPause)
                mHandler.postDelayed(ErvUpdaterRunnable, 0);
        } else if (ervThresholdFragment != null && ervThresholdFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideErvThresholdFragment();
            showErvControlFragment();
            if (!bPause)
                mHandler.postDelayed(ErvUpdaterRunnable, 0);
        } else if (engModeFragment != null && engModeFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideEngModeFragment();
            // A device still in engineer mode has no sensor page to return to, so the activity
            // closes.
            if(mBleDevice.getEngMode()) {
                finish();
            } else {
                showSensorFragment();
                if (!bPause)
                    mHandler.postDelayed(SensorUpdaterRunnable, 0);
            }
        } else if (calibrationFragment != null && calibrationFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideCalibrationFragment();
            showEngModeFragment();
            if (!bPause)
                mHandler.postDelayed(EngModeRunnable, 0);
        } else if (mqttBrokerSettingFragment != null && mqttBrokerSettingFragment == mCurrentFragment) {
            removeAllBleDeviceRunnable();
            hideMqttBrokerSettingFragment();
            showEngModeFragment();
            if (!bPause)
                mHandler.postDelayed(EngModeRunnable, 0);
        } else {
            finish();
        }
    }

    private synchronized void selectIaqTab() {
        // Re-selecting the current tab does nothing, so its poller is not restarted.
        if (sensorFragment == null || sensorFragment != mCurrentFragment) {
            hideWifiScanFragment();
            hideWifiSettingFragment();
            hideSettingFragment();
            hideErvErrorFragment();
            hideErvThresholdFragment();
            hideErvControlFragment();

            removeAllBleDeviceRunnable();
            showSensorFragment();
            if (!bPause)
                mHandler.postDelayed(SensorUpdaterRunnable, 0);
        }
        // else do nothing if already selected
    }

    private void selectErvTab() {
        if (ervControlFragment == null || ervControlFragment != mCurrentFragment) {
            hideWifiScanFragment();
            hideWifiSettingFragment();
            hideSettingFragment();
            hideErvErrorFragment();
            hideErvThresholdFragment();
            hideSensorFragment();

            // Checked before the ERV page is opened.
            checkLocationSetting();

            removeAllBleDeviceRunnable();
            showErvControlFragment();
            if (!bPause)
                mHandler.postDelayed(ErvUpdaterRunnable, 0);
        }
        // else do nothing if already selected
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mCurrentFragment != null) {
            if (mCurrentFragment == bindFragment) {
                // Saving null for the bind page makes the restore below find no saved page, so
                // onCreate decides again from the intent whether binding is needed.
                outState.putString("Fragment", null);
            } else if (mCurrentFragment == engModeFragment || mCurrentFragment == calibrationFragment || mCurrentFragment == mqttBrokerSettingFragment) {
                outState.putString("Fragment", "ENGINEER");
            } else if (mCurrentFragment == ervControlFragment ||
                    mCurrentFragment == ervThresholdFragment || mCurrentFragment == ervErrorFragment) {
                outState.putString("Fragment", "ERV");
            } else if (mCurrentFragment == wifiScanFragment || mCurrentFragment == wifiSettingFragment) {
                outState.putString("Fragment", "WIFI");
            } else {
                outState.putString("Fragment", "SENSOR");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The empty default makes every saved-page comparison fail when there is no saved state.
        String str = "", mode;
        super.onCreate(savedInstanceState);

        // The static counter gives each instance its own id, which tells instances apart in the
        // log.
        id = next_id;
        next_id++;
        Log.d(TAG, "@@~ onCreate: id=" + id);

        Intent intent = getIntent();
        boolean showBind = false;

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mDeviceAddress = null;
        // Created in onCreate, so the Handler uses the main looper and posted updaters run on the
        // UI thread.
        mHandler = new Handler(Looper.myLooper());
        bGetDeviceInfo = false;
        bGetSensorStatus = false;

        mCurrentFragment = null;
        if (intent != null) {
            mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
            showBind = intent.getBooleanExtra("SHOW_BINDING", false);
            isEngineerMode = intent.getBooleanExtra("IS_ENGINEERING_MOD", false);

            mode = intent.getStringExtra("START_MODE");
            // Unknown or missing START_MODE falls back to 0, the sensor page.
            if ("BIND".equals(mode)) mStartMode = 1;
            else if ("ERV".equals(mode)) mStartMode = 3;
            else if ("WIFI".equals(mode)) mStartMode = 2;
            else mStartMode = 0;
        }

        // Without an address nothing can connect. Returning before setContentView means no views
        // are looked up.
        if (mDeviceAddress == null) {
            Log.e(TAG, "No device address!");
            finish();
            return;
        }

        setContentView(R.layout.activity_device);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ImageView back_icon = (ImageView) findViewById(R.id.toolbar_back_icon);

        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backPress();
            }
        });

        TextView back_text = (TextView) findViewById(R.id.toolbar_back_text);
        back_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backPress();
            }
        });

        mTitleView = (TextView) findViewById(R.id.toolbar_title);

        mTab = findViewById(R.id.tab);
        mErvErrorIcon = (ImageView) findViewById(R.id.erv_error_icon);

        mIaqTab = (TextView) findViewById(R.id.iaq_tab);
        mIaqTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIaqTab();
            }
        });

        mErvTabGroup = findViewById(R.id.erv_tab_group);
        mHeaterTab = (TextView) findViewById(R.id.fan_heater);
        mHeaterTab.setVisibility(View.GONE);
        mErvTab = (TextView) findViewById(R.id.erv_tab);
        mErvTabGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ERV tab needs Bluetooth enabled. Otherwise the user is asked to turn it on.
                if (mBluetoothAdapter.isEnabled()) {
                    selectErvTab();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(DeviceActivity.this)
                            .setTitle(R.string.ble_not_enabled)
                            .setMessage(R.string.make_sure_ble_is_on)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    dialog.show();
                }
            }
        });

        mTab.setVisibility(View.GONE);

        mReloadIcon = (ImageView) findViewById(R.id.reload);
        mReloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reload only applies to the WiFi scan page and is ignored while paused.
                if (!bPause && wifiScanFragment != null && wifiScanFragment == mCurrentFragment)
                    wifiScanFragment.reloadWifi();
            }
        });
        mReloadIcon.setVisibility(View.GONE);

        if (savedInstanceState != null) {
            str = savedInstanceState.getString("Fragment");
        }

        // -1 means no page was saved. A null or unknown saved value leaves it at -1.
        int start_mode = -1;
        if ("ERV".equals(str)) start_mode = 3;
        else if ("WIFI".equals(str)) start_mode = 2;
        else if ("SENSOR".equals(str)) start_mode = 0;
        else if("ENGINEER".equals(str)) start_mode = 4;

        // The bind page appears when the intent asks for binding outside engineer mode and nothing
        // was restored, or always when the start mode is BIND.
        if ((showBind && (!isEngineerMode) && start_mode == -1) || mStartMode == 1) {
            showBindFragment();
        } else {
            // With no saved page, fall back to the intent's mode: 0 sensor, 1 bind, 2 WiFi, 3 ERV.
            // Value 4 (engineer) only comes from saved state.
            if (start_mode == -1) start_mode = mStartMode;

            if (start_mode == 2) {
                showWifiScanFragment();
            } else if (start_mode == 3) {
                // The ERV page opens with tabs visible. Other pages leave them hidden until
                // checkTabVisible shows them.
                mTab.setVisibility(View.VISIBLE);
                showErvControlFragment();
            } else if(start_mode == 4) {
                showEngModeFragment();
            } else {
                showSensorFragment();
            }
        }

        Intent bleDeviceIntent = new Intent(this, BleDeviceService.class);
        // The service is bound after the first page is shown, so bind callbacks check for a null
        // service.
        bindService(bleDeviceIntent, mConnection, BIND_AUTO_CREATE);
    }
}
