/*
 * Shows three spinners for a BLE device's ERV CO2, PM2.5 and PM10 thresholds and runs a small
 * request state machine around them. setBleDevice starts the cycle in BLE_CONNECTING. Events then
 * arrive through updateStatus: ERV_STATUS starts a read, WAIT_RSP marks a write as sent, and
 * ERV_THRESHOLD_STATUS or the 5 s timeout ends a pending read or acknowledged write. A spinner
 * pick becomes a write through the listener's onSet callbacks only in START. A covering overlay
 * blocks the controls while connecting or sending, and a result dialog reports failures and
 * successful writes; dismissing it returns the state to START.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynorix.isd.uno_next.adapter.DeviceSpinnerAdapter;
import com.cynorix.isd.uno_next.ble.BleDevice;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Fragment to read and set the ERV CO2, PM2.5 and PM10 thresholds of a BLE device.
 */
public class ErvThresholdFragment extends Fragment {


    public final static String TAG = ErvThresholdFragment.class.getName();

    /**
     * Mixes stored states and events: mStatus is only ever set to NONE, BLE_CONNECTING,
     * SEND_GET_REQ, GET_FAIL, START, SEND_SET_REQ, WAIT_RSP, SET_SUCCESS or SET_FAIL, while
     * ERV_STATUS, ERV_THRESHOLD_STATUS and TIMEOUT are only passed to updateStatus as events.
     */
    public enum Status {
        NONE,
        BLE_CONNECTING,
        SEND_GET_REQ,
        GET_FAIL,
        START,
        SEND_SET_REQ,
        WAIT_RSP,
        ERV_STATUS,
        ERV_THRESHOLD_STATUS,
        SET_SUCCESS,
        SET_FAIL,
        TIMEOUT
    }

    /**
     * onErvThresholdRequest fires when a read starts (state SEND_GET_REQ), each onSet call fires
     * after the state has become SEND_SET_REQ, and onErvStatusUpdate fires after a reply or
     * timeout has been handled.
     */
    public interface OnErvThresholdListener {
        public void onErvStatusUpdate();
        public void onErvThresholdRequest();

        public void onSetCo2(int threshold);
        public void onSetPM2P5(int threshold);
        public void onSetPM10(int threshold);

    }

    /**
     * Spinner position i (0 to 4) maps to element i of the matching array, so choosing position 2
     * in the CO2 spinner writes 1000 ppm; each array must hold THRESHOLD_SETTING_SIZE entries.
     */
    private static final int[] CO2_THRESHOLD = {600, 800, 1000, 1200, 1400};
    private static final int[] PM2_5_THRESHOLD = {21, 28, 35, 42, 49};
    private static final int[] PM10_THRESHOLD = {45, 60, 75, 90, 105};
    private static final int THRESHOLD_SETTING_SIZE = 5;

    /**
     * Positions just past the five choices: UNKNOWN_IDX is 5 and CURRENT_IDX is 6.
     * updateThresholdSpinners selects 5 when no reading is held, and selects 6 after passing the
     * device's reading to setCurrentValue.
     */
    private static final int CURRENT_IDX = THRESHOLD_SETTING_SIZE + 1;
    private static final int UNKNOWN_IDX = THRESHOLD_SETTING_SIZE;

    /**
     * Overlay over the spinners while connecting or sending; the show and hide helpers do nothing
     * until onCreateView has found it.
     */
    private View mDialog;
    private TextView mDialogText; // keep this to update connect/request message.
    private AlertDialog mResultDialog = null; // keep this for avoiding out-of-date listener

    private Spinner mSpinnerCo2;
    private Spinner mSpinnerPM2P5;
    private Spinner mSpinnerPM10;

    private BleDevice mBleDevice;

    /**
     * Main-looper handler for the request timeout; every request start removes a pending
     * mTimeoutRunnable before posting it again, so at most one timeout is queued.
     */
    private Handler mHandler;
    private static final int REQUEST_TIMEOUT_DELAY = 5000;
    /**
     * Fires 5000 ms after a request starts and reports it as a failed reply; updateStatus ignores
     * it unless the state is still SEND_GET_REQ or WAIT_RSP.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            updateStatus(Status.TIMEOUT, false);
        }
    };

    /**
     * Read by the spinner listeners and the dismiss listener, and changed by updateStatus,
     * setBleDevice and the set methods.
     */
    Status mStatus = Status.NONE;


    private Activity mActivity;

    private OnErvThresholdListener mListener;

