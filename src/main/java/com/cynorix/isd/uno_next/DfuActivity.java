/*
 * Lets the user pick a file for a bonded BLE device and copies it into the app's cache directory.
 * onCreate reads the device address from the launching intent and binds BleDeviceService; once the
 * service is bound, init looks the device up and finishes the activity if it is missing or not
 * bonded. The floating button opens the system document picker. Its result flows through
 * onActivityResult into handleSelection, which rejects files over 0xffff bytes and copies the rest
 * in 200-byte chunks.
 */
package com.cynorix.isd.uno_next;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cynorix.isd.uno_next.ble.BleDevice;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DfuActivity extends AppCompatActivity {

    /**
     * Intent extra key that callers must set; without it onCreate finishes at once.
     */
    public final static String EXTRA_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private static final int FILE_SELECT_CODE = 0;
    /**
     * Chunk size for the copy in handleSelection.
     */
    private static final int BUFFER_SIZE = 200;

    private final static String TAG = DfuActivity.class.toString();

    private String mDeviceAddress;
    /**
     * Set when the service connects and cleared on disconnect; init returns early while it is
     * null.
     */
    private BleDeviceService mBleDeviceService;
    private BleDevice mBleDevice;
    private boolean bPause;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast requires the service's binder to be a BleDeviceBinder.
            BleDeviceService.BleDeviceBinder binder = (BleDeviceService.BleDeviceBinder) service;
            mBleDeviceService = binder.getService();
            // init runs from here only while bPause is false.
            if(!bPause) {
                init();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBleDeviceService = null;
        }
    };

    private void init(){
        if(mBleDeviceService == null){
            return;
        }

        // Matches the address from the intent against the devices the service holds; null means no
        // match, and the activity closes.
        mBleDevice = mBleDeviceService.getDevicesByAddress(mDeviceAddress);

        if(mBleDevice == null){
            Log.e(TAG, "init: No match device!");
            DfuActivity.this.finish();
            return;
        }

        // Only bound devices may go on.
        if(!mBleDevice.isBind()){
            Log.e(TAG, "dfu only for bond device!");
            DfuActivity.this.finish();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // A missing intent and a missing extra both leave the address null, so the activity
        // finishes before any layout or service binding.
        mDeviceAddress = null;
        if(intent != null) {
            mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        }

        if(mDeviceAddress == null){
            Log.e(TAG, "No device address!");
            DfuActivity.this.finish();
            return;
        }

        setContentView(R.layout.activity_dfu);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showFileChooser();
            }
        });

        // Bind Service
        Intent service_intent = new Intent(this, BleDeviceService.class);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then calls init
        // asynchronously.
        bindService(service_intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // onCreate binds only once it has an address.
        if(mDeviceAddress != null)
            unbindService(mConnection);
        super.onDestroy();
    }

    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.duf_select_file)),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getText(R.string.dfu_install_file_manage), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FILE_SELECT_CODE:
                // A cancelled picker returns a result other than RESULT_OK and is ignored.
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    Log.d(TAG, "File Uri: " + uri.toString());
                    handleSelection(uri);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleSelection(Uri uri){
        ParcelFileDescriptor pFd;
        InputStream inStream = null;
        OutputStream fOutStream = null;
        try {
            // Opens the chosen content for reading so its size can be checked before copying.
            pFd = this.getContentResolver().openFileDescriptor(uri, "r");
            long file_size;
            if(pFd != null) {
                file_size = pFd.getStatSize();

                // 0xffff is 65535, so a 65536-byte file is rejected and its descriptor closed,
                // while a 65535-byte file is copied.
                if(file_size > 0xffff) {
                    Toast.makeText(this, getText(R.string.dfu_file_too_large),
                            Toast.LENGTH_SHORT).show();
                    pFd.close();
                    return;
                }
            } else {
                // With no descriptor the size stays 0, which makes the copy loop's condition false
                // from the start.
                file_size = 0;
            }

            // The stream owns pFd and closes it when the stream is closed in the finally block.
            inStream = new ParcelFileDescriptor.AutoCloseInputStream(pFd);

            // Each selection overwrites the same cache file.
            File output_file = new File(getCacheDir(), "test.test");

            try {
                fOutStream = new FileOutputStream(output_file);

                byte[] buffer = new byte[DfuActivity.BUFFER_SIZE];
                int cnt = 0;
                boolean bLast = false;
                long writeSize = 0;
                // Copies in chunks of up to 200 bytes. The outer loop stops when the stream ends
                // or file_size bytes are written; a size the provider doesn't know (-1) copies to
                // the end of the stream. For a 450-byte file it writes 200, then 200,
                // then 50, and the last read sets bLast. For a 400-byte file it stops after two
                // chunks without another read.
                while (!bLast && (file_size < 0 || writeSize < file_size)) {
                    // Keeps reading until the buffer is full or the stream ends, because read may
                    // return fewer bytes than asked.
                    while (cnt < buffer.length) {
                        int size = inStream.read(buffer, cnt, buffer.length - cnt);

                        // read returns -1 at end of stream; the bytes gathered so far for this
                        // chunk are still written below.
                        if (size <= 0) {
                            bLast = true;
                            break;
                        }

                        cnt += size;
                    }
                    fOutStream.write(buffer,0,cnt);
                    fOutStream.flush();
                    writeSize += cnt;
                    cnt = 0;
                }

                Log.d(TAG, "writeSize: " + writeSize + " orgFileSize:" + file_size);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                inStream.close();

                if(fOutStream != null){
                    fOutStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
