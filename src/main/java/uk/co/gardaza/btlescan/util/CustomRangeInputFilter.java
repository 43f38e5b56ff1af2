/*
 * Keeps an edit only if the resulting text is empty, parses as a number inside the range, or is
 * a start that more digits can still bring into the range; returning null accepts the edit and
 * returning an empty string rejects it.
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
            // Accept an empty result, or a start such as "-", "." or "1" on the way to 15
            if(newVal.isEmpty() || canReachRange(newVal))
                return null;

            double input = Double.parseDouble(newVal);
            if (isInRange(minValue, maxValue, input))
                return null;
        } catch (NumberFormatException nfe) { nfe.printStackTrace();}
        return "";
    }

    /**
     * Whether digits typed after text can still give a value in the range. After a sign the
     * digits are checked against the range mirrored. A lone sign needs a value beyond zero, a
     * lone point one below 1, and a whole number grows at least tenfold with each digit, so "1"
     * can reach 10..15 but "2" can't.
     */
    private boolean canReachRange(String text) {
        boolean negative = text.startsWith("-");
        String digits = text.substring(negative ? 1 : 0);
        double low = negative ? -Math.max(minValue, maxValue) : Math.min(minValue, maxValue);
        double high = negative ? -Math.min(minValue, maxValue) : Math.max(minValue, maxValue);
        if (digits.isEmpty() || digits.equals("."))
            return digits.isEmpty() ? high > 0 : high >= 0 && low < 1;
        double whole = Double.parseDouble(digits);
        for (double from = whole * 10, to = (whole + 1) * 10; whole > 0 && !digits.contains(".") && from <= high; from *= 10, to *= 10)
            if (to > low)
                return true;
        return false;
    }

    // Check if value lies between minValue and maxValue, in either order
    private boolean isInRange(double minValue, double maxValue, double value) {
        // Both bounds are inclusive, and the two bounds may be given in either order.
        return maxValue > minValue ? value >= minValue && value <= maxValue
                : value >= maxValue && value <= minValue;
    }
}
