/*
 * Feeds hand-built log packets to LogProcess and checks three things: which packet it asks for
 * next, when the run stops and what the controller's logger holds. started sets and authenticates
 * the meter password, closes the communicator so requests queue instead of being sent, starts a
 * run and consumes the request for packet 1. asked then checks and answers the next queued request
 * through updateQIfWaitedToResponse. Controller and logger are shared through App, so results are
 * read from the controller after each run.
 */
package uk.co.gardaza.btlescan.processes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.util.NiskoDeviceCommunicator;

@RunWith(RobolectricTestRunner.class)
public class LogProcessTest {
    @Rule
    public AppState app = new AppState();
    private final NiskoDeviceController controller = App.niskoDeviceController();
    private NiskoDeviceCommunicator queue;

    /** A log packet: opcode 12, its number, the last packet's number, then values low byte first. */
    private static byte[] packet(int number, int last, int... values) {
        // Each value takes two bytes from index 3, so a 20-byte packet holds at most eight values,
        // in bytes 3–18.
        byte[] packet = new byte[20];
        packet[0] = 12;
        packet[1] = (byte) number;
        packet[2] = (byte) last;
        for (int i = 0; i < values.length; i++) {
            packet[3 + 2 * i] = (byte) values[i];
            // High byte after low: 900 becomes 0x84, 0x03.
            packet[4 + 2 * i] = (byte) (values[i] >> 8);
        }
        return packet;
    }

    /** Whether the next request waiting to go to the meter asks for this log packet (it is then answered). */
    private boolean asked(int number) {
        // Returns true only if a waiting request matched this packet number, which also takes that
        // request off the queue.
        return queue.updateQIfWaitedToResponse(packet(number, 0));
    }

    /** A log run started with the meter signed in and its requests kept, not sent. */
    private LogProcess started() {
        controller.getNiskoDeviceGeneralData().setDevicePassword(1234);
        controller.authenticate(1234);
        queue = controller.getNiskoDeviceCommunicator();
        // With the communicator closed, requests stay in the queue for asked to inspect.
        queue.close();
        LogProcess process = new LogProcess((byte) 12);
        process.start();
        assertTrue(asked(1));
        return process;
    }

    @Test
    public void packetsAreTakenInOrderUntilTheEndMarkOrTheLastPacket() {
        LogProcess process = started();
        // Packet 2 arriving while packet 1 is expected stores nothing and queues a new request for
        // 1.
        process.process(packet(2, 3, 900), null);
        assertTrue("an out-of-order packet asks again for the one expected", asked(1));
        process.process(packet(1, 3, 100, 200, 300, 400, 500, 600, 700, 800), null);
        assertTrue(asked(2));
        // The pair 0x7F, 0x7F ends the log, so 1100 after it is dropped. Values 100 to 1000 are
        // stored divided by 100, giving 1.0 to 10.0.
        process.process(packet(2, 3, 900, 1000, 0x7F7F, 1100), null);
        assertFalse("0x7F 0x7F ends the log", asked(3) || process.isInProcess());
        assertTrue(process.isSuccess());
        assertEquals(Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0),
                controller.getNiskoDeviceLogger().getmDataLogger());

        process = started();
        // A "last" field of 1 marks packet 1 as the final one, so its eight values complete the
        // log.
        process.process(packet(1, 1, 100, 200, 300, 400, 500, 600, 700, 800), null);
        assertFalse("the last packet ends the log", asked(2) || process.isInProcess());
        assertEquals(8, controller.getNiskoDeviceLogger().size());

        process = started();
        // A packet numbered past the last ends the run with nothing stored. The logger held eight
        // entries from the previous run and now holds none.
        process.process(packet(2, 1, 100), null);
        assertFalse("a packet past the last ends the log", asked(1) || asked(2) || process.isInProcess());
        assertEquals(0, controller.getNiskoDeviceLogger().size());
    }

    @Test
    public void theSameProcessRunAgainAfterACompletedLogStoresTheNewLog() {
        LogProcess process = started();
        process.process(packet(1, 1, 100), null);
        // Restarting the same completed process asks for packet 1 again and stores the new log.
        process.start();
        assertTrue(asked(1));
        process.process(packet(1, 1, 100, 200, 300, 400, 500, 600, 700, 800), null);
        assertEquals(8, controller.getNiskoDeviceLogger().size());
    }
}
