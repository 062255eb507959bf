/*
 * Drives a six-card ventilation control screen for one bound BleDevice. It sends mode, power and
 * speed commands through the host listener once the device link is up, and through a bound
 * MqttService while status is NONE or BLE_CONNECTING. A small Status state machine moves on
 * updateStatus calls from the host and on timers posted to a main-looper Handler, and it decides
 * when a "sending" or "connecting" overlay shows and when a status pull is requested. Incoming
 * MQTT data is parsed into the shared BleDevice, and updateLayout redraws the cards, warnings,
 * filter life and error group from it. Most methods read and write the shared flags under the
 * fragment's monitor, because service callbacks, handler runnables and clicks all touch them.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynorix.isd.uno_next.ble.BleDevice;

/**
 * The host is expected to call setBleDevice, setListener and updateStatus. onCreateView binds
 * MqttService and starts in BLE_CONNECTING with the connecting overlay shown, and onDestroyView
 * detaches from the service and unbinds it.
 */
public class ErvControlFragment extends Fragment {
    public final static String TAG = ErvControlFragment.class.getName();

    /**
     * The card indexes 0..5 address the parallel arrays mErvBGs, mErvMask, mErvIcon, mErvTitle and
     * mErvInfo, which onCreateView fills in exactly this order. ERV_BTN_IDX_NONE means no card is
     * selected.
     */
    private static final int ERV_BTN_SIZE = 6;
    private static final int ERV_BTN_IDX_NONE = -1;
    private static final int ERV_BTN_IDX_TURBO = 0;
    private static final int ERV_BTN_IDX_SMART = 1;
    private static final int ERV_BTN_IDX_MANUAL_HI = 2;
    private static final int ERV_BTN_IDX_MANUAL_MID = 3;
    private static final int ERV_BTN_IDX_MANUAL_LOW = 4;
    private static final int ERV_BTN_IDX_MANUAL_OFF = 5;

    /**
     * LOCK_SPEED is a sentinel stored in maxSpeedLevel while the device is locked. It guarantees
     * that the next unlocked layout pass sees a change and re-enables the cards the lock disabled.
     */
    private static final int LOCK_SPEED = -1;
    private static final int DEFAULT_MAX_SPEED = 3;

    /**
     * Transitions go NONE or BLE_CONNECTING to START when the link comes up, and sendErvCommand
     * sets SEND_REQ. WAIT_RSP is reachable only from SEND_REQ, and WAIT_STATUS only from SEND_REQ
     * or WAIT_RSP. The STATUS_UPDATE case of updateStatus stores START, never STATUS_UPDATE
     * itself.
     */
    public enum Status {
        NONE,               //entering erv page
        BLE_CONNECTING,     //ble connecting animation
        START,              //click btn
        SEND_REQ,           //send req
        WAIT_RSP,           //receive rsp, then change status to wait_rsp
        WAIT_STATUS,        //waiting for status pull
        STATUS_UPDATE;
    }

    /**
     * Set by the second constructor or by onAttach. It is needed for runOnUiThread, bindService,
     * unbindService and resource lookups.
     */
    private Activity mActivity = null;
    /**
     * Bound to the main looper, so the timeout, watchdog and MQTT-sending runnables all run on the
     * UI thread.
     */
    private Handler mHandler = null;

    private BleDevice mBleDevice;
    private Status mStatus = Status.NONE;
    private OnErvControlListener mListener;

    private ImageView mSettingIcon;
    private ImageView mTurboBG;
    private ImageView mSmartBG;
    private ImageView mHiSpeedBG;
    private ImageView mMidSpeedBG;
    private ImageView mLowSpeedBG;
    private ImageView mPowerOffBG;
    /**
     * In these parallel arrays, mErvInfo is null for the three speed cards and the off card, and
     * mErvIcon is null for the off card. setErvBtnActivate checks each entry for null before
     * dimming it.
     */
    private ImageView[] mErvBGs = new ImageView[ERV_BTN_SIZE];
    private View[] mErvMask = new View[ERV_BTN_SIZE];
    private ImageView[] mErvIcon = new ImageView[ERV_BTN_SIZE];
    private TextView[] mErvTitle = new TextView[ERV_BTN_SIZE];
    private TextView[] mErvInfo = new TextView[ERV_BTN_SIZE];
    private View mDialog;
    private TextView mDialogText;
    private View mErvErrorGroup;
    private View mErvError;
    private TextView mWarningText;
    private ImageView mSelectedErvBG;
    private View mErvFilterGroup;
    private View mErvFilterErrorIcon;
    private TextView mErvFilterValue;
    /**
     * Holds the max speed last applied to card enablement. updateLayout compares it with the
     * device's value so that cards are enabled or disabled only when the value changes, and
     * onCreateView resets it so a fresh view is evaluated again.
     */
    private int maxSpeedLevel = DEFAULT_MAX_SPEED;

