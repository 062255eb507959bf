// Stand-in for MPAndroidChart 3.x, which no registry here serves: only what the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries drawn as one line, in list order. The label is not drawn.
 */
public class LineDataSet {
    private final List<Entry> mValues;
    private int mColor = Color.BLACK;

    public LineDataSet(List<Entry> yVals, String label) {
        mValues = (yVals == null) ? new ArrayList<Entry>() : yVals;
    }

    public List<Entry> getValues() {
        return mValues;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }
}