    /**
     * Setting and clearing take the fragment lock; readers copy mListener into a local before the
     * null check, so the check and the call see the same object.
     */
    public synchronized void setListener(OnErvThresholdListener listener) {
        mListener = listener;
    }

    public synchronized void removeListener() {
        mListener = null;
    }

    /**
     * Keeps the given activity. When the system recreates the fragment it uses the no-argument
     * constructor instead, and onAttach then fills in mActivity.
     */
    public ErvThresholdFragment(Activity act) {
        mActivity = act;
        mHandler = new Handler(Looper.getMainLooper());

    }

    public ErvThresholdFragment() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps an activity given to the constructor and only falls back to getActivity when none
        // was given.
        if (mActivity == null) {
            mActivity = getActivity();
        }
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    private boolean bLastSetLightOn;

    /**
     * The state becomes SEND_SET_REQ before the listener is called, so an updateStatus(WAIT_RSP)
     * made from inside onSetCo2 is already accepted. The sending overlay and a fresh 5 s timeout
     * cover the request. setPm2p5Threshold and setPm10Threshold follow the same steps.
     */
    private void setCo2Threshold(int value) {
        Log.d(TAG, "setCo2 value" + value);
        mStatus = Status.SEND_SET_REQ;
        showSendingDialog();

        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, REQUEST_TIMEOUT_DELAY);

