/*
 * RecyclerView adapter that lists engineering-mode menu entries for a BLE device. setBleDevice
 * copies the firmware, WiFi and sensor versions and three mode flags from the device, and rebinds
 * only when one of them differs from the last copy. In boot mode the list shrinks to the single
 * DFU entry. Otherwise items_id and item_str_id give each position its action id and label.
 * Version, control-mode and temperature-unit rows append a value built from the copied fields, and
 * a tap reports the row's action id, not its position, to the listener.
 */
package com.cynorix.isd.uno_next.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.ble.BleDevice;

public class EngMoideItemAdapter extends RecyclerView.Adapter<EngMoideItemAdapter.ViewHolder> {

    /**
     * Action ids reported to the listener. They do not follow display order, which items_id sets;
     * for example, ENG_ID_DFU (6) is listed last.
     */
    public static final int ENG_ID_FW_VERSION = 0;
    public static final int ENG_ID_SENSOR_VERSION = 1;
    public static final int ENG_ID_WIFI_VERSION = 2;
    public static final int ENG_ID_CALIBRATION = 3;
    public static final int ENG_ID_MQTT_BROKER = 4;
    public static final int ENG_ID_DFU = 6;
    public static final int ENG_ID_WIFI_DFU = 7;
    public static final int ENG_ID_SENSOR_DFU = 5;
    public static final int ENG_ID_BAUD_RESET = 8;
    public static final int ENG_ID_CONTROL_MODE = 9;
    public static final int ENG_ID_ERV_FILTER_RESET = 10;
    public static final int ENG_ID_TEMP_UNIT = 11;
    /**
     * Normal-mode display order. item_str_id must keep the same length and order, because both
     * arrays are indexed by the same position.
     */
    int[] items_id = {ENG_ID_FW_VERSION, ENG_ID_SENSOR_VERSION,
            ENG_ID_WIFI_VERSION, ENG_ID_CALIBRATION,
            ENG_ID_MQTT_BROKER, ENG_ID_BAUD_RESET,
            ENG_ID_CONTROL_MODE, ENG_ID_TEMP_UNIT, ENG_ID_ERV_FILTER_RESET,
            ENG_ID_WIFI_DFU, ENG_ID_SENSOR_DFU, ENG_ID_DFU};

    int[] item_str_id = {R.string.eng_fw_ver, R.string.eng_sensor_ver,
            R.string.eng_wifi_ver, R.string.eng_calibration,
            R.string.eng_mqtt_broker_setting, R.string.eng_reset_baud_rate,
            R.string.eng_toggle_control_mode, R.string.eng_set_temp_unit, R.string.eng_erv_filter_reset,
            R.string.eng_wifi_dfu, R.string.eng_sensor_dfu,  R.string.eng_dfu_menu};

    /**
     * Boot-mode list and its label, kept in step in the same way.
     */
    int[] boot_items_id = {ENG_ID_DFU};

    int[] boot_item_str_id = {R.string.eng_dfu_menu};

    protected BleDevice mBleDevice;
    private int fw_ver;
    private int wifi_ver;
    private int sensor_ver;
    private boolean isBootMode;
    private boolean isErvCtrlMode;
    private boolean isTempInF;
    private OnItemClickListener mListener;

