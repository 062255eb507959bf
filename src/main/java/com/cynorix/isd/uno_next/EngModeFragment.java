/*
 * Shows the engineering mode commands for one BleDevice as a list and drives their request and
 * response cycle on top of EngSettingBaseFragment's state machine. Item clicks go to the
 * listener's onMenuItemSelect. Each send*Req method sets SEND_REQ, shows the sending overlay, arms
 * the base 3000 ms response timeout plus an optional caller timer, then asks the listener to issue
 * the command. The reply arrives through updateStatus, which ends the wait, picks the failure
 * dialog and decides whether the overlay stays up while the caller's timer is pending. Device
 * changes are pushed into the adapter so the list reflects the current device.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.adapter.EngMoideItemAdapter;
import com.cynorix.isd.uno_next.ble.BleDevice;

/**
 * A fragment representing a list of engineering mode items.
 */
public class EngModeFragment extends EngSettingBaseFragment<BleDevice> {

    /**
     * Stays 1 here, so onCreateView uses a linear list; a value above 1 would switch to a grid
     * with that many columns.
     */
    private int mColumnCount = 1;
    private EngMoideItemAdapter mEngMoideItemAdapter;

    /**
     * Caller-supplied runnable posted after a send. Only one is pending at a time, and hiding the
     * overlay or showing the connecting overlay cancels it.
     */
    private Runnable processRunnable = null;
    /**
     * Marks the outstanding request as the Wi-Fi DFU one, so a failure can get the dedicated
     * no-connection dialog; it is reset after each handled response.
     */
    private boolean bSendWifiDfuReq = false;

    public EngModeFragment() {
        super();
    }

    /**
     * res_id is the layout inflated by the base onCreateView; onCreateView here also needs
     * R.id.list in it.
     */
    public EngModeFragment(Activity activity, int res_id) {
        super(activity, res_id);
    }


    /**
     * Stores into the base mListener; the casts in this class require it to be an
     * OnEngModeListener.
     */
    public synchronized void setListener(OnEngModeListener listener) {
        mListener = listener;
    }


