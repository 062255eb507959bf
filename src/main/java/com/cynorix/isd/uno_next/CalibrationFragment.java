/*
 * Engineering screen for calibrating a device's CO2 and temperature readings, built on
 * EngSettingBaseFragment with CalibrationItem payloads. Each button opens a numeric input dialog,
 * range-checks the value, fills a CalibrationItem with reqType 1 (CO2 ppm) or 2 (temperature), and
 * passes it to sendSetting; the reset button sends reqType 4. Device reports arriving through
 * updateStatusAndRequest store the raw temperature and delta, which drive both the displayed
 * reading and the temperature range suggested in the dialog. Temperatures travel as hundredths of
 * a degree Celsius plus 4500, and a spinner switches the display between °C and °F, starting from
 * a value in default SharedPreferences.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynorix.isd.uno_next.adapter.CalibrationItem;
import com.cynorix.isd.uno_next.adapter.DeviceSpinnerAdapter;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CalibrationFragment extends EngSettingBaseFragment<CalibrationItem> {
    public static final String TAG = CalibrationFragment.class.getName();


    /**
     * These values match the spinner positions (Celsius is added first, Fahrenheit second) and the
     * stored preference value.
     */
    private static final int UNIT_IN_C = 0;
    private static final int UNIT_IN_F = 1;
    private static final int UNIT_SIZE = 2;

    //view object
    private Button Co2_CalBtn, Temp_CalBtn, Temp_ResetBtn;
    private Spinner Temp_Unit_Spinner;
    private TextView Co2_Value, Temp_Value;

    //data object
    private EditText mCalibrationInput;
    /**
     * Chooses both the unit the reading is shown in and how typed temperatures are converted back
     * to Celsius.
     */
    private boolean mUnitInF = false;

    /**
     * Both are -1 until the first device report. Until then the temperature dialog offers the full
     * 0..50 °C range, and the reading shows (−1−4500)/100 = −45.01 °C.
     */
    int mTempDelta=-1, mTemp=-1;

    public CalibrationFragment() {
        super();
    }

    public CalibrationFragment(Activity activity, int res_id) {
        super(activity, res_id);
    }

    /**
     * The most recent input dialog, kept so hideInputDialog can close it when the connection
     * status drops.
     */
    AlertDialog mAlertDialog = null;

    /**
     * The reference is cleared only when the dialog is still showing; a dialog that was already
     * closed stays referenced.
     */
    private synchronized void hideInputDialog() {
        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        }
    }

    /**
     * A fresh EditText goes into mCalibrationInput so the OK listener can read it. The CO2 button
     * uses this dialog too.
     */
    private synchronized void showTempInputDialog(String title, String msg, int input_type, String ok_string, DialogInterface.OnClickListener ok_listener) {
        mCalibrationInput = new EditText(mActivity);
        mCalibrationInput.setInputType(input_type);
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(msg)
                .setView(mCalibrationInput)
                .setPositiveButton(ok_string, ok_listener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dialog.show();

        mAlertDialog = dialog;
    }

    @Override
    public void onDestroyView() {
        // Clears the spinner's selection listener before the base class tears down the views.
        Temp_Unit_Spinner.setOnItemSelectedListener(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // With no view from the base class no widget exists to wire, so nothing else is set up.
        if (view == null) {
            return null;
        }

        Co2_CalBtn = view.findViewById(R.id.co2_calibrate);
        Co2_CalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepted CO2 range in ppm. It is shown in the dialog message and checked again
                // after parsing.
                int min = 400, max = 2000;
                String range_string;

                String title = getString(R.string.eng_co2_calibration);
                String range = getString(R.string.eng_range);

                range_string = String.format(" %d ~ ", min) + String.format("%d", max) + " ppm";
                showTempInputDialog(title, range + range_string, InputType.TYPE_CLASS_NUMBER, getString(R.string.eng_calibration), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mCalibrationInput != null) {
                            String s = mCalibrationInput.getText().toString();
                            try {
                                // Empty text, non-digits or values beyond the short range (±32767)
                                // throw NumberFormatException and show the wrong-value toast
                                // instead.
                                short value = Short.parseShort(s);
                                CalibrationItem item = new CalibrationItem();
                                item.reqType = 1;
                                item.co2 = value;
                                if (item.co2 < 400 || item.co2 > 2000) {
                                    Toast.makeText(mActivity, R.string.eng_input_out_of_range, Toast.LENGTH_LONG).show();
                                } else
                                    sendSetting(item);
                            } catch (NumberFormatException e) {
                                Toast.makeText(mActivity, R.string.eng_input_wrong_value, Toast.LENGTH_LONG).show();
                            }
                        }
                        // Cleared on OK whether or not the value was sent. Cancel has no listener,
                        // so the reference stays until the next dialog replaces it.
                        mCalibrationInput = null;
                    }
                });
            }
        });

        Temp_CalBtn = view.findViewById(R.id.temp_calibrate);
        Temp_CalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Locking the fragment reads mTemp, mTempDelta and mUnitInF together, consistent
                // with updateStatusAndRequest, which writes them under the same lock.
                synchronized (CalibrationFragment.this) {
                    float min = 0, max = 50;
                    String unit = " \u00b0C";
                    if(mTempDelta>=0) {
                        // Example: mTemp=7000 and delta=300 give max=(7000−4500+300)/100=28.0 and
                        // min=19.0 °C, each clamped to 0..50.
                        max = (mTemp - 4500 + mTempDelta) / 100.0f;
                        min = max - 9;
                        if(max>50.0f)
                            max=50.0f;
                        if(min<0.0f)
                            min=0.0f;
                    }
                    if (mUnitInF) {
                        // The same example shown in °F becomes 66.20 ~ 82.40.
                        max = max * 1.8f + 32;
                        min = min * 1.8f + 32;
                        unit = " \u00b0F";
                    }
                    String title = getString(R.string.eng_temp_calibration);
                    String range = getString(R.string.eng_range);

                    // The range shown is only a hint. The OK handler accepts anything within 0..50
                    // °C, not just this narrower window.
                    String range_string = String.format(" %1$.2f ~ ", min) + String.format("%1$.2f", max) + unit;

                    showTempInputDialog(title, range + range_string, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, getString(R.string.eng_calibration), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (mCalibrationInput != null) {
                                String s = mCalibrationInput.getText().toString();
                                try {
                                    float value = Float.parseFloat(s);
                                    CalibrationItem item = new CalibrationItem();
                                    item.reqType = 2;
                                    if (mUnitInF) {
                                        // Example: 77 °F becomes (77−32)/1.8 = 25 °C.
                                        value = (value - 32) / 1.8f;
                                    }
                                    // 25 °C gives raw 25×100+4500 = 7000; the int cast truncates
                                    // toward zero.
                                    int raw = (int) (value * 100.0f + 4500); //0.01 celsius
                                    item.temp = (short) raw;
                                    // Raw 4500..9500 is 0..50 °C, whichever unit the user typed
                                    // in. It is checked before the short cast can wrap it.
                                    if (raw < 4500 || raw > 9500) {
                                        Toast.makeText(mActivity, R.string.eng_input_out_of_range, Toast.LENGTH_LONG).show();
                                    } else
                                        sendSetting(item);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(mActivity, R.string.eng_input_wrong_value, Toast.LENGTH_LONG).show();
                                }
                            }
                            mCalibrationInput = null;
                        }
                    });
                }
            }
        });

        Temp_ResetBtn = view.findViewById(R.id.temp_reset);
        Temp_ResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalibrationItem item = new CalibrationItem();
                // Only reqType is set here; the remaining CalibrationItem fields keep their
                // defaults.
                item.reqType = 4;
                sendSetting(item);
            }
        });

        Co2_Value = view.findViewById(R.id.co2_value);
        Temp_Value = view.findViewById(R.id.temp_value);

        Temp_Unit_Spinner = view.findViewById(R.id.temp_degree_unit);
        ArrayList<String> temp_unit_list = new ArrayList<String>();
        temp_unit_list.add(getString(R.string.eng_celsius));
        temp_unit_list.add(getString(R.string.eng_fahrenheit));

        // An item click changes the unit only if it differs, redraws the value, refreshes the
        // spinner, and closes the dropdown.
        Temp_Unit_Spinner.setAdapter(new DeviceSpinnerAdapter(mActivity, temp_unit_list, null, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                synchronized (CalibrationFragment.this) {
                    if (i == UNIT_IN_F) {
                        if (mUnitInF == false) {
                            mUnitInF = true;
                            updateTempUnit();
                        }
                    } else {
                        if (mUnitInF) {
                            mUnitInF = false;
                            updateTempUnit();
                        }
                    }
                    ((DeviceSpinnerAdapter) Temp_Unit_Spinner.getAdapter()).notifyDataSetChanged();
                    hideSpinnerDropDown(Temp_Unit_Spinner);
                }
            }
        }) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView v = (TextView) mActivity.getLayoutInflater().inflate(R.layout.text_view_spinner, parent, false);
                if (mUnitInF) {
                    v.setText(getItem(UNIT_IN_F));
                } else {
                    v.setText(getItem(UNIT_IN_C));
                }
                return v;
            }

        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // Default -1; any stored value other than UNIT_IN_F means Celsius. This fragment reads the
        // key but never writes it.
        int flag = prefs.getInt("UNOnext_temp_unit", -1);
        if (flag == UNIT_IN_F) {
            mUnitInF = true;
            Temp_Unit_Spinner.setSelection(UNIT_IN_F);
            ((DeviceSpinnerAdapter) Temp_Unit_Spinner.getAdapter()).notifyDataSetChanged();
            updateTempUnit();
        } else {
            mUnitInF = false;
            Temp_Unit_Spinner.setSelection(UNIT_IN_C);
            ((DeviceSpinnerAdapter) Temp_Unit_Spinner.getAdapter()).notifyDataSetChanged();
            updateTempUnit();
        }

        return view;
    }

    @Override
    public synchronized void updateStatus(Status status, int result, CalibrationItem item) {
        // BLE_CONNECTING and NONE close any open input dialog. Every status, including these, then
        // goes to the base class.
        switch (status) {
            case BLE_CONNECTING:
            case NONE:
                hideInputDialog();
                break;
        }
        super.updateStatus(status, result, item);
    }

    @Override
    public void updateStatusAndRequest(CalibrationItem item, boolean success) {
        synchronized (this) {
            // A null item leaves the last reading and delta shown, but the base class is still
            // called.
            if(item!=null) {
                mTempDelta = item.delta_temp;
                mTemp = item.cur_temp;
                updateTempUnit();
                Co2_Value.setText(String.format("%d", item.cur_co2) + " ppm");
            }
        }
        super.updateStatusAndRequest(item,success);
    }

    public static void hideSpinnerDropDown(Spinner spinner) {
        try {
            // Spinner's own onDetachedFromWindow is reached through reflection to close the open
            // dropdown. Any failure only prints a stack trace.
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void updateTempUnit() {
        // Example: mTemp=7000 gives 25 °C, shown as "25 °C" or "77 °F". The "0.##" pattern shows
        // at most two decimals and drops trailing zeros.
        float temp = (mTemp - 4500)/100.0f;
        DecimalFormat df = new DecimalFormat("0.##");
        if(mUnitInF) {
            float temp_in_F = 1.8f * temp+32;
            Temp_Value.setText(df.format(temp_in_F) + " \u00b0F\ndelta=" + mTempDelta);
        }
        else
            Temp_Value.setText(df.format(temp) + " \u00b0C\ndelta=" + mTempDelta);

    }
}
