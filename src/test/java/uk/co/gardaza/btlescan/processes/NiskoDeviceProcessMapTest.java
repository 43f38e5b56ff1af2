/*
 * Checks the wait in NiskoDeviceProcessMap.executeProcess with a KeyProcessor whose start answers
 * itself at once while replies remains. A reply that closes the process before the caller begins
 * waiting must still return true quickly. A later run with no reply must return false, even though
 * the earlier run set success.
 */
package uk.co.gardaza.btlescan.processes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NiskoDeviceProcessMapTest {
    /**
     * JUnit makes a new instance per test, so each test starts with one reply available.
     */
    private int replies = 1;
    /** A process whose request is answered at once, while replies are left. */
    private final KeyProcessor answeredAtOnce = new KeyProcessor((byte) 4, "answered at once") {
        @Override
        public Object process(byte[] data, Context context) {
            success = true;
            close();
            return null;
        }

        @Override
        public void start() {
            super.start();
            // Post-decrement: the first start sees 1 and answers, and every later start sees 0 or
            // less and gets no reply.
            if (replies-- > 0)
                process(new byte[20], null);
        }
    };

    @Test
    public void aReplyThatEndsTheProcessBeforeItsCallerWaitsEndsTheWaitAtOnce() {
        long start = System.currentTimeMillis();
        assertTrue(NiskoDeviceProcessMap.executeProcess(answeredAtOnce));
        // The call returns in under 3000 ms instead of waiting out a full timeout.
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void aRunWhoseReplyNeverComesFailsEvenIfAnEarlierRunSucceeded() {
        assertTrue(NiskoDeviceProcessMap.executeProcess(answeredAtOnce));
        // This second run gets no reply, so the success left by the first run does not count.
        assertFalse(NiskoDeviceProcessMap.executeProcess(answeredAtOnce, 1));
    }
}
