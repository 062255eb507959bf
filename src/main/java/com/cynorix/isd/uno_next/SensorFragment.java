/*
 * Shows one device's sensor grid with status icons for Bluetooth, Wi-Fi signal and air quality,
 * plus a "connecting" overlay that covers the grid until MQTT data arrives. onCreateView builds
 * the views and binds MqttService. When the service connects, the current BleDevice and a listener
 * are registered with it. Each matching deviceUpdate marks data as received, restarts a 15 s
 * data-check timer, hides the overlay and refreshes the icons. The host drives updateStatus, while
 * a 16 s connect timeout switches the screen to "no signal" if no data arrives while Bluetooth is
 * still connecting. The flags shared by these paths are guarded by locking on the fragment, and
 * view changes are posted to the UI thread.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.ble.BleDevice;

/**
 * A fragment showing the sensor list and the connection status of a device.
 * <p/>
 * Events are reported to the {@link OnSensorListener} set via {@link #setListener}.
 */
public class SensorFragment extends Fragment {
    /**
     * BLE_CONNECTING shows an inactive Bluetooth icon at level zero and can bring back the
     * overlay. SENSOR_UPDATE hides the overlay and shows the real Bluetooth RSSI.
     */
    public enum Status {BLE_CONNECTING, SENSOR_UPDATE}
    private static final String TAG = SensorFragment.class.toString();

    /**
     * Inclusive upper bounds of the AQI bands. AQI_COLOR and AQI_TEXT_ID have one extra entry for
     * values above the last bound, so index i of all three arrays describes the same band.
     */
    private static final int[] AQI_LEVEL = new int[]{80, 100, 400};
    private static final int[] AQI_COLOR = new int[]{Color.rgb(147, 205, 10), Color.rgb(223, 175, 3), Color.rgb(208, 2, 27), Color.rgb(103, 58, 183)};
    private static final int[] AQI_TEXT_ID = new int[]{R.string.good, R.string.moderate, R.string.unhealthy, R.string.very_unhealthy};
    Activity mActivity;
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * After each MQTT update this delay is restarted; if it expires without a newer update,
     * bReceivedMqttData is cleared again.
     */
    private static final int DATA_CHECK_TIMER = 15000; // 15 sec
    /**
     * How long the overlay may stay up before the connect timeout decides there is no signal.
     */
    private static final int CONNECT_TIMEOUT = 16000;
    private int mColumnCount = 2;
    /**
     * Set by each MQTT update for this device and cleared by dataCheckRunnable, so it means data
     * arrived within the last 15 s.
     */
    private boolean bReceivedMqttData;
    /**
     * True while connect_timeoutRunnable is pending; it also forces the "no signal" AQI display.
     */
    private boolean bHasConnectTimer;
    /**
     * Chosen "no signal" state; it suppresses the overlay in updateStatus and dataCheckRunnable.
     */
    private boolean bNoSignal = false;

    private OnSensorListener mListener;
    private SensorRecyclerViewAdapter mSensorRecyclerViewAdapter;
    private BleDevice mBleDevice;
    private Handler mHandler;
    private boolean isEngineerMode;
    private Status mStatus;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SensorFragment() {
        // Uses the main looper so the timers run on the UI thread.
        mHandler=new Handler(Looper.getMainLooper());
    }

    /**
     * In engineer mode the extra icon that reports onDfuClicked is shown.
     */
    public SensorFragment(FragmentActivity activity,boolean isEng){
        isEngineerMode=isEng;
        mActivity=activity;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * For SENSOR_UPDATE, bNoSignal becomes true when the sensor status was not obtained, and the
     * overlay is hidden. For BLE_CONNECTING, the overlay is shown only when there is neither
     * recent MQTT data nor a no-signal state. Either way the icons are redrawn.
     */
    public synchronized void updateStatus(Status status, boolean bGetSensorStatus)
    {
        mStatus = status;
        if (status == Status.SENSOR_UPDATE)
        {
            bNoSignal = !bGetSensorStatus;
            hideDialog();
        }
        else if(bReceivedMqttData == false && bNoSignal == false)
        {
            showConnectingDialog();
        }
        updateDeviceSensorAndRssi();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Covers the no-argument constructor, which leaves mActivity unset.
        if(mActivity==null)
            mActivity=getActivity();
        if(mHandler==null)
            mHandler=new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments the default of 2 columns is kept.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(mHandler==null)
            mHandler=new Handler(Looper.getMainLooper());
        View view = inflater.inflate(R.layout.sensor_fragment, container, false);

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
        // A count of 1 or less gives a single list; anything higher gives a grid with that many
        // columns.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(mActivity, mColumnCount));
        }
        mSensorRecyclerViewAdapter = new SensorRecyclerViewAdapter(mActivity,new SensorRecyclerViewAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(int sensor_type) {
                if (mListener != null)
                    mListener.onSensorClicked(sensor_type);
            }
        },R.layout.sensor_item);
        // A device set before the view existed is handed to the new adapter here.
        if (mBleDevice != null)
            mSensorRecyclerViewAdapter.setBleDevice(mBleDevice);
        recyclerView.setAdapter(mSensorRecyclerViewAdapter);

