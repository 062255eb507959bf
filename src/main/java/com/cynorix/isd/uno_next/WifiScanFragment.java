/*
 * Fragment that lists nearby Wi-Fi networks while tracking a BLE device's own Wi-Fi link. It
 * starts in BLE_CONNECTING with an overlay dialog covering the list. A caller's
 * updateStatus(WIFI_STATUS_UPDATE) runs wifiInit and wifiStartScan. The broadcast receiver
 * registered in onCreateView routes scan-result and Wi-Fi-state broadcasts to scanSuccess,
 * scanFailure or a fresh scan. Failures retry through mHandler after one second. The flags
 * bWifiScan and bWaitWifiEnabled, shared by all these paths, keep a second scan from starting
 * while one is pending. A header row shows the BleDevice's connection, security and signal.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.ble.BleDevice;

import java.util.List;

public class WifiScanFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Read from the arguments in onCreate; a missing key gives 0, which like 1 selects the linear
     * list, while values of 2 or more select a grid.
     */
    private int mColumnCount = 1;
    private OnWifiSelectListener mListener;
    public static final String TAG = WifiScanFragment.class.getName();


    private WifiManager mWifiManager;
    private BroadcastReceiver mWifiScanReceiver = null;
    private WifiScanRecyclerViewAdapter mWifiScanRecyclerViewAdapter;
    /**
     * True from a successful startScan until the next scan broadcast or onDestroyView; while set,
     * wifiStartScan does nothing.
     */
    private boolean bWifiScan;
    /**
     * Set when a scan is requested with Wi-Fi off, so the receiver retries the scan on the next
     * WIFI_STATE_CHANGED broadcast.
     */
    private boolean bWaitWifiEnabled;

    private View mDialog;
    private TextView mDialogText;
    /**
     * While BLE_CONNECTING, the receiver drops every broadcast and scanSuccess leaves the dialog
     * showing.
     */
    private Status mStatus;
    public enum Status {
        BLE_CONNECTING,
        WIFI_STATUS_UPDATE
    }

    private BleDevice mBleDevice;
    private View mConnectedStatus;
    private TextView mConnectedSSID;
    private ImageView mConnectedLockIcon;
    private ImageView mConnectedWifiIcon;
    private Activity mActivity;
    private Handler mHandler;
    /**
     * Queued by scanFailure for a one-second retry; removed before each new attempt, on
     * showConnectingDialog and in onDestroyView so a stale retry cannot fire.
     */
    private Runnable mStartScanRunnable = new Runnable() {
        @Override
        public void run() {
            wifiStartScan();
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WifiScanFragment() {
        // Bound to the main looper so delayed retries run on the UI thread whichever thread builds
        // the fragment.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public WifiScanFragment(Activity activity) {
        mActivity = activity;
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Covers creation through the no-argument constructor, which leaves mActivity null.
        if(mActivity == null) {
            mActivity = getActivity();
        }
        if(mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wifi_scan_fragement, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        Context context = view.getContext();

        mConnectedStatus = view.findViewById(R.id.connected_status);
        mConnectedStatus.setVisibility(View.GONE);

        mConnectedSSID = view.findViewById(R.id.wifi_ssid);
        mConnectedLockIcon = view.findViewById(R.id.lock_icon);
        mConnectedWifiIcon = view.findViewById(R.id.wifi_icon);

        mDialog = view.findViewById(R.id.dialog);
        mDialog.setClickable(true);
        mDialogText = view.findViewById(R.id.dialog_text);
        // The text is set here and again by showConnectingDialog, because the view did not exist
        // when earlier calls ran.
        mDialogText.setText(getString(R.string.connecting_ellipsis) + "\n" + getString(R.string.go_close_to_device));
        mStatus = Status.BLE_CONNECTING;
        bWifiScan = false;
        bWaitWifiEnabled = false;
        showConnectingDialog();

        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // The adapter receives the listener held at this moment only; setListener called later
        // changes mListener but not this adapter.
        mWifiScanRecyclerViewAdapter = new WifiScanRecyclerViewAdapter(mListener);
        recyclerView.setAdapter(mWifiScanRecyclerViewAdapter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // onDestroyView nulls the receiver, so each new view gets a fresh one unless a previous
        // registration was never torn down.
        if(mWifiScanReceiver == null) {
            mWifiScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // This locks the receiver object, not the fragment; the methods called below
                    // take the fragment's own lock.
                    synchronized (this) {
                        if (mStatus == Status.BLE_CONNECTING) {
                            return;
                        }
                        // Results count only while our scan is pending. EXTRA_RESULTS_UPDATED
                        // false means the list was not refreshed, so it goes through scanFailure
                        // and a retry.
                        if(bWifiScan && intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                            boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                            if (success) {
                                scanSuccess();
                            } else {
                                // scan failure handling
                                scanFailure();
                            }
                        } else if(!bWifiScan && bWaitWifiEnabled && intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                            wifiStartScan();
                        }
                    }
                }
            };
        }
        // Registered on the activity, so onDestroyView must unregister it through the same
        // activity.
        mActivity.registerReceiver(mWifiScanReceiver, intentFilter);
        return view;
    }

    /**
     * Leaving BLE_CONNECTING for WIFI_STATUS_UPDATE starts Wi-Fi work. Entering BLE_CONNECTING
     * from any other state shows the dialog and clears the device's Wi-Fi info. Other transitions
     * only store the value, and the header is refreshed on the UI thread every time.
     */
    public void updateStatus(Status status) {
        if(mStatus == Status.BLE_CONNECTING) {
            mStatus = status;
            if(status == Status.WIFI_STATUS_UPDATE) {
                wifiInit();
                wifiStartScan();
            }
        } else {
            mStatus = status;
            if(status == Status.BLE_CONNECTING) {
                showConnectingDialog();
                if(mBleDevice != null) {
                    mBleDevice.resetWifiConnectionInfo();
                }
            }
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDeviceWifiStatus();
            }
        });
    }

    public void reloadWifi() {
        // While connecting, a reload does nothing; the scan starts later from updateStatus.
        if(mStatus != Status.BLE_CONNECTING) {
            wifiInit();
            wifiStartScan();
        }
    }

    /**
     * Fetches the manager on each call. If Wi-Fi is off it shows an alert whose OK button has no
     * action. The following wifiStartScan then sets the wait flag, and the receiver resumes once
     * Wi-Fi turns on.
     */
    private void wifiInit() {
        mWifiManager = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
        if (!mWifiManager.isWifiEnabled()) {
            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.wifi_not_enabled)
                    .setMessage(R.string.please_turn_on_wifi)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    ).create();
            dialog.show();
        }
    }

    // Returns 1 for WPA-PSK, 0 for an open network, -1 for anything else
    static int getSecurity(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return 1;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return -1;
        }
        // WEP is detected only through the first key slot, and is checked after the PSK and EAP
        // flags.
        return (config.wepKeys[0] != null) ? -1 : 0;
    }

    private synchronized void wifiStartScan() {
        // A null manager means wifiInit has not run, so nothing can scan yet.
        if(mWifiManager == null) {
            return;
        }
        if(!bWifiScan) {
            // Drops any queued retry so it cannot start a second scan after this attempt.
            mHandler.removeCallbacks(mStartScanRunnable);
            if(mWifiManager.isWifiEnabled()) {
                boolean ret = mWifiManager.startScan();
                if (!ret) {
                    // scan failure handling
                    Log.d(TAG, "scan Fail");
                    scanFailure();
                } else {
                    bWifiScan = true;
                }
                bWaitWifiEnabled = false;
            } else {
                bWaitWifiEnabled = true;
            }
            // The dialog shows on every attempt; its text depends on bWaitWifiEnabled, which was
            // just updated above.
            showScanningDialog();
        }
    }

    private synchronized void scanFailure() {
        Log.d(TAG, "scanFailure");
        bWifiScan = false;
        bWaitWifiEnabled = false;
        // Example: startScan returns false at time t, and the next attempt runs at t plus 1000 ms
        // on the main thread.
        mHandler.postDelayed(mStartScanRunnable, 1000);
    }

    private synchronized void scanSuccess() {
        // Flags are cleared before reading results, so a reload can start a new scan even if the
        // view is gone.
        bWifiScan = false;
        bWaitWifiEnabled = false;
        if(mWifiManager == null) {
            return;
        }
        List<ScanResult> results = mWifiManager.getScanResults();
        mWifiScanRecyclerViewAdapter.setWifiScanResult(results);
        // If a BLE reconnect began during the scan, the list updates but the connecting dialog
        // stays.
        if(mStatus != Status.BLE_CONNECTING) {
            hideDialog();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mWifiScanReceiver != null) {
            mActivity.unregisterReceiver(mWifiScanReceiver);
            mWifiScanReceiver = null;
        }
        // The handler itself is kept, since onAttach and the constructors create it only once per
        // instance.
        mHandler.removeCallbacks(mStartScanRunnable);
        mListener = null;
        bWifiScan = false;
        bWaitWifiEnabled = false;
        // The adapter is detached from the listener and emptied before it is dropped, so the
        // RecyclerView no longer shows old results.
        mWifiScanRecyclerViewAdapter.setListener(null);
        mWifiScanRecyclerViewAdapter.setWifiScanResult(null);
        mWifiScanRecyclerViewAdapter = null;
    }

    public synchronized void setListener(OnWifiSelectListener listener) {
        mListener = listener;
    }

    public synchronized void removeListener() {
        mListener = null;
    }

    /**
     * Passing the same device again is ignored. A new non-null device forces BLE_CONNECTING, so
     * Wi-Fi work waits for the next updateStatus. Passing null keeps the current status.
     */
    public synchronized void setBleDevice(BleDevice bleDevice) {
        if(mBleDevice != bleDevice) {
            mBleDevice = bleDevice;
            if(mBleDevice != null) {
                mBleDevice.resetWifiConnectionInfo();
                mStatus = Status.BLE_CONNECTING;
                showConnectingDialog();
            }
        }
    }

    /**
     * Runs on the UI thread, and skips everything if the view has not been created yet.
     */
    public void showScanningDialog() {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if(mDialog != null) {
                            if(mDialogText != null) {
                                if(bWaitWifiEnabled) {
                                    mDialogText.setText(getString(R.string.wifi_not_enabled) + "\n" + getString(R.string.please_turn_on_wifi));
                                } else {
                                    mDialogText.setText(getString(R.string.wifi_scanning) + "\n" + getString(R.string.go_close_to_device));
                                }
                            }
                            mDialog.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Clears the device's Wi-Fi info and cancels a queued retry even before the view exists; only
     * the dialog update needs mDialog.
     */
    public void showConnectingDialog() {
        if(mBleDevice != null) {
            mBleDevice.resetWifiConnectionInfo();
        }
        mHandler.removeCallbacks(mStartScanRunnable);
        if(mDialog != null) {
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if(mDialogText != null) {
                                // Strings come from the activity rather than the fragment.
                                mDialogText.setText(mActivity.getString(R.string.connecting_ellipsis) + "\n" + mActivity.getString(R.string.go_close_to_device));
                            }
                            mDialog.setVisibility(View.VISIBLE);
                        }
                    });
        }

    }

    /**
     * mDialog is not null-checked here, so this must only run while the view exists.
     */
    public void hideDialog() {
        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mDialog.setVisibility(View.GONE);
                    }
                });
    }

    private synchronized void updateDeviceWifiStatus() {
        // Skipped when there is no device or the fragment is not visible; the header is refreshed
        // only on the next updateStatus.
        if(mBleDevice == null || !isVisible()) {
            return;
        }
        if(mBleDevice.getWifiConn() && !TextUtils.isEmpty(mBleDevice.getWifiSsid())) {
            mConnectedSSID.setText(mBleDevice.getWifiSsid());
            // An open network hides the lock icon; every other security type shows it.
            if (mBleDevice.getWifiSecType() == BleDevice.WIFI_SEC_TYPE_OPEN) {
                mConnectedLockIcon.setVisibility(View.GONE);
            } else {
                mConnectedLockIcon.setVisibility(View.VISIBLE);
            }
            // With no RSSI the header is hidden, even though the device reports a connection.
            Integer rssi = mBleDevice.getWifiRssi();
            if(rssi == null) {
                mConnectedWifiIcon.setImageResource(R.drawable.wifi_0);
                mConnectedStatus.setVisibility(View.GONE);
            } else {
                if(mBleDevice.getWifiMqttConn()) {
                    mConnectedWifiIcon.setImageResource(R.drawable.ic_rssi_bar);
                    // The level is RSSI plus 200; for example, -60 dBm gives level 140.
                    mConnectedWifiIcon.setImageLevel(rssi+200);
                } else {
                    // Without an MQTT connection the error icon replaces the signal bars; the RSSI
                    // still keeps the header visible.
                    mConnectedWifiIcon.setImageResource(R.drawable.wifi_error);
                }
                mConnectedStatus.setVisibility(View.VISIBLE);
            }
        } else {
            mConnectedStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the host and passed through setListener to receive the access point the user
     * taps.
     */
    public interface OnWifiSelectListener {
        void onListFragmentInteraction(WifiScanRecyclerViewAdapter.WifiAP item);
    }

}
