/*
 * Feeds CustomRangeInputFilter edits the way Android does, with the typed text replacing a range
 * of the current text. By the InputFilter contract, null keeps the edit and an empty string
 * discards the typed text.
 */
package uk.co.gardaza.btlescan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomRangeInputFilterTest {
    /** What the filter makes of typing `typed` over dest's characters start..end. */
    private static CharSequence type(CustomRangeInputFilter filter, String dest, int start, int end, String typed) {
        return filter.filter(typed, 0, typed.length(), new SpannableString(dest), start, end);
    }

    @Test
    public void keepsAnEditOnlyWhenTheWholeTextIsANumberWithinTheBoundsInEitherOrder() {
        CustomRangeInputFilter filter = new CustomRangeInputFilter(0, 100);
        // Appending 0 to 10 gives 100, which is the bound itself, so it is kept; inserting 5 gives
        // 150, which is refused.
        assertNull(type(filter, "10", 2, 2, "0"));
        assertEquals("", type(filter, "10", 1, 1, "5"));
        // Deleting the 5 of 150 leaves 10, and emptying the field is allowed.
        assertNull(type(filter, "150", 1, 2, ""));
        assertNull(type(filter, "5", 0, 1, ""));
        assertEquals("", type(filter, "", 0, 0, "-"));

        // With the high bound given first the range is still 10 to 100: 10 is kept and 101 is
        // refused.
        CustomRangeInputFilter reversed = new CustomRangeInputFilter(100, 10);
        assertNull(type(reversed, "1", 1, 1, "0"));
        assertEquals("", type(reversed, "1", 1, 1, "01"));
        assertEquals("", type(reversed, "", 0, 0, "0"));
    }

    @Test
    public void keepsAStartThatMoreDigitsCanStillBringIntoTheRange() {
        assertNull(type(new CustomRangeInputFilter(0, 100), "", 0, 0, "."));
        assertNull(type(new CustomRangeInputFilter(-10, 10), "", 0, 0, "-"));
        assertNull(type(new CustomRangeInputFilter(100, 10), "", 0, 0, "9"));
        // 15 can still grow into the range 150 to 300, but 2 can only grow to 20 or more, which is
        // past 12.
        assertNull(type(new CustomRangeInputFilter(150, 300), "1", 1, 1, "5"));
        assertEquals("", type(new CustomRangeInputFilter(10, 12), "", 0, 0, "2"));
        assertEquals("", type(new CustomRangeInputFilter(1, 100), "", 0, 0, "."));
    }
}
