/*
 * Fills each row of a RecyclerView list from a list of BleDevice objects, showing the device's
 * name, link and status icons, and its sensor readings. Binding reads the adapter-wide flags for
 * detail view, scanning state, Bluetooth state and temperature unit, and picks a layout, a text
 * and a colour for each part of the row. Each ViewHolder wires tap targets on its row to one
 * shared listener, tagged with a click type. The holder also fits the CO2 and PM2.5 numbers beside
 * their unit labels. It does this when a value is set and again after layout passes, and it keeps
 * a text-and-width key so the same fit is not repeated.
 */
package com.cynorix.isd.uno_next.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.ble.BleDevice;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Every flag below is read only inside onBindViewHolder, so a change reaches the screen only when
 * rows are bound again.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    /**
     * Log tag for the width-fitting debug lines in the holder.
     */
    public static final String TAG = DeviceAdapter.class.getName();

    private Context mContext;
    /**
     * The caller's list itself is kept, not a copy; positions index into it, so the caller must
     * notify the adapter after changing it.
     */
    private List<BleDevice> mDevices;
    /**
     * Stays null until setOnItemClickListener is called; until then every tap handler does
     * nothing.
     */
    private OnItemClickListener mOnItemClickListener;
    private boolean mBleEnabled;
    private boolean isDetailView;
    private boolean isScanning;
    private boolean isTempInF;

    /**
     * Colours for reading levels 0 to 3, chosen in setCo2 and setPm2_5; index 0 is also used when
     * a reading is unavailable.
     */
    private static final int[] LEVEL_COLOR = {
            Color.rgb(74, 74, 74), Color.rgb(223, 175, 3), Color.rgb(208, 2, 27), Color.rgb(103, 58, 183)
    };

    /**
     * The activity serves as the context for inflating rows and looking up resources; no listener
     * is set yet.
     */
    public DeviceAdapter(FragmentActivity activity, List<BleDevice> devices, boolean isDetail) {
        mContext = activity;
        mDevices = devices;
        mOnItemClickListener = null;
        isDetailView = isDetail;
    }

    /**
     * Rebinds every row only when the mode actually changes, because the layout of each row
     * depends on it.
     */
    public void setDetail(boolean bDetailView) {
        if (isDetailView != bDetailView) {
            isDetailView = bDetailView;

            notifyDataSetChanged();
        }
    }

    /**
     * Rebinds all rows only on a real change, so both temperature texts switch units together.
     */
    public void setTempInF(boolean bTempInF) {
        if (isTempInF != bTempInF) {
            isTempInF = bTempInF;

            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Unlike setDetail, requests no rebind; the loading text only changes at the next bind.
     */
    public void setIsScanning(boolean bScanning) {
        isScanning = bScanning;
    }

    /**
     * Called with the tapped row's device and which part of the row was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(BleDevice device, itemClickType type);
    }

    /**
     * One value per tap target in the row; the whole row reports SENSOR.
     */
    public enum itemClickType {
        SENSOR,
        WIFI,
        ERV,
        BIND,
        RENAME
    }

    /**
     * Every row uses the same layout; attachToRoot is false because RecyclerView attaches the view
     * itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(mContext).inflate(R.layout.device_item, parent, false);
        return new ViewHolder(layoutView);
    }

    /**
     * Requests no rebind; the Bluetooth icon state updates at the next bind.
     */
    public void setBleEnabled(boolean bleEnabled) {
        mBleEnabled = bleEnabled;
    }

    /**
     * Every branch sets each view it touches to a definite state, because a recycled holder still
     * shows the previous device's values.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd'\n'HH:mm:ss");
        BleDevice device = mDevices.get(position);
        String deviceName = device.getName();
        String sn = device.getSn();
        {
            // Name priority: the user name if the device is bound and the name is non-empty, else
            // the serial number, else the boot-mode label, else blank.
            if (device.isBind()
                    && !TextUtils.isEmpty(deviceName)) {
                holder.deviceName.setText(deviceName);
            } else if (!TextUtils.isEmpty(sn)) {
                holder.deviceName.setText(sn);
            } else if (device.getEngMode()) {
                holder.deviceName.setText(R.string.boot_mode);
            } else {
                // Blank text clears a name left over from a recycled row.
                holder.deviceName.setText("");
            }
        }

        // Renaming is offered only for bound devices, and not for a boot-mode device that has
        // neither serial nor name.
        if (device.isBind()) {
            if (device.getEngMode() && TextUtils.isEmpty(sn) && TextUtils.isEmpty(deviceName)) {
                holder.rename_icon.setVisibility(View.GONE);
            } else {
                holder.rename_icon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.rename_icon.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Readings are shown only when the device reports sensor values; otherwise one of two
        // loading panels is shown, according to the view mode.
        if (device.HasSensorValue(true)) {
            holder.sensor_layout.setVisibility(View.VISIBLE);
            holder.loading_simple.setVisibility(View.GONE);
            holder.loading_detail.setVisibility(View.GONE);
        } else {
            holder.sensor_layout.setVisibility(View.GONE);
            if (isDetailView) {
                holder.loading_simple.setVisibility(View.GONE);
                holder.loading_detail.setVisibility(View.VISIBLE);

                // A final status (boot mode or no signal) with a static icon is shown when not
                // scanning, or when a boot-mode device was heard after the last UI reload;
                // otherwise the row shows "connecting" with a spinner.
                if (!isScanning || (device.getEngMode() && device.getBleTimeStamp() > device.getUiReloadTime())) {
                    if (device.getEngMode()) {
                        holder.loading_detail_text.setText(R.string.boot_mode);
                    } else {
                        holder.loading_detail_text.setText(R.string.no_signal);
                    }

                    // INVISIBLE, not GONE, keeps the spinner's space, so the text does not shift
                    // when the two swap.
                    holder.loading_detail_pb.setVisibility(View.INVISIBLE);
                    holder.loading_detail_icon.setVisibility(View.VISIBLE);
                } else {
                    holder.loading_detail_text.setText(R.string.connecting_ellipsis);

                    holder.loading_detail_pb.setVisibility(View.VISIBLE);
                    holder.loading_detail_icon.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.loading_simple.setVisibility(View.VISIBLE);
                holder.loading_detail.setVisibility(View.GONE);

                if (!isScanning || (device.getEngMode() && device.getBleTimeStamp() > device.getUiReloadTime())) {
                    if (device.getEngMode()) {
                        holder.loading_simple_text.setText(R.string.boot_mode);
                    } else {
                        holder.loading_simple_text.setText(R.string.no_signal);
                    }
                    holder.loading_simple_pb.setVisibility(View.INVISIBLE);
                    holder.loading_simple_icon.setVisibility(View.VISIBLE);
                } else {
                    holder.loading_simple_text.setText(R.string.connecting_ellipsis);
                    holder.loading_simple_pb.setVisibility(View.VISIBLE);
                    holder.loading_simple_icon.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Detail view shows the icon bar and the full sensor blocks; list view hides them, shows
        // the compact readout and adds a bottom margin.
        if (isDetailView) {
            holder.rl_icons.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams data_params = (RelativeLayout.LayoutParams) holder.data_view.getLayoutParams();

            // remove margin in detail view
            data_params.setMargins(0, 0, 0, 0);

            holder.sensor_data1.setVisibility(View.VISIBLE);
            holder.sensor_data_extend.setVisibility(View.VISIBLE);

            holder.rl_list_sensor_data1.setVisibility(View.INVISIBLE);
        } else {
            holder.rl_icons.setVisibility(View.GONE);
            RelativeLayout.LayoutParams data_params = (RelativeLayout.LayoutParams) holder.data_view.getLayoutParams();

            // set margin in list view
            data_params.setMargins(0, 0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.card_margin_vertical));
            holder.sensor_data1.setVisibility(View.GONE);
            holder.sensor_data_extend.setVisibility(View.GONE);
            holder.rl_list_sensor_data1.setVisibility(View.VISIBLE);
        }

        // The Bluetooth icon is active only while Bluetooth is enabled and the device was heard
        // after the last UI reload.
        if (mBleEnabled && device.getBleTimeStamp() > device.getUiReloadTime()) {
            int rssi = device.getRssi();
            // The signal reading is shifted up by 200 to form the drawable level; for example, -60
            // becomes level 140.
            rssi += 200;
            holder.ble_rssi.setImageLevel(rssi);
            holder.ble_icon.setImageResource(R.drawable.bluetooth_active);
        } else {
            holder.ble_rssi.setImageLevel(0);
            holder.ble_icon.setImageResource(R.drawable.bluetooth_deactive);
        }

        Integer wifi_rssi = device.getWifiRssi();

        // No Wi-Fi reading gives the empty icon; with a reading, the bar icon is used only while
        // the MQTT connection is up, else the error icon.
        if (wifi_rssi == null) {
            holder.wifi_icon.setImageResource(R.drawable.wifi_0);
        } else {
            if (device.getWifiMqttConn()){
                holder.wifi_icon.setImageResource(R.drawable.ic_rssi_bar);
                wifi_rssi += 200;
                holder.wifi_icon.setImageLevel(wifi_rssi);
            }else{
                holder.wifi_icon.setImageResource(R.drawable.wifi_error);
            }
        }

        // Holding the device's lock keeps other code that synchronizes on the same device from
        // changing it between the reads below.
        synchronized (device) {
            // df keeps at most one decimal and df2 at most two; trailing zeros are dropped, so
            // 21.0 shows as "21".
            DecimalFormat df = new DecimalFormat("0.#");
            DecimalFormat df2 = new DecimalFormat("0.##");

            if (device.isAvailableSensor((short) 3)) {
                if (isTempInF) {
                    // Celsius to Fahrenheit; for example, 21.5 gives 38.7 + 32 = 70.7, shown as
                    // "70.7°F".
                    float fTempInF = device.getTemperature() * 1.8f + 32;
                    holder.text_temp.setText(df.format(fTempInF) + "\u00B0F");
                    holder.text_temp_list.setText(df.format(fTempInF) + "\u00B0F");
                } else {
                    holder.text_temp.setText(df.format(device.getTemperature()) + "\u00B0C");
                    holder.text_temp_list.setText( df.format(device.getTemperature()) + "\u00B0C");
                }
            } else {
                if (isTempInF) {
                    holder.text_temp.setText("-- \u00B0F");
                    holder.text_temp_list.setText("-- \u00B0F");
                } else {
                    holder.text_temp.setText("-- \u00B0C");
                    holder.text_temp_list.setText("-- \u00B0C");
                }
            }

            if (device.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_HUMIDITY)) {
                // Humidity is rounded to a whole percent; for example, 45.6 shows as "46%".
                holder.text_humidity.setText(String.format("%d", Math.round(device.getHumidity())) + "%");
                holder.text_humidity_list.setText(String.format("%d", Math.round(device.getHumidity())) + "%");
            } else {
                holder.text_humidity.setText("-- %");
                holder.text_humidity_list.setText("-- %");
            }

             // The holder sets the text and the level colour, then refits the width; 0 with false
             // shows "--".
             if (device.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_CO2)) {
                holder.setCo2(device.getCo2(), true);
             } else {
                 holder.setCo2(0, false);
             }
             if (device.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_PM2_5)) {
                holder.setPm2_5(device.getPm2_5(), true);
             } else {
                 holder.setPm2_5(0, false);
             }
            if (device.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_PM10)) {
                // PM10 is shown in the detail block only, with no level colour.
                holder.text_pm10.setText(String.format("%d", device.getPm_10()) + "\u03BCg/m3");
            } else {
                holder.text_pm10.setText("-- \u03BCg/m3");
            }

            // Each fitted sensor takes the next free grid slot, in the order TVOC, CO, HCHO, O3,
            // light; a missing sensor leaves no gap. At most five sensors are placed, so the slot
            // index never passes 4.
            int nGridSensorCur = 0;
            if (device.hasSensor(BleDevice.SENSOR_TYPE_TVOC)) {
                if (device.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_TVOC)) {
                    holder.text_extend[nGridSensorCur].setText(df2.format(device.getTvoc()) + "ppm");
                } else {
                    holder.text_extend[nGridSensorCur].setText("-- ppm");
                }

                holder.text_extend_title[nGridSensorCur].setText(mContext.getResources().getText(R.string.tvoc));
                holder.image_extend[nGridSensorCur].setImageResource(R.drawable.icon_air);
                holder.rl_extend[nGridSensorCur].setVisibility(View.VISIBLE);

                nGridSensorCur++;
            }

            if (device.hasSensor(BleDevice.SENSOR_TYPE_CO)) {
                if (device.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_CO)) {
                    holder.text_extend[nGridSensorCur].setText(String.format("%d", device.getCo()) + "ppm");
                } else {
                    holder.text_extend[nGridSensorCur].setText("-- ppm");
                }

                holder.text_extend_title[nGridSensorCur].setText(mContext.getResources().getText(R.string.co));
                holder.image_extend[nGridSensorCur].setImageResource(R.drawable.icon_air);
                holder.rl_extend[nGridSensorCur].setVisibility(View.VISIBLE);

                nGridSensorCur++;
            }

            if (device.hasSensor(BleDevice.SENSOR_TYPE_HCHO)) {
                if (device.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_HCHO)) {
                    holder.text_extend[nGridSensorCur].setText(df2.format(device.getHcho()) + "ppm");
                } else {
                    holder.text_extend[nGridSensorCur].setText("-- ppm");
                }

                holder.text_extend_title[nGridSensorCur].setText(mContext.getResources().getText(R.string.hcho));
                holder.image_extend[nGridSensorCur].setImageResource(R.drawable.icon_air);
                holder.rl_extend[nGridSensorCur].setVisibility(View.VISIBLE);

                nGridSensorCur++;
            }

            if (device.hasSensor(BleDevice.SENSOR_TYPE_O3)) {
                if (device.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_O3)) {
                    holder.text_extend[nGridSensorCur].setText(df2.format(device.getO3()) + "ppm");
                } else {
                    holder.text_extend[nGridSensorCur].setText("-- ppm");
                }

                holder.text_extend_title[nGridSensorCur].setText(mContext.getResources().getText(R.string.o3));
                holder.image_extend[nGridSensorCur].setImageResource(R.drawable.icon_air);
                holder.rl_extend[nGridSensorCur].setVisibility(View.VISIBLE);

                nGridSensorCur++;
            }

            if (device.hasSensor(BleDevice.SENSOR_TYPE_LUX)) {
                if (device.isAvailableSensor(BleDevice.AVAILABLE_SENSOR_LUX)) {
                    holder.text_extend[nGridSensorCur].setText(String.format("%d", device.getLux()) + " lux");
                } else {
                    holder.text_extend[nGridSensorCur].setText("-- lux");
                }

                holder.text_extend_title[nGridSensorCur].setText(mContext.getResources().getText(R.string.light));
                holder.image_extend[nGridSensorCur].setImageResource(R.drawable.lux);
                holder.rl_extend[nGridSensorCur].setVisibility(View.VISIBLE);

                nGridSensorCur++;
            }

            boolean bExtendGone = false;

            // unused slots: rest of a started row stays invisible, following rows are removed
            for (int j = nGridSensorCur; j < holder.EXTEND_ITEM; j++) {
                // The slots form rows of three. With 2 sensors, slot 2 turns INVISIBLE to keep the
                // first row's spacing, and slots 3 to 5 turn GONE. With 0 sensors, every slot
                // turns GONE.
                if (j % 3 == 0) {
                    bExtendGone = true;
                }
                if (bExtendGone) {
                    holder.rl_extend[j].setVisibility(View.GONE);
                } else {
                    holder.rl_extend[j].setVisibility(View.INVISIBLE);
                }
            }
        }

        // A boot-mode device shows a settings icon in place of the AQI gauge, whose level is the
        // AQI value.
        if (device.getEngMode()) {
            holder.image_aqi.setImageResource(R.drawable.setting);
        } else {
            holder.image_aqi.setImageResource(R.drawable.aqi_levels);
            holder.image_aqi.setImageLevel(device.getAqi());
        }

        if (device.isBind()) {
            holder.bind_icon.setImageResource(R.drawable.bind_active);
        } else {
            holder.bind_icon.setImageResource(R.drawable.bind_deactive);
        }

        {
            // ERV icons apply only if the device reports at least one ERV; the error badge shows
            // for an ERV error or a filter time-out.
            int count = device.getErvCount();
            if (count > 0) {
                if (device.isErvError() || device.isErvFilterTimeOut()) {
                    holder.erv_error_icon.setVisibility(View.VISIBLE);
                } else {
                    holder.erv_error_icon.setVisibility(View.GONE);
                }
                holder.erv_icon.setImageResource(R.drawable.erv_active);
                holder.erv_icon.setVisibility(View.VISIBLE);
            } else {
                holder.erv_error_icon.setVisibility(View.GONE);
                holder.erv_icon.setImageResource(R.drawable.erv_disable);
            }
        }
    }

    /**
     * The id is just the position, so a device's id changes when the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    /**
     * True for an empty device list; it reads the same size as getItemCount.
     */
    public boolean isEmpty() {
        return (getItemCount() == 0);
    }

    /**
     * Holds the row's views, forwards taps on them, and keeps the CO2 and PM2.5 numbers sized to
     * fit beside their units.
     */
    final class ViewHolder extends RecyclerView.ViewHolder {
        ViewGroup data_view, sensor_data_extend, sensor_data1;
        ViewGroup sensor_layout, loading_detail, loading_simple;
        ImageView loading_detail_icon, loading_simple_icon;
        TextView loading_detail_text, loading_simple_text;
        ProgressBar loading_detail_pb, loading_simple_pb;

        ViewGroup rl_list_sensor_data1;
        ViewGroup rl_icons;

        TextView deviceName;
        ImageView ble_icon,ble_rssi;
        ImageView image_aqi;
        TextView text_temp, text_temp_list;
        TextView text_humidity, text_humidity_list, text_pm10;
        TextView text_co2;
        TextView text_pm2_5;
        TextView text_co2_unit;
        TextView text_pm2_5_unit;
        /**
         * Pixel sizes of 15dp and 24dp; the value texts are first measured at the larger one.
         */
        int minTextSize, maxTextSize;

        ImageView wifi_icon;
        ImageView bind_icon;
        ImageView erv_icon;
        ImageView erv_error_icon;
        View erv_btn;
        ImageView rename_icon;
        private Paint paint = new Paint(); // Paint to measure text
        // Text and width that each value was last fitted to: fitting the same again would only
        // request another layout pass, and so on every frame.
        private String co2Fitted, pm2p5Fitted;

        // extendable sensor items
        static final int EXTEND_ITEM = 6;
        /**
         * The four id arrays run in parallel with the view arrays: index i of each belongs to grid
         * slot i.
         */
        TextView[] text_extend = new TextView[EXTEND_ITEM];
        int[] text_extend_id = {R.id.text_extend_1, R.id.text_extend_2, R.id.text_extend_3, R.id.text_extend_4, R.id.text_extend_5, R.id.text_extend_6};
        TextView[] text_extend_title = new TextView[EXTEND_ITEM];
        int[] text_extend_title_id = {R.id.text_extend_1_title, R.id.text_extend_2_title, R.id.text_extend_3_title, R.id.text_extend_4_title, R.id.text_extend_5_title, R.id.text_extend_6_title};
        ImageView[] image_extend = new ImageView[EXTEND_ITEM];
        int[] image_extend_id = {R.id.image_extend_1, R.id.image_extend_2, R.id.image_extend_3, R.id.image_extend_4, R.id.image_extend_5, R.id.image_extend_6};
        RelativeLayout[] rl_extend = new RelativeLayout[EXTEND_ITEM];
        int[] rl_extend_id = {R.id.rl_extend_1, R.id.rl_extend_2, R.id.rl_extend_3, R.id.rl_extend_4, R.id.rl_extend_5, R.id.rl_extend_6};

        /**
         * Looks up every view once; the listeners read the position at tap time, so they stay
         * correct after the holder is recycled.
         */
        private ViewHolder(View view) {
            super(view);

            data_view = view.findViewById(R.id.data);
            sensor_data_extend = view.findViewById(R.id.sensor_data_extend);
            sensor_data1 = view.findViewById(R.id.sensor_data1);

            sensor_layout = view.findViewById(R.id.sensor_layout);
            loading_detail = view.findViewById(R.id.loading_detail);
            loading_simple = view.findViewById(R.id.loading_simple);
            loading_detail_icon = view.findViewById(R.id.loading_detail_icon);
            loading_simple_icon = view.findViewById(R.id.loading_simple_icon);
            loading_detail_text = view.findViewById(R.id.loading_detail_text);
            loading_simple_text = view.findViewById(R.id.loading_simple_text);
            loading_detail_pb = view.findViewById(R.id.loading_detail_pb);
            loading_simple_pb = view.findViewById(R.id.loading_simple_pb);

            rl_list_sensor_data1 = view.findViewById(R.id.rl_list_sensor_data1);
            rl_icons = view.findViewById(R.id.icon_layout);

            deviceName = view.findViewById(R.id.device_name);

            ble_icon = view.findViewById(R.id.ble);
            ble_rssi = view.findViewById(R.id.ble_rssi);

            image_aqi = view.findViewById(R.id.image_aqi);

            text_temp = view.findViewById(R.id.text_temp);
            text_temp_list = view.findViewById(R.id.text_temp_list);
            text_humidity = view.findViewById(R.id.text_humidity);
            text_humidity_list = view.findViewById(R.id.text_humidity_list);
            text_co2 = view.findViewById(R.id.text_co2);
            text_co2_unit =  view.findViewById(R.id.text_co2_unit);
            ((View) text_co2.getParent()).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    // Runs when the CO2 value's parent is laid out again.
                    synchronized (this) {
                        int width = view.getWidth();
                        // Refits only if the parent has a width and its width differs from the
                        // previous layout, so a move without a resize costs nothing.
                        if (width != 0 && width != or - ol) {
                            updateCo2Layout();
                            // A new layout pass is needed so that the width just set on the value
                            // takes effect.
                            view.requestLayout();
                        }
                    }
                }
            });
            text_pm2_5 = view.findViewById(R.id.text_pm2_5);
            text_pm2_5_unit =  view.findViewById(R.id.text_pm2_5_unit);
            // Runs after every layout pass of the row's tree; re-fits each value whose text or width changed.
            ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // These are cheap when nothing changed: each returns early on a zero
                            // width or on the same text and width as the last fit.
                            updatePm2p5Layout();
                            updateCo2Layout();
                        }
                    });
            // For example, at density 2.0 these are 30px and 48px.
            minTextSize = (int) convertDpToPixel(15);
            maxTextSize = (int) convertDpToPixel(24);
            text_pm10 = view.findViewById(R.id.text_pm10);
            wifi_icon =  view.findViewById(R.id.wifi_icon);
            // Each tap target below reports the row's current device with its own click type.
            wifi_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // The position is read at click time because a recycled holder may now
                        // show a different device. A row being removed, or not laid out since the
                        // list changed, has none, and its tap is dropped.
                        int idx = getAdapterPosition();
                        if (idx != RecyclerView.NO_POSITION)
                            mOnItemClickListener.onItemClick(mDevices.get(idx), itemClickType.WIFI);
                    }
                }
            });

            bind_icon = view.findViewById(R.id.bond_icon);
            // The icon is made clickable explicitly, so taps on it reach the listener below.
            bind_icon.setClickable(true);
            bind_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mOnItemClickListener != null) {
                        int idx = getAdapterPosition();
                        if (idx != RecyclerView.NO_POSITION)
                            mOnItemClickListener.onItemClick(mDevices.get(idx), itemClickType.BIND);
                    }
                }
            });
            erv_icon = view.findViewById(R.id.erv_icon);
            erv_error_icon = view.findViewById(R.id.erv_error_icon);
            erv_btn = view.findViewById(R.id.erv_btn);
            // The ERV tap target is this button, not the ERV icon.
            erv_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mOnItemClickListener != null) {
                        int idx = getAdapterPosition();
                        if (idx != RecyclerView.NO_POSITION)
                            mOnItemClickListener.onItemClick(mDevices.get(idx), itemClickType.ERV);
                    }
                }
            });

            rename_icon = view.findViewById(R.id.rename);
            rename_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        int idx = getAdapterPosition();
                        if (idx != RecyclerView.NO_POSITION)
                            mOnItemClickListener.onItemClick(mDevices.get(idx), itemClickType.RENAME);
                    }
                }
            });

            // Each loop fills one view array from its id array, slot by slot.
            for (int i = 0; i < EXTEND_ITEM; i++) {
                text_extend[i] = view.findViewById(text_extend_id[i]);
            }

            for (int i = 0; i < EXTEND_ITEM; i++) {
                text_extend_title[i] = view.findViewById(text_extend_title_id[i]);
            }

            for (int i = 0; i < EXTEND_ITEM; i++) {
                image_extend[i] = view.findViewById(image_extend_id[i]);
            }

            for (int i = 0; i < EXTEND_ITEM; i++) {
                rl_extend[i] = view.findViewById(rl_extend_id[i]);
            }

            // A tap anywhere else on the row reports SENSOR.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        int idx = getAdapterPosition();
                        if (idx != RecyclerView.NO_POSITION)
                            mOnItemClickListener.onItemClick(mDevices.get(idx), itemClickType.SENSOR);
                    }
                }
            });
        }

        /**
         * Multiplies by the screen density; without display metrics the dp value is returned
         * unchanged.
         */
        private float convertDpToPixel(float dp) {
            Resources res = mContext.getResources();
            DisplayMetrics mMetrics = res.getDisplayMetrics();
            if (mMetrics == null)
                return dp;
            return (dp * (mMetrics.density));
        }

        /**
         * Gives the CO2 value the width it needs at the largest text size, capped by the space the
         * unit label leaves in the parent, then lets autosize shrink the text inside that box.
         */
        private void updateCo2Layout() {
            int p_width = ((View) text_co2.getParent()).getWidth();
            // Before the first layout the parent has no width, so a measure pass is tried.
            if (p_width == 0) {
                ((View) text_co2.getParent()).measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));

                p_width = ((View) text_co2.getParent()).getMeasuredWidth();
            }

            Log.d(TAG, "co2 parent width=" + p_width);

            // Returning before the key is stored means a later call tries the fit again.
            if (p_width == 0)
                return;
            // The key joins the text and the width; for example, "850@300". An identical key means
            // this exact fit is already done.
            String fitted = text_co2.getText() + "@" + p_width;
            if (fitted.equals(co2Fitted))
                return;
            co2Fitted = fitted;

            // The value is reset to the largest size and autosizing is turned off on both texts,
            // so the measurements below use fixed sizes.
            text_co2.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);

            text_co2.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            text_co2_unit.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            // The unit's drawn width and its start margin are taken off the parent width. For
            // example, 300 - 80 - 10 leaves 210.
            int text_co2_unit_width = (int) text_co2_unit.getPaint().measureText(text_co2_unit.getText().toString());
            p_width -= text_co2_unit_width;
            p_width -= ((LinearLayout.LayoutParams) text_co2_unit.getLayoutParams()).getMarginStart();

            paint.setTextSize(maxTextSize);
            float width = paint.measureText(text_co2.getText().toString());

            Log.d(TAG, "co2 new measureWidth=" + p_width + " width=" + width);

            // For example, with 210px free, a value measuring 120 gets 120, and one measuring 260
            // gets 210.
            int min_width= Math.min((int) width, p_width);
            text_co2.setWidth(min_width);
            text_co2.setLayoutParams(new LinearLayout.LayoutParams(min_width, LinearLayout.LayoutParams.MATCH_PARENT));

            // Turning uniform autosize back on lets the text shrink when the box is narrower than
            // the text at the largest size.
            text_co2.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }

        /**
         * The same fitting steps as the CO2 method, applied to the PM2.5 value and its unit, with
         * its own key.
         */
        private void updatePm2p5Layout() {
            int p_width = ((View) text_pm2_5.getParent()).getWidth();
            if (p_width == 0) {
                ((View) text_pm2_5.getParent()).measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));

                p_width = ((View) text_pm2_5.getParent()).getMeasuredWidth();
            }

            Log.d(TAG, "pm2p5 parent width=" + p_width);

            if (p_width == 0)
                return;
            String fitted = text_pm2_5.getText() + "@" + p_width;
            if (fitted.equals(pm2p5Fitted))
                return;
            pm2p5Fitted = fitted;

            text_pm2_5.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);

            text_pm2_5.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            text_pm2_5_unit.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            int text_pm2_5_unit_width = (int) text_pm2_5_unit.getPaint().measureText(text_pm2_5_unit.getText().toString());
            p_width -= text_pm2_5_unit_width;
            p_width -= ((LinearLayout.LayoutParams) text_pm2_5_unit.getLayoutParams()).getMarginStart();

            paint.setTextSize(maxTextSize);
            float width = paint.measureText(text_pm2_5.getText().toString());
            Log.d(TAG, "pm2p5 new measureWidth=" + p_width + " width=" + width);

            int min_width= Math.min((int) width, p_width);
            text_pm2_5.setWidth(min_width);
            text_pm2_5.setLayoutParams(new LinearLayout.LayoutParams(min_width, LinearLayout.LayoutParams.MATCH_PARENT));

            text_pm2_5.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }

        /**
         * Locked on the holder, so the text, the colour and the refit happen together.
         */
        public void setCo2(int value, boolean isAvailable) {
            synchronized (this) {
                if (isAvailable) {
                    text_co2.setText(String.format("%d", value));
                    // The colour is the first level whose threshold the value does not exceed; a
                    // value above thresholds 0 to 2 gets level 3. Only the first three thresholds
                    // are read.
                    for (int i = 0; i <= 3; i++) {
                        if ((i == 3) || (value <= BleDevice.CO2_THRESHOLD[i])) {
                            text_co2.setTextColor(DeviceAdapter.LEVEL_COLOR[i]);
                            break;
                        }
                    }
                } else {
                    // An unavailable reading shows dashes in the level-0 colour.
                    text_co2.setText("--");
                    text_co2.setTextColor(DeviceAdapter.LEVEL_COLOR[0]);
                }
                // The text has just changed, so the fitted width is recomputed; the stored key
                // stops a repeat when the text and width are unchanged.
                updateCo2Layout();
            }
        }

        /**
         * Uses the same level rule as setCo2, with the PM2.5 thresholds and the PM2.5 views.
         */
        public void setPm2_5(int value, boolean isAvailable) {
            synchronized (this) {
                if (isAvailable) {
                    text_pm2_5.setText(String.format("%d", value));
                    for (int i = 0; i <= 3; i++) {
                        if ((i == 3) || (value <= BleDevice.PM2_5_THRESHOLD[i])) {
                            text_pm2_5.setTextColor(DeviceAdapter.LEVEL_COLOR[i]);
                            break;
                        }
                    }
                } else {
                    text_pm2_5.setText("--");
                    text_pm2_5.setTextColor(DeviceAdapter.LEVEL_COLOR[0]);
                }
                updatePm2p5Layout();
            }
        }
    }

}
