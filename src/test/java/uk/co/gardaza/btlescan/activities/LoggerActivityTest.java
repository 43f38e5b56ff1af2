/*
 * Opens the logger screen for a meter with ten daily log values, then checks the bar chart, the
 * date range chooser, the average and the CSV share. The helpers turn a count of days back into
 * the date text the screen shows and pick a date in a date dialog. They also flatten the chart
 * into label=value strings so whole charts can be compared. Bars are listed newest day first. The
 * chosen range, once shown, drives the chart, the average line, the average text and the shared
 * file alike.
 */
package uk.co.gardaza.btlescan.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.AppState.waitFor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.host.Meter;
import uk.co.gardaza.btlescan.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class LoggerActivityTest {
    @Rule
    public AppState app = new AppState();
    private final Context context = RuntimeEnvironment.getApplication();

    /** The date shown for the day this many days back, as the log's days are shown. */
    private static String day(int back) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -back);
        // The 'y' form of the date is the one the bar labels and CSV use; the end-date field uses
        // the form without it.
        return Utils.getLocalDateShortFormatted(calendar.getTime(), 'y');
    }

    /** Opens a date field's dialog, taps the day this many days back and presses OK. */
    private static void choose(LoggerActivity screen, int field, String tag, int back) {
        screen.findViewById(field).performClick();
        // The dialog is found by its fragment tag, so the test waits until it is attached.
        waitFor("the date dialog", () -> screen.getFragmentManager().findFragmentByTag(tag) != null);
        DatePickerDialog dialog = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag(tag);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -back);
        // Selects the day and presses OK, then waits for the fragment to go before returning, so
        // the next step sees the updated field.
        dialog.onDayOfMonthSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        waitFor("the date dialog gone", () -> screen.getFragmentManager().findFragmentByTag(tag) == null);
    }

    private static List<String> bars(BarChart chart) {
        List<String> bars = new ArrayList<>();
        // Each entry's x index picks its label, giving strings such as date=2.5.
        for (BarEntry entry : chart.getData().getDataSet().getYVals())
            bars.add(chart.getData().getXVals().get(entry.getXIndex()) + "=" + entry.getVal());
        return bars;
    }

    @Test
    public void theLogIsChartedForTheChosenDaysAndSharedAsCsv() throws Exception {
        Meter meter = new Meter("C4:4F:33:00:00:03", "NBLEW");
        meter.id = 7654321;
        meter.accumulator = 123456;
        meter.units = 0x11;
        meter.factor = 5;
        meter.password = 1234;
        // Value i is the consumption i days back, shown divided by 1000: 500 is 0.5 today and 2000
        // is 2.0 nine days back.
        meter.log = new int[]{500, 1500, 2500, 1000, 3000, 2500, 4000, 500, 1000, 2000};
        meter.advertise();
        DeviceControlActivity device = app.openMyMeter(meter, 1);

        device.findViewById(R.id.logger_layout).performClick();
        LoggerActivity screen = app.next(device);
        BarChart chart = screen.findViewById(R.id.chart);
        waitFor("the log charted", () -> !chart.isEmpty());

        assertEquals(Arrays.asList(day(0) + "=0.5", day(1) + "=1.5", day(2) + "=2.5", day(3) + "=1.0", day(4) + "=3.0",
                day(5) + "=2.5", day(6) + "=4.0", day(7) + "=0.5", day(8) + "=1.0", day(9) + "=2.0"), bars(chart));
        // The end date starts at today.
        assertEquals(Utils.getLocalDateShortFormatted(Calendar.getInstance().getTime()),
                ((TextView) screen.findViewById(R.id.end_date)).getText().toString());

        choose(screen, R.id.start_date_dyn, "StartDatePicker", 12);
        // Twelve days back lies outside the ten logged days, and that choice is refused with this
        // toast.
        assertEquals("Date selected not in range", ShadowToast.getTextOfLatestToast());
        choose(screen, R.id.start_date_dyn, "StartDatePicker", 5);
        choose(screen, R.id.end_date, "EndDatePicker", 2);
        // The Show button is found by scanning the window's touchable views for its text.
        for (View button : screen.findViewById(R.id.chart).getRootView().getTouchables())
            if (button instanceof TextView && screen.getString(R.string.show).contentEquals(((TextView) button).getText()))
                button.performClick();
        // Days 2 to 5 inclusive give 2.5 + 1.0 + 3.0 + 2.5 = 9.0 over four days, so the average is
        // 2.25, drawn as the left axis's limit line.
        assertEquals(Arrays.asList(day(2) + "=2.5", day(3) + "=1.0", day(4) + "=3.0", day(5) + "=2.5"), bars(chart));
        assertEquals(2.25f, chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0);
        assertEquals("2.25", ((TextView) screen.findViewById(R.id.avg_consumption)).getText().toString().split(" ")[0]);

        // The popup only supplies an empty Menu for the screen to fill.
        Menu menu = new PopupMenu(screen, chart).getMenu();
        screen.onPrepareOptionsMenu(menu);
        MenuItem share = menu.getItem(0);
        assertEquals(screen.getString(R.string.menu_share), share.getTitle());
        screen.onOptionsItemSelected(share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Sharing starts a chooser that wraps the ACTION_SEND intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri csv = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Rows are numbered from 1, newest first, followed by a blank line and a summary: average
        // 2.25, sum 9.0, max 3.0 and the accumulator 123456 shown as 123.456.
        assertEquals("#,Date,Consumption\n1," + day(2) + ",2.5\n2," + day(3) + ",1.0\n3," + day(4) + ",3.0\n4," + day(5) + ",2.5\n\n"
                        + "Average,Sum,Max,Accumulator\n2.25,9.0,3.0,123.456",
                new String(Files.readAllBytes(new File(csv.getPath()).toPath())));
    }
}
