// Stand-in for MPAndroidChart 3.x, which no registry here serves: only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * Draws each data set as a polyline scaled to the view, and the marker at the entry whose x is
 * nearest to the last touch. No axes, legend or labels.
 */
public class LineChart extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mPadding = Utils.convertDpToPixel(16);
    private LineData mData;
    private IMarker mMarker;
    private OnChartValueSelectedListener mListener;
    private Entry mHighlighted;
    private float mMinX, mMaxX, mMinY, mMaxY;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * New data drops the highlight. The caller invalidates.
     */
    public void setData(LineData data) {
        mData = data;
        mHighlighted = null;
    }

    public LineData getData() {
        return mData;
    }

    public IMarker getMarker() {
        return mMarker;
    }

    public void clear() {
        mData = null;
        mHighlighted = null;
        invalidate();
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Highlights already on ACTION_DOWN and ACTION_MOVE, unlike MPAndroidChart, which
        // highlights on a completed tap or a drag and clears the highlight when the same entry is
        // tapped again. Here a repeated touch keeps it and does not call the listener again.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return super.onTouchEvent(event);
        }
        Entry entry = findEntry(event.getX());
        if (entry == null) {
            if (mHighlighted != null && mListener != null) {
                mListener.onNothingSelected();
            }
        } else if (entry != mHighlighted && mListener != null) {
            mListener.onValueSelected(entry, new Highlight(entry.getX(), entry.getY()));
        }
        mHighlighted = entry;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn, where MPAndroidChart paints its no-data text.
        if (!computeBounds()) {
            return;
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Utils.convertDpToPixel(2));
        for (LineDataSet set : mData.getDataSets()) {
            List<Entry> values = set.getValues();
            Path path = new Path();
            for (int i = 0; i < values.size(); i++) {
                Entry e = values.get(i);
                if (i == 0) {
                    path.moveTo(toPixelX(e.getX()), toPixelY(e.getY()));
                } else {
                    path.lineTo(toPixelX(e.getX()), toPixelY(e.getY()));
                }
            }
            mPaint.setColor(set.getColor());
            canvas.drawPath(path, mPaint);
        }
        if (mHighlighted != null && mMarker != null) {
            // Unlike MPAndroidChart, which calls the marker's refreshContent with the entry before
            // drawing it, this draws the marker as it stands.
            mMarker.draw(canvas, toPixelX(mHighlighted.getX()), toPixelY(mHighlighted.getY()));
        }
    }

    /**
     * Returns null when there is no entry at all.
     */
    private Entry findEntry(float touchX) {
        if (!computeBounds()) {
            return null;
        }
        Entry nearest = null;
        float distance = Float.MAX_VALUE;
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry e : set.getValues()) {
                float d = Math.abs(toPixelX(e.getX()) - touchX);
                if (d < distance) {
                    distance = d;
                    nearest = e;
                }
            }
        }
        return nearest;
    }

    /**
     * Fills the value ranges from all entries. Returns false when there is nothing to draw.
     */
    private boolean computeBounds() {
        boolean found = false;
        if (mData == null) {
            return false;
        }
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry e : set.getValues()) {
                if (!found) {
                    mMinX = mMaxX = e.getX();
                    mMinY = mMaxY = e.getY();
                    found = true;
                }
                mMinX = Math.min(mMinX, e.getX());
                mMaxX = Math.max(mMaxX, e.getX());
                mMinY = Math.min(mMinY, e.getY());
                mMaxY = Math.max(mMaxY, e.getY());
            }
        }
        return found;
    }

    /**
     * A range of zero puts the points in the middle.
     */
    private float toPixelX(float x) {
        float width = getWidth() - 2 * mPadding;
        float span = mMaxX - mMinX;
        return mPadding + (span == 0 ? width / 2 : (x - mMinX) / span * width);
    }

    private float toPixelY(float y) {
        float height = getHeight() - 2 * mPadding;
        float span = mMaxY - mMinY;
        return getHeight() - mPadding - (span == 0 ? height / 2 : (y - mMinY) / span * height);
    }
}
