package com.cynorix.isd.uno_next;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.cynorix.isd.uno_next.ble.BleDevice;

/**
 * Hosts the per-device screens as fragments in R.id.fragment_container. It binds BleDeviceService
 * and runs the device polling runnables on mHandler. mCurrentFragment is the one fragment on
 * screen, or null after a hide.
 */
public class DeviceActivity extends AppCompatActivity {
    public static final String TAG = DeviceActivity.class.getName();

    BluetoothGatt mGatt;
    BluetoothGattCharacteristic mTx;
    BluetoothGattCharacteristic mRx;
    private int mStartMode;

    private BleDevice mBleDevice;
    private BleDeviceService mBleDeviceService;
    private BluetoothAdapter mBluetoothAdapter;
    private ProgressDialog mDialog;
    private View mTab;
    private ImageView mReloadIcon;

    private Handler mHandler;
    private AlertDialog mLocationAlertDialog = null;
    private boolean bRegisterLocation = false;
    private boolean isFwDfuActivity;

    // fragment

    private BindFragment bindFragment;
    private SensorFragment sensorFragment;
    private WifiScanFragment wifiScanFragment;
    private WifiSettingFragment wifiSettingFragment;
    private MqttBrokerSettingFragment mqttBrokerSettingFragment;
    private SettingFragment settingFragment;
    private  LineChartFragment lineChartFragment;
    private EngModeFragment engModeFragment;
    private CalibrationFragment  calibrationFragment;
    private Fragment mCurrentFragment;
    private ErvControlFragment ervControlFragment;
    private ErvErrorFragment ervErrorFragment;
    private ErvThresholdFragment ervThresholdFragment;

    private boolean isDfuStart;
    private boolean bPause;
    private AlertDialog mNoErvDialog;
    private int wifi_status_timer = 5000;

    private AlertDialog mResetBaudRateDialog = null;

    private int id = 0;



    /**
     * onServiceConnected only calls init while the activity is not paused. It passes false while
     * the location alert is on screen and true otherwise.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            BleDeviceService.BleDeviceBinder binder =
                    (BleDeviceService.BleDeviceBinder) service;
            mBleDeviceService = binder.getService();

            if( !bPause ){
                if( mLocationAlertDialog != null && mLocationAlertDialog.isShowing() ){
                    init(false);
                }
                else{
                    init(true);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleDeviceService = null;
            // With the service gone, the polling runnables are cancelled so none of them run
            // against a null mBleDeviceService.
            removeAllBleDeviceRunnable();
        }
    };

    /**
     * Cancels only the seven polling runnables. DialogTimeoutRunable is not included, so callers
     * that need it gone remove it separately.
     */
    private void removeAllBleDeviceRunnable() {
        mHandler.removeCallbacks(ErvUpdaterRunnable);
        mHandler.removeCallbacks(SensorUpdaterRunnable);
        mHandler.removeCallbacks(WifiStatusRunnable);
        mHandler.removeCallbacks(LightSettingRunnable);
        mHandler.removeCallbacks(CalibrationRunnable);
        mHandler.removeCallbacks(MqttBrokerRunnable);
        mHandler.removeCallbacks(EngModeRunnable);
    }

