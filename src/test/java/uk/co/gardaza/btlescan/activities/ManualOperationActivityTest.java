/*
 * Drives the manual valve-run screen under Robolectric against a simulated meter. A run is chosen,
 * started and stopped through the UI, and the tests check both the frames the meter receives and
 * what the screen shows. The AppState rule supplies screen navigation (launch, next, back, close)
 * and waitFor, which polls until a condition holds, so each asynchronous Bluetooth step is awaited
 * before the next assertion. Other tests call the screen and the valve scanner directly: a scan
 * result from another thread, an early close, the byte encoding of stop conditions, and whether
 * delayed status reads get queued.
 */
package uk.co.gardaza.btlescan.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.AppState.waitFor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.host.Meter;
import uk.co.gardaza.btlescan.util.Delayer;

@RunWith(RobolectricTestRunner.class)
public class ManualOperationActivityTest {
    @Rule
    public AppState app = new AppState();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads a TextView's current text as a String; the id must name a TextView on that screen or
     * the cast fails.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void runsTheValveNowByTimeThroughAChosenValveShowsItsStatusAndStopsIt() throws Exception {
        Meter meter = new Meter("C4:4F:33:00:00:03", "NBLEW");
        meter.id = 7654321;
        meter.units = 0x11;
        meter.factor = 5;
        meter.password = 1234;
        meter.advertise();
        // The valve list should show only this second advertiser, named NBLEV, and not the NBLEW
        // meter, which is why the list must reach exactly one entry below.
        new Meter("C4:4F:33:00:01:0A", "NBLEV").advertise();
        DeviceControlActivity device = app.openMyMeter(meter, 2);
        // Waits for the connected label so the meter's link is up before the manual screen sends
        // anything.
        waitFor("the meter connected", () -> text(device, R.id.connection_state).equals(device.getString(R.string.connected)));

        device.findViewById(R.id.manual_op_layout).performClick();
        ManualOperationActivity manual = app.next(device);
        // Without technician permission the second layout stays hidden; the stop-conditions test
        // sets that permission and expects it shown.
        assertEquals(View.GONE, manual.findViewById(R.id.secondLay).getVisibility());

        ArrayList<View> selectValve = new ArrayList<>();
        // The valve button is found by its label text rather than by id, and the first match is
        // clicked.
        manual.getWindow().getDecorView().findViewsWithText(selectValve, manual.getString(R.string.select_valve),
                View.FIND_VIEWS_WITH_TEXT);
        selectValve.get(0).performClick();
        ScannerSimpleActivity valves = app.next(manual);
        ListView list = valves.findViewById(R.id.list);
        waitFor("the valve listed", () -> list.getCount() == 1);
        // populateItems builds the list's child views so the shadow has a row 0 to click.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        app.back(valves, manual);
        // The valve field shows the chosen valve's six address bytes read as one hexadecimal
        // number and printed in decimal.
        assertEquals(String.valueOf(0xC44F3300010AL), text(manual, R.id.edt_sol));

        ((NumberPicker) manual.findViewById(R.id.minutePicker)).setValue(2);
        ((CheckBox) manual.findViewById(R.id.ByTime)).setChecked(true);
        // Two minutes on the minute picker with ByTime checked gives a time limit of 120 seconds
        // and no quantity limit.
        manual.findViewById(R.id.SetButton).performClick();
        waitFor("the manual program running", () -> text(manual, R.id.SetButton).equals(manual.getString(R.string.stop)));
        // The valve's address goes out in this frame low byte first: 0A 01 00 33 4F C4 is
        // C4:4F:33:00:01:0A reversed.
        assertTrue(meter.got(0x88, 4, 0x0A, 1, 0, 0x33, 0x4F, 0xC4, 0xFF, 0xFF));
        // Both 120, 0 pairs are the two-minute limit as a little-endian count of seconds, which
        // the countdown shows as 00:02:00.
        assertTrue(meter.got(0x87, 4, 1, 1, 1, 1, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 120, 0, 3, 0xFF, 0xFF, 120, 0));
        assertEquals("00:02:00", text(manual, R.id.Countdwon));
        // With no quantity limit the quantity field shows the infinity sign.
        assertEquals("∞", text(manual, R.id.QuantityChar));
        assertEquals(View.VISIBLE, manual.findViewById(R.id.linearStatus1).getVisibility());

        manual.findViewById(R.id.SetButton).performClick();
        // A second press of the same button, now labelled stop, ends the run and closes the
        // screen.
        waitFor("the manual program stopped", manual::isFinishing);
        assertTrue(meter.got(0x87, 4, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0, 0, 1));
        assertEquals(manual.getString(R.string.msg_pro_stopped), ShadowToast.getTextOfLatestToast());
    }

