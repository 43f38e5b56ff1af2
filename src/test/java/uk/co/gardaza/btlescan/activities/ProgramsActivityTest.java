/*
 * Drives the programs screen against a simulated meter that holds program frames by index in
 * meter.programs. Programs are edited through the screen's grid of operation rows, its dialog
 * fragments and its date, cycle and template controls. Sending writes program frames to the meter,
 * after which the screen restarts itself, seen as a newly started activity. The helpers read the
 * grid back as start|duration|quantity strings, find dialog fragments by tag after idling the main
 * looper, and pick dates through the platform date dialog. One test runs the screen alone, with no
 * meter, across a recreate.
 */
package uk.co.gardaza.btlescan.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.AppState.waitFor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.host.Meter;

@RunWith(RobolectricTestRunner.class)
public class ProgramsActivityTest {
    @Rule
    public AppState app = new AppState();
    private final Context context = RuntimeEnvironment.getApplication();
    private Meter meter;

    /**
     * The programs screen as the app opens it: my meter, holding program 0 (Monday to Friday at
     * 06:30, 300 litres), tapped on the scan screen after a login with program rights, then the
     * device screen's programs button.
     */
    private ProgramsActivity programsScreen() throws Exception {
        meter = new Meter("C4:4F:33:00:00:03", "NBLEW");
        meter.id = 7654321;
        meter.units = 0x11;
        meter.factor = 5;
        meter.password = 1234;
        // Program 0 as the meter stores it: per the comment above, 30, 6 is the 06:30 start and
        // 0x2C, 1 is 300 litres low byte first, which the screen shows as 0.3.
        meter.programs.put(0, new byte[]{7, 0, 3, 1, 10, 31, 0x3E, -1, -1, 30, 6, 0x2C, 1, -1, -1, 1, -1, -1, -1, -1});
        meter.advertise();
        DeviceControlActivity device = app.openMyMeter(meter, 2);

        device.findViewById(R.id.programs_layout).performClick();
        return app.next(device);
    }

    /** The first program's page. */
    private static View page(ProgramsActivity programs) {
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, so position
        // 0 is the first program.
        return programs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0").getView();
    }

