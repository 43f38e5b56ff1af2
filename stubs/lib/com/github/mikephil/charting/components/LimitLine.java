// Stand-in for MPAndroidChart's LimitLine (not served by any registry): only the members this app calls.
// A horizontal line drawn across the chart at a value of the left axis.
package com.github.mikephil.charting.components;

public class LimitLine {
    private final float limit;
    private float lineWidth = 2f;

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
