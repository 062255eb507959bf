package com.cynorix.isd.uno_next;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

/**
 * Custom implementation of the MarkerView.
 */
@SuppressLint("ViewConstructor")
public class LineChartMarkerView extends MarkerView implements IMarker {
    private static final String TAG = LineChartMarkerView.class.toString();

    private TextView sensorData;
    private TextView sensorUnit;
    private TextView ervInfo;
    private MPPointF mOffset;
    /**
     * Converted once when the view is built, then reused for every offset calculation.
     */
    private float offset_px = Utils.convertDpToPixel(10);


    public LineChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        sensorData = findViewById(R.id.sensor_data);
        sensorUnit = findViewById(R.id.sensor_unit);
        ervInfo    = findViewById(R.id.erv_info);
    }
    public void setSensorText(String text,int color){
        sensorData.setText(text);
        sensorData.setTextColor(color);
    }
    public void setSensorUnit(String text) {
        sensorUnit.setText(text);
    }
    /**
     * When bShow is false the ERV line is GONE and takes no space. Visibility is only changed when
     * it differs.
     */
    public void setErvStatus(boolean ervOn, boolean bShow) {
        if(bShow) {
            if(ervOn)
                ervInfo.setText(R.string.erv_on);
            else
                ervInfo.setText(R.string.erv_off);
            if(ervInfo.getVisibility() != View.VISIBLE)
                ervInfo.setVisibility(View.VISIBLE);
        } else {
            if(ervInfo.getVisibility() != View.GONE)
                ervInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public MPPointF getOffset() {
        // The same point object is reused to avoid an allocation on every draw. Every call uses
        // 10 dp for x. For example, at density 2 with a height of
        // 80 px, y = −80 + 20 = −60, so the marker sits above the point with its bottom 20 px
        // below it.
        if(mOffset == null) {
            // place the marker above the touched point
            mOffset = new MPPointF(offset_px,-getHeight()+offset_px);
        }else {
            mOffset.x = offset_px;
            mOffset.y = -getHeight()+offset_px;
        }
        return mOffset;
    }
}
