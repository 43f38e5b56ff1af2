/*
 * Keeps an edit only if the resulting text is empty or parses as a number inside the range;
 * returning null accepts the edit and returning an empty string rejects it.
 */
package uk.co.gardaza.btlescan.util;

import android.text.InputFilter;
import android.text.Spanned;

public class CustomRangeInputFilter implements InputFilter {
    private double minValue, maxValue;

    public CustomRangeInputFilter(double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Remove the string out of destination that is to be replaced
            String newVal = dest.toString().substring(0, dstart)
                    + dest.toString().substring(dend, dest.toString().length());
            // Add the new string in
            newVal = newVal.substring(0, dstart) + source.toString()
                    + newVal.substring(dstart, newVal.length());
            // Accept an empty result
            if(newVal.isEmpty())
                return null;

            double input = Double.parseDouble(newVal);
            if (isInRange(minValue, maxValue, input))
                return null;
        } catch (NumberFormatException nfe) { nfe.printStackTrace();}
        return "";
    }

    // Check if value lies between minValue and maxValue, in either order
    private boolean isInRange(double minValue, double maxValue, double value) {
        // Both bounds are inclusive, and the two bounds may be given in either order.
        return maxValue > minValue ? value >= minValue && value <= maxValue
                : value >= maxValue && value <= minValue;
    }
}
