/*
 * RecyclerView adapter that shows each ERV from the device's getErrorErvs as a row with its id and
 * error code. The list is fetched once in the constructor and again by updateErvData, which also
 * rebinds every row. Between those calls the adapter keeps the fetched reference. Entries whose
 * error code is 0 are still counted, but their rows are hidden.
 */
package com.cynorix.isd.uno_next.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.ble.BleDevice;
import com.cynorix.isd.uno_next.ble.Erv;

import java.util.List;

public class ErvAdapter extends RecyclerView.Adapter<ErvAdapter.ViewHolder> {
    private BleDevice mBleDevice;
    private List<Erv> mErvList;
    private Context mContext;

    public ErvAdapter(FragmentActivity activity, BleDevice device) {
        mContext = activity;
        mBleDevice = device;
        // With a null device the list stays null, so getItemCount reports 0 and updateErvData does
        // nothing.
        if(device != null) {
            mErvList = device.getErrorErvs();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View layoutView = LayoutInflater.from(mContext).inflate(R.layout.erv_item, parent, false);

        return new ViewHolder(layoutView);
    }

    public void updateErvData() {
        if (mBleDevice != null) {
            mErvList = mBleDevice.getErrorErvs();
            notifyDataSetChanged();
        }
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Erv erv = mErvList.get(position);
        // Rows with code 0 are hidden rather than removed, so they still count in getItemCount,
        // and isEmpty can return false while no row is visible.
        if(erv.getErrorCode() == 0) {
            holder.itemView.setVisibility(View.GONE);
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
        }
        holder.ervId.setText(String.format("%d", erv.getId()));
        holder.errorCode.setText(String.format("%d", erv.getErrorCode()));
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id names a different ERV whenever the list is refetched
        // in a new order.
        return position;
    }

    @Override
    public int getItemCount() {
        if (mErvList == null) {
            return 0;
        }
        return mErvList.size();
    }

    /**
     * True when there is no list or the list has no entries, hidden ones included.
     */
    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    final class ViewHolder extends RecyclerView.ViewHolder {
        TextView ervId;
        TextView errorCode;

        private ViewHolder(View view) {
            super(view);
            ervId = view.findViewById(R.id.erv_id);
            errorCode = view.findViewById(R.id.err_code);
        }
    }
}