        mDialog = view.findViewById(R.id.dialog);
        // A clickable overlay consumes touches, so the grid and icons under it cannot be tapped
        // while it is shown.
        mDialog.setClickable(true);

        mSetting_icon = view.findViewById(R.id.setting_icon);
        mSetting_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                    mListener.onSettingClicked();
            }
        });

        mWifiRssiIcon = view.findViewById(R.id.rssi);
        mWifiRssiIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                    mListener.onWifiClicked();
            }
        });

        mBleIcon = view.findViewById(R.id.ble);
        mBleRssiIcon = view.findViewById(R.id.ble_rssi);

        mBindIcon = view.findViewById(R.id.bond_icon);
        mBindIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null)
                    mListener.onBindClicked();
            }
        });

        mAqiIcon = view.findViewById(R.id.image_aqi);
        mAqiText = view.findViewById(R.id.iaq_text);
        mAqiText.setAllCaps(true);

        mEngIconLayout = view.findViewById(R.id.eng_icon);
        if(isEngineerMode){
            mEngIconLayout.setVisibility(View.VISIBLE);
            mEngIconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null)
                        mListener.onDfuClicked();
                }
            });
        }else{
            mEngIconLayout.setVisibility(View.GONE);
        }

        // Paints the icons at once for a device that is already known.
        if (mBleDevice != null)
            updateDeviceSensorAndRssi();

        // Each new view starts as "no data yet". Clearing the timer flag before
        // showConnectingDialog makes sure a fresh 16 s timeout is posted.
        bReceivedMqttData = false;
        // mMqttService is reset to null in onDestroyView, so every new view binds again.
        if (mMqttService == null)
        {
            Intent i = new Intent(mActivity, MqttService.class);
            mActivity.bindService(i, mMqttConnection, Context.BIND_AUTO_CREATE);
        }
        bHasConnectTimer = false;
        showConnectingDialog();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(mMqttService != null)
        {
            // Unregisters before unbinding so the service stops calling back into a destroyed
            // view.
            mMqttService.removeListener(mMqttListener);
        }
        mSensorRecyclerViewAdapter.removeListener();
        // updateDeviceSensorAndRssi only touches the adapter while the fragment is visible, which
        // keeps it from running after this point.
        mSensorRecyclerViewAdapter = null;
        if (mActivity != null)
            mActivity.unbindService(mMqttConnection);
        mMqttService = null;
        if (mHandler != null)
            mHandler.removeCallbacks(dataCheckRunnable);
        mListener = null;
    }

    @Override
    public void onDestroy() {
        mBleDevice = null;
        super.onDestroy();
    }

    /**
     * Restamps the device reload time and resets its Wi-Fi info, then shows the overlay. A timeout
     * is posted only when none is pending, so repeated calls do not push the 16 s deadline back.
     */
    public synchronized void showConnectingDialog()
    {
        if (mBleDevice != null)
        {
            mBleDevice.updateReloadTime(System.currentTimeMillis());
            mBleDevice.resetWifiConnectionInfo();
        }

        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mDialog != null)    mDialog.setVisibility(View.VISIBLE);
            }
        });
        // Falls back to the calling thread's looper if no handler exists yet.
        if (mHandler==null)
            mHandler=new Handler(Looper.myLooper());
            if (bHasConnectTimer == false)
            {
                bHasConnectTimer = true;
                mHandler.removeCallbacks(connect_timeoutRunnable);
                mHandler.postDelayed(connect_timeoutRunnable, CONNECT_TIMEOUT);
            }

    }

    /**
     * Cancels any pending connect timeout and clears its flag before hiding the overlay, so the
     * "no signal" path cannot fire afterwards.
     */
    public synchronized void hideDialog()
    {
        if (mHandler != null)
        {
            bHasConnectTimer = false;
            mHandler.removeCallbacks(connect_timeoutRunnable);
        }

        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mDialog != null)    mDialog.setVisibility(View.GONE);
            }
        });
    }

    public synchronized void setListener(OnSensorListener listener)
    {
        mListener = listener;
    }

    public synchronized void removeListener()
    {
        mListener = null;
    }

    /**
     * A non-null device always restarts the connecting state. The adapter is updated only when the
     * view already exists; otherwise onCreateView does it.
     */
    public void setBleDevice(BleDevice device)
    {
        mBleDevice = device;
        if (mBleDevice != null)
            showConnectingDialog();
        if (mSensorRecyclerViewAdapter != null)
            mSensorRecyclerViewAdapter.setBleDevice(device);
    }

    /**
     * Picks the first band whose bound is at least aqi. For example, aqi 90 fails 80 and passes
     * 100, giving index 1 (moderate), while 401 passes none and falls through to index 3.
     */
    private void updateAQIText(int aqi)
    {
        boolean bChangeText = false;

        for(int i = 0; i < 3; i++)
        {
            if(aqi <= AQI_LEVEL[i])
            {
                bChangeText = true;
                mAqiText.setTextColor(AQI_COLOR[i]);
                mAqiText.setText(AQI_TEXT_ID[i]);
                break;
            }
        }
        if (bChangeText == false)
        {
            mAqiText.setTextColor(AQI_COLOR[3]);
            mAqiText.setText(AQI_TEXT_ID[3]);
        }
    }

    /**
     * Callbacks to the host. Click callbacks fire only while a listener is set, and onDestroyView
     * removes it.
     */
    public interface OnSensorListener {
        void onSensorClicked(int sensor_type);
        void onWifiClicked();
        void onSettingClicked();
        void onBindClicked();
        void onMqttDataUpdate();
        void onDfuClicked();
    }

    /**
     * The view fields below are filled in onCreateView.
     */
    MqttService mMqttService;
    ImageView mSetting_icon;
    ImageView mWifiRssiIcon;
    ImageView mBleIcon;
    ImageView mBleRssiIcon;
    ImageView mAqiIcon;
    TextView mAqiText;
    ImageView mBindIcon;
    View mDialog;
    RelativeLayout mEngIconLayout;

    /**
     * Runs on the UI thread under the fragment lock, and only while the fragment is visible,
     * because it touches views and the adapter.
     */
    private void updateDeviceSensorAndRssi()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                synchronized (SensorFragment.this){
                    if (mBleDevice != null)
                    {
                        mBleDevice.updateReloadTime(System.currentTimeMillis());
                        if (isVisible() == true)
                        {
                            mSetting_icon.setVisibility(View.VISIBLE);
                            if(isEngineerMode) {
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEngIconLayout.getLayoutParams();
                                // In engineer mode the engineer icon is detached from the right
                                // edge once the setting icon is visible.
                                lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            }
                            int aqi = mBleDevice.getAqi();
                            // A pending connect timer counts as no signal too, so stale AQI values
                            // are not shown while connecting.
                            if (bNoSignal == true || bHasConnectTimer == true)
                            {
                                mAqiIcon.setImageResource(R.drawable.aqi_red);
                                mAqiText.setTextColor(AQI_COLOR[2]);
                                mAqiText.setText(R.string.no_signal);
                            }
                            else
                            {
                                mAqiIcon.setImageResource(R.drawable.aqi_levels);
                                // The drawable's image level selects the AQI colour step directly
                                // from the raw value.
                                mAqiIcon.setImageLevel(aqi);
                                updateAQIText(aqi);
                            }

                            if (mStatus == Status.BLE_CONNECTING)
                            {
                                mBleIcon.setImageResource(R.drawable.bluetooth_deactive);
                                mBleRssiIcon.setImageLevel(0);
                            }
                            else
                            {
                                mBleIcon.setImageResource(R.drawable.bluetooth_active);
                                // Adds 200 to turn a negative dBm reading into a positive image
                                // level. For example, -60 becomes 140.
                                int rssi = mBleDevice.getRssi() + 200;
                                mBleRssiIcon.setImageLevel(rssi);
                            }

                            Integer wifiRssi = mBleDevice.getWifiRssi();
                            // With no Wi-Fi reading the icon shows zero bars. With a reading, it
                            // shows signal bars when the device's MQTT link is up and an error
                            // icon otherwise; the bars use the same +200 offset as Bluetooth.
                            if (wifiRssi == null)
                                mWifiRssiIcon.setImageResource(R.drawable.wifi_0);
                            else if (mBleDevice.getWifiMqttConn() == true)
                            {
                                mWifiRssiIcon.setImageResource(R.drawable.ic_rssi_bar);
                                mWifiRssiIcon.setImageLevel(wifiRssi + 200);
                            }
                            else
                                mWifiRssiIcon.setImageResource(R.drawable.wifi_error);

                            String new_sn = mBleDevice.getSn();
                            // The adapter is given the device again only when the serial number
                            // changes, and on the first pass when sn is null. Data is refreshed on
                            // every pass.
                            if (sn == null || sn.equals(new_sn) == false)
                            {
                                mSensorRecyclerViewAdapter.setBleDevice(mBleDevice);
                                sn = new_sn;
                            }
                            mSensorRecyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }

            }
        });
    }

    private MqttService.MqttServiceListener mMqttListener = new MqttService.MqttServiceListener()
    {
        public void deviceUpdate(BleDevice updatedDevice)
        {
            // Only updates for the device shown here are handled. The check uses reference
            // equality, so another instance with the same serial number is ignored.
            if(updatedDevice == mBleDevice)
            {
                bReceivedMqttData = true;
                bNoSignal = false;
                if (mHandler != null)
                {
                    // Restarts the 15 s window from the latest update.
                    mHandler.removeCallbacks(dataCheckRunnable);
                    mHandler.postDelayed(dataCheckRunnable, DATA_CHECK_TIMER);
                }
                hideDialog();
                if (mListener != null)
                    mListener.onMqttDataUpdate();
                updateDeviceSensorAndRssi();
            }
        }
        public void deviceActionReply(BleDevice device, int msgId, int result) {
            return;
        }
        // History pushes are not displayed here; the device is dropped from the service's history
        // handling.
        public void deviceUpdateHistory(BleDevice updatedDevice, BleDevice.MqttHistoryData newHistoryData)
        {
            if (mMqttService != null)
                mMqttService.removeHistoryBleDevice(updatedDevice);
        }

        // ERV data is not shown by this fragment either, so the device is dropped from that
        // stream.
        public void deviceUpdateErvData(BleDevice updatedDevice, String mqttMsg)
        {
            if (mMqttService != null){
                Log.e(TAG, "removeErvBleDevice" );
                mMqttService.removeErvBleDevice(updatedDevice);
            }
        }
    };

    /**
     * Connecting clears all devices from the service, so only this fragment's device is followed.
     * The device is re-registered with a fresh reload time, and then the listener is added.
     */
    private ServiceConnection mMqttConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            MqttService.MqttServiceBinder tmpBinder = (MqttService.MqttServiceBinder) rawBinder;
            mMqttService = tmpBinder.getService();
            mMqttService.removeDeviceAll();
            if (mBleDevice != null)
            {
                mBleDevice.updateReloadTime(System.currentTimeMillis());
                mBleDevice.resetWifiConnectionInfo();
                mMqttService.addDevices(mBleDevice);
            }
            mMqttService.addListener(mMqttListener);
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Listeners stay registered on the lost service; the next onCreateView binds again.
            mMqttService=null;
        }
    };

    /**
     * Fires 15 s after the last update. It clears the received flag, and if Bluetooth is still
     * connecting without a no-signal verdict it brings the overlay back with a new timeout.
     */
    private Runnable dataCheckRunnable=new Runnable() {
        @Override
        public void run() {
            synchronized (SensorFragment.this) {
                bReceivedMqttData = false;
                if (isVisible() == true)
                {
                    if (mStatus == Status.BLE_CONNECTING && bNoSignal == false)
                        showConnectingDialog();
                    updateDeviceSensorAndRssi();
                }
            }

        }
    };

    /**
     * Fires 16 s after the overlay appeared. Only when no MQTT data has come and Bluetooth is
     * still connecting does it hide the overlay, set no signal and mark the device as having no
     * sensor.
     */
    private Runnable connect_timeoutRunnable=new Runnable() {
        @Override
        public void run() {
            synchronized (SensorFragment.this) {
                bHasConnectTimer = false;
                if(bReceivedMqttData == false)
                {
                    if (mStatus == Status.BLE_CONNECTING)
                    {
                        hideDialog();
                        bNoSignal = true;
                        if(mBleDevice != null)
                        {
                            mBleDevice.setHasSensor(false);
                        }
                        updateDeviceSensorAndRssi();
                    }
                }
            }
        }
    };

    /**
     * Serial number last handed to the adapter; null forces the first hand-off.
     */
    String sn = null;


}
