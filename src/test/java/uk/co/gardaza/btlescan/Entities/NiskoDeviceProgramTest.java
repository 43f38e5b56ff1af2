/*
 * Decodes hand-built 20-byte program frames and encodes programs built from fields, checking that
 * both directions agree byte for byte. The second constructor argument decides whether a program
 * with no season counts as empty. The low two bits of byte 15 carry the state: 0 disabled, 1
 * enabled, 2 empty, 3 running. OperationData, tested last, formats durations and quantities for
 * display and blanks the unset ones.
 */
package uk.co.gardaza.btlescan.Entities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.gardaza.btlescan.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class NiskoDeviceProgramTest {
    /**
     * Index 0 is Sunday, so this is Monday to Friday.
     */
    private static final boolean[] WEEKDAYS = {false, true, true, true, true, true, false};

    @Test
    public void aFrameDecodesMonthBeforeDayDayBitsTimeValuesLowByteFirstAndItsState() {
        // Bytes 2-3 are the start month then day, 4-5 the end month then day, and 6 the day bits
        // (0x3E sets bits 1 to 5). Bytes 9-10 are minutes then hour, 11-12 the quantity 0x012C =
        // 300, and byte 15 is state 3, running.
        NiskoDeviceProgram program = new NiskoDeviceProgram(
                new byte[]{7, 2, 3, 1, 10, 31, 0x3E, -1, -1, 30, 6, 0x2C, 1, -1, -1, 3, 0x10, 0, 0x2C, 1}, true);
        assertEquals(2, program.getProgramNumber());
        assertEquals(1, program.getStartDateDay());
        assertEquals(3, program.getStartDateMM());
        assertEquals(31, program.getEndDateDay());
        assertEquals(10, program.getEndDateMM());
        assertArrayEquals(WEEKDAYS, program.getWorkingDays());
        assertEquals(-1, program.getmRepeateEveryXdays());
        assertEquals(6, program.getStartTimeHH());
        assertEquals(30, program.getStartTimeMins());
        assertEquals(300, program.getmQuantity());
        assertEquals(-1, program.getmDuration());
        assertEquals(16, program.getQuantityRemain());
        assertEquals(300, program.getTimeRemain());
        assertTrue(program.isActive() && program.isEnable() && !program.isEmpty());

        // flagged empty: whatever else it carries reads as unset
        NiskoDeviceProgram empty = new NiskoDeviceProgram(
                new byte[]{7, 4, 3, 1, 10, 31, 0x3E, -1, 2, 30, 6, 0x2C, 1, 5, 0, 2, 0, 0, 0, 0}, true);
        assertTrue(empty.isEmpty() && !empty.isEnable() && !empty.isActive());
        assertEquals(4, empty.getProgramNumber());
        assertEquals(-1, empty.getmQuantity());
        assertEquals(-1, empty.getmDuration());
        assertEquals("", empty.getStartTime());
        assertEquals("", empty.getmSeason());

        // enabled but with no season: empty only when checked
        byte[] noSeason = {7, 1, -1, -1, -1, -1, 0x3E, -1, -1, 30, 6, 0x2C, 1, -1, -1, 1, -1, -1, -1, -1};
        assertTrue(new NiskoDeviceProgram(noSeason.clone(), true).isEmpty());
        assertFalse(new NiskoDeviceProgram(noSeason.clone(), false).isEmpty());
    }

    @Test
    public void fieldsEncodeToTheFrameTheMeterReadsAndAnEmptyProgramToItsTemplate() {
        boolean[] sundayAndSaturday = {true, false, false, false, false, false, true};
        // The arguments give the start day before its month (15, 4) and the end day before its
        // month (30, 9), but the frame stores the month first.
        NiskoDeviceProgram enabled = new NiskoDeviceProgram(-121, 7, 15, 4, 30, 9, sundayAndSaturday, -1, 5, 45, 1500, 90,
                false, false, true);
        // Sunday and Saturday set bits 0 and 6 (0x41), and 1500 is 0x05DC, so -36 then 5. Byte 15
        // is -7, whose low bits 01 mark it enabled, and the remaining bytes stay zero.
        assertArrayEquals(new byte[]{-121, 7, 4, 15, 9, 30, 0x41, -1, -1, 45, 5, -36, 5, 90, 0, -7, 0, 0, 0, 0}, enabled.getmRawData());
        NiskoDeviceProgram decoded = new NiskoDeviceProgram(enabled.getmRawData().clone(), true);
        assertArrayEquals(sundayAndSaturday, decoded.getWorkingDays());
        assertEquals(1500, decoded.getmQuantity());
        assertEquals(90, decoded.getmDuration());
        assertTrue(decoded.isEnable() && !decoded.isActive() && !decoded.isEmpty());

        NiskoDeviceProgram running = new NiskoDeviceProgram(-121, 7, 15, 4, 30, 9, sundayAndSaturday, 2, 5, 45, 1500, 90,
                true, false, true);
        assertEquals(3, running.getmRawData()[15] & 3);
        assertEquals(2, running.getmRawData()[8]);

        NiskoDeviceProgram disabled = new NiskoDeviceProgram(-121, 7, 15, 4, 30, 9, sundayAndSaturday, 2, 5, 45, 1500, 90,
                false, false, false);
        assertEquals(0, disabled.getmRawData()[15] & 3);
        disabled.setStartTime(Utils.TimeToFormat(7, 15));
        // DataToRaw re-encodes the fields, putting hour 7 at byte 10 and minute 15 at byte 9.
        disabled.DataToRaw();
        assertEquals(Utils.TimeToFormat(7, 15), disabled.getStartTime());
        assertEquals(7, disabled.getmRawData()[10]);
        assertEquals(15, disabled.getmRawData()[9]);

        NiskoDeviceProgram empty = new NiskoDeviceProgram(-121, 7, 15, 4, 30, 9, sundayAndSaturday, 2, 5, 45, 1500, 90,
                false, true, false);
        // An empty program keeps only its opcode and number; every other byte is 0xFF, and byte 15
        // is -6, low bits 10.
        assertArrayEquals(new byte[]{-121, 7, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -6, -1, -1, -1, -1}, empty.getmRawData());

        // the setters keep the frame in step; a negative quantity is the unset 0xFFFF
        enabled.setmQuantity(-5);
        enabled.setEmpty(true);
        // -5 is stored as 0xFF,0xFF.
        assertEquals(-1, enabled.getmRawData()[11]);
        assertEquals(-1, enabled.getmRawData()[12]);
        assertEquals(2, enabled.getmRawData()[15] & 3);
    }

    @Test
    public void operationsShowUnsetValuesBlankAndTakeTheFactorOffTheirQuantity() {
        OperationData unset = new OperationData();
        assertEquals("", unset.getDurationToUI());
        assertEquals("", unset.getQuantityToUI());
        OperationData operation = new OperationData("6:30 AM", 90, 1.5);
        // Ninety minutes show as hours and minutes, 01:30.
        assertEquals("01:30", operation.getDurationToUI());
        assertEquals("1.5", operation.getQuantityToUI());
        // Given 10, the quantity 1.5 comes back as 150.
        assertEquals(150, operation.getUnfactoredQuantity(10));
        operation.setQuantity(65535);
        // 65535 counts as unset and shows blank.
        assertEquals("", operation.getQuantityToUI());
        operation.cleanup();
        assertEquals("", operation.getStartTime());
        assertEquals("", operation.getDurationToUI());
    }
}
