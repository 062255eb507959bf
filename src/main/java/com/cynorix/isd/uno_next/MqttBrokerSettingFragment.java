/*
 * Shows the MQTT broker settings currently on a BLE device and lets the user send a new broker
 * URL, port, user, password and data structure (nested or flat), or ask the device to reset them;
 * each request is a MqttBrokerItem handed to sendSetting. Two panels alternate: the current-values
 * layout and the input layout, switched by the edit, cancel and OK flows and by a restart request.
 * Flat mode is offered only when both the device firmware and WiFi versions reach the flat-mode
 * thresholds, and that result is kept in bHasFlatMode. bHasFlatMode is read and written under a
 * lock on this fragment by onCreateView, the click handlers and the status updates.
 * updateStatusAndRequest refreshes the shown values, rebuilds the mode choices if the capability
 * changed, then passes the update on to the base class.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cynorix.isd.uno_next.adapter.EngMoideItemAdapter;
import com.cynorix.isd.uno_next.adapter.MqttBrokerItem;
import com.cynorix.isd.uno_next.ble.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class MqttBrokerSettingFragment extends EngSettingBaseFragment<MqttBrokerItem>{
    /**
     * Spinner positions, matching the order the mode list is built in: the nested entry is always
     * added first, and the flat entry second when supported.
     */
    private static final int NESTED_MODE = 0;
    private static final int FLAT_MODE = 1;
    public static final String TAG = MqttBrokerSettingFragment.class.getName();
    private TextView mDataStructText;
    private TextView mUrl;
    private TextView mPort;
    private Button mOkBtn;
    private Button mCancelBtn;
    private Button mEditBtn;
    private Button mResetBtn;
    private TextView mTitle;
    private View mCurrentLayout;
    private View mInputLayout;
    private EditText mPortEdit;
    private EditText mUrlEdit;
    private EditText mUserEdit;
    private EditText mPwEdit;
    private Spinner mDataStructSpinner;
    private TextView mFlatModeInfo;
    /**
     * True when the connected device supports flat mode; decides whether the spinner lists a
     * second entry and which entry the edit and cancel flows select.
     */
    private boolean bHasFlatMode;


    public MqttBrokerSettingFragment(Activity activity, int res_id) {
        super(activity, res_id);
    }

    public MqttBrokerSettingFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Without a device the fragment shows nothing; the base view is built but discarded.
        if (mBleDevice == null) {
            return null;
        }

        mTitle = view.findViewById(R.id.title);

        mCurrentLayout = view.findViewById(R.id.current_layout);
        mCurrentLayout.setVisibility(View.VISIBLE);
        mUrl = view.findViewById(R.id.url_value);
        mPort = view.findViewById(R.id.port_value);
        mResetBtn = view.findViewById(R.id.reset_btn);
        mEditBtn = view.findViewById(R.id.edit_btn);

        mInputLayout = view.findViewById(R.id.input_layout);
        mInputLayout.setVisibility(View.GONE);
        mUrlEdit = view.findViewById(R.id.edit_url);

        mDataStructText = view.findViewById(R.id.data_struct_value);
        mDataStructSpinner = view.findViewById(R.id.data_struct_spinner);
        mFlatModeInfo = view.findViewById(R.id.flat_mode_version_info);

        // Shows the minimum firmware and WiFi versions that enable flat mode; the text is hidden
        // again below once both versions are met.
        mFlatModeInfo.setText(getString(R.string.flat_mode_fw, EngMoideItemAdapter.getVerString(mActivity, BleDevice.FW_VERSION_ENG_MQTT_BROKER_FLAT_MODE , "."), EngMoideItemAdapter.getVerString(mActivity, BleDevice.WIFI_VERSION_MQTT_BROKER_FLAT_MODE, ".")));

        List<String> dataStruct_list = new ArrayList<>();
        dataStruct_list.add(getString(R.string.eng_mqtt_nested_mode));



        synchronized (this) {
            if (mBleDevice.getFwVersion() >= BleDevice.FW_VERSION_ENG_MQTT_BROKER_FLAT_MODE && mBleDevice.getWifiVersion() >= BleDevice.WIFI_VERSION_MQTT_BROKER_FLAT_MODE) {
                dataStruct_list.add(getString(R.string.eng_mqtt_flat_mode));
                bHasFlatMode = true;
                mFlatModeInfo.setVisibility(View.GONE);
            } else {
                bHasFlatMode = false;
                mFlatModeInfo.setVisibility(View.VISIBLE);
            }
            // With only the nested entry in the list, the FLAT_MODE position does not exist, so
            // the selection below must follow bHasFlatMode.
            mDataStructSpinner.setAdapter(new ArrayAdapter(mActivity, R.layout.text_view_spinner, dataStruct_list));
            if (bHasFlatMode) {
                mDataStructSpinner.setSelection(FLAT_MODE);
            } else {
                mDataStructSpinner.setSelection(NESTED_MODE);
            }
        }

        mPortEdit = view.findViewById(R.id.edit_port);
        mUserEdit = view.findViewById(R.id.edit_user);
        mPwEdit = view.findViewById(R.id.edit_password);
        mPortEdit.setText("");
        mUrlEdit.setText("");
        mUserEdit.setText("");
        mPwEdit.setText("");


        mOkBtn = view.findViewById(R.id.ok_btn);
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MqttBrokerItem item = new MqttBrokerItem();
                item.bAskReset = false;
                // The spinner position maps straight to the mode flag; when flat mode is
                // unsupported only position 0 exists, so bFlatMode stays false.
                if (mDataStructSpinner.getSelectedItemPosition() == FLAT_MODE)
                    item.bFlatMode = true;
                else
                    item.bFlatMode = false;
                try {
                    // A port is 0 to 65535; the device takes it as an unsigned 16-bit value.
                    int port = Integer.parseInt(mPortEdit.getText().toString());
                    // Example: "70000" is over 0xFFFF and shows the dialog; "65535" passes and the
                    // cast stores it as the short -1, which carries the same 16 bits.
                    if (port < 0 || port > 0xFFFF)
                        throw new NumberFormatException();
                    item.port = (short) port;
                } catch (NumberFormatException e) {
                    String title = getString(R.string.please_input_valid_port);
                    AlertDialog dialog = new AlertDialog.Builder(mActivity)
                            .setTitle(title)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    dialog.show();
                    return;
                }

                // URL, user and password are sent as typed, including empty strings; only the port
                // is checked.
                item.brokerUrl = mUrlEdit.getText().toString();
                item.pw = mPwEdit.getText().toString();
                item.user = mUserEdit.getText().toString();
                // The input panel stays open after sending; it closes when updateStatusAndRequest
                // receives a restart request.
                sendSetting(item);
            }
        });

        mCancelBtn = view.findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the typed values and puts back the default mode, so the next
                // edit starts clean.
                mPortEdit.setText("");
                mUrlEdit.setText("");
                mUserEdit.setText("");
                mPwEdit.setText("");

                synchronized (MqttBrokerSettingFragment.this) {
                    if (bHasFlatMode) {
                        mDataStructSpinner.setSelection(FLAT_MODE);
                    } else {
                        mDataStructSpinner.setSelection(NESTED_MODE);
                    }
                }
                mInputLayout.setVisibility(View.GONE);
                mCurrentLayout.setVisibility(View.VISIBLE);

                // Each field is passed so the keyboard is dismissed whichever field had focus.
                hideKeyboard(mPortEdit);
                hideKeyboard(mUrlEdit);
                hideKeyboard(mUserEdit);
                hideKeyboard(mPwEdit);
            }
        });

        mEditBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opening the editor always starts from empty fields and the default mode rather
                // than the device's current values.
                mInputLayout.setVisibility(View.VISIBLE);
                mCurrentLayout.setVisibility(View.GONE);
                mUrlEdit.requestFocus();
                mPortEdit.setText("");
                mUrlEdit.setText("");
                mUserEdit.setText("");
                mPwEdit.setText("");

                synchronized (MqttBrokerSettingFragment.this) {
                    if (bHasFlatMode)
                        mDataStructSpinner.setSelection(FLAT_MODE);
                    else
                        mDataStructSpinner.setSelection(NESTED_MODE);
                }
                // toggleSoftInput brings up the keyboard for the URL field focused above.
                InputMethodManager imm =  (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
            }
        });

        mResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reset request carries only bAskReset; the other fields keep whatever
                // MqttBrokerItem sets by default.
                MqttBrokerItem item = new MqttBrokerItem();
                item.bAskReset = true;
                sendSetting(item);
            }
        });



        return view;
    }

    /**
     * Hides the soft keyboard of the window that holds the given field, using that field's window
     * token.
     */
    public void hideKeyboard(EditText input)
    {
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 隱藏螢幕上的鍵盤
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    @Override
    public void updateStatusAndRequest(MqttBrokerItem param, boolean bRestartReq) {
        // With no activity there is no UI thread to post to, so the base class is not told either.
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mBleDevice == null) {
                    return;
                }

                // A null param leaves the shown values unchanged while the flat-mode check below
                // still runs.
                if (param != null) {
                    mUrl.setText(param.cur_brokerUrl);
                    mPort.setText(String.format("%d", param.cur_port));
                    if (param.cur_flatMode) {
                        mDataStructText.setText(getString(R.string.eng_mqtt_flat_mode));
                    } else {
                        mDataStructText.setText(getString(R.string.eng_mqtt_nested_mode));
                    }
                }
                synchronized (MqttBrokerSettingFragment.this) {
                    boolean ModeChange = false;
                    // The device versions are checked again on each update, since they may differ
                    // from those seen when the view was built.
                    if (mBleDevice.getFwVersion() >= BleDevice.FW_VERSION_ENG_MQTT_BROKER_FLAT_MODE && mBleDevice.getWifiVersion() >= BleDevice.WIFI_VERSION_MQTT_BROKER_FLAT_MODE) {
                        if (bHasFlatMode == false) {
                            bHasFlatMode = true;
                            ModeChange = true;
                            mFlatModeInfo.setVisibility(View.GONE);
                        }
                    } else {
                        if (bHasFlatMode == true) {
                            ModeChange = true;
                            bHasFlatMode = false;
                            mFlatModeInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    // The spinner adapter is rebuilt only when support changes, so a pending
                    // selection is not replaced on every status update.
                    if (ModeChange) {
                        List<String> dataStruct_list = new ArrayList<>();
                        dataStruct_list.add(getString(R.string.eng_mqtt_nested_mode));
                        if (bHasFlatMode) {
                            dataStruct_list.add(getString(R.string.eng_mqtt_flat_mode));
                        }
                        mDataStructSpinner.setAdapter(new ArrayAdapter(mActivity, R.layout.text_view_spinner, dataStruct_list));
                    }
                }

                // After a restart request, an open editor is closed and its unsent input dropped,
                // so the panel shows the device's values again.
                if (bRestartReq && mInputLayout.getVisibility() == View.VISIBLE) {
                    // mCurrentLayout will be VISIBLE
                    mPortEdit.setText("");
                    mUrlEdit.setText("");
                    mUserEdit.setText("");
                    mPwEdit.setText("");
                    mInputLayout.setVisibility(View.GONE);
                    mCurrentLayout.setVisibility(View.VISIBLE);

                    hideKeyboard(mPortEdit);
                    hideKeyboard(mUrlEdit);
                    hideKeyboard(mUserEdit);
                    hideKeyboard(mPwEdit);
                }
            }
        });
        // runOnUiThread queues the Runnable when called off the UI thread, so the base class may
        // handle the update before the views above change.
        super.updateStatusAndRequest(param, bRestartReq);

    }

}