        // Copied to a local so that removeListener running between the check and the call cannot
        // lead to a call on null.
        OnErvThresholdListener l = mListener;
        if (l != null)
            l.onSetCo2(value);
    }

    private void setPm2p5Threshold(int value) {
        Log.d(TAG, "setPm2p5Threshold value" + value);
        mStatus = Status.SEND_SET_REQ;
        showSendingDialog();

        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, REQUEST_TIMEOUT_DELAY);

        OnErvThresholdListener l = mListener;
        if (l != null)
            l.onSetPM2P5(value);
    }

    private void setPm10Threshold(int value) {
        Log.d(TAG, "setPm10Threshold value" + value);
        mStatus = Status.SEND_SET_REQ;
        showSendingDialog();

        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, REQUEST_TIMEOUT_DELAY);

        OnErvThresholdListener l = mListener;
        if (l != null)
            l.onSetPM10(value);
    }


    /**
     * Detaches the spinner listeners and adapters, cancels a pending timeout and dismisses any
     * result dialog after removing its dismiss listener, so tearing the view down leaves mStatus
     * as it was. mStatus and mBleDevice survive, and the next onCreateView chooses the overlay
     * from them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        if (mSpinnerCo2 != null) {
            mSpinnerCo2.setOnItemSelectedListener(null);
            mSpinnerCo2.setAdapter(null);
            mSpinnerCo2 = null;
        }
        if (mSpinnerPM2P5 != null) {
            mSpinnerPM2P5.setOnItemSelectedListener(null);
            mSpinnerPM2P5.setAdapter(null);
            mSpinnerPM2P5 = null;
        }
        if (mSpinnerPM10 != null) {
            mSpinnerPM10.setOnItemSelectedListener(null);
            mSpinnerPM10.setAdapter(null);
            mSpinnerPM10 = null;
        }
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (mResultDialog != null && mResultDialog.isShowing()){
            mResultDialog.setOnDismissListener(null);
            mResultDialog.dismiss();
        }
        mResultDialog = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // No view is built until setBleDevice has supplied a device.
        if (mBleDevice == null)
            return null;

        final View view = inflater.inflate(R.layout.erv_threshold_fragment, container, false);
        mResultDialog = null;
        mDialog = view.findViewById(R.id.dialog);
        mDialog.setClickable(true); // disable all controls when dialog is shown, use "clickable" to block the click event for controls
        mDialogText = view.findViewById(R.id.dialog_text);


        mSpinnerCo2 = view.findViewById(R.id.co2_spinner);
        mSpinnerPM2P5 = view.findViewById(R.id.pm2p5_spinner);
        mSpinnerPM10 = view.findViewById(R.id.pm10_spinner);

        // A setBleDevice call made before the view existed could not show the overlay because
        // mDialog was still null, so the overlay is shown here for the states before a read. Once
        // a read has started, the overlay is hidden.
        if (mStatus == Status.NONE || mStatus == Status.BLE_CONNECTING) {
            showConnectingDialog();
        }
        else {
            hideDialog();
        }

        ArrayList<String> co2_list = new ArrayList<>();
        for (int i = 0; i < THRESHOLD_SETTING_SIZE; i++) {
            // Builds labels such as "600 ppm" in array order, so position i names element i.
            co2_list.add(String.format("%d", CO2_THRESHOLD[i]) + " ppm");
        }

        final DeviceSpinnerAdapter co2_setting = new DeviceSpinnerAdapter(mActivity, co2_list, "--", null);
        mSpinnerCo2.setAdapter(co2_setting);
        mSpinnerCo2.setSelection(UNKNOWN_IDX); // the idx which NOT assigned
        mSpinnerCo2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // setSelection calls made from updateThresholdSpinners() also land here. Only START sends a
                // request, so a programmatic selection or a pick made while a request is pending
                // is ignored.
                if (mStatus != Status.START) {
                    Log.d(TAG, "CO2 onItemSelected: mStatus=" + mStatus);
                    return;
                }
                Log.d(TAG, "CO2 onItemSelected: i=" + i + " l=" + l);
                // Positions 5 (UNKNOWN_IDX) and 6 (CURRENT_IDX) lie past the threshold arrays and
                // must never be sent.
                if (i < THRESHOLD_SETTING_SIZE) {
                    // The chosen label becomes the adapter's current value before the write is
                    // sent.
                    co2_setting.setCurrentValue(CO2_THRESHOLD[i] + " ppm");
                    co2_setting.notifyDataSetChanged();
                    setCo2Threshold(CO2_THRESHOLD[i]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayList<String> pm2p5_list = new ArrayList<>();
        for (int i = 0; i < THRESHOLD_SETTING_SIZE; i++) {
            pm2p5_list.add(String.format("%d", PM2_5_THRESHOLD[i]) + " μg/m3");
        }
        final DeviceSpinnerAdapter pm2p5_setting = new DeviceSpinnerAdapter(mActivity, pm2p5_list, "--", null);
        mSpinnerPM2P5.setAdapter(pm2p5_setting);
        mSpinnerPM2P5.setSelection(UNKNOWN_IDX); // the idx which NOT assigned
        mSpinnerPM2P5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same guards as the CO2 listener: only START sends, and positions 5 and 6 are
                // never written.
                if (mStatus != Status.START) {
                    Log.d(TAG, "PM2P5 onItemSelected: mStatus=" + mStatus);
                    return;
                }
                Log.d(TAG, "PM2P5 onItemSelected: i=" + i + " l=" + l);
                if (i < THRESHOLD_SETTING_SIZE) {
                    pm2p5_setting.setCurrentValue(PM2_5_THRESHOLD[i] + " μg/m3");
                    pm2p5_setting.notifyDataSetChanged();
                    setPm2p5Threshold(PM2_5_THRESHOLD[i]);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ArrayList<String> pm10_list = new ArrayList<>();
        for (int i = 0; i < THRESHOLD_SETTING_SIZE; i++) {
            pm10_list.add(String.format("%d", PM10_THRESHOLD[i]) + " μg/m3");
        }
        final DeviceSpinnerAdapter pm10_setting = new DeviceSpinnerAdapter(mActivity, pm10_list, "--", null);
        mSpinnerPM10.setAdapter(pm10_setting);
        mSpinnerPM10.setSelection(UNKNOWN_IDX);
        mSpinnerPM10.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same guards as the CO2 listener, using PM10_THRESHOLD.
                if (mStatus != Status.START) {
                    Log.d(TAG, "PM10 onItemSelected: mStatus=" + mStatus );
                    return;
                }
                Log.d(TAG, "PM10 onItemSelected: i=" + i + " l=" + l);
                if (i < THRESHOLD_SETTING_SIZE) {
                    pm10_setting.setCurrentValue(PM10_THRESHOLD[i] + " μg/m3");
                    pm10_setting.notifyDataSetChanged();
                    setPm10Threshold(PM10_THRESHOLD[i]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Only a different device changes anything. A non-null device sets BLE_CONNECTING, calls
     * resetErvThreshold and shows the overlay. Passing null clears the device but leaves mStatus
     * unchanged.
     */
    public synchronized void setBleDevice(BleDevice device) {
        if (mBleDevice != device) {
            mBleDevice = device;
            if (mBleDevice != null) {
                mStatus = Status.BLE_CONNECTING;
                device.resetErvThreshold();
                showConnectingDialog();
            }
        }
    }

    /**
     * Invokes Spinner's declared onDetachedFromWindow by reflection to close an open drop-down.
     * Any exception, such as the method being absent or inaccessible, is printed, and the
     * drop-down is left as it is.
     */
    public static void hideSpinnerDropDown(Spinner spinner) {
        try {
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through runOnUiThread, which runs at once when already on the UI thread. It sets the
     * sending text, shows the overlay and closes any open spinner drop-down, so no list stays
     * above the overlay.
     */
    private void showSendingDialog() {
        if (mDialog != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialogText != null)
                        mDialogText.setText(mActivity.getString(R.string.sending));
                    mDialog.setVisibility(View.VISIBLE);

                    hideSpinnerDropDown(mSpinnerCo2);
                    hideSpinnerDropDown(mSpinnerPM2P5);
                    hideSpinnerDropDown(mSpinnerPM10);
                }
            });
        }
    }

    /**
     * Same as showSendingDialog, but with the connecting text and a hint on a second line.
     */
    private void showConnectingDialog() {
        if (mDialog != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialogText != null)
                        mDialogText.setText(mActivity.getString(R.string.connecting_ellipsis) + "\n" + mActivity.getString(R.string.go_close_to_device));
                    mDialog.setVisibility(View.VISIBLE);

                    hideSpinnerDropDown(mSpinnerCo2);
                    hideSpinnerDropDown(mSpinnerPM2P5);
                    hideSpinnerDropDown(mSpinnerPM10);
                }
            });
        }
    }

    private void hideDialog() {
        if (mDialog != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The dismiss listener is removed first, so this programmatic dismissal does not move the
     * state to START.
     */
    private void hideResultDialog() {
        if (mResultDialog != null && mResultDialog.isShowing()){
            mResultDialog.setOnDismissListener(null);
            mResultDialog.dismiss();
        }
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Repeating the current stored state is ignored. Because the event-only values are never
     * stored, this in practice filters repeated BLE_CONNECTING and WAIT_RSP.
     */
    public synchronized void updateStatus(Status status, boolean result) {
        if (mStatus == status) // no change
            return;

        switch (status) {
            case BLE_CONNECTING:
                // Leaving a result state dismisses its dialog without the dismiss listener, so the
                // dialog cannot later reset the new BLE_CONNECTING state to START.
                if (mStatus == Status.GET_FAIL || mStatus == Status.SET_SUCCESS || mStatus == Status.SET_FAIL) {
                    mStatus = Status.BLE_CONNECTING;

                    hideResultDialog();
                }
                // Any other state also restarts connecting. A pending timeout is not removed here;
                // when it fires, the state is no longer SEND_GET_REQ or WAIT_RSP unless a new
                // request has re-armed it, so the old timeout is ignored.
                mStatus = Status.BLE_CONNECTING;
                showConnectingDialog();
                if (mBleDevice != null) {
                    mBleDevice.resetErvThreshold();
                }
                break;
            case WAIT_RSP:
                // Only a write that was just sent can move to WAIT_RSP; in any other state an
                // error is logged and the state stays.
                if (mStatus == Status.SEND_SET_REQ) {
                    mStatus = Status.WAIT_RSP;
                    Log.d(TAG, "WAIT_RSP");
                }
                else
                    Log.e(TAG, "!! wrong status, current:" + mStatus + " new_status:" + "WAIT_RSP");
                break;
            case ERV_STATUS:
                // A status notice while connecting starts the read: the state becomes
                // SEND_GET_REQ, the timeout is armed, then onErvThresholdRequest is called. In
                // later states, or without a device, the event is ignored.
                if (mStatus == Status.NONE || mStatus == Status.BLE_CONNECTING) {


                    if (mBleDevice != null) { // check again
                        mBleDevice.resetErvThreshold();

                        mStatus = Status.SEND_GET_REQ;
                        mHandler.removeCallbacks(mTimeoutRunnable);
                        mHandler.postDelayed(mTimeoutRunnable, REQUEST_TIMEOUT_DELAY);

                        OnErvThresholdListener l = mListener;
                        if (l != null)
                        l.onErvThresholdRequest();
                    }

                }
                break;
            case ERV_THRESHOLD_STATUS:
            case TIMEOUT:
                // Ends a pending read or acknowledged write; a reply or timeout that arrives in
                // SEND_SET_REQ, before WAIT_RSP, is ignored. Example: TIMEOUT with result false
                // during SEND_GET_REQ gives GET_FAIL and the get_fail dialog.
                if (mStatus == Status.WAIT_RSP || mStatus == Status.SEND_GET_REQ) {
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    hideDialog();


                    if (result == false) { // fail

                        if (mStatus == Status.SEND_GET_REQ) {
                            mStatus = Status.GET_FAIL;
                        }
                        else {
                            mStatus = Status.SET_FAIL;
                        }
                        showFailDialog();
                    }
                    else {
                        // A successful read goes straight to START without a dialog. A successful
                        // write goes to SET_SUCCESS and shows a dialog whose dismissal returns to
                        // START.
                        if (mStatus == Status.SEND_GET_REQ) {
                            mStatus = Status.START;

                        }
                        else { // WAIT_RSP
                            mStatus = Status.SET_SUCCESS;
                            showSuccessDialog();
                        }
                    }
                    // Runs on both outcomes; whether each spinner shows a reading or the unknown
                    // position depends only on hasGetErvThreshold.
                    updateThresholdSpinners();

                    OnErvThresholdListener l = mListener;
                    if (l != null) {
                        l.onErvStatusUpdate();
                    }

                }
                break;
        }
    }

    /**
     * The setSelection calls here re-enter the item listeners, which send nothing because the
     * state is not START or the position is 5 or 6. The runnable returns early if the device was
     * cleared before it ran.
     */
    private void updateThresholdSpinners() {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBleDevice == null)
                    return;

                if (mSpinnerCo2 != null) {
                    if (mBleDevice.hasGetErvThreshold()) {
                        ((DeviceSpinnerAdapter) mSpinnerCo2.getAdapter()).setCurrentValue(String.format("%d", mBleDevice.getErvThreshold_CO2()) + " ppm");
                        mSpinnerCo2.setSelection(CURRENT_IDX); // CURRENT
                    }
                    else
                        mSpinnerCo2.setSelection(UNKNOWN_IDX); // ALL case get_fail
                }
                if (mSpinnerPM2P5 != null) {
                    if (mBleDevice.hasGetErvThreshold()) {
                        ((DeviceSpinnerAdapter) mSpinnerPM2P5.getAdapter()).setCurrentValue(String.format("%d", mBleDevice.getErvThreshold_PM2P5()) + " μg/m3");
                        mSpinnerPM2P5.setSelection(CURRENT_IDX);
                    }
                    else
                        mSpinnerPM2P5.setSelection(UNKNOWN_IDX);
                }
                if (mSpinnerPM10 != null) {
                    if (mBleDevice.hasGetErvThreshold()) {
                        ((DeviceSpinnerAdapter) mSpinnerPM10.getAdapter()).setCurrentValue(String.format("%d", mBleDevice.getErvThreshold_PM10()) + " μg/m3");
                        mSpinnerPM10.setSelection(CURRENT_IDX);
                    }
                    else
                        mSpinnerPM10.setSelection(UNKNOWN_IDX);
                }
            }
        });

    }

    /**
     * Replaces any showing result dialog. The title is get_fail after a read and set_fail after a
     * write, chosen from the state set just before the call.
     */
    private void showFailDialog() {
        if (mResultDialog != null && mResultDialog.isShowing()) {
            mResultDialog.setOnDismissListener(null);
            mResultDialog.dismiss();
        }
        int str_id = R.string.set_fail;
        if (mStatus == Status.GET_FAIL) {
            str_id = R.string.get_fail;
        }


        mResultDialog = new AlertDialog.Builder(mActivity)
                .setTitle(str_id)
                .setPositiveButton(R.string.ok, null)
                .create();
        mResultDialog.setOnDismissListener(mResultDialogDismissListener);
        mResultDialog.show();
    }


    /**
     * Same replacement rule as showFailDialog, with the set_success title.
     */
    private void showSuccessDialog() {
        if (mResultDialog != null && mResultDialog.isShowing()) {
            mResultDialog.setOnDismissListener(null);
            mResultDialog.dismiss();
        }
        mResultDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.set_success)
                .setPositiveButton(R.string.ok, null)
                .create();
        mResultDialog.setOnDismissListener(mResultDialogDismissListener);
        mResultDialog.show();
    }

    /**
     * Returning to START lets spinner picks send writes again. Only the three result states are
     * changed, so a dismissal after the state has moved on leaves it alone.
     */
    private DialogInterface.OnDismissListener mResultDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {

            if (mStatus == Status.GET_FAIL ||
                mStatus == Status.SET_SUCCESS ||
                mStatus == Status.SET_FAIL) {
                mStatus = Status.START; // back to ready
            }
        }
    };
}
