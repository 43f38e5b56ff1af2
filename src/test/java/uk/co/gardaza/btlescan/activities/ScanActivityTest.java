/*
 * Robolectric tests drive the scan screen against simulated meters: each makes a Meter advertise,
 * signs in through the AppState rule, launches ScanActivity and polls with waitFor until the two
 * lists, myList and OtherList, settle. They cover moving a ticked meter into my meters and back
 * out by long press, the options menu's demo, clear and clear-filter items, list heights on a
 * fixed screen size, and scan lifetime, read from the callback set that the adapter's Meter.Radio
 * shadow holds.
 */
package uk.co.gardaza.btlescan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.AppState.waitFor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.host.Meter;
import uk.co.gardaza.btlescan.util.BLEUtils;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    @Rule
    public AppState app = new AppState();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets id 1234567 and accumulator 123456 before advertising; the first test expects the rows
     * to show them as " 1234567" and " 123.456", each with a leading space.
     */
    private Meter advertisingMeter() {
        Meter meter = new Meter("C4:4F:33:00:00:01", "NBLEW");
        meter.id = 1234567;
        meter.accumulator = 123456;
        meter.units = 0x11;
        meter.factor = 5;
        return meter.advertise();
    }

    /**
     * Signs in before launching, so the screen is created already signed in.
     */
    private ScanActivity scanScreen() throws Exception {
        app.signIn(2);
        return app.launch(new Intent(context, ScanActivity.class));
    }

    @Test
    public void tickedMetersAreSavedToMyMetersKeptAndDeletedByLongPress() throws Exception {
        Meter meter = advertisingMeter();
        ScanActivity scan = scanScreen();
        ListView other = scan.findViewById(R.id.OtherList);
        waitFor("the meter in other meters", () -> other.getCount() == 1);
        // Robolectric does not lay out ListView rows by itself; without populateItems,
        // getChildAt(0) would be null.
        shadowOf(other).populateItems();
        assertEquals(" 1234567", ((TextView) other.getChildAt(0).findViewById(R.id.device_meterid)).getText().toString());
        assertEquals(" 123.456", ((TextView) other.getChildAt(0).findViewById(R.id.deviceClass)).getText().toString());

        // Tapping the row ticks it and shows the save button; saving moves the meter across, so
        // both counts are polled together.
        shadowOf(other).performItemClick(0);
        View save = scan.findViewById(R.id.bSaveFiler);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        ListView mine = scan.findViewById(R.id.myList);
        waitFor("the meter moved to my meters", () -> mine.getCount() == 1 && other.getCount() == 0);

        // After closing, a newly created MyDevices instance must still report the address as mine,
        // and a relaunched screen must list it under my meters.
        app.close(scan);
        assertTrue(MyDevices.getNewInstance(context).isDeviceMyn(meter.address));
        ScanActivity again = app.launch(new Intent(context, ScanActivity.class));
        ListView mineAgain = again.findViewById(R.id.myList);
        ListView otherAgain = again.findViewById(R.id.OtherList);
        waitFor("the meter in my meters after a restart", () -> mineAgain.getCount() == 1);

        shadowOf(mineAgain).populateItems();
        // The long-click listener is called directly for row 0; the dialog's positive button then
        // deletes the meter, which returns to other meters and is no longer reported as mine.
        mineAgain.getOnItemLongClickListener().onItemLongClick(mineAgain, mineAgain.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the meter back in other meters", () -> mineAgain.getCount() == 0 && otherAgain.getCount() == 1);
        assertFalse(MyDevices.getNewInstance(context).isDeviceMyn(meter.address));
    }

    @Test
    public void menuAddsTheDemoMeterClearsTheListAndClearsMyMeters() throws Exception {
        advertisingMeter();
        ScanActivity scan = scanScreen();
        ListView mine = scan.findViewById(R.id.myList);
        ListView other = scan.findViewById(R.id.OtherList);
        waitFor("the meter in other meters", () -> other.getCount() == 1);
        // A PopupMenu only supplies a Menu for onCreateOptionsMenu to fill; items are then
        // selected by id as the action bar would.
        Menu menu = new PopupMenu(scan, mine).getMenu();
        scan.onCreateOptionsMenu(menu);

        scan.onOptionsItemSelected(menu.findItem(R.id.menu_demo));
        waitFor("the demo meter in my meters", () -> mine.getCount() == 1);
        shadowOf(mine).populateItems();
        assertTrue(((TextView) mine.getChildAt(0).findViewById(R.id.device_meterid)).getText().toString()
                .contains(scan.getString(R.string.demo_device)));

        // Clear empties the visible list but keeps the demo address among my devices; only
        // clearFilters empties the stored set, hence this order.
        scan.onOptionsItemSelected(menu.findItem(R.id.menu_clear));
        waitFor("the list cleared", () -> mine.getCount() == 0);
        assertTrue(MyDevices.getInstance().isDeviceMyn(Consts.DEMO_DEVICE_MAK));

        scan.onOptionsItemSelected(menu.findItem(R.id.menu_clearFilters));
        assertTrue(MyDevices.getInstance().getMyDevices().isEmpty());
    }

    /**
     * Two of three advertising meters are saved as mine on a 360 by 740 dp screen with native
     * graphics, so views get real sizes; each list's layout height must be set above zero and
     * match its laid-out height, and the third child of the lists' parent must end within the
     * grandparent's height.
     */
    @Test
    @Config(qualifiers = "w360dp-h740dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachListIsAsTallAsItsRowsSoBothHeadingsShow() throws Exception {
        String[] addresses = {"C4:4F:33:00:00:01", "C4:4F:33:00:00:02", "C4:4F:33:00:00:03"};
        for (String address : addresses)
            new Meter(address, "NBLEW").advertise();
        app.signIn(2);
        MyDevices.getInstance().setFilterDevices(new String[]{addresses[0], addresses[1]}, context);
        ScanActivity scan = app.launch(new Intent(context, ScanActivity.class));
        ListView mine = scan.findViewById(R.id.myList);
        ListView other = scan.findViewById(R.id.OtherList);
        waitFor("both lists sized and laid out", () -> mine.getCount() == 2 && other.getCount() == 1
                && mine.getLayoutParams().height > 0 && mine.getHeight() == mine.getLayoutParams().height
                && other.getLayoutParams().height > 0 && other.getHeight() == other.getLayoutParams().height);
        ViewGroup lists = (ViewGroup) other.getParent();
        assertTrue(lists.getChildAt(2).getBottom() <= ((View) lists.getParent()).getHeight());
    }

    @Test
    public void stopEndsTheAppsScan() throws Exception {
        advertisingMeter();
        ScanActivity scan = scanScreen();
        // The adapter's shadow is Meter.Radio; its scans set holds the registered LE scan
        // callbacks, so an empty set means no scan runs.
        Set<BluetoothAdapter.LeScanCallback> scans = ((Meter.Radio) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).scans;
        waitFor("the app's scan", () -> !scans.isEmpty());
        Menu menu = new PopupMenu(scan, scan.findViewById(R.id.myList)).getMenu();
        scan.onCreateOptionsMenu(menu);
        // Checked without waiting, so the stop must take effect during the menu call itself.
        scan.onOptionsItemSelected(menu.findItem(R.id.menu_stop));
        assertTrue(scans.isEmpty());
    }

    @Test
    public void theLoggingScanStopsWithTheCallbackItStartedWith() {
        advertisingMeter();
        Set<BluetoothAdapter.LeScanCallback> scans = ((Meter.Radio) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).scans;
        // The callback startLeScan returns must be the one passed to stopLeScan for the set to end
        // up empty.
        BluetoothAdapter.LeScanCallback scan = BLEUtils.startLeScan(context);
        waitFor("the scan", () -> scans.contains(scan));
        BLEUtils.stopLeScan(context, scan);
        assertTrue(scans.isEmpty());
    }

    @Test
    public void leavingTheScreenBeforeItsScanStartsLeavesNoScan() throws Exception {
        advertisingMeter();
        Set<BluetoothAdapter.LeScanCallback> scans = ((Meter.Radio) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).scans;
        // The screen closes straight after launch, before its scan can start; the real 800 ms
        // sleep then gives any delayed start time to show up in the set.
        app.close(scanScreen());
        Thread.sleep(800);
        assertTrue(scans.isEmpty());
    }

    @Test
    public void aBatchResultWithoutAScanRecordLeavesMetersListed() throws Exception {
        Meter meter = advertisingMeter();
        // With the meter silent, the batch below is the first result the screen receives.
        meter.leave();
        ScanActivity scan = scanScreen();
        // Reflection reaches the private scanCallback to deliver one result for an address no
        // meter uses, with a null scan record, rssi -70 and timestamp 0.
        Field batches = ScanActivity.class.getDeclaredField("scanCallback");
        batches.setAccessible(true);
        ((ScanCallback) batches.get(scan)).onBatchScanResults(List.of(
                new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:4F:33:00:00:09"), null, -70, 0)));
        // Advertising again must still list the meter, so the null record must not stop later
        // results from being shown.
        meter.advertise();
        ListView other = scan.findViewById(R.id.OtherList);
        waitFor("the meter in other meters", () -> other.getCount() == 1);
    }
}
