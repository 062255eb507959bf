/*
 * Shows settings for a connected BLE device (a night-mode spinner, a temperature-unit picker and a
 * device-info text) and runs each change request through a small state machine. A user choice
 * calls setLight or setTempUnitInF, which enters SEND_REQ, shows a blocking "sending" overlay,
 * arms a five-second timeout and asks the OnSettingListener to send the request. The host then
 * reports progress through updateStatus (WAIT_RSP, then STATUS_UPDATE), which checks that the
 * reported item matches the pending one, shows a failure alert if the device state differs from
 * what was asked, and refreshes the controls from the BleDevice. setBleDevice must be called
 * before the view is created, because onCreateView returns no view without a device.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cynorix.isd.uno_next.adapter.DeviceSpinnerAdapter;
import com.cynorix.isd.uno_next.ble.BleDevice;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SettingFragment extends Fragment {

    public static final String TAG = SettingFragment.class.getName();
    private BleDevice mBleDevice;
    /**
     * Root of the overlay that covers the settings while connecting or sending; it is null until
     * onCreateView runs, and the show methods then do nothing.
     */
    private View mDialog; // blocking dialog
    private TextView mDialogText;
    private AlertDialog mTempUnitDialog;
    /**
     * Value last requested, kept so the response handling in updateStatus can tell whether the
     * device ended up in the requested state.
     */
    private boolean bLastSetLightOn;
    private boolean bLastSetTempInF;
    private Spinner mLightSpinner;
    private View mNightModeLayout;
    private View mTempUnitLayout;
    private TextView mDeviceInfoText;
    private static final int NIGHT_MODE_SELECT_ON_IDX = 0;
    private static final int NIGHT_MODE_SELECT_OFF_IDX = 1;
    private static final int NIGHT_MODE_UNKNOWN = 2;
    private static final int NIGHT_MODE_SETTING_SIZE = 2;
    private static final int NIGHT_MODE_CURRENT = 3;
    private static final int NIGHT_MODE_UPDATE_ON_IDX = 3;
    private static final int NIGHT_MODE_UPDATE_OFF_IDX = 4;

    public static final int TEMP_UNIT_IN_C = 0;
    public static final int TEMP_UNIT_IN_F = 1;

    /**
     * Identifies which request is in flight; updateStatus accepts WAIT_RSP and STATUS_UPDATE only
     * for the item stored in mSettingItem.
     */
    public static final int SETTING_ITEM_NONE = 0;
    public static final int SETTING_ITEM_NIGHT_MODE = 1;
    public static final int SETTING_ITEM_TEMP_UNIT = 2;
    public static final int SETTING_ITEM_LAST = SETTING_ITEM_TEMP_UNIT;
    private int mSettingItem = SETTING_ITEM_NONE;
    /**
     * Starts a temperature-unit request: marks it pending, blocks the UI and arms the timeout
     * before notifying the listener, so a reply that arrives quickly already finds SEND_REQ and
     * the right item. Removing the earlier callback first keeps only one timeout pending.
     */
    private void setTempUnitInF(boolean bTempInF) {
        Log.d(TAG, "setTempUnitInF mTempInF= " + bTempInF);
        mStatus = Status.SEND_REQ;
        mSettingItem = SETTING_ITEM_TEMP_UNIT;
        bLastSetTempInF = bTempInF;
        showSendingDialog();
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, 5 * 1000);

        if (mListener != null) {
            mListener.onTempDegreeUnitRequest(true, bTempInF);
        }
    }

    /**
     * Same sequence as setTempUnitInF for the light. bOn is the light state, so turning night mode
     * on passes false.
     */
    private void setLight(boolean bOn) {
        Log.d(TAG, "setLight bOn= " + bOn);
        mStatus = Status.SEND_REQ;
        mSettingItem = SETTING_ITEM_NIGHT_MODE;
        bLastSetLightOn = bOn;
        showSendingDialog();
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, 5 * 1000);

        if (mListener != null) {
            mListener.onLightRequest(true, bOn);
        }
    }

    /**
     * Fires on the main looper five seconds after a request. It reports a failed STATUS_UPDATE
     * only if the state is still WAIT_RSP. If the host never reported WAIT_RSP, the state stays
     * SEND_REQ and this does nothing.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mStatus == Status.WAIT_RSP) {
                updateStatus(Status.STATUS_UPDATE, false, mSettingItem);
            }
        }
    };

    public enum Status {
        NONE,
        BLE_CONNECTING,
        START,
        SEND_REQ,
        WAIT_RSP,
        STATUS_UPDATE,
    }
    /**
     * Current state of the request flow. It is written from updateStatus and from the setters
     * without a lock, and read by the spinner callback and the timeout.
     */
    Status mStatus = Status.NONE;

    private Activity mActivity;
    private Handler mHandler;
    private OnSettingListener mListener;
    /**
     * The listener receives requests (isRequest true with the wanted value) and an end-of-request
     * notice (isRequest false) once updateStatus has handled the response.
     */
    public synchronized void setListener(OnSettingListener listener) {
        mListener = listener;
    }
    public synchronized void removeListener() {
        mListener = null;
    }

    /**
     * The Handler is bound to the main looper, so mTimeoutRunnable always runs on the UI thread,
     * whichever thread creates the fragment.
     */
    public SettingFragment(Activity activity) {
        mActivity = activity;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * With this constructor, mActivity stays null until onAttach fills it from getActivity.
     */
    public SettingFragment() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mActivity == null) {
            mActivity = getActivity();
        }
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public int getSettingItem() {
        return mSettingItem;
    }

    /**
     * Detaches the spinner and cancels the pending timeout, so that updateStatus is not run from a
     * timeout after the views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        if (mLightSpinner != null) {
            mLightSpinner.setOnItemSelectedListener(null);
            mLightSpinner.setAdapter(null);
            mLightSpinner = null;
        }
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a device no layout is inflated, and every view field stays null.
        if (mBleDevice == null) {
            return null;
        }
        Log.d(TAG, "onCreateView");
        // A fresh view never starts with a request pending.
        mSettingItem = SETTING_ITEM_NONE;
        View rootView = inflater.inflate(R.layout.setting_fragment, container, false);
        mDialog = rootView.findViewById(R.id.dialog);
        // Being clickable makes the overlay consume touches, so the controls beneath cannot be
        // used while it is visible.
        mDialog.setClickable(true);
        mDialogText = rootView.findViewById(R.id.dialog_text);

        mLightSpinner = rootView.findViewById(R.id.night_mode_spinner);
        mNightModeLayout = rootView.findViewById(R.id.night_mode_layout);
        mDeviceInfoText = rootView.findViewById(R.id.device_info_text);

        mTempUnitLayout = rootView.findViewById(R.id.temp_unit_layout);
        mTempUnitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers a Celsius/Fahrenheit list. The item order matches TEMP_UNIT_IN_C (0) and
                // TEMP_UNIT_IN_F (1), so the clicked index maps straight onto the unit. The dialog
                // is kept in mTempUnitDialog so that showConnectingDialog can close it.
                synchronized (SettingFragment.this) {
                    final CharSequence[] items = {
                            getString(R.string.celsius),
                            getString(R.string.fahrenheit)
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.temp_unit)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    synchronized (SettingFragment.this) {
                                        setTempUnitInF(i == TEMP_UNIT_IN_F);
                                        dialogInterface.dismiss();
                                        mTempUnitDialog = null;
                                    }
                                }
                            });
                    mTempUnitDialog = builder.create();
                    mTempUnitDialog.show();
                }
            }
        });

        // Night mode and the temperature unit each need a minimum version. The same checks are
        // repeated in updateStatus.
        if (mBleDevice.getFwVersion() < BleDevice.FW_VERSION_SET_LIGHT) {
            mNightModeLayout.setVisibility(View.GONE);
        } else {
            mNightModeLayout.setVisibility(View.VISIBLE);
        }

        if (mBleDevice.getFwVersion() < BleDevice.FW_VERSION_TEMP_DEGREE || mBleDevice.getSensorVersion() < BleDevice.SENSOR_VERSION_TEMP_DEGREE) {
            mTempUnitLayout.setVisibility(View.GONE);
        } else {
            mTempUnitLayout.setVisibility(View.VISIBLE);
        }

        // update status
        if (mStatus != Status.NONE && mStatus != Status.BLE_CONNECTING) {
            hideDialog();
        } else {
            showConnectingDialog();
        }
        updateDeviceInfo(true);

        // Position 0 is "on" and position 1 is "off" in terms of night mode. "--" is the value
        // shown before the device reports a state.
        ArrayList<String> nightModeNames = new ArrayList<>();
        nightModeNames.add(getResources().getString(R.string.on));
        nightModeNames.add(getResources().getString(R.string.off));
        String nightModeCurrentDefaultValue = "--";
        DeviceSpinnerAdapter setting = new DeviceSpinnerAdapter(mActivity, nightModeNames, nightModeCurrentDefaultValue, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                DeviceSpinnerAdapter setting = (DeviceSpinnerAdapter)mLightSpinner.getAdapter();

                // Choices are ignored unless the state is START, which means not while connecting
                // or while a request is in flight.
                if (mStatus != Status.START) {
                    Log.d(TAG, "Night Mode onItemSelected: mStatus=" + mStatus);
                    return;
                }
                Log.d(TAG, "Night Mode onItemSelected: i=" + i + " l=" + l);
                // Night mode is the inverse of the light: choosing "on" (id 0) sends
                // setLight(false), and choosing "off" (id 1) sends setLight(true). The displayed
                // value is set to the choice straight away, before the device answers.
                if (l == 0) {
                    // l = 0: night mode on, light off
                    setting.setCurrentValue(getResources().getString(R.string.on));
                    setting.notifyDataSetChanged();
                    setLight(false);
                } else if (l == 1) {
                    // l = 1: night mode off, light on
                    setting.setCurrentValue(getResources().getString(R.string.off));
                    setting.notifyDataSetChanged();
                    setLight(true);
                }
                mLightSpinner.setSelection(i);
            }
        });
        mLightSpinner.setAdapter(setting);
        // Index 2 is past the two option entries. The spinner starts there instead of on a real
        // choice.
        mLightSpinner.setSelection(NIGHT_MODE_UNKNOWN);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Shows the connecting overlay only when a different, non-null device is set. Setting the same
     * device again does nothing.
     */
    public synchronized void setBleDevice(BleDevice device) {
        if (mBleDevice != device) {
            mBleDevice = device;
            if (mBleDevice != null) {
                showConnectingDialog();
            }
        }
    }
    /**
     * Invokes Spinner's non-public onDetachedFromWindow through reflection, which this code relies
     * on to close an open dropdown. Any failure is printed and ignored.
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

    private void showSendingDialog() {
        if (mDialog != null) {
            // Posted to the UI thread because the setters can be reached from updateStatus callers
            // on other threads.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialogText != null) {
                        mDialogText.setText(mActivity.getString(R.string.sending));
                    }
                    mDialog.setVisibility(View.VISIBLE);
                    hideSpinnerDropDown(mLightSpinner);
                }
            });
        }
    }

    private void showConnectingDialog() {
        if (mDialog != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Besides showing the message, this closes the temperature-unit picker, so no
                    // choice can be made while the connection is being re-established.
                    synchronized (SettingFragment.this) {
                        if (mDialogText != null) {
                            mDialogText.setText(mActivity.getString(R.string.connecting_ellipsis) + "\n" +
                                    mActivity.getString(R.string.go_close_to_device));
                        }
                        mDialog.setVisibility(View.VISIBLE);
                        hideSpinnerDropDown(mLightSpinner);
                        if (mTempUnitDialog != null && mTempUnitDialog.isShowing()) {
                            mTempUnitDialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    private void hideDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog.setVisibility(View.GONE);
            }
        });
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Cache of the values last shown in mDeviceInfoText. updateDeviceInfo compares against it to
     * avoid rebuilding the text.
     */
    private String sn = null;
    private int fw_ver = 0;
    private int sensor_ver = 0;
    private int wifi_ver = 0;
    byte wifi_mac[] = new byte[6];
    boolean hasWifiMac = false;

    /**
     * Reads the current identity and version values from the device (all zero or null when there
     * is none) and rebuilds the info text when forced, when nothing has been cached yet, or when
     * any value differs from the cache. getWifiMac fills the buffer and reports whether a MAC is
     * present.
     */
    private void updateDeviceInfo(boolean forceUpdate) {
        boolean update = forceUpdate;
        String new_sn = null;
        int new_fw_ver = 0;
        int new_sensor_ver = 0;
        int new_wifi_ver = 0;
        byte new_wifi_mac[] = new byte[6];
        boolean new_hasWifiMac = false;
        if (mBleDevice != null) {
            new_sn = mBleDevice.getSn();
            new_fw_ver = mBleDevice.getFwVersion();
            new_sensor_ver = mBleDevice.getSensorVersion();
            new_wifi_ver = mBleDevice.getWifiVersion();
            new_hasWifiMac = mBleDevice.getWifiMac(new_wifi_mac);
        }

        if (!update) {
            if (sn == null) {
                update = true;
            } else {
                // sn is not null here. A device returning a null serial makes equals false, which
                // forces a rebuild.
                if (!sn.equals(new_sn)) {
                    update = true;
                } else if (fw_ver != new_fw_ver ||
                        sensor_ver != new_sensor_ver ||
                        wifi_ver != new_wifi_ver) {
                    update = true;
                } else if (hasWifiMac != new_hasWifiMac) {
                    update = true;
                } else {
                    for (int i = 0; i < 6; ++i) {
                        if (new_wifi_mac[i] != wifi_mac[i]) {
                            update = true;
                            break;
                        }
                    }
                }
            }
        }

        if (update) {
            sn = new_sn;
            fw_ver = new_fw_ver;
            sensor_ver = new_sensor_ver;
            wifi_ver = new_wifi_ver;
            hasWifiMac = new_hasWifiMac;
            // The cache array is overwritten element by element, so wifi_mac keeps its own
            // six-byte buffer.
            for (int i = 0; i < 6; ++i) {
                wifi_mac[i] = new_wifi_mac[i];
            }

            String info_str = getString(R.string.sn) + ": " + sn + "\n";
            info_str += getString(R.string.fw_ver) + ": " + getVerString(fw_ver) + "\n";
            info_str += getString(R.string.sensor_ver) + ": " + getVerString(sensor_ver) + "\n";
            info_str += getString(R.string.wifi_ver) + ": " + getVerString(wifi_ver) + "\n";
            if (hasWifiMac) {
                // %02x on a Byte adds 256 to negative values, so each octet prints as exactly two
                // digits. For example, byte -1 prints as "FF" after uppercasing.
                info_str += getString(R.string.wifi_mac) + ": " + String.format("%1$02x:%2$02x:%3$02x:%4$02x:%5$02x:%6$02x",
                        wifi_mac[0], wifi_mac[1], wifi_mac[2], wifi_mac[3], wifi_mac[4], wifi_mac[5]).toUpperCase() + "\n";
            }
            info_str += "\n" + getString(R.string.contact_info);
            mDeviceInfoText.setText(info_str);
        }
    }

    /**
     * Splits a 16-bit version into major (top nibble), minor (next nibble) and patch (low byte).
     * For example, 0x1203 gives 1, 2 and 3 and prints "1.2.03". Bits above 0xFFFF are dropped, and
     * 0 prints "--".
     */
    public static String getVerString(int ver) {
        if (ver == 0) {
            return "--";
        }
        int ver_1 = (ver & 0xF000) >> 12;
        int ver_2 = (ver & 0x0F00) >> 8;
        int ver_3 = (ver & 0x00FF);
        return String.format("%1$d.%2$d.%3$02d", ver_1, ver_2, ver_3);
    }

    /**
     * Entry point for the host to report connection and request progress. A report equal to the
     * current state is ignored. Since mStatus is never set to STATUS_UPDATE, every STATUS_UPDATE
     * report is processed.
     */
    public synchronized void updateStatus(Status status, boolean result, int settingItem) {
        if (mStatus == status) {
            return;
        }

        switch (status) {
            case START: {
                // START is accepted only from NONE or BLE_CONNECTING. It applies the same firmware
                // and sensor version gates as onCreateView and refreshes the info text.
                if ((mStatus == Status.NONE) || (mStatus == Status.BLE_CONNECTING)) {
                    if (mBleDevice != null && mBleDevice.getFwVersion() >= BleDevice.FW_VERSION_SET_LIGHT) {
                        mNightModeLayout.setVisibility(View.VISIBLE);
                    } else {
                        mNightModeLayout.setVisibility(View.GONE);
                    }

                    if (mBleDevice != null && mBleDevice.getFwVersion() >=  BleDevice.FW_VERSION_TEMP_DEGREE && mBleDevice.getSensorVersion() >= BleDevice.SENSOR_VERSION_TEMP_DEGREE) {
                        mTempUnitLayout.setVisibility(View.VISIBLE);
                    } else {
                        mTempUnitLayout.setVisibility(View.GONE);
                    }
                    updateDeviceInfo(true);

                    mStatus = Status.START;
                } else {
                    Log.e(TAG, "!! wrong status, current:" + mStatus + " new_status:" + status);
                }
                break;
            }

            case BLE_CONNECTING: {
                mStatus = Status.BLE_CONNECTING;
                // A reconnect drops any pending request, so a later WAIT_RSP or STATUS_UPDATE for
                // the old item no longer matches.
                mSettingItem = SETTING_ITEM_NONE;
                showConnectingDialog();
                break;
            }

            case WAIT_RSP: {
                // WAIT_RSP is accepted only right after a request was sent, and only for the same
                // item, so a late or foreign acknowledgement cannot change the state.
                if (mStatus == Status.SEND_REQ) {
                    if (mSettingItem == settingItem) {
                        mStatus = Status.WAIT_RSP;
                        Log.d(TAG, "WAIT_RSP");
                    } else {
                        Log.e(TAG, "WAIT_RSP" + ", wrong settingItem, mSettingItem:" + mSettingItem + " update settingItem:" + settingItem);
                    }
                } else {
                    Log.e(TAG, "!! wrong status, current:" + mStatus + " new_status:" + status);
                }
                break;
            }

            case STATUS_UPDATE: {
                // This is the response to the pending request, whether it comes from the device or
                // from the timeout with result false. The state drops to BLE_CONNECTING, so the
                // overlay stays up and the final refresh block is skipped until the next
                // STATUS_UPDATE moves the state to START.
                if (mStatus == Status.WAIT_RSP && mSettingItem == settingItem && settingItem != SETTING_ITEM_NONE) {
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    mStatus = Status.BLE_CONNECTING;
                    if (mSettingItem == SETTING_ITEM_NIGHT_MODE) {
                        boolean isLightOn = mBleDevice.isLightOn();
                        // A failure alert appears only if the result is false and the device state
                        // still differs from the request. A timed-out request the device
                        // nevertheless applied shows no alert.
                        if (!result && (isLightOn != bLastSetLightOn)) {
                            showFailDialog();
                        }
                        // This refresh is not skipped, because mStatus is no longer WAIT_RSP.
                        updateLightStatus();
                        if (mListener != null) {
                            mListener.onLightRequest(false, false);
                        }
                    }

                    if (mSettingItem == SETTING_ITEM_TEMP_UNIT) {
                        boolean isTempInF = mBleDevice.isTempDegreeInF();
                        if (!result && (isTempInF != bLastSetTempInF)) {
                            showFailDialog();
                        }

                        if (mListener != null) {
                            mListener.onTempDegreeUnitRequest(false, false);
                        }
                    }
                    mSettingItem = SETTING_ITEM_NONE;
                } else if (mStatus == Status.BLE_CONNECTING) {
                    mStatus = Status.START;
                    updateDeviceInfo(true);
                    if (mBleDevice != null && mBleDevice.getFwVersion() >= BleDevice.FW_VERSION_SET_LIGHT) {
                        mNightModeLayout.setVisibility(View.VISIBLE);
                    } else {
                        mNightModeLayout.setVisibility(View.GONE);
                    }

                    if (mBleDevice != null && mBleDevice.getFwVersion() >= BleDevice.FW_VERSION_TEMP_DEGREE && mBleDevice.getSensorVersion() >= BleDevice.SENSOR_VERSION_TEMP_DEGREE) {
                        mTempUnitLayout.setVisibility(View.VISIBLE);
                    } else {
                        mTempUnitLayout.setVisibility(View.GONE);
                    }
                    hideDialog();
                }

                // This runs for any state other than BLE_CONNECTING, which includes the one just
                // set to START. It refreshes the light value, rebuilds the info text only if a
                // value changed, and toggles visibility only when it actually differs.
                if (mStatus != Status.BLE_CONNECTING) {
                    updateLightStatus();
                    updateDeviceInfo(false);
                    if (mBleDevice != null && mBleDevice.getFwVersion() >= BleDevice.FW_VERSION_SET_LIGHT) {
                        if (mNightModeLayout.getVisibility() != View.VISIBLE) {
                            mNightModeLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mNightModeLayout.getVisibility() != View.GONE) {
                            mNightModeLayout.setVisibility(View.GONE);
                        }
                    }

                    if (mBleDevice != null && mBleDevice.getFwVersion() >= BleDevice.FW_VERSION_TEMP_DEGREE && mBleDevice.getSensorVersion() >= BleDevice.SENSOR_VERSION_TEMP_DEGREE) {
                        if (mTempUnitLayout.getVisibility() != View.VISIBLE) {
                            mTempUnitLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mTempUnitLayout.getVisibility() != View.GONE) {
                            mTempUnitLayout.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows the device's night-mode state on the spinner, except while a night-mode response is
     * awaited, so the user's pending choice is not overwritten. The adapter is notified only when
     * setCurrentValue reports a change.
     */
    private void updateLightStatus() {
        if (mLightSpinner == null || mBleDevice == null) {
            return;
        }

        if (mStatus != Status.WAIT_RSP || mSettingItem != SETTING_ITEM_NIGHT_MODE) {
            // Night mode is on exactly when the light is off.
            boolean nightModeOn = !mBleDevice.isLightOn();
            Log.d(TAG, "LightStatus light= " + !nightModeOn);
            if (nightModeOn) {
                mLightSpinner.setSelection(NIGHT_MODE_CURRENT);
                DeviceSpinnerAdapter setting =(DeviceSpinnerAdapter)mLightSpinner.getAdapter();
                if (setting.setCurrentValue(getResources().getString(R.string.on))) {
                    setting.notifyDataSetChanged();
                }
            } else {
                mLightSpinner.setSelection(NIGHT_MODE_CURRENT);
                DeviceSpinnerAdapter setting =(DeviceSpinnerAdapter)mLightSpinner.getAdapter();
                if (setting.setCurrentValue(getResources().getString(R.string.off))) {
                    setting.notifyDataSetChanged();
                }
            }
        }
    }

    private void showFailDialog() {
        // Uses the platform AlertDialog rather than the AppCompat one used for the unit picker. It
        // has a single OK button that only dismisses it.
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(mActivity)
                .setTitle(R.string.cmd_send_fail)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
    }

    /**
     * isRequest true asks the host to send the given value. isRequest false, always paired with
     * false, tells it the request has finished.
     */
    public interface OnSettingListener {
        void onLightRequest(boolean isRequest, boolean On);
        void onTempDegreeUnitRequest(boolean isRequest, boolean InF);
    }
}