    private void updateUI(int erv_status_string_id )
    {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( mGatt != null && mTx != null )
                {
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Set first, so that a service connection arriving during the pause skips init, and the
        // Wi-Fi callbacks do not repost runnables.
        bPause = true;
        Log.d(TAG,"@@~ DeviceActivty onPause");
        if( mNoErvDialog != null ){
            mNoErvDialog.dismiss();
            mNoErvDialog = null;
        }

        if( mBleDeviceService != null ) {
            // The connection is kept open while a DFU has started or the firmware DFU activity is
            // in front. Otherwise it is dropped on every pause.
            if( !isDfuStart && !isFwDfuActivity )
                mBleDeviceService.stopConnect();

            mBleDeviceService.removeStateListener(stateListener);
        }
        if( mBleDevice != null ) {
            mBleDevice.removeListener(deviceListener);
        }
        removeAllBleDeviceRunnable();
        mHandler.removeCallbacks(DialogTimeoutRunable);
        if( mDialog != null ){
            mDialog.dismiss();
            mDialog = null;
        }

        // The flag pairs each registerReceiver in onResume with exactly one unregisterReceiver.
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        if( bRegisterLocation ){
            unregisterReceiver(mLocationSettingReceiver);
            bRegisterLocation = false;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "@@~ DeviceActivty onResume: id"+id);
        bPause = false;
        // Cleared on every resume, so it only protects the connection during the one pause that
        // follows setting it.
        isFwDfuActivity = false;

        // Each early return still calls super.onResume(). Android throws SuperNotCalledException
        // if an activity skips it.
        if (!this.mBluetoothAdapter.isEnabled()) {
            showKeepBleOnDiloag();
            super.onResume();
            init(false);
            return;
        }

        // On this path the service is not bound and the location receiver is not registered.
        if( checkLocationSetting() ){
            super.onResume();
            init(false);
            return;
        }

        // Binds only once. init then runs from onServiceConnected, not from here.
        if( mBleDeviceService == null ){
            Intent intent = new Intent(this, BleDeviceService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

        // Only these fragments repeat the location, Bluetooth and permission checks. The sensor,
        // bind and line chart fragments fall straight through to init.
        if( ervControlFragment!= null && ervControlFragment == mCurrentFragment
                || ervErrorFragment!= null && ervErrorFragment == mCurrentFragment
                || ervThresholdFragment!= null && ervThresholdFragment == mCurrentFragment
                || wifiSettingFragment!= null && wifiSettingFragment == mCurrentFragment
                || wifiScanFragment!= null && wifiScanFragment == mCurrentFragment
                || settingFragment!= null && settingFragment == mCurrentFragment
                || engModeFragment!=null && engModeFragment== mCurrentFragment
                || calibrationFragment!=null && calibrationFragment == mCurrentFragment
                || mqttBrokerSettingFragment!= null && mqttBrokerSettingFragment == mCurrentFragment )
        {
            if( checkLocationSetting() )
            {
                super.onResume();
                if( mBleDeviceService != null ) {
                    IntentFilter mIntentFilter = new IntentFilter();
                    mIntentFilter.addAction("android.location.MODE_CHANGED");
                    registerReceiver(mLocationSettingReceiver, mIntentFilter);
                    bRegisterLocation = true;
                    init(false);
                }
                return;
            }

            if ( !this.mBluetoothAdapter.isEnabled() ) {
                // The enabled state is checked again inside the posted runnable because Bluetooth
                // may be switched on before it runs. The enable request uses request code 1.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mBluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 1);
                        }
                    }
                });
            }
            else {
                // location permission check
                if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Fine and coarse location are requested in two separate calls, both with
                    // request code 2.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                }
                if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                }
            }
        }

        // A service that is already bound is initialised here. A fresh bind is handled in
        // onServiceConnected.
        if( mBleDeviceService != null ){
            init(true);
        }
        IntentFilter mIntentFilter = new IntentFilter();

        mIntentFilter.addAction("android.location.MODE_CHANGED");
        // Registered on every full resume and always unregistered in onPause, so registrations do
        // not pile up.
        registerReceiver(mLocationSettingReceiver, mIntentFilter);
        bRegisterLocation = true;

        super.onResume();

    }

    /**
     * Returns early so repeated calls do not stack dialogs. The dialog cannot be cancelled, so OK
     * is the only way out. OK opens location settings and finishes this activity.
     */
    private void showLocationAlertDialog() {
        if( mLocationAlertDialog != null && mLocationAlertDialog.isShowing() ) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.location_not_enabled_title);
        builder.setMessage(R.string.location_not_enabled_msg);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                startActivity(intent);
                finish();
            }
        });

        builder.setCancelable(false);
        mLocationAlertDialog = builder.show();
    }

    /**
     * The field is cleared even when the dialog was already gone, so the isShowing checks
     * elsewhere start fresh.
     */
    private void hideLocationAlertDialog() {
        if( mLocationAlertDialog != null && mLocationAlertDialog.isShowing() )
        {
            mLocationAlertDialog.dismiss();
        }
        mLocationAlertDialog = null;
    }

    /**
     * Unlike onPause, only isDfuStart keeps the connection open here; isFwDfuActivity is not
     * consulted.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "@@~ onDestroy:id"+id);
        mCurrentFragment = null;
        if( mBleDeviceService != null ) {
            if( !isDfuStart )
                mBleDeviceService.stopConnect();
            mBleDeviceService.removeStateListener(stateListener);
            mBleDeviceService.cancelDfuCallback(mDfuCallback);
        }
        if( mBleDevice != null ){
            mBleDevice.removeListener(deviceListener);
        }

        unbindService(mConnection);
        removeAllBleDeviceRunnable();
        mBleDeviceService = null;

        mHandler.removeCallbacks(DialogTimeoutRunable);
        if( mDialog != null ) {
            mDialog.dismiss();
            mDialog = null;
        }

        // Each fragment's listener is removed so it cannot call back into the destroyed activity.
        // The line chart fragment is only dropped.
        if( sensorFragment != null ){
            sensorFragment.removeListener();
            sensorFragment = null;
        }

        if( bindFragment != null ){
            bindFragment.removeListener();
            bindFragment = null;
        }

        if( wifiScanFragment != null ){
            wifiScanFragment.removeListener();
            wifiScanFragment = null;
        }

        if( wifiSettingFragment != null ){
            wifiSettingFragment.removeListener();
            wifiSettingFragment = null;
        }

        if( settingFragment != null ){
            settingFragment.removeListener();
            settingFragment = null;
        }

        if( lineChartFragment != null ){
            lineChartFragment = null;
        }
        if( engModeFragment != null ){
            engModeFragment.removeListener();
            engModeFragment = null;
        }
        if( calibrationFragment != null ){
            calibrationFragment.removeListener();
            calibrationFragment = null;
        }

        if( mqttBrokerSettingFragment != null){
            mqttBrokerSettingFragment.removeListener();
            mqttBrokerSettingFragment = null;
        }
        super.onDestroy();
    }

    /**
     * The fragment instance is reused. Every call resets the access point and replaces the
     * previous listener.
     */
    private void createWifiSettingFragment(String ssid, int secType) {
        if( wifiSettingFragment == null ) {
            wifiSettingFragment = new WifiSettingFragment();

        }
        wifiSettingFragment.setWifiAp(this, ssid, secType);
        wifiSettingFragment.setListener( new WifiSettingFragment.OnWifiSettingListener(){

            @Override
            public void onSettingRequest(String mSsid, int mSecType, String password) {
                boolean ret = false;
                if( mBleDeviceService != null && mBleDevice != null ){

                    // Security type 0 sends no password (null); every other type sends the entered
                    // one.
                    if( mSecType == 0 ){
                        ret = mBleDeviceService.setupWifi(mBleDevice, mGatt, mTx, mRx, mSsid, null);
                    }
                    else{
                        ret = mBleDeviceService.setupWifi(mBleDevice, mGatt, mTx, mRx, mSsid, password);
                    }
                }

                Log.d(TAG,"onSettingRequest ret="+ret);
                // Status is only pushed while this fragment is on screen. A result that arrives
                // after leaving it is only logged.
                if( wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment ){
                    if( ret ){
                        wifiSettingFragment.updateStatus(WifiSettingFragment.Status.WAIT_RSP);
                    }
                    else{
                        wifiSettingFragment.updateStatus(WifiSettingFragment.Status.FAIL);
                    }
                }
            }

            @Override
            public void onCancelSetting() {
                if( wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment ) {
                    // All polling is stopped before switching screens, so only the runnable
                    // started below stays active.
                    removeAllBleDeviceRunnable();
                    hideWifiSettingFragment();

                    if (wifiSettingFragment.getStatus() != WifiSettingFragment.Status.CONNECTED) {

                        showWifiScanFragment();
                        // Reposting only when not paused matters because onPause already removed
                        // the callbacks, and a later post would run while paused. The 5000 reset
                        // restarts the status poll interval.
                        if( bPause == false) {
                            wifi_status_timer = 5000;
                            mHandler.postDelayed(WifiStatusRunnable, 0);
                        }
                    }
                    else {
                        // Start mode 2 closes the activity instead of showing the sensor view.
                        if( mStartMode != 2 ) {
                            hideWifiScanFragment();
                            showSensorFragment();
                            if( bPause == false)
                                mHandler.postDelayed(SensorUpdaterRunnable, 0);
                        }
                        else {
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onSettingDone() {
                // Setup finished either way, so Wi-Fi status polling stops.
                mHandler.removeCallbacks(WifiStatusRunnable);
            }

            @Override
            public void onSettingFail() {
                mHandler.removeCallbacks(WifiStatusRunnable);
            }

            @Override
            public void onBack(boolean bBackToScan) {
                if( wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment ) {
                    removeAllBleDeviceRunnable();
                    hideWifiSettingFragment();
                    if (bBackToScan) {
                        showWifiScanFragment();
                        if( bPause == false) {
                            wifi_status_timer = 5000;
                            mHandler.postDelayed(WifiStatusRunnable, 0);
                        }
                    }
                    else {
                        if (mStartMode == 2 ) {
                            hideWifiScanFragment();
                            finish();
                        }
                        else {

                            hideWifiScanFragment();
                            showSensorFragment();
                            if( bPause == false)
                                mHandler.postDelayed(SensorUpdaterRunnable, 0);

                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        backPress();
    }

    /**
     * Removes the fragment only when it is the current one. The matching show uses replace, so
     * nothing else is left in the container.
     */
    private synchronized void hideWifiSettingFragment() {

        if( wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment ){

            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(wifiSettingFragment).commit();

            if( mCurrentFragment == wifiSettingFragment )
                mCurrentFragment = null;
        }
    }

    private void showWifiSettingFragment(String ssid, int mSecType) {

        // Synchronized on the activity, the same monitor as the synchronized show and hide
        // methods. The nested block below re-enters the same lock.
        synchronized (this )
        {
            mReloadIcon.setVisibility(View.GONE);
            mTab.setVisibility(View.GONE);

            createWifiSettingFragment(ssid, mSecType);

            if( wifiSettingFragment != null )
            {
                if( wifiSettingFragment.isNeedUserInput() == false )
                {
                    // no user input needed: detach the scan listener while the setup runs
                    if( wifiScanFragment != null )
                        wifiScanFragment.removeListener();
                }

                FragmentManager fm = getSupportFragmentManager();

                // An already current fragment is just shown. Otherwise it replaces whatever is in
                // the container under the tag "WIFI_SETTING".
                if( wifiSettingFragment == mCurrentFragment ){
                    fm.beginTransaction().show(wifiSettingFragment).commit();
                }
                else
                    fm.beginTransaction().replace( R.id.fragment_container, wifiSettingFragment , "WIFI_SETTING").commit();
                mCurrentFragment = wifiSettingFragment;

                wifiSettingFragment.setBleDevice(mBleDevice);

                synchronized (this) {

                    // START needs all three of mGatt, mTx and mRx. Any missing one means the link
                    // is still connecting.
                    if( mGatt != null && mTx != null && mRx != null )
                    {
                        // if connected, set the status to START
                        wifiSettingFragment.updateStatus(WifiSettingFragment.Status.START);
                    }
                    else
                    {
                        // if NOT connected, set the status to SEND_REQ_CONNECTING
                        wifiSettingFragment.updateStatus(WifiSettingFragment.Status.SEND_REQ_CONNECTING);
                    }
                }
                // With Bluetooth off, the START set just above is overridden back to
                // SEND_REQ_CONNECTING while the enable request is shown.
                if ( !mBluetoothAdapter.isEnabled() ) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                    wifiSettingFragment.updateStatus(WifiSettingFragment.Status.SEND_REQ_CONNECTING);
                }
            }
        }
    }

    private synchronized void hideWifiScanFragment() {

        if( wifiScanFragment != null && wifiScanFragment == mCurrentFragment ){

            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(wifiScanFragment).commit();

            if( mCurrentFragment == wifiScanFragment )
                mCurrentFragment = null;
            // The reload icon belongs to the scan screen, so it is hidden only when that screen
            // was actually current.
            mReloadIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Every show resets the scan status to BLE_CONNECTING, even when the fragment was already
     * current.
     */
    private synchronized void showWifiScanFragment() {
        // show the reload icon
        mReloadIcon.setVisibility(View.VISIBLE);
        mTab.setVisibility(View.GONE);

        createWifiScanFragment();

        if( wifiScanFragment != null )
        {
            FragmentManager fm = getSupportFragmentManager();

            if( wifiScanFragment == mCurrentFragment )
            {
                fm.beginTransaction().show(wifiScanFragment).commit();
            }
            else
                fm.beginTransaction().replace( R.id.fragment_container, wifiScanFragment ,"WIFI_SCAN").commit();
            mCurrentFragment = wifiScanFragment;

            wifiScanFragment.setBleDevice(mBleDevice);
            wifiScanFragment.updateStatus(WifiScanFragment.Status.BLE_CONNECTING);
            if ( !mBluetoothAdapter.isEnabled() ) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        }

    }
}