    // 接收到mqtt值後的timeout檢查時間,如果在時間內有收到就不用再次通知mqtt送值，也不用顯示連線中
    private final static int MQTT_ERV_CHECK_TIMER = 12000;
    private boolean bReceivedMqttData;    //確認是否有mqtt回應值，如果有就可以直接改ui，不用再打mqtt
    /**
     * Posted 5000 ms after a listener send. If status is still WAIT_RSP, it moves to WAIT_STATUS,
     * which asks the listener for a status pull. If the host never reported WAIT_RSP, status stays
     * SEND_REQ and this runnable does nothing.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mActivity == null) {
                return;
            }

            if(mStatus==Status.WAIT_RSP) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Status is tested again inside the posted runnable because it can change
                        // between posting and running.
                        if (mStatus==Status.WAIT_RSP) {
                            //等待狀態，直接畫面更新
                            updateStatus(Status.WAIT_STATUS, false);
                        }
                    }
                });
            }
        }
    };

    /**
     * Holds the id returned by sendErvCtrlReq for the latest MQTT control. hideDialog and
     * showConnectingDialog reset it to MSG_ID_INVALID, so deviceActionReply ignores replies that
     * arrive after the overlay is gone.
     */
    int erv_ctr_msgId = MqttService.MSG_ID_INVALID;
    /**
     * A watchdog that re-arms itself every 12000 ms while the service is bound. Every parsed or
     * accepted ERV message reposts it, pushing the run out another 12 s, so a run means 12 s
     * passed without data. The run clears the received flag, re-registers the current device with
     * the service (which also picks up a device swapped in by setBleDevice), and brings the
     * connecting overlay back if status is still BLE_CONNECTING.
     */
    private Runnable dataCheckRunnable = new Runnable() {
        @Override
        public void run() {

            synchronized (ErvControlFragment.this) {
                bReceivedMqttData = false;  //連線成功後將狀態都載入mqtt資料

                if (mBleDevice != null && mMqttService != null)
                    mMqttService.setErvBleDevice(mBleDevice);

                // Skipped when the fragment is hidden or its view is gone, so no overlay is forced
                // onto a screen that is not shown.
                if (ErvControlFragment.this.isVisible()) {
                    if (mStatus == Status.BLE_CONNECTING)
                        showConnectingDialog();
                }
                // Re-armed only while a service is held. onDestroyView nulls mMqttService and
                // removes this callback, which ends the loop.
                if (mMqttService != null) {
                    mHandler.removeCallbacks(dataCheckRunnable);
                    mHandler.postDelayed(dataCheckRunnable, MQTT_ERV_CHECK_TIMER);
                }
            }
        }
    };

