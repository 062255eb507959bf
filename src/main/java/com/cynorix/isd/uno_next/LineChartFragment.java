package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.ble.BleDevice;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the MQTT history of one sensor of a device as a line chart, with a strip of the device's
 * sensors to switch between them. Tapping a point shows its value in the marker, coloured by the
 * sensor's thresholds, and the ERV state when ERV history ("erv_pwr") came with it.
 * <p/>
 * All state is touched on the UI thread only; service callbacks are posted there, so no lock is
 * held while calling into the service.
 */
public class LineChartFragment extends Fragment {
    private static final String TAG = LineChartFragment.class.toString();
    /**
     * Records asked for in one history request.
     */
    private static final int HISTORY_RECORDS = 60;

    private Activity mActivity;
    private BleDevice mBleDevice;
    private int mSensorType = BleDevice.SENSOR_TYPE_CO2;
    private MqttService mMqttService;
    /**
     * The shown series and the ERV series of the same request. Either may come first; the ERV
     * series is handed to the sensor series with setErvData when both are there.
     */
    private BleDevice.MqttHistoryData mHistoryData;
    private ArrayList<Double> mErvData;

    private RecyclerView mSensorList;
    private SensorRecyclerViewAdapter mSensorAdapter;
    private LineChart mChart;
    private LineChartMarkerView mMarkerView;
    private TextView mStatusText;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LineChartFragment() {
    }

    public LineChartFragment(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.line_chart_fragment, container, false);

