/*
 * Base for settings fragments that send one request at a time to a BLE device and block the layout
 * with an overlay until it is answered. Status moves from NONE or BLE_CONNECTING to START, then to
 * SEND_REQ on sendSetting, to WAIT_RSP when the caller reports it, and back to START on a
 * STATUS_UPDATE. One main-thread Handler runs the response timeout. The overlay shows while
 * connecting or sending and hides once a response or connection arrives. Subclasses supply the
 * layout id, which must contain R.id.dialog and may contain R.id.dialog_text.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynorix.isd.uno_next.ble.BleDevice;

/**
 * Base for settings fragments. It shows a blocking overlay and tracks a request state machine. A
 * response not received within COMMAND_SENDING_TIMEOUT ms after WAIT_RSP ends with RESULT_TIME_OUT.
 */
public class EngSettingBaseFragment<T> extends Fragment {
    /**
     * STATUS_UPDATE is only passed to updateStatus as an event; the code here never stores it in
     * mStatus.
     */
    public enum Status {
        NONE,
        BLE_CONNECTING,
        START,
        SEND_REQ,
        WAIT_RSP,
        STATUS_UPDATE,
    }

    public interface OnSettingListener<T> {
        void onSetReq(T setting);
        void onGetSettingReq();
    }

    public static final String TAG = EngSettingBaseFragment.class.getName();
    /**
     * Result codes passed to updateStatus; 0 means success, and any other value shows the failure
     * dialog.
     */
    public static final int RESULT_TIME_OUT = -1;
    public static final int RESULT_FAIL = -2;

    /**
     * Milliseconds from sending a request until the timeout runnable checks for WAIT_RSP.
     */
    protected static final long COMMAND_SENDING_TIMEOUT = 3000;

    private static final String RES_ID = "RES_ID";

    // 0: no layout id
    private int mResId = 0;

    protected BleDevice mBleDevice;
    protected OnSettingListener<T> mListener;
    /**
     * Package-private, so EngModeFragment sets it directly.
     */
    Status mStatus = Status.NONE;

    private View mDialog;
    private TextView mDialogText;
    protected Activity mActivity;
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Leaves mResId 0, so onCreateView restores it from the saved state.
     */
    public EngSettingBaseFragment() {
        mResId = 0;
    }

    public EngSettingBaseFragment(Activity activity, int res_id){
        mActivity = activity;
        mResId = res_id;
    }

    public synchronized void setListener(OnSettingListener<T> listener) {
        mListener = listener;
    }