    /**
     * The first two callbacks prune the service's cached devices and history for the reported
     * device, since this screen tracks only the single ERV and shows no history.
     */
    private MqttService.MqttServiceListener mMqttListener = new MqttService.MqttServiceListener() {
        @Override
        public void deviceUpdate(BleDevice device) {
            if (mMqttService != null) {
                Log.e(TAG, "removeDevices");
                //目前僅針對ERV裝置做控制所以只會有一台裝置，將其他暫存裝置都移除
                mMqttService.removeDevices(device);
            }
        }

        @Override
        public void deviceUpdateHistory(BleDevice device, BleDevice.MqttHistoryData data) {
            if (mMqttService != null) {
                Log.e(TAG, "removeHistoryBleDevice");
                mMqttService.removeHistoryBleDevice(device);
            }
        }

        // Data for any device other than the bound one is ignored. The message is parsed into
        // mBleDevice, and the UI refreshed, only while status is BLE_CONNECTING.
        @Override
        public void deviceUpdateErvData(BleDevice device, String mqttMsg) {
            synchronized (ErvControlFragment.this) {
                if (device != mBleDevice) {
                    return;
                }
                // updateErvData marks the message as counting toward the watchdog. isUpdateUI
                // additionally allows overlay and layout changes, which happens only for data
                // parsed while BLE_CONNECTING.
                boolean updateErvData = false;
                boolean isUpdateUI = false;
                if (mStatus == Status.BLE_CONNECTING) {
                    // updateErvData's return value says whether the message parsed into the
                    // device. On false both flags stay false, so the watchdog keeps counting down
                    // and the overlay stays.
                    if (mBleDevice.updateErvData(mqttMsg)) {
                        updateErvData = true;
                        isUpdateUI = true;
                    }
                } else {
                    // Once the link is past BLE_CONNECTING, the message is not parsed, but a
                    // device whose firmware and wifi versions both support MQTT control still
                    // resets the watchdog.
                    if (mBleDevice.getFwVersion() >= BleDevice.FW_VERSION_ERV_CTRL_OVER_MQTT &&
                        mBleDevice.getWifiVersion() >= BleDevice.WIFI_VERSION_ERV_CTRL_OVER_MQTT) {
                        updateErvData = true;
                    }
                }
                if (updateErvData) {
                    bReceivedMqttData = true;  //接收到ERV的值, 等等的connecting dialog取消
                    if (mHandler != null) {
                        mHandler.removeCallbacks(dataCheckRunnable);
                        mHandler.postDelayed(dataCheckRunnable, MQTT_ERV_CHECK_TIMER);
                    }
                    // With an MQTT command outstanding, the overlay stays until a report matches
                    // what was sent, and a locked device clears it at once. For example, after a
                    // manual power 1, speed 2 send, a report of manual speed 3 leaves "sending" up
                    // until a later report shows speed 2 with power on. The flag set here also
                    // lets mqttSendingRunnable hide the overlay after 4 s even without a match.
                    if (isUpdateUI) {
                        if (isMqttSending) {
                            receivedErvDataAfterMqttSending = true;
                            if (mBleDevice.getErvIsLock()) {
                                hideDialog();
                            } else {
                                if (lastMqttMode == BleDevice.ERV_CTRL_MODE_MANUAL) {
                                    //mqtt送出的值和發回來的才是同一個
                                    if (mBleDevice.getCtrlMode() == lastMqttMode &&
                                            mBleDevice.getCtrlSpeed() == lastMqttSpeed &&
                                            mBleDevice.getCtrlPower() == (lastMqttPower == 1)) {
                                        hideDialog();
                                    }
                                } else {
                                    // Turbo and smart commands carry no power or speed (both -1),
                                    // so the mode alone decides the match.
                                    if(mBleDevice.getCtrlMode() == lastMqttMode) {
                                        hideDialog();
                                    }
                                }
                            }
                        } else {
                            hideDialog();
                        }
                    }
                    // Both the listener notification and the redraw need a non-null listener and
                    // UI-level data, so without a listener the layout is not redrawn from MQTT
                    // data.
                    if (mListener != null && isUpdateUI) {
                        mListener.onMqttDataUpdate();
                        updateLayout();
                    }
                }
            }
        }

        @Override
        public void deviceActionReply(BleDevice device, int msgId, int ret) {
            // Only the reply for the latest control request is examined. A nonzero ret is logged,
            // and the overlay is still cleared by the data path or by the 4 s fallback.
            if (msgId == erv_ctr_msgId) {
                if (ret != 0) {
                    //send fail
                    Log.e(TAG, "ERV Control Reply ret = " + ret);
                }
            }
        }
    };

    /**
     * On connect, the service's cached devices are cleared, the bound device is registered and the
     * watchdog is started, and only then is the data listener added.
     */
    private ServiceConnection mMqttConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (this) {
                MqttService.MqttServiceBinder binder = (MqttService.MqttServiceBinder) service;
                mMqttService = binder.getService();

                // Clearing first leaves the bound ERV as the only device the service keeps for
                // this screen.
                mMqttService.removeDeviceAll();
                if (mBleDevice != null) {
                    synchronized (ErvControlFragment.this) {
                        mMqttService.setErvBleDevice(mBleDevice);
                        mHandler.removeCallbacks(dataCheckRunnable);
                        mHandler.postDelayed(dataCheckRunnable, MQTT_ERV_CHECK_TIMER);
                    }
                }
                mMqttService.addListener(mMqttListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            synchronized (this) {
                // With the service gone, sendErvCommand sends nothing over MQTT and the watchdog
                // stops re-arming.
                mMqttService = null;
            }
        }
    };
    //MQTT
    private MqttService mMqttService;
    /**
     * isMqttSending is true while a "sending" overlay for an MQTT command is up. The last* fields
     * keep the values sent, for matching against incoming reports, and -1 means the value is
     * unused (power and speed in non-manual modes).
     */
    private boolean isMqttSending = false;
    private boolean receivedErvDataAfterMqttSending = false;
    int lastMqttMode = -1;
    int lastMqttPower = -1;
    int lastMqttSpeed = -1;

