package com.cynorix.isd.uno_next;

import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one row per access point of the last Wi-Fi scan, in scan order, and a last "other network"
 * row. A tap hands the row's WifiAP to the listener; the last row's has a null SSID, which opens
 * WifiSettingFragment's manual mode.
 */
public class WifiScanRecyclerViewAdapter extends RecyclerView.Adapter<WifiScanRecyclerViewAdapter.ViewHolder> {
    /**
     * Security types as WifiSettingFragment's spinner and DeviceActivity use them: 0 sends no
     * password, any other type sends the one typed in.
     */
    private static final int SEC_TYPE_OPEN = 0;
    private static final int SEC_TYPE_WPA = 2;

    private final List<WifiAP> mValues = new ArrayList<>();
    private WifiScanFragment.OnWifiSelectListener mListener;

    /**
     * An access point to set up. mSsid is null for the "other network" row.
     */
    public static class WifiAP {
        public String mSsid;
        public int mSecType;

        WifiAP(String ssid, int secType) {
            mSsid = ssid;
            mSecType = secType;
        }
    }

    public WifiScanRecyclerViewAdapter(WifiScanFragment.OnWifiSelectListener listener) {
        mListener = listener;
    }

    /**
     * A null listener silences the rows.
     */
    public synchronized void setListener(WifiScanFragment.OnWifiSelectListener listener) {
        mListener = listener;
    }

    /**
     * Null clears the list, leaving the "other network" row.
     */
    public synchronized void setWifiScanResult(List<ScanResult> results) {
        mValues.clear();
        if (results != null) {
            for (ScanResult result : results)
                mValues.add(new WifiAP(result.SSID, getSecType(result)));
        }
        notifyDataSetChanged();
    }

    /**
     * Any WEP, WPA/WPA2/WPA3 or enterprise capability needs a password.
     */
    private static int getSecType(ScanResult result) {
        String cap = result.capabilities;
        if (cap != null && (cap.contains("WEP") || cap.contains("WPA") || cap.contains("PSK")
                || cap.contains("SAE") || cap.contains("EAP")))
            return SEC_TYPE_WPA;
        return SEC_TYPE_OPEN;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wifi_scan_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public synchronized void onBindViewHolder(final ViewHolder holder, int position) {
        if (position < mValues.size()) {
            holder.mItem = mValues.get(position);
            holder.mSsidView.setText(holder.mItem.mSsid);
            holder.mLockIcon.setVisibility(holder.mItem.mSecType == SEC_TYPE_OPEN ? View.INVISIBLE : View.VISIBLE);
        } else {
            holder.mItem = new WifiAP(null, SEC_TYPE_WPA);
            holder.mSsidView.setText(R.string.wifi_other_network);
            holder.mLockIcon.setVisibility(View.INVISIBLE);
        }
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiScanFragment.OnWifiSelectListener listener = mListener;
                if (listener != null)
                    listener.onListFragmentInteraction(holder.mItem);
            }
        });
    }

    @Override
    public synchronized int getItemCount() {
        return mValues.size() + 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mSsidView;
        public final ImageView mLockIcon;
        public WifiAP mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mSsidView = view.findViewById(R.id.wifi_ssid);
            mLockIcon = view.findViewById(R.id.lock_icon);
        }
    }
}
