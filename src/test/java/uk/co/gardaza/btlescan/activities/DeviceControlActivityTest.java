/*
 * Opens DeviceControlActivity by tapping a saved meter on the scan screen, with a simulated Meter
 * on the other side. The myMeter helper sets the meter's readings, log and one program, signs in,
 * saves the meter under the password 1234 and taps it. The tests then wait on the screen's
 * connection state and the controller's read-back data. They cover a matching password, a password
 * the meter does not hold, and a meter out of reach that has to be scanned for first.
 */
package uk.co.gardaza.btlescan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.AppState.waitFor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.containers.ScanDeviceStore;
import uk.co.gardaza.btlescan.host.Meter;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {
    @Rule
    public AppState app = new AppState();
    private final Context context = RuntimeEnvironment.getApplication();
    private final NiskoDeviceController controller = App.niskoDeviceController();

    private Meter meter;
    private ScanActivity scan;

    /**
     * A meter holding this password, saved in my meters with the password 1234 and tapped on the
     * scan screen, once it has gone quiet when it is not advertising.
     */
    private void myMeter(int password, boolean advertising) throws Exception {
        meter = new Meter("C4:4F:33:00:00:02", "NBLEW");
        meter.id = 7654321;
        meter.accumulator = 123456;
        meter.units = 0x11;
        meter.factor = 5;
        meter.status = 0x0100;
        meter.password = password;
        // Nine log values, which the controller later holds divided by 1000: 100 becomes 0.1.
        meter.log = new int[]{100, 200, 300, 400, 500, 600, 700, 800, 900};
        // Program 1 starts at 6:30 (bytes 9-10 are minutes then hour) with quantity 0x012C = 300,
        // and both are read back in the first test.
        meter.programs.put(1, new byte[]{7, 1, 3, 1, 10, 31, 0x7F, 0, 1, 30, 6, 0x2C, 1, -1, -1, 1, -1, -1, -1, -1});
        meter.advertise();
        app.signIn(4);
        MyDevices.getInstance().setFilterDevices(new String[]{meter.address}, context);
        // The saved password is 1234 whatever the meter holds, so passing any other value makes
        // the sign-in fail.
        MyDevices.getInstance().changePasswordDevice(meter.address, 1234, false);
        scan = app.launch(new Intent(context, ScanActivity.class));
        ListView mine = scan.findViewById(R.id.myList);
        // The meter has to appear under my meters before it can be tapped.
        waitFor("my meter listed", () -> mine.getCount() == 1);
        if (!advertising) {
            meter.leave();
            // Waits until the listed entry is over 3.5 seconds old, so the tap finds a meter that
            // has stopped advertising.
            waitFor("my meter gone quiet", () -> System.currentTimeMillis()
                    - ScanDeviceStore.getInstance().getDeviceList(true).get(0).getUpdatedTime() > 3500);
        }
        // Builds the list's rows so the click has a row to land on.
        shadowOf(mine).populateItems();
        shadowOf(mine).performItemClick(0);
    }

    private String text(DeviceControlActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingMyMeterConnectsSignsInReadsItsDataAndShowsIt() throws Exception {
        myMeter(1234, true);
        DeviceControlActivity screen = app.next(scan);
        // Waits on both the controller's flag and the success toast, so the reads have finished
        // and been reported.
        waitFor("the meter's data read", () -> controller.isDataRetrieved()
                && screen.getString(R.string.msg_retr_succsess).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the screen updated", () -> text(screen, R.id.connection_state).equals(screen.getString(R.string.connected)));

        // Accumulator 123456 is shown as 123.456, and status 0x0100 as the leak message.
        assertEquals("123.456", text(screen, R.id.meter_read));
        assertEquals(screen.getString(R.string.LEAK), text(screen, R.id.status));
        assertTrue(meter.got(6, 0) && meter.got(12, 1) && meter.got(12, 2) && meter.got(7, 0) && meter.got(7, 13));
        assertTrue(meter.got(3) && meter.got(14) && meter.got(5) && meter.got(4) && meter.got(-127));
        assertEquals(Arrays.asList(0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9),
                controller.getNiskoDeviceLogger().getmDataLogger());
        NiskoDeviceProgram program = controller.getNiskoDevicePrograms().get(1);
        assertEquals(300, program.getmQuantity());
        assertEquals(6, program.getStartTimeHH());
    }

    @Test
    public void aPasswordTheMeterDoesNotHoldBringsTheMeterLogin() throws Exception {
        myMeter(4321, true);
        DeviceControlActivity screen = app.next(scan);
        waitFor("the meter login", () -> screen.getFragmentManager().findFragmentByTag("LoginMeterDialog") != null);
        assertEquals(screen.getString(R.string.aut_failed), ShadowToast.getTextOfLatestToast());
        // The meter never got 12, which the matching-password case does get with 1 and 2.
        assertFalse(meter.got(12));
    }

    @Test
    public void aMeterOutOfReachIsScannedForAndOpenedWhenItShows() throws Exception {
        myMeter(1234, false);
        DeviceControlActivity screen = app.next(scan);
        waitFor("scanning", () -> text(screen, R.id.connection_state).equals(screen.getString(R.string.scanning)));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(meter.address);
        // A shadowed GATT for the meter's address shows that a connection was tried while the
        // meter was silent.
        waitFor("a try to connect", () -> !shadowOf(device).getBluetoothGatts().isEmpty());
        Thread.sleep(300); // the meter, out of reach, lets that try lapse
        // Advertising again lets the scan find the meter and the connection complete.
        meter.advertise();
        waitFor("the meter's data read", () -> controller.isDataRetrieved()
                && text(screen, R.id.connection_state).equals(screen.getString(R.string.connected)));
        assertTrue(meter.got(6, 0) && meter.got(12, 1));
    }
}
