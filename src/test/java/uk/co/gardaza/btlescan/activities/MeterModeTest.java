/*
 * Checks that MeterMode shows a simulated meter's ID, accumulated quantity, flow and their units,
 * and keeps them current as the meter's fields change. The screen is reached two ways: from the
 * scan screen with calibration mode chosen in the options menu, and from the device screen's
 * meter-mode button, which drops the connection first. The meter field keeps the simulated meter
 * so that a test can change its values while the screen is open, then poll with waitFor until the
 * new text appears.
 */
package uk.co.gardaza.btlescan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.AppState.waitFor;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.host.Meter;

@RunWith(RobolectricTestRunner.class)
public class MeterModeTest {
    @Rule
    public AppState app = new AppState();
    private final Context context = RuntimeEnvironment.getApplication();
    private Meter meter;

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Joins the ID, quantity, quantity unit, flow and flow unit with single spaces, so one string
     * comparison covers all five fields.
     */
    private static String readings(Activity screen) {
        return text(screen, R.id.idDev) + " " + text(screen, R.id.quantity) + " " + text(screen, R.id.reading_param)
                + " " + text(screen, R.id.flow) + " " + text(screen, R.id.flow_param);
    }

    /** My meter advertising, listed on the scan screen. */
    private ScanActivity scanScreenWithMyMeter() throws Exception {
        // Kept in the field so the tests can change the meter's values while its readings screen
        // is open.
        meter = new Meter("C4:4F:33:00:00:03", "NBLEW");
        meter.id = 7654321;
        meter.accumulator = 123456;
        meter.units = 0x11;
        meter.factor = 5;
        meter.flow = 300;
        meter.password = 1234;
        meter.advertise();
        // The meter must advertise before the scan screen can list it.
        return app.scanScreenWithMyMeter(meter, 1);
    }

    @Test
    public void inCalibrationModeTappingMyMeterShowsItsLiveReadings() throws Exception {
        ScanActivity scan = scanScreenWithMyMeter();
        ListView mine = scan.findViewById(R.id.myList);
        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill, so the calibration
        // item can be picked by id.
        Menu menu = new PopupMenu(scan, mine).getMenu();
        scan.onCreateOptionsMenu(menu);
        scan.onOptionsItemSelected(menu.findItem(R.id.menu_calib));
        shadowOf(mine).performItemClick(0);
        MeterMode meterMode = app.next(scan);
        // Accumulator 123456 with factor 5 and units 0x11 shows as 123.456 m3, and flow 300 shows
        // as 300.0 M3H.
        assertEquals("7654321 123.456 m3 300.0 M3H", readings(meterMode));

        meter.accumulator = 2500000;
        meter.units = 0x22;
        meter.factor = 4;
        meter.flow = 1200;
        // The screen reads again on its own; with factor 4 the accumulator 2500000 shows as 250.0,
        // and units 0x22 switch the labels to gal and GPM.
        waitFor("the new readings", () -> readings(meterMode).equals("7654321 250.0 gal 1200.0 GPM"));
    }

    @Test
    public void theDeviceScreensButtonDisconnectsAndShowsTheLiveReadings() throws Exception {
        ScanActivity scan = scanScreenWithMyMeter();
        shadowOf((ListView) scan.findViewById(R.id.myList)).performItemClick(0);
        DeviceControlActivity device = app.next(scan);
        // The meter-mode button is only pressed once the controller has the meter's data and the
        // controls are visible.
        waitFor("the meter's data read and the controls shown", () -> App.niskoDeviceController().isDataRetrieved()
                && device.findViewById(R.id.control_layout).getVisibility() == View.VISIBLE);
        ArrayList<View> buttons = new ArrayList<>();
        device.getWindow().getDecorView().findViewsWithText(buttons, device.getString(R.string.meter_mode),
                View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // The connection is dropped before MeterMode opens, and the readings still arrive and
        // update after that.
        assertFalse(App.niskoDeviceController().isConnected());
        MeterMode meterMode = app.next(device);
        assertEquals("7654321 123.456 m3 300.0 M3H", readings(meterMode));

        meter.flow = 40;
        waitFor("the new flow", () -> text(meterMode, R.id.flow).equals("40.0"));
    }
}