    /** Below Android 5 the legacy scan reports on a binder thread; the valve is listed all the same. */
    @Test
    public void aValveReportedOffTheUiThreadIsListed() throws Exception {
        // The valve is created but not advertised; the scan callback is called by hand instead.
        new Meter("C4:4F:33:00:01:0A", "NBLEV");
        ScannerSimpleActivity valves = app.launch(new Intent(context, ScannerSimpleActivity.class));
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread binder = new Thread(() -> valves.mLeScanCallback.onLeScan(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:4F:33:00:01:0A"), -60, new byte[62]));
        // An exception thrown on another thread would not fail the test by itself, so the handler
        // stores it and the assertion after join checks that none was thrown.
        binder.setUncaughtExceptionHandler((thread, e) -> failure.set(e));
        binder.start();
        binder.join();
        assertNull(failure.get());
        ListView list = valves.findViewById(R.id.list);
        // The entry may appear after the callback has returned, so it is polled for rather than
        // asserted at once.
        waitFor("the valve listed", () -> list.getCount() == 1);
    }

    @Test
    public void leavingTheValveListBeforeItsScanStartsLeavesNoScan() throws Exception {
        new Meter("C4:4F:33:00:01:0A", "NBLEV").advertise();
        // The screen is closed right after launch, before its scan begins; the 800 ms sleep gives
        // any scan the screen had delayed time to start.
        app.close(app.launch(new Intent(context, ScannerSimpleActivity.class)));
        Thread.sleep(800);
        // The adapter's shadow, Meter.Radio, records active scans, so an empty set shows that none
        // was left running.
        assertTrue(((Meter.Radio) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).scans.isEmpty());
    }

    /**
     * The manual frame's stop conditions, low byte first: seconds from the pickers (seconds for a
     * technician), the quantity in meter counts, 0xFFFF for none; the quantity field refuses what
     * lies past the meter's two-byte limit, and the limit itself is sent as 65534.
     */
    @Test
    public void stopConditionsAreEncodedWithinTheMetersLimits() throws Exception {
        // Technician permission shows the second layout and, per the comment above, makes the
        // pickers count seconds.
        Consts.TECH_PERMISSION = true;
        // The screen reads the meter's data from the controller, which is set here directly with
        // no connection.
        App.niskoDeviceController().setNiskoDeviceGeneralData(new NiskoDeviceGeneralData("NBLEW",
                "C4:4F:33:00:00:04", new byte[62], "m3", 1, 0, 10, new ArrayList<>()));
        ManualOperationActivity manual = app.launch(new Intent(context, ManualOperationActivity.class));
        EditText quantity = manual.findViewById(R.id.flowNumber);
        assertEquals(View.VISIBLE, manual.findViewById(R.id.secondLay).getVisibility());
        // 0xFFFF, low byte first as -1, -1, means no time condition while ByTime is unchecked.
        assertArrayEquals(new byte[]{-1, -1}, manual.getStopTimeWorkCondition());

        ((NumberPicker) manual.findViewById(R.id.hourPicker)).setValue(1);
        ((NumberPicker) manual.findViewById(R.id.minutePicker)).setValue(1);
        ((NumberPicker) manual.findViewById(R.id.secondPicker)).setValue(40);
        // Setting the pickers alone changes nothing; the time only counts once ByTime is checked.
        assertArrayEquals(new byte[]{-1, -1}, manual.getStopTimeWorkCondition());
        ((CheckBox) manual.findViewById(R.id.ByTime)).setChecked(true);
        // 1 h 1 min 40 s is 3600 + 60 + 40 = 3700 seconds, 0x0E74, sent low byte first as 0x74,
        // 0x0E.
        assertArrayEquals(new byte[]{0x74, 0x0E}, manual.getStopTimeWorkCondition());

        assertEquals("Between 0 and 655.35", quantity.getHint().toString());
        quantity.setText("655.36");
        // 655.36 is past the limit, so the field clears itself and the quantity condition falls
        // back to none.
        assertEquals("", quantity.getText().toString());
        assertArrayEquals(new byte[]{-1, -1}, manual.getStopQuantityCondition());
        quantity.setText("12.5");
        // 12.5 is sent as 1250 counts, 0x04E2, low byte first; the hint's bound of 655.35 matches
        // 65535 counts at two decimals.
        assertArrayEquals(new byte[]{(byte) 0xE2, 0x04}, manual.getStopQuantityCondition());
        quantity.setText("655.35");
        // 655.35 would be 0xFFFF, which means none, so it goes out as 65534, 0xFFFE.
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xFF}, manual.getStopQuantityCondition());
    }

    /** A run far from its end (100 of 120 seconds left, no quantity limit) queues no late reads. */
    @Test
    public void aRunFarFromItsEndQueuesNoLateStatusReads() throws Exception {
        App.niskoDeviceController().setNiskoDeviceGeneralData(new NiskoDeviceGeneralData("NBLEW",
                "C4:4F:33:00:00:04", new byte[62], "m3", 1, 0, 10, new ArrayList<>()));
        ManualOperationActivity manual = app.launch(new Intent(context, ManualOperationActivity.class));
        // A status frame is handed straight to the screen: the limit 120, 0 and the remaining 100,
        // 0 are seconds, low byte first.
        manual.onDataReceived(new byte[]{7, 4, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, 120, 0, 3, -1, -1, 100, 0});
        manual.updateUI();
        // 100 seconds left shows as 00:01:40.
        assertEquals("00:01:40", text(manual, R.id.Countdwon));
        long settled = System.currentTimeMillis() + 2000;
        // Two seconds of real time give the screen a chance to queue any follow-up read it would
        // schedule.
        waitFor("the screen's next status read", () -> System.currentTimeMillis() > settled);
        // Every live thread's stack is searched for a frame in Delayer or its nested classes, and
        // none may be found.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(call -> call.getClassName().startsWith(Delayer.class.getName()))));
    }
}
