/*
 * Checks how a program-4 status frame from the meter decodes. One helper builds each frame,
 * varying only the state byte and the eight stop bytes. Each test then reads back whether the
 * program is running, stopped or empty, and what its stop and remaining values are.
 */
package uk.co.gardaza.btlescan.Entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The meter's status of the manual program (the reply to a read of program 4). */
@RunWith(RobolectricTestRunner.class)
public class NiskoDeviceProgramStatusTest {
    private static NiskoDeviceProgram status(int state, int... stops) {
        // Byte 15 is the state; every stop byte stays zero unless given.
        byte[] frame = {7, 4, 1, 1, 1, 1, -1, -1, -1, -1, -1, 0, 0, 0, 0, (byte) state, 0, 0, 0, 0};
        // Stops 0 to 3 go to bytes 11 to 14 and stops 4 to 7 to bytes 16 to 19, stepping over the
        // state byte.
        for (int i = 0; i < stops.length; i++)
            frame[11 + i + (i >= 4 ? 1 : 0)] = (byte) stops[i];
        return new NiskoDeviceProgram(frame, false);
    }

    @Test
    public void aRunningProgramGivesItsStopsAndWhatRemainsWithNoneAsMinusOne() {
        // 0xFF,0xFF reads as -1 (none); 0x78,0 is 120 and 0x3C,0 is 60, low byte first.
        NiskoDeviceProgram byTime = status(3, -1, -1, 0x78, 0, -1, -1, 0x3C, 0);
        assertTrue(byTime.isActive());
        assertEquals(-1, byTime.getmQuantity());
        assertEquals(-1, byTime.getQuantityRemain());
        assertEquals(120, byTime.getmDuration());
        assertEquals(60, byTime.getTimeRemain());

        NiskoDeviceProgram byQuantity = status(3, 0xE2, 0x04, -1, -1, 0x64, 0, -1, -1);
        assertEquals(1250, byQuantity.getmQuantity());
        assertEquals(100, byQuantity.getQuantityRemain());
        assertEquals(-1, byQuantity.getTimeRemain());
    }

    @Test
    public void aStoppedProgramIsNotActiveAndAnEmptyOneReadsAsTheEmptyTemplate() {
        NiskoDeviceProgram stopped = status(1);
        assertFalse(stopped.isActive() || stopped.isEmpty());
        assertEquals(0, stopped.getTimeRemain());

        // State 2 is empty, so the values decode as -1 whatever the bytes hold.
        NiskoDeviceProgram empty = status(2, 0xE2, 0x04, 0x78, 0, 0x64, 0, 0x3C, 0);
        assertTrue(empty.isEmpty());
        assertFalse(empty.isActive());
        assertEquals(-1, empty.getmDuration());
        assertEquals(-1, empty.getQuantityRemain());
        assertEquals(7, empty.getmRawData()[0]);
        assertEquals(4, empty.getmRawData()[1]);
    }
}