        mSensorList = view.findViewById(R.id.sensor_list);
        mSensorList.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        mSensorAdapter = new SensorRecyclerViewAdapter(mActivity, new SensorRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int sensor_type) {
                if (sensor_type != mSensorType)
                    setSensorType(sensor_type);
            }
        }, R.layout.sensor_select_item);
        mSensorAdapter.setBleDevice(mBleDevice);
        mSensorList.setAdapter(mSensorAdapter);

        mStatusText = view.findViewById(R.id.history_status);
        mChart = view.findViewById(R.id.line_chart);
        mMarkerView = new LineChartMarkerView(mActivity, R.layout.line_chart_marker);
        mChart.setMarker(mMarkerView);
        mChart.setOnChartValueSelectedListener(mValueSelectedListener);

        selectSensor();
        updateChart();
        // The device is registered and the history asked for in onServiceConnected.
        Intent intent = new Intent(mActivity, MqttService.class);
        mActivity.bindService(intent, mMqttConnection, Context.BIND_AUTO_CREATE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mMqttService != null) {
            mMqttService.removeListener(mMqttListener);
            if (mBleDevice != null)
                mMqttService.removeHistoryBleDevice(mBleDevice);
        }
        mActivity.unbindService(mMqttConnection);
        mMqttService = null;
        mSensorAdapter.removeListener();
        mSensorAdapter = null;
        mSensorList = null;
        mChart = null;
        mMarkerView = null;
        mStatusText = null;
        mHistoryData = null;
        mErvData = null;
    }

    /**
     * A different device reloads the history; the same one changes nothing.
     */
    public void setBleDevice(BleDevice device) {
        if (device == mBleDevice)
            return;
        mBleDevice = device;
        if (mSensorAdapter != null) {
            mSensorAdapter.setBleDevice(device);
            selectSensor();
        }
        loadHistory();
    }

    /**
     * Takes a BleDevice.SENSOR_TYPE_*. While shown, the chart is cleared and that sensor's history
     * asked for.
     */
    public void setSensorType(int sensor_type) {
        mSensorType = sensor_type;
        selectSensor();
        loadHistory();
    }

    private void selectSensor() {
        if (mSensorAdapter == null)
            return;
        mSensorAdapter.setSelectedSensor(mSensorType);
        int idx = mSensorAdapter.getSensorIdx(mSensorType);
        if (idx >= 0)
            mSensorList.scrollToPosition(idx);
    }

    /**
     * Drops the shown history and asks for the current sensor's. Without a bound service only the
     * chart is cleared; onServiceConnected asks again.
     */
    private void loadHistory() {
        mHistoryData = null;
        mErvData = null;
        updateChart();
        if (mMqttService != null && mBleDevice != null) {
            mMqttService.setHistoryBleDevice(mBleDevice);
            mMqttService.requestHistory(mBleDevice, mSensorType, HISTORY_RECORDS);
        }
    }

    /**
     * Keeps a series of this device that belongs to the shown sensor or is the ERV series, and
     * ignores anything else, e.g. a late answer for the previous sensor.
     */
    private void updateHistory(BleDevice device, BleDevice.MqttHistoryData data) {
        String sensor = data.getSensor();
        if (mChart == null || device != mBleDevice || sensor == null)
            return;
        if (sensor.equals(MqttService.getMqttParamForErv())) {
            mErvData = data.getData();
            if (mHistoryData != null)
                mHistoryData.setErvData(mErvData);
        } else if (sensor.equals(MqttService.getMqttParamFromSensorType(mSensorType))) {
            mHistoryData = data;
            if (mErvData != null)
                mHistoryData.setErvData(mErvData);
        } else {
            return;
        }
        updateChart();
    }

    /**
     * The entry x is the record's index, so null records leave a gap and the marker finds the
     * record's ERV value at the same index.
     */
    private void updateChart() {
        if (mChart == null)
            return;
        List<Entry> entries = new ArrayList<>();
        if (mHistoryData != null) {
            ArrayList<Double> data = mHistoryData.getData();
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i) != null)
                    entries.add(new Entry(i, getShownValue(data.get(i))));
            }
        }
        if (entries.isEmpty()) {
            mChart.clear();
            // A sensor the service has no history name for (light) is never asked for.
            boolean waiting = mHistoryData == null && MqttService.getMqttParamFromSensorType(mSensorType) != null;
            mStatusText.setText(waiting ? R.string.please_wait : R.string.history_no_data);
            mStatusText.setVisibility(View.VISIBLE);
            return;
        }
        mStatusText.setVisibility(View.GONE);
        LineDataSet dataSet = new LineDataSet(entries, mHistoryData.getSensor());
        dataSet.setColor(ContextCompat.getColor(mActivity, R.color.colorPrimary));
        mChart.setData(new LineData(dataSet));
        mChart.invalidate();
    }

    private boolean isTempInF() {
        return PreferenceManager.getDefaultSharedPreferences(mActivity).getInt("UNOnext_temp_unit", DeviceActivity.TEMP_UNIT_IN_C) == DeviceActivity.TEMP_UNIT_IN_F;
    }

    /**
     * History comes in the units of the MQTT sensor data: HCHO, TVOC and O3 scaled by 1000, and
     * temperature in °C, shown in °F when the app setting asks for it.
     */
    private float getShownValue(double value) {
        switch (mSensorType) {
            case BleDevice.SENSOR_TYPE_HCHO:
            case BleDevice.SENSOR_TYPE_TVOC:
            case BleDevice.SENSOR_TYPE_O3:
                return (float) value / 1000F;
            case BleDevice.SENSOR_TYPE_TEMPERATURE:
                return isTempInF() ? (float) value * 1.8f + 32f : (float) value;
            default:
                return (float) value;
        }
    }

    /**
     * Same formats as the sensor page.
     */
    private String formatValue(float value) {
        switch (mSensorType) {
            case BleDevice.SENSOR_TYPE_TEMPERATURE:
                return new DecimalFormat("0.#").format(value);
            case BleDevice.SENSOR_TYPE_HUMIDITY:
                return String.format("%d", Math.round(value));
            case BleDevice.SENSOR_TYPE_HCHO:
            case BleDevice.SENSOR_TYPE_TVOC:
            case BleDevice.SENSOR_TYPE_O3:
                return new DecimalFormat("0.##").format(value);
            default:
                return String.format("%d", (int) value);
        }
    }

    private String getSensorUnit() {
        switch (mSensorType) {
            case BleDevice.SENSOR_TYPE_TEMPERATURE:
                return isTempInF() ? "\u00b0F" : "\u00b0C";
            case BleDevice.SENSOR_TYPE_HUMIDITY:
                return "%";
            case BleDevice.SENSOR_TYPE_PM2_5:
            case BleDevice.SENSOR_TYPE_PM10:
                return "\u03bcg/m3";
            case BleDevice.SENSOR_TYPE_LUX:
                return "lux";
            default:
                return "ppm";
        }
    }

    /**
     * Returns null for sensors without thresholds (temperature, humidity, light).
     */
    private float[] getThreshold() {
        switch (mSensorType) {
            case BleDevice.SENSOR_TYPE_CO2:
                return BleDevice.CO2_THRESHOLD;
            case BleDevice.SENSOR_TYPE_PM2_5:
                return BleDevice.PM2_5_THRESHOLD;
            case BleDevice.SENSOR_TYPE_PM10:
                return BleDevice.PM10_THRESHOLD;
            case BleDevice.SENSOR_TYPE_CO:
                return BleDevice.CO_THRESHOLD;
            case BleDevice.SENSOR_TYPE_HCHO:
                return BleDevice.HCHO_THRESHOLD;
            case BleDevice.SENSOR_TYPE_TVOC:
                return BleDevice.TVOC_THRESHOLD;
            case BleDevice.SENSOR_TYPE_O3:
                return BleDevice.O3_THRESHOLD;
            default:
                return null;
        }
    }

    /**
     * As on the sensor page: the first threshold at or above the value gives the level, a value
     * above the last one is LEVEL_VERY_UNHEALTHY, and no thresholds means LEVEL_GOOD.
     */
    private int getLevel(float value) {
        float[] threshold = getThreshold();
        if (threshold == null)
            return BleDevice.LEVEL_GOOD;
        for (int i = 0; i < 3; i++) {
            if (value <= threshold[i])
                return i;
        }
        return BleDevice.LEVEL_VERY_UNHEALTHY;
    }

    /**
     * Fills the marker before the chart draws it. The ERV line shows only when the ERV series has
     * a value for that record; a power above 0 is on.
     */
    private OnChartValueSelectedListener mValueSelectedListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, Highlight h) {
            if (mMarkerView == null || mHistoryData == null)
                return;
            mMarkerView.setSensorText(formatValue(e.getY()), SensorRecyclerViewAdapter.SENSOR_COLOR[getLevel(e.getY())]);
            mMarkerView.setSensorUnit(getSensorUnit());
            int idx = (int) e.getX();
            ArrayList<Double> erv = mHistoryData.getErvData();
            Double power = (erv != null && idx < erv.size()) ? erv.get(idx) : null;
            mMarkerView.setErvStatus(power != null && power > 0, power != null);
        }

        @Override
        public void onNothingSelected() {
        }
    };

    private MqttService.MqttServiceListener mMqttListener = new MqttService.MqttServiceListener() {
        @Override
        public void deviceUpdate(BleDevice ble_device) {
        }

        @Override
        public void deviceActionReply(BleDevice ble_device, int msgId, int result) {
        }

        @Override
        public void deviceUpdateHistory(final BleDevice ble_device, final BleDevice.MqttHistoryData mqttHistoryData) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateHistory(ble_device, mqttHistoryData);
                }
            });
        }

        @Override
        public void deviceUpdateErvData(BleDevice ble_device, String mqttMsg) {
        }
    };

    private ServiceConnection mMqttConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mMqttService = ((MqttService.MqttServiceBinder) service).getService();
            mMqttService.addListener(mMqttListener);
            loadHistory();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mMqttService = null;
        }
    };
}
