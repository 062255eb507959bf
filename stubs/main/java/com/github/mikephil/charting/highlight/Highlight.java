// Stand-in for MPAndroidChart 3.x, which no registry here serves: only what the app calls.
package com.github.mikephil.charting.highlight;

/**
 * The highlighted entry's position in data values.
 */
public class Highlight {
    private final float mX;
    private final float mY;

    public Highlight(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
