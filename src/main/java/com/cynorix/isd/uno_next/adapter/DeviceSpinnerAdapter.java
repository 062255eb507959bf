/*
 * ArrayAdapter for a Spinner whose closed view shows current_value, or "--" at unknown_idx, rather
 * than the chosen list entry, while the drop-down lists the entries themselves. Two positions just
 * past the list act as markers: unknown_idx is the list size and current_idx is one more, and
 * getItem answers for both. Drop-down rows pass their taps straight to the supplied
 * OnItemClickListener. setCurrentValue reports whether the shown value actually changed, so the
 * caller can decide whether to refresh.
 */
package com.cynorix.isd.uno_next.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynorix.isd.uno_next.R;

import java.util.List;

/**
 * Spinner whose closed view shows current_value, or "--" at unknown_idx, rather than the chosen
 * list item.
 */
public class DeviceSpinnerAdapter extends ArrayAdapter<String> {
    int size;
    int current_idx;
    int unknown_idx;

    String current_value;
    List<String> list;

    Activity mActivity;
    private AdapterView.OnItemClickListener mListener;

    public DeviceSpinnerAdapter(Activity activity, List<String> objects, String current, AdapterView.OnItemClickListener listener) {
        super(activity, R.layout.text_view_spinner, objects);
        mActivity = activity;

        list = objects;
        if (list != null) {
            size = list.size();
        } else {
            size = 0;
        }

        // The markers sit just past the real entries, so they never collide with one: with 3
        // entries, unknown_idx is 3 and current_idx is 4.
        unknown_idx = size;
        current_idx = size + 1;
        current_value = current;

        mListener = listener;
    }

    public boolean setCurrentValue(String value) {
        // Returns false only when the new value equals a non-null current value; a null current
        // value always counts as a change, even when the new value is also null.
        if (current_value != null && current_value.equals(value)) {
            return false;
        }
        current_value = value;
        return true;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public String getItem(int position) {
        // Real entries take priority, and the markers are checked only past the end of the list;
        // any other out-of-range position yields null.
        if (list != null && list.size() > position) {
            return list.get(position);
        }
        if (position == current_idx) {
            return current_value;
        }
        if (position == unknown_idx) {
            return "--";
        }
        return null;
    }

    @Override
    public int getCount() {
        // Counts only the real entries, as measured at construction, so the marker positions fall
        // outside the adapter's range.
        return size;
    }

    /**
     * Every position except unknown_idx shows current_value, whatever the list holds there.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        final TextView row = (TextView) mActivity.getLayoutInflater().inflate(R.layout.text_view_spinner, parent, false);
        if (position == unknown_idx) {
            row.setText("--");
        } else {
            row.setText(current_value);
        }

        return row;

    }

    public View getDropDownView(final int position, View view, ViewGroup parent) {
        final TextView row = (TextView) mActivity.getLayoutInflater().inflate(R.layout.text_view_spinner, parent, false);
        if (position >= size) {
            // rows past the list are collapsed and hidden so they can't be clicked
            row.setText("");
            row.setVisibility(View.GONE);
            row.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        } else {
            row.setText(getItem(position));
            row.setVisibility(View.VISIBLE);
        }
        if (mListener != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Passes a null AdapterView and uses the position as the id, which matches
                        // getItemId.
                        mListener.onItemClick(null, row, position, position);
                    }
                }
            });
        }

        return row;
    }
}
