/*
 * Lets the user send Wi-Fi settings to a BLE device and tracks the attempt through a status
 * machine until the device reports a result or a timer expires. The host passes in the AP with
 * setWifiAp, the device with setBleDevice and a listener; setBleDevice must come before the view
 * is built, or onCreateView returns null. The host then drives progress by calling updateStatus
 * with events from the device. The send button reaches the host through onSettingRequest and arms
 * a timeout on a main-thread Handler; a known open network is sent the same way without the
 * button. Each result shows a panel, and three seconds later mBackRunnable either leaves the page
 * through onBack or returns to the form. Status changes and listener calls are synchronized on the
 * fragment, and view updates go through runOnUiThread.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynorix.isd.uno_next.ble.BleDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class WifiSettingFragment extends Fragment {
    private final static String TAG = WifiSettingFragment.class.getName();
    /**
     * Used for runOnUiThread and string lookups; set by setWifiAp, or from getActivity in onAttach
     * if it is still null.
     */
    private Activity mActivity;
    /**
     * Known AP name; when it is null, the user types the SSID instead, which is what
     * isUserInputMode records.
     */
    private String mSsid;
    /**
     * Security type of the known AP: 0 is open and any other value asks for a password; the
     * spinner itself yields 0 or 2.
     */
    private int mSecType;
    private BleDevice mBleDevice;
    private boolean isUserInputMode;

    /**
     * Caps counted in UTF-8 bytes, enforced by ByteLengthFilter on the SSID and password fields.
     */
    private static final int SSID_MAX_LENGTH = 32;
    private static final int PW_MAX_LENGTH = 64;

    private OnWifiSettingListener mListener;

    private final static String ARG_SSID = "SSID";
    private final static String ARG_SEC_TYPE = "SEC_TYPE";
    private final static String ARG_INPUT_SSID = "INPUT_SSID";

    private Spinner mSecTypeSpinner;
    private ImageView mSecTypePickIcon;
    private EditText mPassword;
    private TextView mConnectedWifiSsid;
    /**
     * Typed SSID, kept in the arguments across onPause and onResume so updateLayout can refill the
     * field.
     */
    private String mInputTempSsid;
    private EditText mInputSsid;

    private View mSettingView;
    private Button mSendButton;

    private View mConnectedTitle;
    /**
     * Security type chosen in the spinner in user-input mode: 0 or 2, taken from the adapter's
     * item ids.
     */
    private int mSelectSecType;
    /**
     * Connecting overlay shown while the BLE link is not yet up.
     */
    private View mDialog;
    private TextView mDialogText;
    private ProgressBar mSendingPB;
    private ImageView mResultIcon;
    private TextView mResultText;
    /**
     * Panel that first shows the sending spinner and then the result icon and text.
     */
    private View mCommandDialog;

    /**
     * Milliseconds: the reply wait after a send, the Wi-Fi result wait after WAIT_STATUS, and how
     * long a result stays before mBackRunnable runs.
     */
    private final static int WIFI_SETTING_TIMEOUT = 5000;
    private final static int WIFI_SETTING_CHECK_CONNECTION_TIMEOUT = 25000;
    private final static int DIALOG_TIMEOUT = 3000;

    /**
     * Minimum password length, counted in characters rather than bytes, before send is enabled.
     */
    private final static int PW_MIN_LENGTH = 8;

    /**
     * The usual order is NONE, then BLE_CONNECTING or SEND_REQ_CONNECTING, then START, SEND_REQ,
     * WAIT_RSP and WAIT_STATUS, ending in CONNECTED or FAIL. WIFI_STATUS_UPDATE and
     * FAIL_NO_MQTT_CONN are only events passed to updateStatus and are never stored in mStatus.
     */
    public enum Status {
        NONE,
        BLE_CONNECTING,
        START,
        SEND_REQ_CONNECTING,
        SEND_REQ,
        WAIT_RSP,
        WAIT_STATUS,
        WIFI_STATUS_UPDATE,
        CONNECTED,
        FAIL,
        FAIL_NO_MQTT_CONN
    }

    private Status mStatus = Status.NONE;

    /**
     * Host callbacks, each made while holding the fragment's lock. onBack(false) follows a
     * success; onBack(true) follows a failed automatic send.
     */
    public interface OnWifiSettingListener {
        void onBack(boolean backToScan);
        void onCancelSetting();
        void onSettingRequest(String ssid, int sec_type, String pw);
        void onSettingFail();
        void onSettingDone();
    }

    /**
     * Main-thread handler on which mSettingTimeout and mBackRunnable are posted and removed.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Context cxt) {
        super.onAttach(cxt);
        if (mActivity == null)
            mActivity = getActivity();
        if (mHandler == null)
            mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Stores the AP and writes it into the arguments so onCreateView can restore it. A null ssid
     * leaves the bundle empty; onCreateView then reads a null SSID and a security type of 0, and
     * picks user-input mode.
     */
    public void setWifiAp(Activity activity, String ssid, int sec_type) {
        mActivity = activity;

        if(ssid != null)
            isUserInputMode = false;
        else
            isUserInputMode = true;

        mSsid = ssid;
        mSecType = sec_type;

        Bundle bundle = new Bundle();

        if(mSsid != null) {
            bundle.putString(ARG_SSID, mSsid);
            bundle.putInt(ARG_SEC_TYPE, mSecType);
            bundle.putString(ARG_INPUT_SSID,null);
        }

        setArguments(bundle);
    }

    /**
     * True when a form must be shown, that is when the SSID is unknown or the network is secured.
     * It is false only for a known open network, which is sent automatically with no password.
     */
    public boolean isNeedUserInput(){
        return (isUserInputMode || mSecType != 0);
    }

    /**
     * Applies the mode to the views, which onCreateView must already have made. It swaps the
     * password watcher so that the one matching the mode is attached.
     */
    public void updateLayout() {
        if (isUserInputMode) {

            mConnectedTitle.setVisibility(View.GONE);
            mInputSsid.setVisibility(View.VISIBLE);
            mInputSsid.setText(mInputTempSsid);
            mPassword.removeTextChangedListener(mOnlyPwTextWatcher);
            mPassword.addTextChangedListener(mTextWatcher);
            mSecTypeSpinner.setEnabled(true);
            mSecTypePickIcon.setVisibility(View.VISIBLE);

            // Send is enabled only when the SSID is non-empty and, unless Open is selected, the
            // password has at least 8 characters.
            if (mPassword.getText().length() < PW_MIN_LENGTH && mSelectSecType != 0)
                mSendButton.setEnabled(false);
            else if(TextUtils.isEmpty(mInputSsid.getText().toString()))
                mSendButton.setEnabled(false);
            else
                mSendButton.setEnabled(true);
        } else {
            mConnectedWifiSsid.setText(mSsid);
            mConnectedTitle.setVisibility(View.VISIBLE);
            mInputSsid.setVisibility(View.GONE);
            mSecTypeSpinner.setEnabled(false);
            mSecTypePickIcon.setVisibility(View.GONE);
            mPassword.removeTextChangedListener(mTextWatcher);
            mPassword.addTextChangedListener(mOnlyPwTextWatcher);

            // For a known AP, only the password length matters.
            if (mPassword.getText().length() < PW_MIN_LENGTH)
                mSendButton.setEnabled(false);
            else
                mSendButton.setEnabled(true);
        }

        // Only a known open network selects Open and hides the password; every other case selects
        // WPA/WPA2.
        if (mSecType == 0 && !isUserInputMode) {
            mSecTypeSpinner.setSelection(0);
            mPassword.setVisibility(View.GONE);
        } else {
            mSecTypeSpinner.setSelection(1);
            mPassword.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");
        // Reads back the SSID that onPause saved in the arguments, before the layout is rebuilt.
        Bundle arg = getArguments();

        if (arg != null) {
            mInputTempSsid = arg.getString(ARG_INPUT_SSID);
        }

        updateLayout();
        // A result that was showing when the screen paused leaves the page once it is back.
        if(mStatus == Status.CONNECTED || mStatus == Status.FAIL)
            mHandler.postDelayed(mBackRunnable, DIALOG_TIMEOUT);
   }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
        // Leaving the page changes the host's fragments, which a stopped screen cannot do.
        mHandler.removeCallbacks(mBackRunnable);
        // Saves the typed SSID into the arguments so onResume can refill the field.
        Bundle arg = getArguments();

        if (arg != null) {
            if(mInputSsid != null) {
                arg.putString(ARG_INPUT_SSID, mInputSsid.getText().toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view is built until setBleDevice has been called.
        if(mBleDevice == null)
            return null;

        Bundle arg = getArguments();
        if (arg != null) {
            mSsid = arg.getString(ARG_SSID);
            Log.d(TAG, "onCreateView SSID=" + mSsid);
            mSecType = arg.getInt(ARG_SEC_TYPE);
            mInputTempSsid = arg.getString(ARG_INPUT_SSID);

            // Mirrors setWifiAp, so the mode survives a rebuilt view.
            if(mSsid == null)
                isUserInputMode = true;
            else
                isUserInputMode = false;
        }

        View view = inflater.inflate(R.layout.wifi_setting_fragment, container, false);

        mDialog = view.findViewById(R.id.dialog);
        // Clickable so that taps on the overlay are consumed instead of reaching the form beneath
        // it.
        mDialog.setClickable(true);
        mDialogText = view.findViewById(R.id.dialog_text);
        mCommandDialog = view.findViewById(R.id.command_dialog);
        mSendingPB = view.findViewById(R.id.sending_icon_pb);
        mResultText = view.findViewById(R.id.result_text);
        mResultIcon = view.findViewById(R.id.result_icon);

        mConnectedTitle = view.findViewById(R.id.connected_status);
        mConnectedWifiSsid = view.findViewById(R.id.wifi_ssid);
        mInputSsid = view.findViewById(R.id.input_ssid);
        mSecTypeSpinner = view.findViewById(R.id.sec_type_spinner);
        mSecTypePickIcon = view.findViewById(R.id.sec_pick_icon);
        mPassword = view.findViewById(R.id.password);

        mSettingView = view.findViewById(R.id.wifi_setting);
        View cancel = view.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Locked like every listener call, so it cannot interleave with a status change.
                synchronized (WifiSettingFragment.this) {
                    if (mListener != null)
                        mListener.onCancelSetting();
                }
            }
        });

        mSendButton = view.findViewById(R.id.send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (WifiSettingFragment.this) {
                    // Set before sending because updateStatus accepts WAIT_RSP only from SEND_REQ.
                    mStatus = Status.SEND_REQ;
                    showCommandSendingDialog();
                    // User-input mode sends the typed SSID and the spinner's type; otherwise it
                    // sends the AP given to setWifiAp.
                    if(isUserInputMode)
                        sendRequest(mInputSsid.getText().toString(), mSelectSecType, mPassword.getText().toString());
                    else
                        sendRequest(mSsid, mSecType, mPassword.getText().toString());
                }
            }
        });

        mPassword.setFilters( new InputFilter[]{ new ByteLengthFilter(PW_MAX_LENGTH) });

        ArrayList<String> sec_list = new ArrayList<String> ();
        sec_list.add(getResources().getString(R.string.wifi_sec_open));
        sec_list.add(getResources().getString(R.string.wifi_sec_wpa_wpa2));

        final int spinner_count = sec_list.size();

        // Item ids become the security type that is sent: Open is 0 and WPA/WPA2 is 2. Any other
        // index would give -1.
        ArrayAdapter<String> sec_type = new ArrayAdapter<String>(mActivity, R.layout.text_view_spinner, sec_list){
            @Override
            public long getItemId(int index){
                if(index == 0)
                    return 0;
                else if(index == 1)
                    return 2;

                return -1;
            }
            @Override
            public int getCount() {
                return spinner_count;
            }
        };

        mSecTypeSpinner.setAdapter(sec_type);
        mSecTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing Open hides the password and needs only an SSID. Choosing WPA/WPA2
                // clears the password, so send stays off until a new one is typed.
                if (id == 0) {
                    mSelectSecType = 0;
                    mPassword.setVisibility(View.GONE);
                    if(TextUtils.isEmpty(mInputSsid.getText().toString()))
                        mSendButton.setEnabled(false);
                    else
                        mSendButton.setEnabled(true);
                }
                else {
                    mSelectSecType = 2;
                    mPassword.setText("");
                    mPassword.setVisibility(View.VISIBLE);
                    mSendButton.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Starts on WPA/WPA2; updateLayout sets the final item on resume.
        mSecTypeSpinner.setSelection(1);

        mInputSsid.setFilters( new InputFilter[]{ new ByteLengthFilter(SSID_MAX_LENGTH) });
        mInputSsid.addTextChangedListener(mSsidTextWatcher);

        synchronized (this) {
            // A known open network skips the form. If the link is already past connecting, the
            // request goes out now; otherwise SEND_REQ_CONNECTING makes a later START send it.
            if (!isNeedUserInput()) {
                mSettingView.setVisibility(View.INVISIBLE);
                if(mStatus != Status.NONE && mStatus != Status.BLE_CONNECTING) {
                    // A START that came before the views were made has already sent it.
                    boolean sent = (mStatus == Status.SEND_REQ);
                    mStatus = Status.SEND_REQ;
                    showCommandSendingDialog();
                    if(!sent)
                        sendRequest(mSsid, 0, null);
                }
                else
                    mStatus = Status.SEND_REQ_CONNECTING;
            }
            else
                mSettingView.setVisibility(View.VISIBLE);

            // The overlay stays up until START or a send moves the status on.
            if(mStatus == Status.NONE || mStatus == Status.BLE_CONNECTING || mStatus == Status.SEND_REQ_CONNECTING)
                showConnectingDialog();
            else
                hideDialog();
        }
        return view;
    }

    private synchronized void notifyFailed() {
        if(mListener != null) {
            mListener.onSettingFail();
        }
    }

    private synchronized void notifyConnected() {
        if(mListener != null) {
            mListener.onSettingDone();
        }
    }

    private synchronized void notifyBack(boolean backToScan) {
        if(mListener != null) {
            mListener.onBack(backToScan);
        }
    }

    /**
     * Hands the request to the host, then starts the reply timer; a device event or
     * mSettingTimeout ends the wait.
     */
    private synchronized void sendRequest(String SSID, int secType, String pw) {
        if(mListener != null) {
            mListener.onSettingRequest(SSID, secType, pw);
        }

        // Gives the device 5 s to reply. WAIT_STATUS replaces this with a 25 s wait for the Wi-Fi
        // result. A timeout left from an earlier request is dropped first.
        mHandler.removeCallbacks(mSettingTimeout);
        mHandler.postDelayed(mSettingTimeout, WIFI_SETTING_TIMEOUT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the listener stops callbacks to a host whose view is gone. Resetting to NONE
        // means a timer still posted changes no state: mSettingTimeout ignores NONE, and
        // mBackRunnable only hides the panel.
        synchronized (this) {
            mListener = null;
            mStatus = Status.NONE;
        }

        // Detaches the watchers that updateLayout and onCreateView attached to these fields.
        if(mPassword != null) {
            mPassword.removeTextChangedListener(mTextWatcher);
            mPassword.removeTextChangedListener(mOnlyPwTextWatcher);
        }

        if(mInputSsid != null) {
            mInputSsid.removeTextChangedListener(mSsidTextWatcher);
        }
    }

    public synchronized void setListener(OnWifiSettingListener listener){
        mListener = listener;
    }

    public synchronized void removeListener(){
        mListener = null;
    }

    private synchronized void settingSuccess(){
        // mStatus is set first, so a getStatus call made from onSettingDone already returns
        // CONNECTED; after 3 s mBackRunnable leaves the page.
        mStatus = Status.CONNECTED;
        notifyConnected();
        mHandler.postDelayed(mBackRunnable, DIALOG_TIMEOUT);
        showResultDialog(true,false);
    }

    public synchronized void setBleDevice(BleDevice bd) {
        // Setting the same device again returns early, so resetWifiConnectionInfo is not repeated.
        if(mBleDevice == bd)
            return;

        mBleDevice = bd;

        if(mBleDevice != null) {
            mBleDevice.resetWifiConnectionInfo();
        }
    }

    private synchronized void settingFail(boolean isMqttFail){
        // isMqttFail selects the server-failure text in the panel. Unlike on success, the host is
        // told last.
        mStatus = Status.FAIL;
        mHandler.postDelayed(mBackRunnable, DIALOG_TIMEOUT);
        showResultDialog(false, isMqttFail);
        notifyFailed();
    }

    public synchronized Status getStatus() {
        Log.d(TAG, "getStatus: " + mStatus);
        return mStatus;
    }

    public synchronized void updateStatus(Status status) {
        // Applies one device event to mStatus. A repeat of the current status is ignored, and
        // NONE, SEND_REQ_CONNECTING and CONNECTED passed in change nothing.
        if(mStatus == status)
            return;

        switch (status) {
            case NONE:
            case SEND_REQ_CONNECTING:
            case CONNECTED:
                break;
            case BLE_CONNECTING:
                // A link drop after a result is ignored; one during a send or a wait fails the
                // attempt without the server text.
                if(mStatus == Status.CONNECTED || mStatus == Status.FAIL)
                    return;

                if(mStatus == Status.SEND_REQ || mStatus == Status.WAIT_RSP || mStatus == Status.WAIT_STATUS) {
                    settingFail(false);
                }
                else {
                    // Otherwise the overlay is shown again, and SEND_REQ_CONNECTING records that
                    // the automatic send must run on START.
                    if(isNeedUserInput()) {
                        mStatus = Status.BLE_CONNECTING;
                        showConnectingDialog();
                    }
                    else {
                        mStatus = Status.SEND_REQ_CONNECTING;
                        showConnectingDialog();
                    }
                }
                break;
            case START:
                Log.d(TAG, "START");
                // With a form, START only removes the overlays and waits for the send button. A
                // known open network is sent at once with type 0 and a null password.
                if(isNeedUserInput()) {
                    mStatus = Status.START;
                    hideDialog();
                    hideResultDialog();
                }
                else {
                    mStatus = Status.SEND_REQ;
                    hideDialog();
                    showCommandSendingDialog();
                    sendRequest(mSsid, 0, null);

                }
                break;
            case WAIT_RSP:
                // Accepted only right after a send; an event out of order is logged and dropped.
                if(mStatus == Status.SEND_REQ) {
                    mStatus = Status.WAIT_RSP;
                    Log.d(TAG, "WAIT_RSP");
                }
                else {
                    Log.e(TAG, "!! wrong status, current:" + mStatus + " new_status:" + status);
                }
                break;
            case WAIT_STATUS:
                // The device has answered, so the 5 s timer is replaced by a 25 s wait for the
                // Wi-Fi join and the server link.
                if(mStatus == Status.WAIT_RSP){
                    mHandler.removeCallbacks(mSettingTimeout);
                    Log.d(TAG, "WAIT_STATUS");
                    mStatus = Status.WAIT_STATUS;
                    mHandler.postDelayed(mSettingTimeout, WIFI_SETTING_CHECK_CONNECTION_TIMEOUT);
                }
                else {
                    Log.e(TAG, "!! wrong status, current:" + mStatus + " new_status:" + status);
                }
                break;
            case WIFI_STATUS_UPDATE:
                if(mStatus == Status.WAIT_STATUS){
                    String ssid = mSsid;
                    if(isUserInputMode)
                        ssid = mInputSsid.getText().toString();
                    // Success needs Wi-Fi and the server connected and the device's SSID equal to
                    // the one sent. For example, Wi-Fi up on the right SSID with no server yet
                    // changes nothing, and mSettingTimeout later gives the verdict.
                    if(mBleDevice.getWifiConn() && mBleDevice.getWifiMqttConn() && ssid!= null && ssid.equals(mBleDevice.getWifiSsid())) {
                        settingSuccess();
                    }
                }
                else {
                    Log.e(TAG, "!! wrong status, current:" + mStatus + " new_status:WIFI_STATUS_UPDATE");
                }
                break;
            case FAIL:
            case FAIL_NO_MQTT_CONN:
                // Failure reports count only before WAIT_STATUS; once in WAIT_STATUS, the timeout
                // decides.
                if(mStatus == Status.SEND_REQ || mStatus == Status.WAIT_RSP) {
                    settingFail(status == Status.FAIL_NO_MQTT_CONN);
                }
                else {
                    Log.e(TAG, "!! wrong status, current:" + mStatus + " new_status: FAIL");
                }
                break;
        }
    }

    /**
     * Runs 3 s after a result. A success leaves the page through onBack(false). A failure with a
     * form returns to START so the user can retry; a failed automatic send leaves through
     * onBack(true). Any other status only hides the panel.
     */
    private Runnable mBackRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (WifiSettingFragment.this) {
                if(mStatus == Status.CONNECTED) {
                    mStatus = Status.NONE;
                    notifyBack(false);
                }
                else if(mStatus == Status.FAIL){
                    if(isNeedUserInput()) {
                        mStatus = Status.START;
                    }
                    else {
                        mStatus = Status.NONE;
                        if(mStatus == Status.NONE)
                            notifyBack(true);
                    }
                }
            }

            hideResultDialog();
        }
    };

    /**
     * Runs when a wait expires. Before the device answers, it is a plain failure. In WAIT_STATUS,
     * the device's last report decides: Wi-Fi, server and a matching SSID give success; Wi-Fi on
     * the right SSID without the server gives the server-failure text; anything else is a plain
     * failure. After a result, the status matches no branch, so nothing happens.
     */
    private Runnable mSettingTimeout = new Runnable() {
        @Override
        public void run() {
            synchronized (WifiSettingFragment.this) {
                if (mStatus == Status.SEND_REQ || mStatus == Status.WAIT_RSP) {
                    settingFail(false);
                } else if (mStatus == Status.WAIT_STATUS) {
                    String ssid = mSsid;
                    if (isUserInputMode)
                        ssid = mInputSsid.getText().toString();

                    if (mBleDevice.getWifiConn() && mBleDevice.getWifiMqttConn() && ssid != null && ssid.equals(mBleDevice.getWifiSsid())) {
                        settingSuccess();
                    } else if (mBleDevice.getWifiConn() && ssid != null && ssid.equals(mBleDevice.getWifiSsid()))
                        settingFail(true);
                    else
                        settingFail(false);
                }
            }
        }
    };

    private TextWatcher mSsidTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // An empty SSID always disables send; otherwise the same password rule as updateLayout
            // applies.
            if(TextUtils.isEmpty(editable.toString())) {
                mSendButton.setEnabled(false);
            } else {
                if (mPassword.getText().length() < PW_MIN_LENGTH && mSelectSecType != 0)
                    mSendButton.setEnabled(false);
                else
                    mSendButton.setEnabled(true);
            }
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // User-input mode checks the password rule first, then requires a non-empty SSID.
            if (mPassword.getText().length() < PW_MIN_LENGTH && mSelectSecType != 0)
                mSendButton.setEnabled(false);
            else {
                if (TextUtils.isEmpty(mInputSsid.getText().toString()))
                    mSendButton.setEnabled(false);
                else
                    mSendButton.setEnabled(true);
            }
        }
    };
    private TextWatcher mOnlyPwTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // For a known AP, only the 8-character minimum applies.
            if (mPassword.getText().length() < PW_MIN_LENGTH)
                mSendButton.setEnabled(false);
            else
                mSendButton.setEnabled(true);
        }
    };

    // Limits the text to a maximum number of UTF-8 bytes.
    class ByteLengthFilter implements InputFilter {
        /**
         * The cap is in bytes, so multi-byte characters use up more of it than ASCII does.
         */
        protected int mMaxByte;
        public ByteLengthFilter( int maxByte ) { mMaxByte = maxByte; }
        /**
         * Called before an edit replaces dest from dstart to dend with source from start to end.
         * It returns null to accept the input unchanged, an empty string to reject it, or a
         * shortened prefix of source.
         */
        public CharSequence filter( CharSequence source,int start,int end,Spanned dest,int dstart,int dend) {
            String new_string = new String();
            // Builds the text as it would read after the edit.
            new_string = new_string + dest.subSequence(0, dstart);
            new_string = new_string + source.subSequence(start, end);
            new_string = new_string + dest.subSequence(dend, dest.length());

            // The character budget from calculateMaxLength, minus the dest characters that remain.
            // Example: max 32, dest 30 ASCII characters and source "abc" give a budget of 32 and a
            // keep of 2.
            int keep = calculateMaxLength(new_string) - ( dest.length() - ( dend - dstart ) );
            if(keep < 0)
                keep = 0;

            // The number of source characters, from start, that still fit in the bytes that dest,
            // less its replaced range, leaves free. Example: max 32, dest 30 ASCII bytes, source
            // "abc" gives 2.
            int sourceKeep = plusMaxLength(dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()),
                    source.toString(), start);
            if( keep <= 0 && sourceKeep <= 0) {
                return "";
            }
            else if( keep >= end - start ) {
                return null;
            }
            else {
                if(dest.length() == 0 && sourceKeep <= 0)
                {
                    return source.subSequence(start, start + keep);
                }
                else if(sourceKeep <= 0)
                    return source.subSequence(start, source.length()-1+ start);
                else
                    return source.subSequence(start, start+sourceKeep);
            }
        }
        /**
         * Drops characters from the end of source until its bytes fit in what dest leaves of
         * mMaxByte.
         */
        protected int plusMaxLength(String dest,String source,int start) {
            int keep = source.length();
            int count = mMaxByte - getByteLength( dest );
            while(getByteLength(source.subSequence(start, start + keep).toString()) > count ) {
                keep--;
            }
            return keep;
        }
        /**
         * Turns the byte cap into a character budget by subtracting the extra bytes that
         * multi-byte characters take. Example: "é" plus 29 ASCII characters is 31 bytes and 30
         * characters, so the budget is 32 - 1 = 31. Empty text gives 0.
         */
        protected int calculateMaxLength( String new_string ) {
            int length = getByteLength( new_string );
            if(length == 0)
                return 0;
            int keep = ( getByteLength( new_string ) - new_string.length() );
            keep = mMaxByte - keep;
            return keep;
        }
        private int getByteLength( String s ) {
            return s.getBytes( StandardCharsets.UTF_8).length;
        }
    }

    /**
     * Puts the panel in its sending state, with the spinner on and the result icon hidden. Like
     * the other dialog helpers, it posts through runOnUiThread and skips views that are still
     * null.
     */
    private void showCommandSendingDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mResultText != null)
                    mResultText.setText(mActivity.getString(R.string.sending));

                if(mResultIcon != null)
                    mResultIcon.setVisibility(View.INVISIBLE);

                if(mSendingPB != null)
                    mSendingPB.setVisibility(View.VISIBLE);

                if(mCommandDialog != null)
                    mCommandDialog.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A success shows the check icon. A failure shows the disconnect icon with either the
     * server-failure or the general failure text.
     */
    public void showResultDialog(final boolean bSuccess, final boolean isMqttFail) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mResultText != null) {
                    if(bSuccess)
                        mResultText.setText(mActivity.getString(R.string.wifi_connected));
                    else if(isMqttFail)
                        mResultText.setText(mActivity.getString(R.string.fail_to_connect_to_server));
                    else
                        mResultText.setText(mActivity.getString(R.string.fail_to_connect));
                }

                if(mResultIcon != null) {
                    if(bSuccess)
                        mResultIcon.setImageResource(R.drawable.check);
                    else
                        mResultIcon.setImageResource(R.drawable.disconnect);

                    mResultIcon.setVisibility(View.VISIBLE);
                }

                if(mSendingPB != null)
                    mSendingPB.setVisibility(View.INVISIBLE);

                if(mCommandDialog != null)
                    mCommandDialog.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideResultDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mCommandDialog != null)
                    mCommandDialog.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Overlay asking the user to move near the device while the BLE link comes up.
     */
    public void showConnectingDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mDialogText != null)
                    mDialogText.setText(mActivity.getString(R.string.connecting_ellipsis) + "\n" + mActivity.getString(R.string.go_close_to_device));

                if(mDialog != null)
                    mDialog.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mDialog != null)
                    mDialog.setVisibility(View.GONE);
            }
        });
    }
}
