/*
 * Feeds a RecyclerView with one row per ERV error that a BleDevice reports. Each time RecyclerView
 * asks for the item count, the adapter re-reads the device's error list and caches it. Binding
 * then reads rows from that cached list, so the count and the row contents come from the same
 * snapshot. Swapping the device triggers a full rebind.
 */
package com.cynorix.isd.uno_next;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.ble.BleDevice;
import com.cynorix.isd.uno_next.ble.Erv;

import java.util.List;

public class ErvErrorAdapter extends RecyclerView.Adapter<ErvErrorAdapter.ViewHolder> {
    private Context mContext;
    private BleDevice mBleDevice;
    /**
     * Snapshot of the device's error ERVs, refreshed in getItemCount; null means no rows.
     */
    private List<Erv> erv_list;

    public ErvErrorAdapter(Context context, BleDevice device) {
        mContext = context;
        mBleDevice = device;
    }

    /**
     * The full refresh makes the next getItemCount read from the new device.
     */
    synchronized public void setBleDevice(BleDevice device) {
        mBleDevice = device;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.erv_error_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (erv_list!=null) {
            holder.mItem = erv_list.get(position);
            // A null entry still takes a position, so its row is hidden rather than removed.
            if (holder.mItem!=null) {
                String text = mContext.getString(R.string.ventilation) + " " + holder.mItem.getId() +
                        ": " + mContext.getString(R.string.error_code) +
                        " " + holder.mItem.getErrorCode();
                holder.mErrorView.setText(text);
                holder.mView.setVisibility(View.VISIBLE);
            }
            else {
                holder.mView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Re-fetched here because RecyclerView asks for the count before binding after each change
        // notification, so bound positions stay within the list just read.
        erv_list = mBleDevice.getErrorErvs();

        return erv_list == null ? 0 : erv_list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mErrorView;
        public Erv mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mErrorView = view.findViewById(R.id.erv_error);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mErrorView.getText() + "'";
        }
    }
}
