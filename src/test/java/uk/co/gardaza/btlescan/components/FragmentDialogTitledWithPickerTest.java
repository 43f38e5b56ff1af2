/*
 * Checks that the side number picker of FragmentDialogTitledWithPicker centres on the current
 * value instead of starting at the typed number.
 */
package uk.co.gardaza.btlescan.components;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.gardaza.btlescan.R;

@RunWith(RobolectricTestRunner.class)
public class FragmentDialogTitledWithPickerTest {
    @Test
    public void theSidePickerStartsCentredOnTheTypedValue() {
        FragmentDialogTitledWithPicker field = new FragmentDialogTitledWithPicker(RuntimeEnvironment.getApplication());
        field.setParams(InputType.TYPE_CLASS_NUMBER, "Delay", "", text -> true, null);
        ((EditText) field.findViewById(R.id.edit_edit_tx)).setText("50");
        // With "50" typed and 20 passed, the picker gets 2 × 20 = 40 as its maximum and sits at
        // 20, the midpoint, not at 50.
        field.showSideNumberPicker(20);
        NumberPicker picker = field.findViewById(R.id.seek_bar_edit_tx);
        assertEquals(40, picker.getMaxValue());
        assertEquals(20, picker.getValue());
    }
}