    public EngMoideItemAdapter(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setBleDevice(BleDevice device) {
        mBleDevice = device;
        // A null device leaves the last copied values and the current rows unchanged.
        if (mBleDevice == null) {
            return;
        }

        int new_fw_ver = mBleDevice.getFwVersion();
        int new_wifi_ver = mBleDevice.getWifiVersion();
        int new_sensor_ver = mBleDevice.getSensorVersion();
        boolean new_boot_mode = mBleDevice.getEngMode();
        boolean new_ErvCtrlMode = mBleDevice.isErvCtrlMode();
        boolean new_TempInF = mBleDevice.isTempDegreeInF();

        // Rebinding happens only when some displayed value differs from the last copy, so repeated
        // calls with an unchanged device cost nothing.
        if (new_fw_ver != fw_ver || new_wifi_ver != wifi_ver  || new_sensor_ver != sensor_ver
                || new_boot_mode != isBootMode || new_ErvCtrlMode != isErvCtrlMode || new_TempInF != isTempInF) {
            fw_ver = new_fw_ver;
            wifi_ver = new_wifi_ver;
            sensor_ver = new_sensor_ver;
            isBootMode = new_boot_mode;
            isErvCtrlMode = new_ErvCtrlMode;
            isTempInF = new_TempInF;
            notifyDataSetChanged();
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.eng_mode_item, parent, false);
        return new ViewHolder(view);
    }


    /**
     * Zero means unknown. Otherwise bits 12-15 are the first part, bits 8-11 the second, and the
     * low byte is printed with two digits. For example, 0x1205 with "." gives 1.2.05, and bits
     * above 16 are ignored.
     */
    public static String getVerString(Context context, int ver, String split) {
        if (ver == 0) {
            return context.getString(R.string.unknown_version);
        }
        int ver_1 = (ver & 0xf000) >> 12;
        int ver_2 = (ver & 0xf00) >> 8;
        int ver_3 = (ver & 0xff);

        return String.format("%1$d" + split + "%2$d" + split + "%3$02d",
                ver_1, ver_2, ver_3);
    }

    private String getControlModeString(Context context, int fw_ver, boolean isErvCtrlMode) {
        // Firmware below the control-mode threshold cannot report the mode, so N/A is shown
        // instead of on or off.
        if(fw_ver < BleDevice.FW_VERSION_ENG_CONTROL_MODE) {
            return "N/A";
        }

        if(isErvCtrlMode) {
            return context.getString(R.string.control_on);
        } else {
            return context.getString(R.string.control_off);
        }
    }

    private String getTempUnitString(Context context, int fw_ver, int sensor_ver, boolean isTempInF) {
        // A unit is shown only when both the firmware and the sensor reach their thresholds; if
        // either one is older, all three branches return N/A.
        if(fw_ver < BleDevice.FW_VERSION_TEMP_DEGREE && sensor_ver < BleDevice.SENSOR_VERSION_TEMP_DEGREE) {
            return "N/A";
        } else if(fw_ver < BleDevice.FW_VERSION_TEMP_DEGREE){
            return "N/A";
        } else if(sensor_ver < BleDevice.SENSOR_VERSION_TEMP_DEGREE) {
            return "N/A";
        }

        if(isTempInF) {
            return context.getString(R.string.eng_fahrenheit);
        } else {
            return context.getString(R.string.eng_celsius);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The number shown is one-based, so position 0 is labeled 1.
        holder.mIdView.setText( String.format("%d", position + 1));
        if(isBootMode) {
            // A position beyond the active list leaves the row with only its number set.
            if (position >= boot_items_id.length) {
                return;
            }
            holder.mId = boot_items_id[position];
        } else {
            if (position >= items_id.length) {
                return;
            }
            holder.mId = items_id[position];
        }

        Context context = holder.itemView.getContext();
        // These branches read item_str_id by position. In boot mode the only id is ENG_ID_DFU,
        // which matches none of them and always reaches the last branch, where the boot label
        // array is used.
        if(holder.mId == ENG_ID_FW_VERSION) {
            holder.mContentView.setText(context.getString(item_str_id[position])
                    + " " + getVerString(context, fw_ver, "."));
        } else if( holder.mId == ENG_ID_SENSOR_VERSION) {
            holder.mContentView.setText(context.getString(item_str_id[position])
                    + " " + getVerString(context,sensor_ver, "."));

        } else if( holder.mId == ENG_ID_WIFI_VERSION) {
            holder.mContentView.setText(context.getString(item_str_id[position])
                    + " " + getVerString(context, wifi_ver, "."));
        }else if( holder.mId == ENG_ID_CONTROL_MODE) {
            holder.mContentView.setText(context.getString(item_str_id[position])
                    + " " + getControlModeString(context, fw_ver, isErvCtrlMode));
        } else if( holder.mId == ENG_ID_TEMP_UNIT) {
            holder.mContentView.setText(context.getString(item_str_id[position])
                    + " " + getTempUnitString(context, fw_ver, sensor_ver, isTempInF));
        } else {
            if(isBootMode) {
                holder.mContentView.setText(context.getString(boot_item_str_id[position]));
            } else {
                holder.mContentView.setText(context.getString(item_str_id[position]));
            }
        }

        // Reads holder.mId when the tap happens, so the listener gets the action id last bound to
        // this holder, whatever the row's position.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onItemClick(holder.mId);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if(isBootMode) {
            return boot_items_id.length;
        }
        return items_id.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        /**
         * Action id of the bound row, set in onBindViewHolder and reported on click.
         */
        public int mId;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.item_number);
            mContentView = view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Receives the ENG_ID_* action id of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(int id);
    }
}
