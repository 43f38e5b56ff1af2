// Stand-in for MPAndroidChart's XAxis (not served by any registry): only the members this app calls.
// Here the x axis always spans the chart's data: no fixed minimum or maximum can be set, so a reset leaves it so.
package com.github.mikephil.charting.components;

public class XAxis {
    public void resetAxisMaxValue() {
    }

    public void resetAxisMinValue() {
    }
}
