package uk.co.gardaza.btlescan.Entities;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import uk.co.gardaza.btlescan.AppState;

@RunWith(RobolectricTestRunner.class)
public class NiskoDeviceLoggerTest {
    @Rule
    public AppState app = new AppState();

    @Test
    public void eachValueIsDatedADayBeforeTheOneBeforeItCountingBackFromTheUpperDate() {
        NiskoDeviceLogger logger = new NiskoDeviceLogger(new ArrayList<>(Arrays.asList(1.5, 0.0, 2.25)));
        logger.setUpperDate(new GregorianCalendar(2024, Calendar.MARCH, 2, 0, 30).getTime());
        assertEquals("[3/2=1.5, 3/1=0.0, 2/29=2.25]", NiskoDeviceLogger.LoggerToDayLog(logger).toString());
    }
}
