/*
 * Tests three things about how NiskoDeviceCommunicator handles requests: which reply frame answers
 * the waiting request, what a failed request reports, and how often an unanswered request is
 * written to a muted Meter before it fails. The first two tests use a communicator that is closed
 * as soon as it is made and then call its methods directly. The last test connects through the
 * controller over the shadowed Bluetooth link. Failures reach the test only through the
 * controller's reportOnFailure override.
 */
package uk.co.gardaza.btlescan.util;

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
import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.host.Meter;

@RunWith(RobolectricTestRunner.class)
public class NiskoDeviceCommunicatorTest {
    @Rule
    public AppState app = new AppState();
    /**
     * Copy-on-write, so waitFor can poll the list while failures are being added.
     */
    private final List<Byte> failures = new CopyOnWriteArrayList<>();
    /** A controller that only records the failures its communicator reports, and signs in to nothing. */
    private final NiskoDeviceController controller = new NiskoDeviceController() {
        @Override
        public void reportOnFailure(byte opcode) {
            failures.add(opcode);
        }

        @Override
        public void onDeviceReadyToCommunicate() {
        }
    };

    @After
    public void disposeController() {
        // JUnit makes a new controller for each test, so each one is disposed after its test.
        controller.dispose();
    }

    private NiskoDeviceCommunicator closedCommunicator() {
        NiskoDeviceCommunicator communicator = new NiskoDeviceCommunicator(controller);
        communicator.close();
        return communicator;
    }

    /**
     * Builds a 20-byte frame whose first bytes are given and whose remaining bytes are zero. The
     * ints are cut to bytes, so -124 stays -124.
     */
    private static byte[] frame(int... start) {
        byte[] frame = new byte[20];
        for (int i = 0; i < start.length; i++)
            frame[i] = (byte) start[i];
        return frame;
    }

    @Test
    public void aReplyMatchesTheWaitingRequestByOpcodeAndWhereItCountsItsSecondByte() {
        NiskoDeviceCommunicator communicator = closedCommunicator();
        communicator.customSending(new byte[]{7, 3}, "program 3");
        // Opcode 7 compares the second byte as well, and 2 is not the awaited 3.
        assertFalse(communicator.updateQIfWaitedToResponse(frame(7, 2)));
        // The same two bytes do not match as a 2-byte array; only the 20-byte frame on the next
        // line matches.
        assertFalse(communicator.updateQIfWaitedToResponse(new byte[]{7, 3}));
        assertTrue(communicator.updateQIfWaitedToResponse(frame(7, 3)));

        communicator.customSending(new byte[]{4}, "settings");
        // Opcode 4 ignores the second byte, so a 9 still answers a request that was sent without
        // one.
        assertTrue(communicator.updateQIfWaitedToResponse(frame(4, 9)));
        communicator.customSending(new byte[]{-124, 5}, "write settings");
        // The write -124 compares its second byte, as opcode 7 does.
        assertFalse(communicator.updateQIfWaitedToResponse(frame(-124, 6)));
        assertTrue(communicator.updateQIfWaitedToResponse(frame(-124, 5)));
        communicator.customSending(new byte[]{-127, 30}, "write clock");
        // The write -127 does not compare it: a 0 answers a request that was sent with 30.
        assertTrue(communicator.updateQIfWaitedToResponse(frame(-127, 0)));
        assertFalse(communicator.updateQIfWaitedToResponse(frame(1)));
    }

    @Test
    public void aFailedRequestReportsZeroBeforeItsLastTryThenItsOpcodeOrTheManualProgramCodes() {
        NiskoDeviceCommunicator communicator = closedCommunicator();
        for (byte[] data : new byte[][]{{5}, {5}, {7, 4}, {-121, 4}}) {
            NiskoDeviceCommunicator.Request request = communicator.new Request(data, "test");
            // Only the first request is failed with 3 tries, because failures is still empty at
            // that point. Its report of 0 fills the list, so every later request starts at
            // getMAXRetry.
            request.trys = failures.isEmpty() ? 3 : communicator.getMAXRetry();
            communicator.SendingFailed(request);
        }
        // 0 comes from the first request, which is not on its last try. Then {5} reports 5, {7, 4}
        // reports -2, and {-121, 4} reports -1; -121 is opcode 7 with the high bit set.
        assertEquals(Arrays.asList((byte) 0, (byte) 5, (byte) -2, (byte) -1), failures);
    }

    @Test
    public void anUnansweredRequestIsWrittenUntilItsTriesRunOutThenReported() {
        Meter meter = new Meter("C4:4F:33:00:00:03", "NBLEW").advertise();
        // The meter keeps every frame it is sent but answers none of them, so each write of the
        // request goes unanswered.
        meter.mute = true;
        controller.open(new NiskoDeviceGeneralData(meter.address, "NBLEW"));
        waitFor("the connection", controller::isConnected);
        controller.getNiskoDeviceCommunicator().customSending(new byte[]{-124, 5}, "unanswered");
        waitFor("the failure", () -> failures.contains((byte) -124));
        // By the time the failure is reported, the meter has received seven frames with opcode
        // -124.
        assertEquals(7, meter.received.stream().filter(frame -> frame[0] == -124).count());
    }
}
