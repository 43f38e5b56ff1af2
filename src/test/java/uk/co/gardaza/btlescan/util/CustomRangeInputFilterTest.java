package uk.co.gardaza.btlescan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomRangeInputFilterTest {

    /** What the filter answers when `typed` replaces `field` from `from` to `to`: null keeps the edit. */
    private static CharSequence edit(CustomRangeInputFilter filter, String field, int from, int to, String typed) {
        return filter.filter(typed, 0, typed.length(), new SpannableString(field), from, to);
    }

    @Test
    public void anEditIsKeptOnlyWhenTheWholeNewValueLiesWithinTheBoundsGivenInEitherOrder() {
        CustomRangeInputFilter upTo255 = new CustomRangeInputFilter(0d, 255d);
        assertNull(edit(upTo255, "25", 2, 2, "5"));
        assertEquals("", edit(upTo255, "25", 2, 2, "6"));
        assertNull(edit(upTo255, "155", 0, 1, "2"));
        assertEquals("", edit(upTo255, "155", 1, 1, "9"));
        assertNull(edit(upTo255, "255", 0, 3, ""));
        assertEquals("", edit(upTo255, "", 0, 0, "-"));

        CustomRangeInputFilter reversed = new CustomRangeInputFilter(100d, 0.5d);
        assertNull(edit(reversed, "0.", 2, 2, "5"));
        assertEquals("", edit(reversed, "0.", 2, 2, "4"));
        assertNull(edit(reversed, "10", 2, 2, "0"));
        assertEquals("", edit(reversed, "10", 2, 2, "0.1"));
    }
}
