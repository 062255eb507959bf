/*
 * Shows the ERV error list of one BLE device under a covering status dialog. The device must be
 * set through setBleDevice before the view is created; otherwise onCreateView returns no view.
 * Status updates either hide the dialog and refresh the list (STATUS_UPDATE) or show a connecting
 * prompt (any other status). Dialog changes are posted to the activity's UI thread, so the public
 * methods may be called from other threads.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.ble.BleDevice;

/**
 * A fragment representing a list of ERV errors.
 */
public class ErvErrorFragment extends Fragment {

    /**
     * A value of 1 or less gives a vertical list; a larger value gives a grid with that many
     * columns.
     */
    private int mColumnCount = 1;
    private ErvErrorAdapter mErvErrorAdapter;
    private BleDevice mBleDevice;
    private Activity mActivity;
    private View mDialog;
    private TextView mDialogText;
    public enum Status{NONE,BLE_CONNECTING,STATUS_UPDATE}
    /**
     * Last status passed to updateStatus.
     */
    private Status mStatus = Status.NONE;

    /**
     * Instantiates a new Erv Error fragment.
     */
    public ErvErrorFragment() {
    }
    /**
     * Instantiates a new Erv Error fragment for an activity with the given information
     */
    public ErvErrorFragment(Activity activity) {
        mActivity = activity;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps an activity given to the constructor; otherwise it uses the hosting activity.
        if (this.mActivity==null) {
            mActivity = getActivity();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mBleDevice==null) {
            // With no device there is nothing to list, so no view is created and the dialog and
            // adapter stay null.
            return null;
        }
        View view = inflater.inflate(R.layout.erv_error_list_fragment, container, false);
        mDialog = view.findViewById(R.id.dialog);
        // Clickable so that touches on the overlay are consumed and do not reach the list beneath
        // it.
        mDialog.setClickable(true);
        mDialogText = view.findViewById(R.id.dialog_text);

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(mActivity, mColumnCount));
        }
        mErvErrorAdapter = new ErvErrorAdapter(mActivity, mBleDevice);
        recyclerView.setAdapter(mErvErrorAdapter);
        return view;
    }

    private void showConnectingDialog() {
        if (mDialog!=null) {
            // Posted to the UI thread because views may only be changed there and the caller may
            // be on another thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialogText!=null) {
                        mDialogText.setText(mActivity.getString(R.string.connecting_ellipsis) +
                                "\n" + mActivity.getString(R.string.go_close_to_device));
                    }
                    mDialog.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    private void hideDialog() {
        if (mDialog!=null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.setVisibility(View.GONE);
                }
            });
        }
    }
    // region Public Methods
    synchronized public void updateStatus(Status status) {
        mStatus = status;
        // NONE and BLE_CONNECTING both lead to the connecting prompt; only STATUS_UPDATE hides it
        // and shows fresh data.
        if(status== Status.STATUS_UPDATE) {
            hideDialog();
            // The adapter exists only after onCreateView has run with a device set.
            if (mErvErrorAdapter!=null) {
                mErvErrorAdapter.notifyDataSetChanged();
            }
        }
        else {
            showConnectingDialog();
        }
    }
    synchronized public void setBleDevice(BleDevice device) {
        // Passing the same device again does nothing, so no redundant prompt appears.
        if (mBleDevice!=device) {
            mBleDevice = device;
            if (mBleDevice!=null) { // update everything
                if (mErvErrorAdapter != null) {
                    mErvErrorAdapter.setBleDevice(device);
                }
                // The prompt stays visible until updateStatus receives STATUS_UPDATE.
                showConnectingDialog();
            }
        }
    }
    // endregion
}