    /** Each operation row as start|duration|quantity. */
    private static List<String> rows(View page) {
        GridView grid = page.findViewById(R.id.oplist);
        // The looper is idled and the grid's items are populated so child views exist before they
        // are read; an empty row reads as ||.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(grid).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            rows.add(text(grid.getChildAt(i), R.id.tvStart) + "|" + text(grid.getChildAt(i), R.id.tvDuration)
                    + "|" + text(grid.getChildAt(i), R.id.tvQuantity));
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T dialog(Activity screen, String tag) {
        // Idling first lets a pending fragment transaction commit so the tag lookup finds the
        // dialog; the cast to the caller's type is unchecked.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) screen.getFragmentManager().findFragmentByTag(tag);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first: the view itself, then each child in order; the first match
        // wins and null means none was found.
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void pickDate(View page, int button, int month, int day) {
        page.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 3 is April and 8 is September.
        picker.updateDate(2026, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMetersProgramIsShownEditedSentToTheMeterAndItsStatusShown() throws Exception {
        ProgramsActivity programs = programsScreen();
        View page = page(programs);
        // The stored 300 litres appears as 0.3 beside the 6:30 start, and this row shows no
        // duration.
        assertEquals(Arrays.asList("6:30 AM||0.3", "||", "||"), rows(page));

        // a new operation in the first empty row, from the time, duration and quantity dialogs
        GridView grid = page.findViewById(R.id.oplist);
        // Clicking the first empty row, position 1, opens the operation dialog for a new
        // operation.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        View operation = dialog(programs, "programOperationDialog").getView();
        assertEquals(" m3", text(operation, R.id.units_op_dialog));
        operation.findViewById(R.id.btn_starttime).performClick();
        TimePickerDialog time = dialog(programs, "picker");
        ((RadialPickerLayout) time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(new Timepoint(7, 15));
        time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        operation.findViewById(R.id.btn_duration).performClick();
        View duration = dialog(programs, "numberDialog").getView();
        ((NumberPicker) duration.findViewById(R.id.minutPicker)).setValue(45);
        duration.findViewById(R.id.SetButton).performClick();
        operation.findViewById(R.id.btn_quantity).performClick();
        View quantity = dialog(programs, "flowDialog").getView();
        ((EditText) quantity.findViewById(R.id.flow_number)).setText("1.5");
        quantity.findViewById(R.id.ok_flow).performClick();
        operation.findViewById(R.id.ok_op_dialog).performClick();
        // The new row shows 7:15 AM, 45 minutes as 00:45 and the quantity 1.5.
        assertEquals(Arrays.asList("6:30 AM||0.3", "7:15 AM|00:45|1.5", "||"), rows(page));

        // the meter's operation deleted after its dialog
        grid.getChildAt(0).findViewById(R.id.btnDel).performClick();
        // Once the deletion is confirmed, the rows below move up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("7:15 AM|00:45|1.5", "||", "||"), rows(page));

        // every 3 days, from 15 April to 30 September
        page.findViewById(R.id.togg_Interval).performClick();
        page.findViewById(R.id.cycleLayout).performClick();
        AlertDialog cycle = (AlertDialog) ShadowDialog.getLatestDialog();
        find(cycle.getWindow().getDecorView(), NumberPicker.class).setValue(3);
        cycle.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cycle dialog's number picker set to 3 shows as an interval of 3.
        assertEquals("3", text(page, R.id.tvCycle));
        pickDate(page, R.id.start_season, 3, 15);
        pickDate(page, R.id.end_season, 8, 30);

        programs.findViewById(R.id.bSend).performClick();
        waitFor("the screen reopened once the meter took the programs", () -> shadowOf(programs).peekNextStartedActivity() != null);
        assertEquals(programs.getString(R.string.msg_pro_accepted), ShadowToast.getTextOfLatestToast());
        // In the sent frame, 15, 7 is 07:15; -36, 5 is 0x05DC = 1500, the 1.5 quantity; and 45, 0
        // is the 45 minutes, each low byte first. The 3 is the cycle.
        assertArrayEquals(new byte[]{-121, 0, 4, 15, 9, 30, 0, -1, 3, 15, 7, -36, 5, 45, 0, -7, -1, -1, -1, -1}, meter.programs.get(0));
        byte[] empty = {-121, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -6, -1, -1, -1, -1};
        // A program slot with nothing set, here slot 5, goes out as 0xFF fill after its index.
        assertArrayEquals(empty, meter.programs.get(5));
        ProgramsActivity again = app.next(programs);
        // The restarted screen reads the programs back and shows the one remaining operation.
        assertEquals(Arrays.asList("7:15 AM|00:45|1.5", "||", "||"), rows(page(again)));

        // the meter runs it, 40000 seconds left (a high byte above 127)
        meter.programs.put(0, new byte[]{7, 0, 4, 15, 9, 30, 0, -1, 3, 15, 7, -36, 5, 45, 0, 3, -1, -1, 0x40, -100});
        again.findViewById(R.id.bStatus).performClick();
        View status = dialog(again, "StatusDialog").getView();
        // Program index 0 is titled Program 1.
        assertEquals("Program 1", text(status, R.id.status_title));
        // 40000 seconds is 666 minutes 40 seconds, shown as 666:40.
        waitFor("the program's time left", () -> text(status, R.id.status_time).equals("666:40"));
        status.findViewById(R.id.ok_quantity_status).performClick();
        waitFor("the status dialog to close", () -> again.getFragmentManager().findFragmentByTag("StatusDialog") == null);
    }

    @Test
    public void theScreenComesBackAfterARotationAndSendsFromThePageItShows() {
        // Calling setup and then recreate brings the screen back as it would be after a rotation,
        // with no meter attached.
        ActivityController<ProgramsActivity> rotated = Robolectric.buildActivity(ProgramsActivity.class).setup().recreate();
        ProgramsActivity programs = rotated.get();
        assertEquals(Arrays.asList("||", "||", "||"), rows(page(programs)));
        programs.findViewById(R.id.bSend).performClick();
        // Sending with neither days nor an interval chosen is refused with a toast.
        assertEquals(programs.getString(R.string.msg_choose_day_or_interval), ShadowToast.getTextOfLatestToast());
        rotated.pause().stop().destroy();
    }

    @Test
    public void theMenuLoadsATemplateClearsTheProgramAndOpensTheTemplates() throws Exception {
        // program 0 of a saved template (TemplateActivity's form): every 2 days at 05:00 for 30 minutes
        SharedPreferencesManager.writeKeyValue(context, "Template0", "-121, 0, 1, 1, 12, 31, 0, -1, 2, 0, 5, -1, -1, 30, 0, -7, -1, -1, -1, -1");
        ProgramsActivity programs = programsScreen();
        View page = page(programs);
        Menu menu = new PopupMenu(programs, page).getMenu();
        programs.onCreateOptionsMenu(menu);

        programs.onOptionsItemSelected(menu.findItem(R.id.load_pro_menu));
        // The template's quantity bytes, -1, -1, leave the quantity column blank.
        assertEquals(Arrays.asList("5:00 AM|00:30|", "||", "||"), rows(page));
        assertEquals("2", text(page, R.id.tvCycle));

        programs.onOptionsItemSelected(menu.findItem(R.id.edit_pro_menu));
        // The edit item starts TemplateActivity.
        assertEquals(TemplateActivity.class.getName(), shadowOf(programs).getNextStartedActivity().getComponent().getClassName());

        programs.onOptionsItemSelected(menu.findItem(R.id.clear));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing sends program 0 back empty, and the screen restarts just as it does after a
        // send.
        waitFor("the screen reopened once the meter took the cleared programs", () -> shadowOf(programs).peekNextStartedActivity() != null);
        assertArrayEquals(new byte[]{-121, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -6, -1, -1, -1, -1}, meter.programs.get(0));
        assertEquals(Arrays.asList("||", "||", "||"), rows(page));
    }
}
