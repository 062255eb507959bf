// Stand-in for MPAndroidChart 3.x, which no registry here serves: only what the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.utils.MPPointF;

/**
 * What a chart draws at its highlighted entry.
 */
public interface IMarker {
    /**
     * Offset of the marker's top left corner from the highlighted point.
     */
    MPPointF getOffset();

    void draw(Canvas canvas, float posX, float posY);
}