    /**
     * Runs 4000 ms after an MQTT send. If any parsed ERV data arrived since the send, it hides the
     * overlay even without a match. Otherwise, if still BLE_CONNECTING, it swaps in the connecting
     * overlay, which also ends the send tracking.
     */
    private Runnable mqttSendingRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ErvControlFragment.this) {
                if (isMqttSending) {
                    if (receivedErvDataAfterMqttSending) {
                        hideDialog();
                    } else {
                        if (mStatus == Status.BLE_CONNECTING) {
                            showConnectingDialog();
                        }
                    }
                }
            }
        }
    };

    /**
     * Shared by all six cards. The cast holds because this listener is attached only to the card
     * ImageViews in onCreateView.
     */
    private View.OnClickListener mErvBGListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView btn = (ImageView) v;

            pressedErvBG(btn);
        }
    };


    /**
     * The no-argument form is what the framework uses when it recreates fragments. mActivity is
     * then filled in onAttach.
     */
    public ErvControlFragment() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Lets mActivity be set before onAttach runs.
     */
    public ErvControlFragment(Activity activity) {
        mActivity = activity;
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // An activity passed to the constructor is kept; getActivity is used only when none was
        // given.
        if (mActivity == null)
            mActivity = getActivity();

        if (mHandler == null)
            mHandler = new Handler(Looper.getMainLooper());
    }

    public synchronized void setListener(OnErvControlListener listener) {
        this.mListener = listener;
    }

    public synchronized void removeListener() {
        this.mListener = null;
    }

    /**
     * Taps are ignored when no device is bound or when the tapped card is already selected.
     * Otherwise the old card loses its highlight, the new one shows as active at once, and the
     * card is mapped to a command. Turbo and smart send zeros, Mid sends manual power 1 speed 2,
     * Low sends speed 1, and Off sends power 0 speed 0. A later updateLayout reselects the card to
     * match the state the device reports.
     */
    private synchronized void pressedErvBG(ImageView btn) {
        if (mBleDevice == null) {
            return;
        }

        if (this.mSelectedErvBG == btn) {
            return;
        }

        if (this.mSelectedErvBG != null) {
            // The card left goes back to its enabled or disabled look, as its mask shows.
            for (int idx = 0; idx < ERV_BTN_SIZE; idx++) {
                if (mErvBGs[idx] == this.mSelectedErvBG) {
                    setErvBtnPressed(idx, false);
                }
            }
        }

        this.mSelectedErvBG = btn;

        if (this.mSelectedErvBG != null) {
            this.mSelectedErvBG.setBackgroundResource(R.drawable.erv_card_active);
        }

        if (this.mSelectedErvBG == mTurboBG) {
            sendErvCommand(BleDevice.ERV_CTRL_MODE_TURBO, (byte) 0, (byte) 0);
        } else if (this.mSelectedErvBG == mSmartBG) {
            sendErvCommand(BleDevice.ERV_CTRL_MODE_SMART, (byte) 0, (byte) 0);
        } else if (this.mSelectedErvBG == mHiSpeedBG) {
            // Hi uses the device's own max speed rather than a fixed 3, so on a unit whose max is
            // 2 it sends speed 2.
            int speed = mBleDevice.getMaxSpeedLevel();
            sendErvCommand(BleDevice.ERV_CTRL_MODE_MANUAL, (byte) 1, (byte) speed);
        } else if (this.mSelectedErvBG == mMidSpeedBG) {
            sendErvCommand(BleDevice.ERV_CTRL_MODE_MANUAL, (byte) 1, (byte) 2);
        } else if (this.mSelectedErvBG == mLowSpeedBG) {
            sendErvCommand(BleDevice.ERV_CTRL_MODE_MANUAL, (byte) 1, (byte) 1);
        } else if (this.mSelectedErvBG == mPowerOffBG) {
            sendErvCommand(BleDevice.ERV_CTRL_MODE_MANUAL, (byte) 0, (byte) 0);
        }
    }

    /**
     * Before the link is up (NONE or BLE_CONNECTING), the command goes over MQTT and nothing is
     * sent if no service is bound. Otherwise status becomes SEND_REQ, a sending overlay and a 5 s
     * response timeout are started, and the listener carries the command.
     */
    private synchronized void sendErvCommand(int mode, byte cmd, byte level) {
        if(mStatus==Status.BLE_CONNECTING || mStatus==Status.NONE) {
            //未連上BLE時改由mqtt送出
            if(mMqttService!=null) {
                lastMqttMode = mode;
                // Masking with 0xFF widens each byte to its unsigned value; for example, a speed
                // byte of 3 becomes 3.
                lastMqttPower = cmd & 0xFF;
                lastMqttSpeed = level & 0xFF;
                // Non-manual modes send -1 for power and speed and are later matched on the mode
                // alone.
                if(mode != BleDevice.ERV_CTRL_MODE_MANUAL) {
                    lastMqttPower = -1;
                    lastMqttSpeed = -1;
                }
                receivedErvDataAfterMqttSending = false;
                erv_ctr_msgId = mMqttService.sendErvCtrlReq(mBleDevice, mode, lastMqttPower, lastMqttSpeed);
                // The sending overlay and its 4 s fallback start only when the service returns a
                // valid message id.
                if(erv_ctr_msgId != MqttService.MSG_ID_INVALID) {
                    showSendingDialog(true);
                }
            }
        } else {
            //一般操作透過listener送出
            mStatus = Status.SEND_REQ;
            // Passing false schedules no 4 s fallback. This overlay is cleared by updateStatus
            // with STATUS_UPDATE.
            showSendingDialog(false);

            //response timeout
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.postDelayed(mTimeoutRunnable, 5000);

            if (mListener != null)
                mListener.OnSendRequest(mode, cmd, level);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.erv_control_fragment, container, false);
        // idx advances after each card, so the order of the blocks below must match the
        // ERV_BTN_IDX_* constants.
        int idx = 0;

        mSettingIcon = view.findViewById(R.id.setting_icon);
        mSettingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.OnSelectErvThreshold();
                }
            }
        });

        mWarningText = view.findViewById(R.id.erv_warning);
        mWarningText.setVisibility(View.GONE);

        mTurboBG = view.findViewById(R.id.turbo_background);
        mTurboBG.setOnClickListener(mErvBGListener);
        mErvMask[idx] = view.findViewById(R.id.turbo_mask);
        mErvIcon[idx] = view.findViewById(R.id.erv_turbo_icon);
        mErvTitle[idx] = view.findViewById(R.id.erv_turbo_title);
        mErvInfo[idx] = view.findViewById(R.id.erv_turbo_text);
        mErvBGs[idx++] = mTurboBG;

        mSmartBG = view.findViewById(R.id.smart_background);
        mSmartBG.setOnClickListener(mErvBGListener);
        mErvMask[idx] = view.findViewById(R.id.smart_mask);
        mErvIcon[idx] = view.findViewById(R.id.erv_smart_icon);
        mErvTitle[idx] = view.findViewById(R.id.erv_smart_title);
        mErvInfo[idx] = view.findViewById(R.id.erv_smart_text);
        mErvBGs[idx++] = mSmartBG;

        mHiSpeedBG = view.findViewById(R.id.hi_background);
        mHiSpeedBG.setOnClickListener(mErvBGListener);
        mErvMask[idx] = view.findViewById(R.id.hi_speed_mask);
        mErvIcon[idx] = view.findViewById(R.id.erv_hi_speed);
        mErvTitle[idx] = view.findViewById(R.id.erv_hi_speed_text);
        mErvInfo[idx] = null;
        mErvBGs[idx++] = mHiSpeedBG;

        mMidSpeedBG = view.findViewById(R.id.mid_background);
        mMidSpeedBG.setOnClickListener(mErvBGListener);
        mErvMask[idx] = view.findViewById(R.id.mid_speed_mask);
        mErvIcon[idx] = view.findViewById(R.id.erv_mid_speed);
        mErvTitle[idx] = view.findViewById(R.id.erv_mid_speed_text);
        mErvInfo[idx] = null;
        mErvBGs[idx++] = mMidSpeedBG;

        mLowSpeedBG = view.findViewById(R.id.low_background);
        mLowSpeedBG.setOnClickListener(mErvBGListener);
        mErvMask[idx] = view.findViewById(R.id.low_speed_mask);
        mErvIcon[idx] = view.findViewById(R.id.erv_low_speed);
        mErvTitle[idx] = view.findViewById(R.id.erv_low_speed_text);
        mErvInfo[idx] = null;
        mErvBGs[idx++] = mLowSpeedBG;

        mPowerOffBG = view.findViewById(R.id.off_background);
        mPowerOffBG.setOnClickListener(mErvBGListener);
        mErvMask[idx] = view.findViewById(R.id.off_mask);
        mErvIcon[idx] = null;
        mErvTitle[idx] = view.findViewById(R.id.erv_power_off);
        mErvInfo[idx] = null;
        mErvBGs[idx++] = mPowerOffBG;

        mDialog = view.findViewById(R.id.dialog);
        // Being clickable lets the overlay consume the taps that land on it.
        mDialog.setClickable(true);
        mDialogText = view.findViewById(R.id.dialog_text);

        // Each new view starts in BLE_CONNECTING whatever the earlier status was. The host moves
        // it on through updateStatus.
        mStatus = Status.BLE_CONNECTING;

        mErvErrorGroup = view.findViewById(R.id.erv_error);
        mErvErrorGroup.setVisibility(View.GONE);
        mErvError = view.findViewById(R.id.erv_error_code);
        mErvError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.OnSelectErvError();
                }
            }
        });

        mErvFilterGroup = view.findViewById(R.id.erv_filter);
        mErvFilterErrorIcon = view.findViewById(R.id.filter_error_icon);
        mErvFilterValue = view.findViewById(R.id.filter_life_value);

        maxSpeedLevel = DEFAULT_MAX_SPEED;

        //init connect MQTT and register event
        synchronized (this) {
            bReceivedMqttData = false;
            // The service is bound only when none is held. onDestroyView nulls the field, so a
            // recreated view binds again.
            if (mMqttService == null) {
                Intent intent = new Intent(mActivity, MqttService.class);
                mActivity.bindService(intent, mMqttConnection, Context.BIND_AUTO_CREATE);
            }
        }

        bReceivedMqttData = false;
        isMqttSending = false;
        // The overlay shows from the start and stays until MQTT data or a STATUS_UPDATE clears it.
        showConnectingDialog();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        if (mHandler != null) {
            mHandler.removeCallbacks(mTimeoutRunnable);
        }

        synchronized (this) {
            if (mMqttService != null) {
                mMqttService.removeListener(mMqttListener);
                mMqttService.removeErvBleDevice(mBleDevice);
            }
            mMqttService = null;
            if (mHandler != null) {
                mHandler.removeCallbacks(dataCheckRunnable);
            }
        }

        if (mActivity != null)
            mActivity.unbindService(mMqttConnection);
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Requests for the current status are ignored, so repeated calls are harmless. Every
     * transition runs under the fragment's monitor.
     */
    public synchronized void updateStatus(Status status, boolean result) {
        if (mStatus == status)  //enter the same status
            return;

        switch (status) {
            // Cancels any pending response timeout. The connecting overlay is shown only if no
            // MQTT data has arrived since the watchdog or setBleDevice last cleared the flag.
            case BLE_CONNECTING:
                mHandler.removeCallbacks(mTimeoutRunnable);
                mStatus = Status.BLE_CONNECTING;
                if(!bReceivedMqttData) {
                    showConnectingDialog();
                }
                break;
            case START:
                // Any other current status logs the error and leaves the status unchanged.
                if (mStatus == Status.NONE || mStatus == Status.BLE_CONNECTING) {

                    mStatus = Status.START;

                } else {
                    Log.e(TAG, "!! wrong status, current:" + mStatus + " new_status:START");
                }
                break;
            case WAIT_RSP:
                if (mStatus == Status.SEND_REQ) {
                    mStatus = Status.WAIT_RSP;
                    Log.d(TAG, "WAIT_RSP");
                } else {
                    Log.e(TAG, "!! wrong status, current:" + mStatus + " new_status:WAIT_RSP");
                }
                break;
            case WAIT_STATUS:
                // Anything other than SEND_REQ or WAIT_RSP returns at once, so no status pull is
                // requested.
                if (mStatus != Status.WAIT_RSP && mStatus != Status.SEND_REQ) {
                    return;
                }
                mStatus = Status.WAIT_STATUS;
                if (mListener != null) {
                    mListener.OnErvStatusPull();
                }
                break;
            case STATUS_UPDATE:
                // Both branches return to START and hide the overlay; any other status keeps its
                // value.
                if (mStatus == Status.WAIT_STATUS || mStatus == Status.SEND_REQ) {
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    Status org_status = mStatus;
                    mStatus = Status.START;
                    hideDialog();
                    // A pull is requested only when coming from SEND_REQ, because arriving from
                    // WAIT_STATUS means a pull was just made.
                    if (mListener != null && org_status != Status.WAIT_STATUS) {
                        mListener.OnErvStatusPull();
                    }
                } else if (mStatus == Status.BLE_CONNECTING) {
                    mStatus = Status.START;
                    hideDialog();
                }

                // The layout is redrawn on every STATUS_UPDATE request, whatever branch was taken.
                updateLayout();
                break;
        }
    }

    /**
     * Disabling shows the card's mask and sets its icon, title and info to alpha 0.5, while
     * enabling hides the mask at full alpha. setErvBtnPressed reads the mask to choose the
     * unselected background, so enablement has to be set first, as updateLayout does.
     */
    private synchronized void setErvBtnActivate(int btn_idx, boolean active) {
        if (btn_idx < 0 || btn_idx > ERV_BTN_SIZE)
            return;

        float alpha = 1.0f;
        if (active) {
            mErvMask[btn_idx].setVisibility(View.GONE);
        } else {
            alpha = 0.5f;
            mErvMask[btn_idx].setVisibility(View.VISIBLE);
        }
        if (mErvIcon[btn_idx] != null)
            mErvIcon[btn_idx].setAlpha(alpha);
        if (mErvTitle[btn_idx] != null)
            mErvTitle[btn_idx].setAlpha(alpha);
        if (mErvInfo[btn_idx] != null)
            mErvInfo[btn_idx].setAlpha(alpha);

    }

    /**
     * Pressing records the card as selected and gives it the active background. Releasing picks
     * erv_card_none if the mask is visible, otherwise erv_card.
     */
    private synchronized void setErvBtnPressed(int btn_idx, boolean click) {
        if (btn_idx < 0 || btn_idx > ERV_BTN_SIZE)
            return;

        if (click) {
            mSelectedErvBG = mErvBGs[btn_idx];
            mErvBGs[btn_idx].setBackgroundResource(R.drawable.erv_card_active);
        } else {
            if (mErvMask[btn_idx].getVisibility() == View.VISIBLE) {
                mErvBGs[btn_idx].setBackgroundResource(R.drawable.erv_card_none);
            } else {
                mErvBGs[btn_idx].setBackgroundResource(R.drawable.erv_card);
            }
        }
    }

    private synchronized void updateLayout() {
        // Everything here runs as a runnable posted to the UI thread, reading one snapshot of the
        // device's fields.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBleDevice == null) {
                    return;
                }

                int ctrl_mode = mBleDevice.getCtrlMode();
                int speed = mBleDevice.getCtrlSpeed();
                int max_speed = mBleDevice.getMaxSpeedLevel();
                boolean power = mBleDevice.getCtrlPower();
                boolean isLock = mBleDevice.getErvIsLock();
                int filter_usage = mBleDevice.getErvFilterUsage();

                int select_btn = ERV_BTN_IDX_NONE;

                // The settings entry is hidden when the device's threshold mask is 0.
                if(mBleDevice.getErvThreshold_Mask()==0) {
                    mSettingIcon.setVisibility(View.GONE);
                } else {
                    mSettingIcon.setVisibility(View.VISIBLE);
                }

                if(mBleDevice.getErvModelId() == BleDevice.ERV_MODEL_PURIFIER_ESUN) {
                    mErvFilterGroup.setVisibility(View.GONE);
                } else {
                    mErvFilterGroup.setVisibility(View.VISIBLE);
                }

                // Remaining life is 100 minus usage, clamped at 0. For example, usage 85 shows
                // "15%" in blue, and usage 110 shows "0%" in red with the filter error icon.
                if (filter_usage != BleDevice.FILTER_USAGE_INVALID) {
                    int rest_time = 100 - filter_usage;
                    if (rest_time <= 0) {
                        rest_time = 0;
                        mErvFilterValue.setTextColor(mActivity.getColor(R.color.filter_usage_red));
                        mErvFilterErrorIcon.setVisibility(View.VISIBLE);
                    } else {
                        mErvFilterValue.setTextColor(mActivity.getColor(R.color.filter_usage_blue));
                        mErvFilterErrorIcon.setVisibility(View.GONE);
                    }
                    mErvFilterValue.setText(rest_time + "%");
                } else {
                    mErvFilterValue.setText("N/A");
                    mErvFilterValue.setTextColor(mActivity.getColor(R.color.filter_usage_blue));
                    mErvFilterErrorIcon.setVisibility(View.GONE);
                }

                if (mBleDevice.isErvError()) {
                    mErvErrorGroup.setVisibility(View.VISIBLE);
                } else {
                    mErvErrorGroup.setVisibility(View.GONE);
                }

                // A locked device disables all six cards and stores LOCK_SPEED, so the next
                // unlocked pass always re-enables them.
                if (isLock) {
                    mWarningText.setText(R.string.mode_lock_info);
                    mWarningText.setVisibility(View.VISIBLE);

                    maxSpeedLevel = LOCK_SPEED;
                    for(int idx=0; idx<ERV_BTN_SIZE; idx++) {
                        setErvBtnActivate(idx, false);
                    }
                } else {
                    if (ctrl_mode == BleDevice.ERV_CTRL_MODE_REMOTE) {
                        mWarningText.setText(R.string.mode_remote_control_info);
                        mWarningText.setVisibility(View.VISIBLE);
                    } else {
                        mWarningText.setVisibility(View.GONE);
                    }

                    // Enablement changes only when the max speed differs from the stored value.
                    // Coming out of lock, the four cards not tied to speed are re-enabled first.
                    // Mid and Low then follow the max: 1 disables both, 2 disables only Mid, and
                    // anything else enables both.
                    if(max_speed != maxSpeedLevel) {
                        if(maxSpeedLevel==LOCK_SPEED) {
                            setErvBtnActivate(ERV_BTN_IDX_TURBO, true);
                            setErvBtnActivate(ERV_BTN_IDX_SMART, true);
                            setErvBtnActivate(ERV_BTN_IDX_MANUAL_HI, true);
                            setErvBtnActivate(ERV_BTN_IDX_MANUAL_OFF, true);
                        }
                        maxSpeedLevel = max_speed;
                        if(maxSpeedLevel==1){
                            setErvBtnActivate(ERV_BTN_IDX_MANUAL_MID, false);
                            setErvBtnActivate(ERV_BTN_IDX_MANUAL_LOW, false);
                        } else if(maxSpeedLevel==2) {
                            setErvBtnActivate(ERV_BTN_IDX_MANUAL_MID, false);
                            setErvBtnActivate(ERV_BTN_IDX_MANUAL_LOW, true);
                        } else {
                            setErvBtnActivate(ERV_BTN_IDX_MANUAL_MID, true);
                            setErvBtnActivate(ERV_BTN_IDX_MANUAL_LOW, true);
                        }
                    }
                }

                //choose bg
                //clean all bg select
                if (ctrl_mode == BleDevice.ERV_CTRL_MODE_TURBO) {
                    select_btn = ERV_BTN_IDX_TURBO;
                } else if (ctrl_mode == BleDevice.ERV_CTRL_MODE_SMART) {
                    select_btn = ERV_BTN_IDX_SMART;
                } else if (!power || speed == 0) {
                    select_btn = ERV_BTN_IDX_MANUAL_OFF;
                } else {
                    if (speed >= max_speed) {
                        select_btn = ERV_BTN_IDX_MANUAL_HI;
                    } else if (speed == 2) {
                        select_btn = ERV_BTN_IDX_MANUAL_MID;
                    } else  {
                        select_btn = ERV_BTN_IDX_MANUAL_LOW;
                    }
                }
                // The selection is Turbo or Smart by mode. Otherwise Off when power is false or
                // speed is 0, Hi when speed is at or above the max, Mid for 2, and Low otherwise,
                // so remote mode also lands on a manual card. For example, with max 2 and speed 2,
                // Hi is chosen because it is tested first. This loop highlights only that card and
                // releases the other five.
                for(int idx=0; idx<ERV_BTN_SIZE; idx++) {
                    setErvBtnPressed(idx, (idx==select_btn)?true:false);
                }
            }
        });
    }

    /**
     * Replaces the bound device and marks that no MQTT data has arrived for it yet. Service
     * registration for the new device happens on the watchdog's next run.
     */
    public synchronized void setBleDevice(BleDevice device) {
        mBleDevice = device;

        //準備要等mqtt回應值
        bReceivedMqttData = false;
        //顯示連線中對話框，等mqtt第一次回應再取消
        if(device!=null) {
            showConnectingDialog();
        }
    }

    /**
     * An MQTT send also arms the 4 s mqttSendingRunnable fallback. Either kind of send shows the
     * overlay with the "sending" text.
     */
    private synchronized void showSendingDialog(boolean mqtt) {
        isMqttSending = mqtt;
        if(isMqttSending) {
            mHandler.removeCallbacks(mqttSendingRunnable);
            mHandler.postDelayed(mqttSendingRunnable, 4000);
        }
        if (mDialog != null) {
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

    /**
     * Ends any MQTT send tracking before showing the overlay. The text adds a hint to go close to
     * the device unless the firmware and wifi versions both support control over MQTT.
     */
    private synchronized void showConnectingDialog() {
        erv_ctr_msgId = MqttService.MSG_ID_INVALID;
        isMqttSending = false;
        mHandler.removeCallbacks(mqttSendingRunnable);
        if (mDialog != null && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialogText != null) {
                        if (mBleDevice != null && mBleDevice.getFwVersion() >= BleDevice.FW_VERSION_ERV_CTRL_OVER_MQTT &&
                                mBleDevice.getWifiVersion() >= BleDevice.WIFI_VERSION_ERV_CTRL_OVER_MQTT) {

                            mDialogText.setText(mActivity.getString(R.string.connecting_ellipsis));
                        } else {
                            mDialogText.setText(mActivity.getString(R.string.connecting_ellipsis) + "\n" +
                                    mActivity.getString(R.string.go_close_to_device));

                        }
                    }

                    mDialog.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Clears send tracking and the pending 4 s fallback as well as hiding the overlay, so a later
     * report can no longer trigger the MQTT send matching.
     */
    private synchronized void hideDialog() {
        erv_ctr_msgId = MqttService.MSG_ID_INVALID;
        isMqttSending = false;
        mHandler.removeCallbacks(mqttSendingRunnable);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a one-button alert titled with the send-failure string and shows it over mActivity.
     */
    private void showFailDialog() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.cmd_send_fail)
                .setPositiveButton(R.string.ok, null)
                .create();

        dialog.show();
    }

    /**
     * OnSendRequest receives the same mode, power and speed triple the MQTT path sends.
     * OnErvStatusPull fires on entering WAIT_STATUS and on STATUS_UPDATE from SEND_REQ.
     * onMqttDataUpdate fires after a message is parsed while BLE_CONNECTING.
     */
    public interface OnErvControlListener {
        void OnSendRequest(int mode, byte cmd, byte level);

        void OnSelectErvThreshold();

        void OnSelectErvError();

        //wait for rsp timeout, or receive rsp,then re-pull data
        void OnErvStatusPull();

        void onMqttDataUpdate();
    }
}
