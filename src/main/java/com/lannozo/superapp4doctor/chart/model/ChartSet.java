/*
 * Keeps an ordered list of ChartEntry points built from parallel label and value arrays, plus a
 * sentinel value that marks missing points. ChartView reads entries by index and compares each
 * value with the sentinel to decide what to draw.
 */
package com.lannozo.superapp4doctor.chart.model;

import android.util.Log;

import java.util.ArrayList;

public class ChartSet {
    private static final String TAG = ChartSet.class.getSimpleName();

    private final ArrayList<ChartEntry> mEntries;

    private int[] mLineGradientColors;
    private float[] mLineGradientPositions;

    /**
     * Marks a missing point. ChartView draws no circle or segment for an entry whose value is
     * within 0.01 of this.
     */
    private float nonValue = -1f;

    public ChartSet(float nonValue) {
        this.nonValue = nonValue;

        mEntries = new ArrayList<>();
    }

    public void addData(String[] labels, float[] values) {
        // A size mismatch is only logged, not thrown. The shorter length is used, so labels
        // {a,b,c} with values {1,2} add two entries.
        if (labels.length != values.length) {
            Log.e(TAG, "Arrays size doesn't match.", new IllegalArgumentException());
        }

        int nEntries = Math.min(labels.length, values.length);

        // Entries are appended, never cleared, so a second call adds to the earlier points.
        for (int i = 0; i < nEntries; i++) {
            mEntries.add(new ChartEntry(labels[i], values[i]));
        }
    }

    public ChartEntry getEntry(int index) {
        return mEntries.get(index);
    }

    public void setNonValue(float nonValue) {
        this.nonValue = nonValue;
    }

    public float getNonValue() {
        return nonValue;
    }

    public int size() {
        return mEntries.size();
    }

    public ChartSet setLineGradientFill(int[] colors, float[] positions) {
        mLineGradientColors = colors;
        mLineGradientPositions = positions;
        return this;
    }
}
