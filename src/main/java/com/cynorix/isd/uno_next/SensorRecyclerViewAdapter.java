/*
 * Shows one RecyclerView row per sensor that a BLE device reports, each with a localized name, an
 * icon and a formatted reading whose text color reflects threshold levels. setBleDevice builds the
 * ordered list of sensor types behind the adapter positions, and onBindViewHolder maps a position
 * back to a type and fills the row from the device's current values. A shared-preferences listener
 * rebinds every row when the temperature unit changes, and setSelectedSensor highlights one type
 * by dimming the rest. removeListener unregisters that listener and stops clicks from reaching the
 * caller, so it belongs where the adapter stops being used.
 */
package com.cynorix.isd.uno_next;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.ble.BleDevice;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SensorRecyclerViewAdapter extends
        RecyclerView.Adapter<SensorRecyclerViewAdapter.ViewHolder> {

    SharedPreferences prefs;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; without
     * this strong reference the listener could be garbage collected and unit changes would stop
     * refreshing the rows.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    public interface OnItemClickListener {
        /**
         * Receives the sensor type of the tapped row, not its adapter position, so callers need
         * not track the order built by setBleDevice.
         */
        void onItemClick(int sensor_type);
    }

    /**
     * Caches the row's views once per inflated layout. findViewById returns null when the layout
     * lacks an id, and onBindViewHolder uses a null mSelectedIcon to skip all selection styling,
     * so layouts without icon_select show no highlight.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mSensorName;
        public final TextView mSensorValue;
        public final ImageView mSensorIcon;
        public final ImageView mSelectedIcon;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mSensorName = view.findViewById(R.id.sensor_name);
            mSensorValue = view.findViewById(R.id.sensor_value);
            mSensorIcon = view.findViewById(R.id.sensor_icon);
            mSelectedIcon = view.findViewById(R.id.icon_select);
        }
    }

    private BleDevice mBleDevice;
    /**
     * Sensor types in display order; index i is adapter position i. Rebuilt by setBleDevice and
     * read by the synchronized binding methods, which is why those methods share the adapter's
     * lock.
     */
    private final List<Integer> mValues = new ArrayList<>();

    private OnItemClickListener mListener;
    private Context mContext;
    private int mItemLayout;
    /**
     * Holds a sensor type, not a position, and is compared with each row's type in
     * onBindViewHolder; it starts at -1.
     */
    private int mSelectedSensor;
    private int mTempUnit;
    /**
     * Level colors, lowest first, indexed by setSensorTextColor and by the BleDevice.LEVEL_* that
     * LineChartFragment computes. Index 0 also serves as the neutral color for missing readings
     * and for sensors without thresholds.
     */
    static final int SENSOR_COLOR[] = {
            Color.rgb(74, 74, 74),       //  #4a4a4a
            Color.rgb(223, 175, 3),      //  #dfaf03
            Color.rgb(208, 2, 27),       //  #D0021B
            Color.rgb(103, 58, 183),     //  #673AB7
    };

    public SensorRecyclerViewAdapter(Context context, OnItemClickListener listener, int item_layout) {
        mItemLayout = item_layout;
        mContext = context;
        mListener = listener;
        mSelectedSensor = -1;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        //
        // Temperature unit: 1 = °F, otherwise °C
        //
        mTempUnit = prefs.getInt("UNOnext_temp_unit", -1);

        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                //
                // Refresh when the temperature unit changes
                //
                if(key.equals("UNOnext_temp_unit")) {
                    mTempUnit = prefs.getInt("UNOnext_temp_unit", -1);
                    // Every row is rebound rather than only the temperature row, since
                    // getSensorIdx is not used here to find its position.
                    notifyDataSetChanged();
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * Clearing mListener makes the row click handlers do nothing, because each one checks for null
     * before calling it.
     */
    public void removeListener() {
        mListener = null;

        if (prefListener != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        }
    }

    public void setSelectedSensor(int select) {
        mSelectedSensor = select;
        notifyDataSetChanged();
    }

    /**
     * Linear search over the display list; returns the adapter position of the given type, or -1
     * when the device does not report it or no device is set. Example: with CO2, PM2.5 and
     * temperature present, asking for temperature returns 2.
     */
    public synchronized int getSensorIdx(int sensor_type) {
        int i;
        for (i = 0; i < mValues.size(); i++) {
            if (mValues.get(i) == sensor_type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the device and rebuilds mValues from scratch, so a type appears at most once and
     * always in the fixed order below. A null device leaves the list empty, giving zero rows.
     */
    public synchronized void setBleDevice(BleDevice device) {
        mBleDevice = device;
        mValues.clear();

        if (mBleDevice == null)
            return;

        // Display order: CO2, PM2.5, temperature, humidity, PM10, TVOC, CO, HCHO, O3, light
        if (mBleDevice.hasSensor(BleDevice.SENSOR_TYPE_CO2)) {
            mValues.add(BleDevice.SENSOR_TYPE_CO2);
        }
        if (mBleDevice.hasSensor(BleDevice.SENSOR_TYPE_PM2_5)) {
            mValues.add(BleDevice.SENSOR_TYPE_PM2_5);
        }
        if (mBleDevice.hasSensor(BleDevice.SENSOR_TYPE_TEMPERATURE)) {
            mValues.add(BleDevice.SENSOR_TYPE_TEMPERATURE);
        }
        if (mBleDevice.hasSensor(BleDevice.SENSOR_TYPE_HUMIDITY)) {
            mValues.add(BleDevice.SENSOR_TYPE_HUMIDITY);
        }
        if (mBleDevice.hasSensor(BleDevice.SENSOR_TYPE_PM10)) {
            mValues.add(BleDevice.SENSOR_TYPE_PM10);
        }
        if (mBleDevice.hasSensor(BleDevice.SENSOR_TYPE_TVOC)) {
            mValues.add(BleDevice.SENSOR_TYPE_TVOC);
        }
        if (mBleDevice.hasSensor(BleDevice.SENSOR_TYPE_CO)) {
            mValues.add(BleDevice.SENSOR_TYPE_CO);
        }
        if (mBleDevice.hasSensor(BleDevice.SENSOR_TYPE_HCHO)) {
            mValues.add(BleDevice.SENSOR_TYPE_HCHO);
        }
        if (mBleDevice.hasSensor(BleDevice.SENSOR_TYPE_O3)) {
            mValues.add(BleDevice.SENSOR_TYPE_O3);
        }
        if (mBleDevice.hasSensor(BleDevice.SENSOR_TYPE_LUX)) {
            mValues.add(BleDevice.SENSOR_TYPE_LUX);
        }

        notifyDataSetChanged();
    }

    @Override
    public SensorRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; passing the
        // parent still lets the layout's own parameters apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mItemLayout, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Returns null for a type not listed here, so only the ten types setBleDevice can add get a
     * name.
     */
    private String getSensorName(int sensor_type) {
        int id;
        switch (sensor_type) {
            case BleDevice.SENSOR_TYPE_TEMPERATURE:
                id = R.string.temp;
                break;
            case BleDevice.SENSOR_TYPE_HUMIDITY:
                id = R.string.humidity;
                break;
            case BleDevice.SENSOR_TYPE_CO2:
                id = R.string.co2;
                break;
            case BleDevice.SENSOR_TYPE_PM2_5:
                id = R.string.pm2_5;
                break;
            case BleDevice.SENSOR_TYPE_PM10:
                id = R.string.pm10;
                break;
            case BleDevice.SENSOR_TYPE_TVOC:
                id = R.string.tvoc;
                break;
            case BleDevice.SENSOR_TYPE_CO:
                id = R.string.co;
                break;
            case BleDevice.SENSOR_TYPE_HCHO:
                id = R.string.hcho;
                break;
            case BleDevice.SENSOR_TYPE_O3:
                id = R.string.o3;
                break;
            case BleDevice.SENSOR_TYPE_LUX:
                id = R.string.light;
                break;
            default:
                return null;
        }
        return mContext.getString(id);
    }

    /**
     * Several types share a drawable: CO2, TVOC, CO, HCHO and O3 all use icon_air, and PM2.5 and
     * PM10 both use icon_pm. Unknown types return null.
     */
    private Drawable getSensorIcon(int sensor_type) {
        int id;
        switch (sensor_type) {
            case BleDevice.SENSOR_TYPE_TEMPERATURE:
                id = R.drawable.temp;
                break;
            case BleDevice.SENSOR_TYPE_HUMIDITY:
                id = R.drawable.humidity;
                break;
            case BleDevice.SENSOR_TYPE_CO2:
                id = R.drawable.icon_air;
                break;
            case BleDevice.SENSOR_TYPE_PM2_5:
                id = R.drawable.icon_pm;
                break;
            case BleDevice.SENSOR_TYPE_PM10:
                id = R.drawable.icon_pm;
                break;
            case BleDevice.SENSOR_TYPE_TVOC:
                id = R.drawable.icon_air;
                break;
            case BleDevice.SENSOR_TYPE_CO:
                id = R.drawable.icon_air;
                break;
            case BleDevice.SENSOR_TYPE_HCHO:
                id = R.drawable.icon_air;
                break;
            case BleDevice.SENSOR_TYPE_O3:
                id = R.drawable.icon_air;
                break;
            case BleDevice.SENSOR_TYPE_LUX:
                id = R.drawable.lux;
                break;
            default:
                return null;
        }
        return mContext.getDrawable(id);
    }

    /**
     * Picks the first threshold that the value does not exceed; threshold needs at least three
     * entries. Example with thresholds {10, 20, 30}: a value of 20 stops at i = 1 and gets
     * SENSOR_COLOR[1], while 31 passes all three and gets SENSOR_COLOR[3].
     */
    private void setSensorTextColor(TextView text_view, float value, float[] threshold) {
        for (int i = 0; i < 3; i++) {
            if (value <= threshold[i]) {
                text_view.setTextColor(SENSOR_COLOR[i]);
                return;
            }
        }
        text_view.setTextColor(SENSOR_COLOR[3]);
    }

    /**
     * Callers must pass a non-null mBleDevice; onBindViewHolder checks this. Holding the device's
     * monitor keeps each case's availability checks and getter calls under the same lock as other
     * code that synchronizes on that device.
     */
    private void updateSensorValue(TextView view, int sensor_type) {
        synchronized (mBleDevice) {
            switch (sensor_type) {
                case BleDevice.SENSOR_TYPE_TEMPERATURE:
                    // A reading is shown only when the device has values and the sensor is flagged
                    // available; otherwise the row shows dashes with the unit. This pattern
                    // repeats in every case below.
                    if ((mBleDevice.HasSensorValue(false)) && (mBleDevice.isAvailableSensor((short) 3))) {
                        // "0.#" keeps at most one decimal and drops a trailing zero, so 21.0
                        // formats as "21" and 21.25 as "21.2".
                        DecimalFormat decimalFormat = new DecimalFormat("0.#");
                        float temp = mBleDevice.getTemperature();
                        if(mTempUnit == DeviceActivity.TEMP_UNIT_IN_F) {
                            // The device value is in Celsius and is converted only for display: 25
                            // becomes 25 * 1.8 + 32 = 77, shown as "77°F".
                            temp = temp * 1.8f + 32f;
                            view.setText(decimalFormat.format(temp) + "\u00b0F");
                        } else {
                            view.setText(decimalFormat.format(temp) + "\u00b0C");
                        }
                        // Temperature has no thresholds, so it always uses the neutral color.
                        view.setTextColor(SENSOR_COLOR[0]);
                    } else {
                        if(mTempUnit == DeviceActivity.TEMP_UNIT_IN_F) {
                            view.setText("-- \u00b0F");
                        } else {
                            view.setText("-- \u00b0C");
                        }
                        view.setTextColor(SENSOR_COLOR[0]);
                    }
                    break;
                case BleDevice.SENSOR_TYPE_HUMIDITY:
                    if ((mBleDevice.HasSensorValue(false)) && (mBleDevice.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_HUMIDITY))) {
                        // Math.round on the float gives an int, so 45.5 is shown as "46%".
                        view.setText(String.format("%d", Math.round(mBleDevice.getHumidity())) + "%");
                        view.setTextColor(SENSOR_COLOR[0]);
                    } else {
                        view.setText("-- %");
                        view.setTextColor(SENSOR_COLOR[0]);
                    }
                    break;
                case BleDevice.SENSOR_TYPE_CO2:
                    if ((mBleDevice.HasSensorValue(false)) && (mBleDevice.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_CO2))) {
                        int co2 = mBleDevice.getCo2();
                        view.setText(String.format("%d", co2) + "ppm");
                        setSensorTextColor(view, co2, BleDevice.CO2_THRESHOLD);
                    } else {
                        view.setText("-- ppm");
                        view.setTextColor(SENSOR_COLOR[0]);
                    }
                    break;
                case BleDevice.SENSOR_TYPE_PM2_5:
                    if ((mBleDevice.HasSensorValue(false)) && (mBleDevice.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_PM2_5))) {
                        int pm2_5 = mBleDevice.getPm2_5();
                        view.setText(String.format("%d", pm2_5) + "\u03bcg/m3");
                        setSensorTextColor(view, pm2_5, BleDevice.PM2_5_THRESHOLD);
                    } else {
                        view.setText("-- \u03bcg/m3");
                        view.setTextColor(SENSOR_COLOR[0]);
                    }
                    break;
                case BleDevice.SENSOR_TYPE_PM10:
                    if ((mBleDevice.HasSensorValue(false)) && (mBleDevice.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_PM10))) {
                        int pm10 = mBleDevice.getPm_10();
                        view.setText(String.format("%d", pm10) + "\u03bcg/m3");
                        setSensorTextColor(view, pm10, BleDevice.PM10_THRESHOLD);
                    } else {
                        view.setText("-- \u03bcg/m3");
                        view.setTextColor(SENSOR_COLOR[0]);
                    }
                    break;
                case BleDevice.SENSOR_TYPE_TVOC:
                    if ((mBleDevice.HasSensorValue(false)) && (mBleDevice.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_TVOC))) {
                        float tvoc = mBleDevice.getTvoc();
                        // Two decimals are kept for the fractional ppm sensors (TVOC, HCHO, O3),
                        // so 0.125 shows as "0.12" under DecimalFormat's default half-even
                        // rounding.
                        DecimalFormat decimalFormat_tvoc = new DecimalFormat("0.##");
                        view.setText(decimalFormat_tvoc.format(tvoc) + "ppm");
                        setSensorTextColor(view, tvoc, BleDevice.TVOC_THRESHOLD);
                    } else {
                        view.setText("-- ppm");
                        view.setTextColor(SENSOR_COLOR[0]);
                    }
                    break;
                case BleDevice.SENSOR_TYPE_CO:
                    if ((mBleDevice.HasSensorValue(false)) && (mBleDevice.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_CO))) {
                        int co = mBleDevice.getCo();
                        view.setText(String.format("%d", co) + "ppm");
                        setSensorTextColor(view, co, BleDevice.CO_THRESHOLD);
                    } else {
                        view.setText("-- ppm");
                        view.setTextColor(SENSOR_COLOR[0]);
                    }
                    break;
                case BleDevice.SENSOR_TYPE_HCHO:
                    if ((mBleDevice.HasSensorValue(false)) && (mBleDevice.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_HCHO))) {
                        float hcho = mBleDevice.getHcho();
                        DecimalFormat decimalFormat_hcho = new DecimalFormat("0.##");
                        view.setText(decimalFormat_hcho.format(hcho) + "ppm");
                        setSensorTextColor(view, hcho, BleDevice.HCHO_THRESHOLD);
                    } else {
                        view.setText("-- ppm");
                        view.setTextColor(SENSOR_COLOR[0]);
                    }
                    break;
                case BleDevice.SENSOR_TYPE_O3:
                    if ((mBleDevice.HasSensorValue(false)) && (mBleDevice.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_O3))) {
                        float o3 = mBleDevice.getO3();
                        DecimalFormat decimalFormat_o3 = new DecimalFormat("0.##");
                        view.setText(decimalFormat_o3.format(o3) + "ppm");
                        setSensorTextColor(view, o3, BleDevice.O3_THRESHOLD);
                    } else {
                        view.setText("-- ppm");
                        view.setTextColor(SENSOR_COLOR[0]);
                    }
                    break;
                case BleDevice.SENSOR_TYPE_LUX:
                    if ((mBleDevice.HasSensorValue(false)) && (mBleDevice.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_LUX))) {
                        int lux = mBleDevice.getLux();
                        view.setText(String.format("%d", lux) + " lux");
                        // Light has no thresholds, so its reading always uses the neutral color.
                        view.setTextColor(SENSOR_COLOR[0]);
                    } else {
                        view.setText("-- lux");
                        view.setTextColor(SENSOR_COLOR[0]);
                    }
                    break;
            }
        }
    }

    @Override
    public synchronized void onBindViewHolder(final ViewHolder holder, int position) {
        // Skips a position that lies beyond the current list instead of throwing.
        if (mValues.size() <= position)
            return;

        final int sensor_type = mValues.get(position);
        holder.mSensorName.setText(getSensorName(sensor_type));
        holder.mSensorIcon.setImageDrawable(getSensorIcon(sensor_type));

        // With no device, the name and icon are still set, but the value text is not touched.
        if (mBleDevice != null) {
            updateSensorValue(holder.mSensorValue, sensor_type);
        }

        // The selected row keeps the level color that updateSensorValue chose for its value.
        // Unselected rows switch the value to the dark text color and drop to 40% opacity, so only
        // the selected row shows level colors.
        if (holder.mSelectedIcon != null) {
            if (mSelectedSensor == sensor_type) {
                holder.mSelectedIcon.setVisibility(View.VISIBLE);

                holder.mSensorName.setTextColor(mContext.getColor(R.color.color_textdark));

                holder.mSensorIcon.setAlpha(1f);
                holder.mSensorValue.setAlpha(1f);
                holder.mSensorName.setAlpha(1f);
            } else {
                holder.mSelectedIcon.setVisibility(View.INVISIBLE);

                holder.mSensorName.setTextColor(mContext.getColor(R.color.color_textlight));
                holder.mSensorValue.setTextColor(mContext.getColor(R.color.color_textdark));

                holder.mSensorIcon.setAlpha(0.4f);
                holder.mSensorValue.setAlpha(0.4f);
                holder.mSensorName.setAlpha(0.4f);
            }
        }

        // The click handler captures this row's sensor type and reads mListener when it fires, so
        // a later removeListener silences rows that were already bound.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(sensor_type);
                }
            }
        });
    }

    @Override
    public synchronized int getItemCount() {
        return mValues.size();
    }
}
