/*
 * Runs a firmware update on a BLE device over Nordic DFU after the user picks a package file.
 * onCreate needs a device address extra, or it closes with RESULT_CANCELED; otherwise it opens the
 * system document picker and registers a progress listener. onActivityResult checks the picked
 * file's display name against a version pattern built from the two filename extras, then
 * handleSelection starts BleDfuService and keeps the controller used for aborting. Library
 * callbacks drive one progress dialog, shared through the mDfuDialog fields, and the final result
 * is set when the user confirms the completed, aborted or error alert.
 */
package com.cynorix.isd.uno_next;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class FwDfuActivity extends AppCompatActivity {
    private static final String TAG = FwDfuActivity.class.toString();
    public static final String EXTRA_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Both filename extras are put into the regex in checkFwFile as they are, so any regex syntax
     * they contain is read as pattern, not as literal text.
     */
    public static final String FILENAME_START = "FILENAME_START";
    public static final String FILENAME_END = "FILENAME_END";

    private String mDeviceAddress;
    private String mFileNameStart;
    private String mFileNameEnd;
    /**
     * mDfuDialog is null whenever no progress dialog is on screen; showDfuDialog sets the dialog
     * and its four views together, and the end-of-update callbacks reset it to null.
     */
    private AlertDialog mDfuDialog;
    private TextView mDfuDialogMessage;
    private ProgressBar mDfuProgressBar;
    private ProgressBar mDfuProgressLoader;
    private Button mDfuCancelButton;
    /**
     * Set by handleSelection; the cancel button and onDestroy use it to abort a running update.
     */
    private DfuServiceController mDfuController;

    /**
     * Request code that onActivityResult matches to recognise the picker's reply.
     */
    private static final int FILE_SELECT_CODE = 0;
    private boolean bPause = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mDeviceAddress = null;
        if(intent != null) {
            mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
            mFileNameStart = intent.getStringExtra(FILENAME_START);
            mFileNameEnd = intent.getStringExtra(FILENAME_END);
        }
        if(mDeviceAddress == null) {
            Log.e(TAG, "No device address!");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        getSupportActionBar().hide();
        showFileChooser();
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
    }

    /**
     * The picker accepts any MIME type, so only checkFwFile's name check filters files. If no app
     * handles the intent, a toast is shown and the activity stays open with no file selected.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.duf_select_file)),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getText(R.string.dfu_install_file_manage), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if(resultCode == RESULT_OK) {
                    Uri uri = intent.getData();
                    Log.d(TAG, "File Uri: " + uri.toString());
                    DocumentFile file = DocumentFile.fromSingleUri(this,uri);
                    String name = file.getName();
                    if(checkFwFile(name))
                        handleSelection(uri);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Full-name match of start + "vX.Y.Z" + end, with 1–2, 1–2 and 1–3 digits. For example, with
     * start "fw_" and end "\.zip", "fw_v1.12.305.zip" matches but "fw_v1.2.1000.zip" does not. A
     * null name is rejected the same way.
     */
    private boolean checkFwFile(String name) {
        if(name == null)
        {
            showWrongFileNameAlert();
            return false;
        }
        Pattern p = Pattern.compile(mFileNameStart+"v([0-9]{1,2})\\.([0-9]{1,2})\\.([0-9]{1,3})"+mFileNameEnd);
        Matcher m = p.matcher(name);
        if(m.matches()) {
            // TODO: check version ?
            return true;
        }
        showWrongFileNameAlert();
        return false;
    }
    /**
     * The alert can't be dismissed by back or an outside tap, so OK is the only exit and it always
     * ends the activity with RESULT_CANCELED.
     */
    private void showWrongFileNameAlert() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.wrong_file_name)
                .setPositiveButton(R.string.ok , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }).setCancelable(false).create();
        dialog.show();
    }

    /**
     * Configures the initiator and passes the picked URI as a zip package. Bonding is not kept,
     * buttonless Secure DFU is enabled, 400 ms is waited before each data object, and the service
     * notification is turned off. The notification channel is created before start(), and the
     * returned controller is stored for abort.
     */
    private void handleSelection(Uri uri){
        DfuServiceInitiator starter = new DfuServiceInitiator(mDeviceAddress)
                .setDeviceName("ISD_IAQ")
                .setKeepBond(false);
        DfuServiceInitiator.createDfuNotificationChannel(this);
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setPrepareDataObjectDelay(400);
        starter.setDisableNotification(true);
        starter.setZip(uri);
        mDfuController = starter.start(this, BleDfuService.class);
        // Called on the UI thread, so runOnUiThread inside showDfuDialog runs at once and
        // mDfuDialogMessage is already set when the next line uses it.
        if(mDfuDialog == null)
            showDfuDialog();
        mDfuDialogMessage.setText(R.string.eng_dfu_status_initializing);
    }

    /**
     * The connecting and starting callbacks open the dialog if needed and update its text.
     * Progress and the three terminal callbacks post to the UI thread and return early once the
     * activity is finishing, so views are not touched after finish.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            if(isFinishing())
                return;
            if(mDfuDialog == null)
                showDfuDialog();
            mDfuDialogMessage.setText(R.string.eng_dfu_status_connecting);
        }
        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            if(isFinishing())
                return;
            if(mDfuDialog == null)
                showDfuDialog();
            mDfuDialogMessage.setText(R.string.eng_dfu_status_starting);
        }
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.d("@@~","dfu progress:" + percent +
                    " current:"+ currentPart +" partsTotal:"+partsTotal);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isFinishing())
                        return;
                    mDfuProgressLoader.setVisibility(View.GONE);
                    mDfuProgressBar.setVisibility(View.VISIBLE);
                    mDfuProgressBar.setIndeterminate(false);
                    mDfuProgressBar.setMax(100);
                    mDfuProgressBar.setProgress(percent);
                }
            });

        }
        @Override
        public void onDfuCompleted(final String deviceAddress) {
            Log.d("@@~","on DFU Complete");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isFinishing())
                        return;
                    mDfuDialog.dismiss();
                    mDfuDialog = null;
                    AlertDialog dialog = new AlertDialog.Builder(FwDfuActivity.this)
                            .setTitle(R.string.dfu)
                            .setMessage(R.string.eng_dfu_status_completed)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }).create();
                    dialog.show();
                }
            });
        }
        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.d("@@~","on DFU Aborted");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isFinishing())
                        return;
                    mDfuDialog.dismiss();
                    mDfuDialog = null;
                    AlertDialog dialog = new AlertDialog.Builder(FwDfuActivity.this)
                            .setTitle(R.string.dfu)
                            .setMessage(R.string.eng_dfu_status_aborted_msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }).create();
                    dialog.show();
                }
            });
        }
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            Log.d("@@~","on DFU Aborted");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isFinishing())
                        return;
                    mDfuDialog.dismiss();
                    mDfuDialog = null;
                    AlertDialog dialog = new AlertDialog.Builder(FwDfuActivity.this)
                            .setTitle(R.string.dfu)
                            .setMessage(R.string.eng_dfu_status_error_msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }).create();
                    dialog.show();
                }
            });
        }
    };

    /**
     * Builds the dialog from the progress layout, with the spinner shown and the bar hidden until
     * progress arrives. The null check inside the runnable keeps a second call from creating a
     * duplicate dialog. The dialog is not cancelable, so the cancel button is the only user way to
     * stop the update.
     */
    private void showDfuDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FwDfuActivity.this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.progress, null);

                dialogBuilder.setView(view);
                dialogBuilder.setCancelable(false);
                if(mDfuDialog == null) {
                    mDfuDialog = dialogBuilder.create();
                    mDfuDialogMessage = view.findViewById(R.id.progress_msg);

                    mDfuProgressBar = view.findViewById(R.id.progress_bar);
                    mDfuProgressLoader = view.findViewById(R.id.progress_loader);
                    mDfuProgressLoader.setVisibility(View.VISIBLE);
                    mDfuProgressBar.setVisibility(View.GONE);

                    mDfuCancelButton = view.findViewById(R.id.progress_cancel_button);
                    mDfuCancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Before handleSelection has started the service there is no
                            // controller, and the tap does nothing.
                            if(mDfuController != null) {
                                mDfuController.abort();
                            }
                        }
                    });
                    mDfuDialog.show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // bPause mirrors foreground state: false after onResume, true after onPause.
        bPause = false;
    }
    @Override
    protected void onPause() {
        super.onPause();
        bPause = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        if(mDfuController != null)
            mDfuController.abort();
        if(mDfuDialog != null)
            mDfuDialog.dismiss();
        mDfuController = null;
    }
}
