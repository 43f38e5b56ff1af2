/*
 * Tests NiskoDeviceLogger's dating of daily values, counting back one day per value from the upper
 * date. It also checks that a packet arriving past a missing one leaves the communicator awaiting
 * the missing packet. The second test needs an authenticated controller and a closed queue from
 * App, which the AppState rule resets for each test.
 */
package uk.co.gardaza.btlescan.Entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.util.NiskoDeviceCommunicator;

@RunWith(RobolectricTestRunner.class)
public class NiskoDeviceLoggerTest {
    @Rule
    public AppState app = new AppState();

    @Test
    public void eachValueIsDatedADayBeforeTheOneBeforeItCountingBackFromTheUpperDate() {
        NiskoDeviceLogger logger = new NiskoDeviceLogger(new ArrayList<>(Arrays.asList(1.5, 0.0, 2.25)));
        logger.setUpperDate(new GregorianCalendar(2024, Calendar.MARCH, 2, 0, 30).getTime());
        // Counting back from 2 March 2024 crosses into a leap February, so the third value falls
        // on 2/29. The dates print as month/day without leading zeros.
        assertEquals("[3/2=1.5, 3/1=0.0, 2/29=2.25]", NiskoDeviceLogger.LoggerToDayLog(logger).toString());
    }

    @Test
    public void aPacketPastTheMissingOneAsksForTheMissingOne() {
        App.niskoDeviceController().getNiskoDeviceGeneralData().setDevicePassword(1234);
        App.niskoDeviceController().authenticate(1234);
        NiskoDeviceCommunicator queue = App.niskoDeviceController().getNiskoDeviceCommunicator();
        queue.close();
        NiskoDeviceLogger logger = new NiskoDeviceLogger(new ArrayList<>());
        logger.addRangeByPacket(new double[]{1, 2}, 3, (byte) 12);
        byte[] packet1 = new byte[20];
        packet1[0] = 12;
        packet1[1] = 1;
        // Returning true shows the communicator is now waiting for packet 1 of op 12, the one
        // skipped.
        assertTrue(queue.updateQIfWaitedToResponse(packet1));
    }
}
