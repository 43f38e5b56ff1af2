/*
 * Tests NiskoDeviceController through a subclass that records each reported code instead of
 * showing it. Frames are fed straight into newRawDataReceived, with reply first queuing a request
 * so the frame counts as an awaited answer. The tests then check the decoded settings and
 * programs, the end report of a read cut short by dispose, and the permission flags and level that
 * updatePermissions derives from a level and an expiry.
 */
package uk.co.gardaza.btlescan.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.gardaza.btlescan.AppState.waitFor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.util.NiskoDeviceCommunicator;

@RunWith(RobolectricTestRunner.class)
public class NiskoDeviceControllerTest {
    @Rule
    public AppState app = new AppState();
    /**
     * A copy-on-write list, because reports can arrive off the test thread; the dispose test polls
     * it with waitFor.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    /** A controller that records the codes it reports instead of showing them. */
    private final NiskoDeviceController controller = new NiskoDeviceController() {
        @Override
        public void onDataReceived(int code, byte[] data, String src) {
            codes.add(code);
        }
    };

    @After
    public void disposeController() {
        // Each test builds its own controller, so its threads are stopped here as well as the
        // app's shared one in AppState.
        controller.dispose();
    }

    private static byte[] frame(int... start) {
        // Frames are 20 bytes long; any bytes not given stay zero.
        byte[] frame = new byte[20];
        for (int i = 0; i < start.length; i++)
            frame[i] = (byte) start[i];
        return frame;
    }

    /** The frame arrives as the reply to a request with its first two bytes. */
    private void reply(NiskoDeviceCommunicator queue, byte[] frame) {
        // Queuing a request with the frame's first two bytes makes the next frame an answer the
        // communicator is waiting for.
        queue.customSending(new byte[]{frame[0], frame[1]}, "test");
        controller.newRawDataReceived(frame);
    }

    @Test
    public void awaitedWriteEchoesAreDecodedIntoTheModelAndReported() {
        NiskoDeviceCommunicator queue = controller.getNiskoDeviceCommunicator();
        queue.close();
        // This first frame arrives with no request pending. The test feeds six frames and expects
        // five codes, in the order shown below.
        controller.newRawDataReceived(frame(-124, 5));
        reply(queue, frame(-124, 5, 0x21));
        reply(queue, frame(-121, 4));
        reply(queue, frame(-121, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x2C, 1));
        // The bytes 0x2C, 1 give program 2 a quantity of 300 (0x012C, low byte first).
        reply(queue, frame(-121, 2, 3, 1, 10, 31, 0x7F, 0, 1, 30, 6, 0x2C, 1, -1, -1, 1));
        reply(queue, frame(-121, 20));

        assertEquals(Arrays.asList(8, 6, 11, 5, -99), codes);
        assertEquals(5, controller.getNiskoDeviceGeneralSettings().getFactor());
        assertEquals(2, controller.getNiskoDeviceGeneralSettings().getFlowUnits());
        assertEquals(300, controller.getNiskoDevicePrograms().get(2).getmQuantity());
    }

    @Test
    public void aReadCutShortByDisposeStillReportsItsEnd() {
        // Starting a read and disposing at once must still produce code 100 at the end, checked by
        // polling within waitFor's 15 seconds.
        controller.retrieveData();
        controller.dispose();
        waitFor("the read's end reported", () -> codes.contains(100));
    }

    @Test
    public void permissionsFollowTheLevelAndAnExpiryWithinTheHourCapsItAtPrograms() {
        long nextMonth = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        // Level 4 with a month left keeps level 4 and turns on the tech and log-writing flags, but
        // not the override-all flag.
        assertEquals(4, controller.updatePermissions(4, nextMonth));
        assertTrue(Consts.TECH_PERMISSION && Consts.WRITE_LOG && !Consts.OVVERIDE_ALL_PERMISSIONS);

        // With only 30 minutes left, level 4 is capped at 2: program and logger flags on, tech and
        // log writing off.
        assertEquals(2, controller.updatePermissions(4, System.currentTimeMillis() + 1800000));
        assertTrue(Consts.PROGRAM_PERMISSION && Consts.LOGGER_PERMISSION);
        assertFalse(Consts.TECH_PERMISSION || Consts.WRITE_LOG);
        // An expiry of 0 also caps level 5 at 2, with no override.
        assertEquals(2, controller.updatePermissions(5, 0));
        assertFalse(Consts.OVVERIDE_ALL_PERMISSIONS);

        // Level 3 returns 2, yet it still sets the tech flag.
        assertEquals(2, controller.updatePermissions(3, nextMonth));
        assertTrue(Consts.TECH_PERMISSION);
        assertEquals(5, controller.updatePermissions(5, nextMonth));
        assertTrue(Consts.OVVERIDE_ALL_PERMISSIONS);
    }
}