    public synchronized void removeListener() {
        mListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keeps an activity passed to the constructor and falls back to the host otherwise; the
        // overlay and dialog methods need mActivity.
        if(mActivity == null) {
            mActivity = getActivity();
        }

        if(mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Ignored while connecting. Otherwise it arms the timeout from now, so the request must reach
     * WAIT_RSP and then get its STATUS_UPDATE within 3000 ms.
     */
    protected void sendSetting(T setting){
        if(mStatus == Status.BLE_CONNECTING) {
            Log.e(TAG, "Error!, cannot sendSetting when connecting");
            return;
        }

        Log.d(TAG, "sendSetting " + setting.getClass());

        mStatus = Status.SEND_REQ;
        showSendingDialog();

        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, COMMAND_SENDING_TIMEOUT);

        if(mListener != null) {
            mListener.onSetReq(setting);
        }
    }

    /**
     * Does nothing unless the state is WAIT_RSP, so a request still in SEND_REQ, or one already
     * answered, is unaffected. Example: sendSetting at 0 ms, WAIT_RSP at 200 ms, no reply. At 3000
     * ms this reports RESULT_TIME_OUT; the base returns to START, shows the failure dialog and
     * asks for the settings again.
     */
    protected Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(mStatus == Status.WAIT_RSP){
                updateStatus(Status.STATUS_UPDATE, RESULT_TIME_OUT, null);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets a fragment rebuilt through the no-argument constructor find its layout again.
        outState.putInt(RES_ID, mResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Only a fragment without a layout id takes it from the saved state.
        if(mResId == 0 && savedInstanceState != null) {
            mResId = savedInstanceState.getInt(RES_ID);
        }

        View view = inflater.inflate(mResId, container, false);

        if(view == null){
            return null;
        }

        mDialog = view.findViewById(R.id.dialog);
        // Clickable, so the overlay takes touches meant for the controls underneath.
        mDialog.setClickable(true);
        mDialogText = view.findViewById(R.id.dialog_text);

        // A new view shows the connecting overlay until the device has moved past connecting.
        if(mStatus == Status.NONE || mStatus == Status.BLE_CONNECTING) {
            showConnectingDialog();
        } else {
            hideDialog();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener so no requests go to a detached host.
        mListener = null;
    }

    public synchronized void setBleDevice(BleDevice device){
        // Setting the same device again is ignored. A new non-null device shows the connecting
        // overlay, which also cancels a pending timeout.
        if(mBleDevice != device) {
            mBleDevice = device;

            if (device != null) {
                showConnectingDialog();
            }
        }
    }

    protected void showSendingDialog() {
        if(mDialog != null) {
            // Posted through runOnUiThread so it can be called from any thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialogText != null) {
                        mDialogText.setText(mActivity.getString(R.string.sending));
                    }

                    mDialog.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    protected void showConnectingDialog(){
        if(mDialog != null) {
            // Connecting cancels the response timeout, so a lost connection does not also report a
            // timeout.
            mHandler.removeCallbacks(mTimeoutRunnable);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialogText != null) {
                        mDialogText.setText(mActivity.getString(R.string.connecting_ellipsis) + "\n" + mActivity.getString(R.string.go_close_to_device));
                    }

                    mDialog.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    protected void hideDialog(){

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mDialog != null) {
                    mDialog.setVisibility(View.GONE);
                }
            }
        });
    }

    public Status getStatus(){
        return mStatus;
    }

    public synchronized void updateStatus(Status new_status, int result, T setting) {
        // An event equal to the current state is ignored.
        if(mStatus == new_status) {
            return;
        }

        switch (new_status) {
            case STATUS_UPDATE: {
                // Only a reply to an outstanding request ends the wait, shows a failure for a
                // nonzero result and asks for fresh settings. From BLE_CONNECTING the update
                // completes the connection without a follow-up request.
                if(mStatus == Status.WAIT_RSP) {
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    mStatus = Status.START;
                    hideDialog();

                    if (result != 0) {
                        showFailDialog();
                    }

                    updateStatusAndRequest(setting, true);
                } else if(mStatus == Status.BLE_CONNECTING) {
                    mStatus = Status.START;
                    hideDialog();
                    updateStatusAndRequest(setting, false);
                } else {
                    updateStatusAndRequest(setting, false);
                }
                break;
            }

            case WAIT_RSP:
                // WAIT_RSP is accepted only right after SEND_REQ; otherwise the state is kept and
                // an error logged.
                if(mStatus == Status.SEND_REQ) {
                    mStatus = Status.WAIT_RSP;
                    Log.d(TAG, "WAIT_RSP");
                } else {
                    Log.e(TAG, "!! wrong status, current:" + mStatus + " new_status:" + new_status);
                }
                break;

            case BLE_CONNECTING: {
                mStatus = Status.BLE_CONNECTING;
                mHandler.removeCallbacks(mTimeoutRunnable);
                showConnectingDialog();
                break;
            }

            case START:
                // START is accepted only before the first connection finishes or while
                // reconnecting.
                if( mStatus == Status.NONE || mStatus == Status.BLE_CONNECTING) {
                    mStatus = Status.START;
                } else {
                    Log.e(TAG, "!! wrong status, current:" + mStatus + " new_status:" + new_status);
                }
                break;
        }
    }

    /**
     * Subclasses override this to apply the new setting. The base only starts a get-setting
     * request, moving to SEND_REQ, when bRestartReq is true and a listener is attached.
     */
    public void updateStatusAndRequest(T setting, boolean bRestartReq) {
        if(bRestartReq) {
            if(mListener != null) {
                mStatus = Status.SEND_REQ;
                mListener.onGetSettingReq();
            }
        }
    }

    /**
     * Needs mActivity as the dialog's context.
     */
    protected void showFailDialog() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.cmd_send_fail)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
    }

}
