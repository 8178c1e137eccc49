/*
 * Holds one chart point: a label and value fixed at construction, plus pixel coordinates that
 * start at zero and are set later through chainable setters.
 */
package com.lannozo.superapp4doctor.chart.model;

public class ChartEntry {
    private static final String TAG = ChartEntry.class.getSimpleName();

    /**
     * Pixel coordinates of the point; ChartView.calcXY assigns them from the value when data is
     * added.
     */
    private float mX;
    private float mY;
    private float mValue;
    private final String mLabel;

    public ChartEntry(String label, float value) {
        mLabel = label;
        mValue = value;
    }

    public ChartEntry setX(float x) {
        mX = x;
        return this;
    }

    public float getX() {
        return mX;
    }

    public ChartEntry setY(float y) {
        mY = y;
        return this;
    }

    public float getY() {
        return mY;
    }

    public float getValue() {
        return mValue;
    }

    public String getLabel() {
        return mLabel;
    }
}
