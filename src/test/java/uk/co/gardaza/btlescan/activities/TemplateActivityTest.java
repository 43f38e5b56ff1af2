/*
 * Drives the template screen end to end. A signed-in scan screen opens it from its options menu,
 * and a save with nothing filled in is refused with a toast. One operation is then built through
 * the operation, time and duration dialogs and saved. The AppState rule signs in, launches screens
 * and returns the next started activity. The dialog helper flushes the main looper before each
 * fragment lookup, because dialogs appear through posted transactions. The result is checked as
 * the strings stored under keys "Template" plus a program number.
 */
package uk.co.gardaza.btlescan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class TemplateActivityTest {
    @Rule
    public AppState app = new AppState();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper so pending show() transactions run first. Without this,
     * findFragmentByTag right after a click finds nothing and returns null.
     */
    private DialogFragment dialog(TemplateActivity screen, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void aTemplateBuiltInItsTabsIsSavedAndAnAllEmptyOneRefused() throws Exception {
        app.signIn(2);
        ScanActivity scan = app.launch(new Intent(context, ScanActivity.class));
        Menu menu = new PopupMenu(scan, scan.findViewById(R.id.myList)).getMenu();
        scan.onCreateOptionsMenu(menu);
        scan.onOptionsItemSelected(menu.findItem(R.id.menu_template));
        TemplateActivity templates = app.next(scan);

        // Saving before any operation exists must show msg_all_empty and leave the screen open,
        // which the next two asserts check.
        templates.findViewById(R.id.save_temp).performClick();
        assertEquals(templates.getString(R.string.msg_all_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(templates.isFinishing());

        // the first template: Mondays at 05:00 for 30 minutes
        View page = templates.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pagerTemplate + ":0").getView();
        // The page above is tab 0, fetched by the ViewPager adapter's fragment tag
        // "android:switcher:<pagerId>:<position>". The click switches on its Monday toggle.
        page.findViewById(R.id.firstMonToggleButton).performClick();
        GridView grid = page.findViewById(R.id.oplist);
        // Under Robolectric the grid has no laid-out children until populateItems, so
        // getChildAt(0) would otherwise be null.
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        View operation = dialog(templates, "programOperationDialog").getView();
        operation.findViewById(R.id.btn_starttime).performClick();
        TimePickerDialog time = (TimePickerDialog) dialog(templates, "picker");
        ((RadialPickerLayout) time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(new Timepoint(5, 0));
        // The time is set directly on the radial layout before OK, so it is 05:00 without any
        // touch on the dial.
        time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        operation.findViewById(R.id.btn_duration).performClick();
        View duration = dialog(templates, "numberDialog").getView();
        ((NumberPicker) duration.findViewById(R.id.minutPicker)).setValue(30);
        duration.findViewById(R.id.SetButton).performClick();
        operation.findViewById(R.id.ok_op_dialog).performClick();

        templates.findViewById(R.id.save_temp).performClick();
        // A successful save shows msg_my_programs_saved and finishes the screen.
        assertEquals(templates.getString(R.string.msg_my_programs_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(templates.isFinishing());
        // In Template0, byte 6 is 2 from the Monday toggle, bytes 9 and 10 are 0 and 5 (minutes,
        // hours: 05:00), and byte 13 is the 30-minute duration. Template5 is the same tab's empty
        // program, with -6 instead of -7 in byte 15. Nothing is stored under Template4.
        assertEquals("-121, 0, -1, -1, -1, -1, 2, -1, -1, 0, 5, -1, -1, 30, 0, -7, -1, -1, -1, -1",
                SharedPreferencesManager.getStringByKey(context, "Template0"));
        assertEquals("-121, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -6, -1, -1, -1, -1",
                SharedPreferencesManager.getStringByKey(context, "Template5"));
        assertEquals("", SharedPreferencesManager.getStringByKey(context, "Template4"));
    }
}
