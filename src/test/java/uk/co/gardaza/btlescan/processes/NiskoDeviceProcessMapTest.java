package uk.co.gardaza.btlescan.processes;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NiskoDeviceProcessMapTest {

    @Test
    public void aReplyThatEndsTheProcessBeforeItsCallerWaitsEndsTheWaitAtOnce() {
        KeyProcessor answeredAtOnce = new KeyProcessor((byte) 4, "answered at once") {
            @Override
            public Object process(byte[] data, Context context) {
                success = true;
                close();
                return null;
            }

            @Override
            public void start() {
                super.start();
                process(new byte[20], null);
            }
        };
        long start = System.currentTimeMillis();
        assertTrue(NiskoDeviceProcessMap.executeProcess(answeredAtOnce));
        assertTrue(System.currentTimeMillis() - start < 3000);
    }
}
