package com.cynorix.isd.uno_next;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import com.cynorix.isd.uno_next.adapter.EngMoideItemAdapter;
import com.cynorix.isd.uno_next.ble.BleDevice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceActivity extends AppCompatActivity {
    public static final String TAG = DeviceActivity.class.getName();

    private BluetoothAdapter mBluetoothAdapter;
    private BleDevice mBleDevice;
    private BleDeviceService mBleDeviceService;
    private String mDeviceAddress;
    private boolean isFwDfuActivity = false;
    private boolean isEngineerMode = false;

    private Fragment mCurrentFragment;
    private BindFragment bindFragment;
    private SensorFragment sensorFragment;
    private WifiSettingFragment wifiSettingFragment;
    private WifiScanFragment wifiScanFragment;
    private SettingFragment settingFragment;
    private LineChartFragment lineChartFragment;
    private ErvControlFragment ervControlFragment;
    private ErvThresholdFragment ervThresholdFragment;

    private MqttBrokerSettingFragment mqttBrokerSettingFragment;
    private ErvErrorFragment ervErrorFragment;
    private EngModeFragment engModeFragment;
    private CalibrationFragment calibrationFragment;

    private TextView mTitleView;
    private boolean bPause;
    private Handler mHandler;

    BluetoothGatt mGatt;
    BluetoothGattCharacteristic mTx;
    BluetoothGattCharacteristic mRx;

    private ParcelFileDescriptor pfd = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private long file_size = 0;
    private boolean readEnd = false;
    private long writeSize = 0;
    private int dfu_MsgId = -1;
    private boolean isDfuStart = false;
    private boolean isDfuAbort = false;
    private boolean isBind;
    private TextView mDfuDialogMessage;
    private ProgressBar mDfuProgressBar;
    private ProgressBar mDfuProgressLoader;
    private Button mDfuCancelButton;
    private AlertDialog mDfuDialog;
    private Uri mDfuUri;
    private int ervCount;
    private boolean hasErrorErv;
    private String sn = null;
    private int id = 0;

    /**
     * Sets up the screen for mDeviceAddress once the service is available. It adds listeners and
     * starts a connection only when connect is true. The activity finishes if the device is
     * unknown, or if no known fragment is current on a bound device.
     */
    private void init(boolean connect) {
        if (mBleDeviceService == null) {
            return;
        }

        if (mBleDeviceService != null && connect) {
            mBleDeviceService.addStateListener(stateListener);
        }

        mBleDevice = mBleDeviceService.getDevicesByAddress(mDeviceAddress);
        if (mBleDevice == null) {
            Log.e(TAG, "init: No match device!");
            finish();
            return;
        }

        // in engineer mode an unbound device is treated as bound
        isBind = mBleDevice.isBind();
        // Outside boot mode the device is also bound and stored.
        if (isEngineerMode && !isBind) {
            isBind = true;
            if (mBleDevice.getEngMode() == false) {
                mBleDevice.setBindAndAddDb();
            }
        }

        if (isEngineerMode && mBleDevice.getEngMode()) {
            showEngModeFragment();
        } else {
            if (!isBind) {
                if (bindFragment == null || bindFragment != mCurrentFragment) {
                    showBindFragment();
                }
                if (bindFragment != null) {
                    bindFragment.setState(DeviceActivity.this, BindFragment.BindState.CONNECTING);
                }
            } else {
                if (sensorFragment != null && sensorFragment == mCurrentFragment) {
                    sensorFragment.setBleDevice(mBleDevice);
                    sensorFragment.updateStatus(SensorFragment.Status.BLE_CONNECTING, false);
                } else if (wifiSettingFragment != null && wifiSettingFragment == mCurrentFragment) {
                    wifiSettingFragment.setBleDevice(mBleDevice);
                    wifiSettingFragment.updateStatus(WifiSettingFragment.Status.BLE_CONNECTING);
                } else if (wifiScanFragment != null && wifiScanFragment == mCurrentFragment) {
                    wifiScanFragment.setBleDevice(mBleDevice);
                    wifiScanFragment.updateStatus(WifiScanFragment.Status.BLE_CONNECTING);
                } else if (settingFragment != null && settingFragment == mCurrentFragment) {
                    settingFragment.setBleDevice(mBleDevice);
                    settingFragment.updateStatus(SettingFragment.Status.BLE_CONNECTING, true, 0);
                } else if (lineChartFragment != null && lineChartFragment == mCurrentFragment) {
                    lineChartFragment.setBleDevice(mBleDevice);
                } else if (ervControlFragment != null && ervControlFragment == mCurrentFragment) {
                    ervControlFragment.setBleDevice(mBleDevice);
                    ervControlFragment.updateStatus(ErvControlFragment.Status.BLE_CONNECTING, true);
                } else if (ervErrorFragment != null && ervErrorFragment == mCurrentFragment) {
                    ervErrorFragment.setBleDevice(mBleDevice);
                    ervErrorFragment.updateStatus(ErvErrorFragment.Status.BLE_CONNECTING);
                } else if (ervThresholdFragment != null && ervThresholdFragment == mCurrentFragment) {
                    ervThresholdFragment.setBleDevice(mBleDevice);
                    ervThresholdFragment.updateStatus(ErvThresholdFragment.Status.BLE_CONNECTING, true);
                } else if (engModeFragment != null && engModeFragment == mCurrentFragment) {
                    engModeFragment.setBleDevice(mBleDevice);
                    engModeFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);
                } else if (calibrationFragment != null && calibrationFragment == mCurrentFragment) {
                    calibrationFragment.setBleDevice(mBleDevice);
                    calibrationFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);
                } else if (mqttBrokerSettingFragment != null && mqttBrokerSettingFragment == mCurrentFragment) {
                    mqttBrokerSettingFragment.setBleDevice(mBleDevice);
                    mqttBrokerSettingFragment.updateStatus(EngSettingBaseFragment.Status.BLE_CONNECTING, 0, null);
                } else {
                    finish();
                }
            }
        }

        updateDeviceData();
        hasErrorErv = mBleDevice.isErvError();
        ervCount = mBleDevice.getErvCount();
        List<BleDevice> deivces = new ArrayList<>();
        deivces.add(mBleDevice);
        checkErvTab();

        checkTabVisible();

        if (connect) {
            mBleDevice.addListener(deviceListener);

            if (mBleDeviceService != null && connect) {
                // The connection is not restarted while a sensor DFU is using the current link,
                // because restarting would break the transfer.
                if (isDfuStart &&
                        mBleDeviceService.isCurrentConnectedDevice(mBleDevice)) {
                    //do nothing
                } else {
                    mBleDeviceService.startConnect(mBleDevice);
                }
            }
        }
    }


    private void updateDeviceData() {
        if (mBleDevice != null) {
            String name;
            name = mBleDevice.getName();

            // In boot mode the title is a fixed string. Otherwise it shows the name, or the serial
            // number when the name is empty.
            if (isEngineerMode && mBleDevice.getEngMode()) {
                mTitleView.setText(getString(R.string.boot_mode));
            } else if (!TextUtils.isEmpty(name)) {
                mTitleView.setText(name);
            } else {
                sn = mBleDevice.getSn();
                mTitleView.setText(sn);
            }
        }
    }

    /**
     * The example file name suggests the next version, one past the current firmware version and
     * never below 516. For example, 520 suggests 521, and 300 suggests 516.
     */
    private void showFwDfuFileChooser(final String name_start, final String name_end) {
        int ver = mBleDevice.getFwVersion();
        if (ver >= 516)
            ver += 1;
        else {
            ver = 516;
        }

        String ver_example = "v" + EngMoideItemAdapter.getVerString(this, ver, ".");
        showFileNameRemindAlert(name_start + "v******" + name_end, ver_example, name_start + ver_example + name_end,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(getApplicationContext(), FwDfuActivity.class);
                            intent.putExtra("DEVICE_ADDRESS", mBleDevice.getAddress());
                            intent.putExtra("FILENAME_START", name_start);
                            intent.putExtra("FILENAME_END", name_end);
                            // Request code 3 is handled in onActivityResult.
                            startActivityForResult(intent, 3);
                            isFwDfuActivity = true;
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(DeviceActivity.this, getText(R.string.dfu_install_file_manage), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Same rule as firmware, with 4389 as the floor. The dotted form is for display, and the
     * underscore form builds the example file name.
     */
    private void showSensorDfuFileChooser() {
        int ver = mBleDevice.getSensorVersion();
        if (ver >= 4389)
            ver += 1;
        else {
            ver = 4389;
        }

        String ver_example = "v" + EngMoideItemAdapter.getVerString(this, ver, ".");
        String file_ver_example = "v" + EngMoideItemAdapter.getVerString(this, ver, "_");
        showFileNameRemindAlert("UNOSNR_v******.bin", ver_example, "UNOSNR_" + file_ver_example + ".bin",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Browse for DFU file
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.setType("*/*");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.duf_select_file)), 0);
                            // isDfuStart is set before the result arrives so that onActivityResult
                            // accepts request code 0.
                            isDfuStart = true;
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(DeviceActivity.this, getText(R.string.dfu_install_file_manage), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void updateDfuDialog() {

        // The UI is updated on the UI thread, under the same lock that cancelProgressDialog and
        // resetDfuStatus use, so the view fields cannot be nulled halfway through an update.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (DeviceActivity.this) {

                    if (mDfuDialog != null) {
                        // The dialog closes itself once isDfuStart has been cleared, for example
                        // by resetDfuStatus. While no file URI is set, only the spinner is shown.
                        if (isDfuStart == false) {
                            //DFU is gone, close dialog
                            mDfuDialog.dismiss();
                            mDfuDialog = null;
                            mDfuProgressBar = null;
                            mDfuProgressLoader = null;
                            mDfuDialogMessage = null;
                            mDfuCancelButton = null;

                        } else if (mDfuUri == null) {
                            mDfuProgressLoader.setVisibility(View.VISIBLE);
                            mDfuProgressBar.setVisibility(View.GONE);
                            mDfuDialogMessage.setText(getText(R.string.dfu_status_initializing));
                        } else {
                            mDfuProgressLoader.setVisibility(View.GONE);
                            mDfuProgressBar.setVisibility(View.VISIBLE);

                            mDfuDialogMessage.setText(writeSize + "/" + file_size);

                            long new_writesize = writeSize;
                            long new_filesize = file_size;

                            // ProgressBar takes int limits, so a size above Integer.MAX_VALUE is
                            // divided down. For example, 3,000,000,000 gives a scale of 1, which
                            // is raised to 2, so the max becomes 1,500,000,000 and the progress is
                            // halved the same way.
                            if (file_size > Integer.MAX_VALUE) {
                                long shrink_scale = (file_size / Integer.MAX_VALUE);
                                if (shrink_scale <= 1) {
                                    shrink_scale = 2;
                                }
                                new_filesize = (file_size / shrink_scale);
                                new_writesize = (writeSize / shrink_scale);
                            }

                            mDfuProgressBar.setMax((int) (new_filesize));
                            mDfuProgressBar.setProgress((int) (new_writesize));
                        }
                    }
                }
            }
        });
    }

    private void showDfuDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.progress, null);

        TextView textview = (TextView) v.findViewById(R.id.progress_title);
        textview.setText(R.string.sensor_dfu);

        builder.setView(v);
        // The dialog cannot be dismissed by the user, so it closes only through the cancel button
        // or when DFU ends.
        builder.setCancelable(false);
        mDfuDialog = builder.create();
        mDfuDialogMessage = (TextView) v.findViewById(R.id.progress_msg);
        mDfuProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        mDfuProgressLoader = (ProgressBar) v.findViewById(R.id.progress_loader);
        mDfuProgressBar.setVisibility(View.GONE);
        mDfuCancelButton = (Button) v.findViewById(R.id.progress_cancel_button);

        mDfuCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (DeviceActivity.this) {
                    // The abort flag must be set before sendDfuPacket, so that the call sends an
                    // empty last packet instead of the next chunk. The state is reset right after.
                    isDfuAbort = true;
                    sendDfuPacket();
                    resetDfuStatus();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                        }
                    });
                }
            }
        });

        mDfuDialog.show();
    }

    /**
     * Nulling the views here makes later calls to updateDfuDialog do nothing until a new dialog is
     * built.
     */
    public synchronized void cancelProgressDialog() {
        if (mDfuDialog != null) {
            mDfuDialog.dismiss();
            mDfuDialog = null;
            mDfuDialogMessage = null;
            mDfuProgressBar = null;
            mDfuProgressLoader = null;
            mDfuCancelButton = null;
        }
    }


    private boolean checkSensorFile(String file_name) {
        if (file_name == null) {
            showWrongFileNameAlert();
            return false;
        }
        // Accepts names such as UNOSNR_v1_2_3.bin, with 1 to 2, 1 to 2 and 1 to 3 digits in the
        // three parts. matches() requires the whole name to fit. A null name is rejected with the
        // same alert.
        String pattern = "UNOSNR_v([0-9]{1,2})_([0-9]{1,2})_([0-9]{1,3}).bin";
        Pattern p = Pattern.compile(pattern);
        Matcher matcher = p.matcher(file_name);
        if (matcher.matches()) {
            return true;
        } else {
            showWrongFileNameAlert();
            return false;
        }
    }

    void showWrongFileNameAlert() {
        AlertDialog alert = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        alert = builder.setTitle(R.string.error).setMessage(R.string.wrong_file_name)
                .setPositiveButton(R.string.ok, null).setCancelable(false).create();

        alert.show();
    }

    void showFileNameRemindAlert(String example_file, String version_format, String ver, DialogInterface.OnClickListener okOnClick) {
        AlertDialog mAlert = null;

        String msg = getString(R.string.file_selection_start_msg, example_file, version_format, ver);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        mAlert = builder.setTitle(R.string.file_selection).setMessage(msg)
                .setPositiveButton(R.string.ok, okOnClick).create();

        mAlert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case 0:
                // This result counts only if showSensorDfuFileChooser set isDfuStart; otherwise it
                // is ignored.
                if (isDfuStart) {
                    if (resultCode == RESULT_OK) {
                        Uri uri = resultData.getData();
                        String mimeType = resultData.getType();

                        DocumentFile documentFile = DocumentFile.fromSingleUri(this, uri);
                        String file_name = documentFile.getName();
                        if (checkSensorFile(file_name)) {
                            mDfuUri = uri;
                            handleDfu(mDfuUri);

                        } else {
                            mDfuUri = null;
                        }
                    } else {
                        mDfuUri = null;
                    }

                    // The mDfuUri field is read here, not the local uri, because a failed
                    // handleDfu has already cleared it through resetDfuStatus, and then no dialog
                    // is shown.
                    if (mDfuUri == null) {
                        resetDfuStatus();
                    } else {
                        showDfuDialog();
                    }
                }
                break;

            case 1:
                // When the request to enable Bluetooth returns
                mBluetoothAdapter.isEnabled();
                break;
            // Request 3 comes from FwDfuActivity. On success this activity also closes when the
            // device is in boot mode.
            case 3:
                if (resultCode == RESULT_OK && mBleDevice.getEngMode()) {
                    finish();
                }

                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Opens the chosen file, rejects files larger than 153600 bytes (150 * 1024), prepares the
     * streams and sends the first packet. Any failure here ends in resetDfuStatus, which clears
     * isDfuStart and mDfuUri.
     */
    private synchronized void handleDfu(Uri mDfuUri) {
        if (mDfuUri == null ||
                isDfuStart == false ||
                mBleDeviceService == null ||
                mBleDevice == null) {

            isDfuStart = false;
            return;
        }

        try {
            pfd = getContentResolver().openFileDescriptor(mDfuUri, "r");

            file_size = 0;
            if (pfd != null) {
                file_size = pfd.getStatSize();
                // 150 KB upper limit
                if (file_size > 153600) {
                    Toast.makeText(this, getText(R.string.dfu_file_too_large), Toast.LENGTH_SHORT).show();
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    resetDfuStatus();
                    return;
                }
            }
            inputStream = new ParcelFileDescriptor.AutoCloseInputStream(pfd);

            // The cache copy is overwritten on each new transfer.
            File testFile = new File(getCacheDir(), "test.test");
            outputStream = new FileOutputStream(testFile);

            readEnd = false;

            writeSize = 0;
            // An empty file sends nothing, so no transfer starts.
            if (writeSize < file_size) {
                sendDfuPacket();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            resetDfuStatus();
        }
    }

    /**
     * Sends one chunk of at most 200 bytes from the chosen file and returns false, after resetting
     * the DFU state, when the command could not be queued. State 0 marks the first packet, 1 a
     * following one and 2 the last. When isDfuAbort is set, no data is read and a state-2 packet
     * with length 0 is sent.
     */
    private synchronized boolean sendDfuPacket() {

        if (isDfuStart == false ||
                mBleDeviceService == null ||
                mBleDevice == null ||
                inputStream == null ||
                outputStream == null) {

            return false;
        }

        int readLen = 0;
        boolean retflag = false;
        // 0: first packet, 1: following packet, 2: last packet
        int state = 2;
        byte[] data = new byte[200];

        try {

            if (isDfuAbort) {
                readEnd = true;
            } else {
                // A single read may return fewer bytes than asked, so keep reading until the
                // 200-byte buffer is full or the stream ends; only the last packet may be short.
                while (readLen < data.length) {
                    int size = inputStream.read(data, readLen, data.length-readLen);
                    if(size <= 0) {
                        readEnd = true;
                        break;
                    }
                    readLen += size;
                }

                // Every chunk sent is also written to the cache copy opened in handleDfu.
                outputStream.write(data, 0, readLen);
                outputStream.flush();

                // writeSize is still 0 only before the first chunk is counted, so this picks state
                // 0 exactly once per transfer.
                if (writeSize == 0)
                    state = 0;
                else
                    state = 1;
                writeSize += readLen;
            }

            // Reaching the size reported by the file descriptor ends the transfer even if the
            // stream has not yet returned end-of-file. For example, a 450-byte file goes out as
            // 200 (state 0), 200 (state 1) and 50 (state 2).
            if (writeSize >= file_size) {
                readEnd = true;
            }

            if (readEnd) {
                state = 2;
            }

            Log.d(TAG, "send Dfu Pack: writeSize=" + writeSize + " fileSize" + file_size);
            // The cast keeps the low 8 bits of readLen, so 200 fits only as an unsigned byte
            // value.
            dfu_MsgId = mBleDeviceService.sendDFUCommand(mBleDevice, mGatt, mTx, mRx, (byte) state, (int) file_size,
                    (byte) readLen, data, mDfuCallback);

            // -1 means the service did not accept the command; any other id counts as success.
            if (dfu_MsgId != -1) {
                retflag = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (retflag == false) {
            resetDfuStatus();
        }

        return retflag;
    }

    /**
     * Clears every DFU field and closes the streams and the descriptor. This may run more than
     * once per transfer, and each step is skipped when its field is already null.
     */
    private synchronized void resetDfuStatus() {
        isDfuStart = false;
        isDfuAbort = false;
        mDfuUri = null;
        file_size = 0;
        writeSize = 0;

        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (pfd != null) {
                pfd.close();
                pfd = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // dismiss progress
        cancelProgressDialog();

        // When the engineer-mode fragment is showing and the activity is not paused, its refresh
        // runnable is posted again after DFU ends.
        if (!bPause && engModeFragment != null && engModeFragment == mCurrentFragment) {
            mHandler.postDelayed(EngModeRunnable,0);
        }
    }

}