    @Override
    public synchronized void removeListener() {
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base inflates the layout and wires the overlay; a null view leaves nothing to set
        // up.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(view == null){
            return null;
        }

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
        Context context = view.getContext();
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        // Clicks pass the item's command to the listener, if one is still attached.
        mEngMoideItemAdapter = new EngMoideItemAdapter(new EngMoideItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int command) {
                if (mListener != null) {
                    ((OnEngModeListener) mListener).onMenuItemSelect(command);
                }
            }
        });

        // mBleDevice may still be null here; setBleDevice and updateStatusAndRequest pass later
        // devices to the adapter.
        mEngMoideItemAdapter.setBleDevice(mBleDevice);
        recyclerView.setAdapter(mEngMoideItemAdapter);
        return view;
    }

    @Override
    public synchronized void setBleDevice(BleDevice device) {
        super.setBleDevice(device);
        // The adapter exists only after onCreateView, so a device set earlier is applied there
        // instead.
        if(mEngMoideItemAdapter != null) {
            mEngMoideItemAdapter.setBleDevice(mBleDevice);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the caller's pending timer so it cannot fire for a destroyed view.
        if(processRunnable != null){
            mHandler.removeCallbacks(processRunnable);
            processRunnable = null;
        }
    }

    @Override
    public void updateStatusAndRequest(final BleDevice device, boolean bRestartReq) {
        // Only the current device, or any device when none is held yet, is adopted; every call
        // still reaches the base method below.
        if(device != null && (device == mBleDevice || mBleDevice == null)) {
            mBleDevice = device;

            // Update Adapter
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mEngMoideItemAdapter != null) {
                        mEngMoideItemAdapter.setBleDevice(mBleDevice);
                    }
                }
            });
        }

        super.updateStatusAndRequest(device, bRestartReq);
    }

    @Override
    protected void showConnectingDialog() {
        super.showConnectingDialog();

        // Entering the connecting state cancels any pending caller timer from an earlier request.
        if(processRunnable != null){
            mHandler.removeCallbacks(processRunnable);
            processRunnable = null;
        }
    }

    @Override
    public void hideDialog() {
        super.hideDialog();

        // Because hideDialog also cancels the caller's timer, a failed response cancels it too.
        if(processRunnable != null){
            mHandler.removeCallbacks(processRunnable);
            processRunnable = null;
        }
    }

    /**
     * process_time is the delay in ms before timeout_run runs. With a null timeout_run no caller
     * timer is set, and the overlay hides on success. The four send methods below follow the same
     * steps.
     */
    public void sendWifiDFUReq(long process_time, Runnable timeout_run){
        Log.d(TAG, "sendWifiDFUReq");
        mStatus = Status.SEND_REQ;
        bSendWifiDfuReq = true;
        showSendingDialog();

        // Re-arms the base timeout, which reports RESULT_TIME_OUT only if the state has reached
        // WAIT_RSP by the time it fires.
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, COMMAND_SENDING_TIMEOUT);

        // A new request replaces any earlier caller timer.
        if(processRunnable != null){
            mHandler.removeCallbacks(processRunnable);
            processRunnable = null;
        }

        if(timeout_run != null) {
            processRunnable = timeout_run;
            mHandler.postDelayed(processRunnable, process_time);
        }

        if (mListener != null) {
            ((OnEngModeListener) mListener).onWifiDfuRequest();
        }
    }

    public void sendBaudRateResetReq(long process_time, Runnable timeout_run){
        Log.d(TAG, "sendBaudRateResetReq");
        mStatus = Status.SEND_REQ;
        showSendingDialog();

        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, COMMAND_SENDING_TIMEOUT);

        if(processRunnable != null){
            mHandler.removeCallbacks(processRunnable);
            processRunnable = null;
        }

        if(timeout_run != null) {
            processRunnable = timeout_run;
            mHandler.postDelayed(processRunnable, process_time);
        }

        if (mListener != null) {
            ((OnEngModeListener) mListener).onBaudRateResetRequest();
        }
    }

    public void sendErvFilterResetReq(long process_time, Runnable timeout_run){
        Log.d(TAG, "sendErvFilterResetReq");
        mStatus = Status.SEND_REQ;
        showSendingDialog();

        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, COMMAND_SENDING_TIMEOUT);

        if(processRunnable != null){
            mHandler.removeCallbacks(processRunnable);
            processRunnable = null;
        }

        if(timeout_run != null){
            processRunnable = timeout_run;
            mHandler.postDelayed(processRunnable, process_time);
        }

        if (mListener != null) {
            ((OnEngModeListener) mListener).onErvFilterResetRequest();
        }
    }

    public void sendControlModeSetReq(long process_time, Runnable timeout_run){
        Log.d(TAG, "sendControlModeSetReq");
        mStatus = Status.SEND_REQ;
        showSendingDialog();

        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, COMMAND_SENDING_TIMEOUT);

        if(processRunnable != null){
            mHandler.removeCallbacks(processRunnable);
            processRunnable = null;
        }

        if(timeout_run != null){
            processRunnable = timeout_run;
            mHandler.postDelayed(processRunnable, process_time);
        }

        if (mListener != null) {
            ((OnEngModeListener) mListener).onControlModeRequest();
        }
    }

    public void sendTempDegreeUnitSetReq(long process_time, boolean bTempInF, Runnable timeout_run) {
        Log.d(TAG, "sendTempDegreeUnitSetReq");
        mStatus = Status.SEND_REQ;
        showSendingDialog();

        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, COMMAND_SENDING_TIMEOUT);

        if(processRunnable != null){
            mHandler.removeCallbacks(processRunnable);
            processRunnable = null;
        }

        if(timeout_run != null){
            processRunnable = timeout_run;
            mHandler.postDelayed(processRunnable, process_time);
        }

        if (mListener != null) {
            ((OnEngModeListener) mListener).onTempDegreeUnitSetRequest(bTempInF);
        }
    }

    private void showNoWifiConnectionFailDialog() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.eng_no_wifi_connection)
                .setMessage(R.string.eng_dfu_need_wifi_connection)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
    }

    @Override
    public synchronized void updateStatus(Status new_status, int result, BleDevice device) {

        // Handles the reply before the base does. After this block mStatus is START, so the base
        // call below skips its WAIT_RSP branch and only calls updateStatusAndRequest with
        // bRestartReq false, so no follow-up get-setting request is sent. A nonzero result shows
        // the no-Wi-Fi dialog only after a Wi-Fi DFU request answered with
        // WIFI_DFU_RESULT_NO_WIFI_CONNECTION; any other nonzero result, including RESULT_TIME_OUT
        // (-1), shows the generic one.
        if(new_status == Status.STATUS_UPDATE && mStatus == Status.WAIT_RSP){
            mHandler.removeCallbacks(mTimeoutRunnable);
            mStatus = Status.START;

            if(result != 0){
                if(bSendWifiDfuReq && result == BleDevice.WIFI_DFU_RESULT_NO_WIFI_CONNECTION){
                    showNoWifiConnectionFailDialog();
                } else {
                    showFailDialog();
                }

                hideDialog();
            } else if(processRunnable == null){
                hideDialog();
            }

            bSendWifiDfuReq = false;
        }

        super.updateStatus(new_status, result, device);
    }

    /**
     * Callbacks for the engineering mode requests of this fragment.
     */
    public interface OnEngModeListener extends OnSettingListener<BleDevice> {
        /**
         * Receives the command value of the clicked list item.
         */
        void onMenuItemSelect(int menu_item);
        void onWifiDfuRequest();
        void onBaudRateResetRequest();
        void onErvFilterResetRequest();
        void onControlModeRequest();
        /**
         * Passes on the bTempInF flag given to sendTempDegreeUnitSetReq.
         */
        void onTempDegreeUnitSetRequest(boolean bTempInF);
    }
}
