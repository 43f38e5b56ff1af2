/*
 * Checks how ProgramOperationsAdapter turns the meter's fifteen 20-byte programs into tabs of
 * operations, writes them back, trims and pads its operation list, and validates a program.
 * convertProgramsToAdapters builds the tabs, and the operations helper flattens each tab's
 * getOperationDatas into "start|duration|quantity;" text so a tab is compared in one string.
 * toWritingPrograms is the reverse path, giving three programs per tab.
 */
package uk.co.gardaza.btlescan.adapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.Entities.OperationData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class ProgramOperationsAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The meter's 15 programs: 0 and 5 hold operations of tab 0, 2 one of tab 2, the rest are empty. */
    private static List<NiskoDeviceProgram> devicePrograms() {
        List<NiskoDeviceProgram> programs = new ArrayList<>();
        for (int i = 0; i < 15; i++)
            programs.add(NiskoDeviceProgram.getEmptyProgram(i));
        // Bytes 9 and 10 are minutes and hours (30, 6 → 06:30). Bytes 11–12 hold 0x2C, 0x01, which
        // is 300 low byte first and is shown as 0.3 with the 1.0 factor. Bytes 13–14 of -1 give
        // duration -1.
        programs.set(0, new NiskoDeviceProgram(new byte[]{7, 0, 3, 1, 10, 31, 0x3E, -1, -1, 30, 6, 0x2C, 1, -1, -1, 1, -1, -1, -1, -1}, true));
        // Here 0, 18 gives 18:00 and 20, 0 gives duration 20, while the -1, -1 quantity comes out
        // as -0.001, that is -1 scaled down the same way as 300 to 0.3.
        programs.set(5, new NiskoDeviceProgram(new byte[]{7, 5, 3, 1, 10, 31, 0x3E, -1, -1, 0, 18, -1, -1, 20, 0, 3, -1, -1, -1, -1}, true));
        // Byte 8 holds 2 and byte 6 is 0. The end of the first test checks that byte 8 survives
        // the write-back.
        programs.set(2, new NiskoDeviceProgram(new byte[]{7, 2, 3, 1, 10, 31, 0, -1, 2, 0, 5, -1, -1, 30, 0, 1, -1, -1, -1, -1}, true));
        return programs;
    }

    /**
     * Concatenates every operation as start|duration|quantity followed by ';', giving "" for a tab
     * without operations.
     */
    private static String operations(ProgramOperationsAdapter adapter) {
        StringBuilder text = new StringBuilder();
        for (OperationData operation : adapter.getOperationDatas())
            text.append(operation.getStartTime()).append('|').append(operation.getDuration()).append('|').append(operation.getQuantity()).append(';');
        return text.toString();
    }

    @Test
    public void programsGroupIntoFourTabsByNumberAndWriteBackNumberedTabPlusFiveTimesTheOperation() {
        List<ProgramOperationsAdapter> tabs = ProgramOperationsAdapter.convertProgramsToAdapters(devicePrograms(), 1.0);
        // Fifteen programs yield four tabs. Program numbers 0, 5 and 10 land in tab 0 and 2, 7 and
        // 12 in tab 2, so programs 4, 9 and 14 belong to no tab.
        assertEquals(4, tabs.size());
        ProgramOperationsAdapter first = tabs.get(0);
        assertEquals(Utils.TimeToFormat(6, 30) + "|-1|0.3;" + Utils.TimeToFormat(18, 0) + "|20|-0.001;", operations(first));
        assertTrue(first.isActive() && first.isEnable());
        assertFalse(first.isEmpty());
        assertEquals("", operations(tabs.get(1)));
        // Tab 1 holds programs 1, 6 and 11, all empty, so it is neither active nor enabled and
        // isEmpty.
        assertFalse(tabs.get(1).isActive() || tabs.get(1).isEnable());
        assertTrue(tabs.get(1).isEmpty());
        assertEquals(2, tabs.get(2).getProgramNumber());
        assertEquals(Utils.TimeToFormat(5, 0) + "|30|-0.001;", operations(tabs.get(2)));

        // Writing tab 0 yields programs 0, 5 and 10 in that order. Each gets -121 as byte 0.
        // Programs with data keep their bytes and get -7 in byte 15. The unused program 10 is all
        // -1 with -6 in byte 15.
        NiskoDeviceProgram[] written = first.toWritingPrograms();
        assertEquals(3, written.length);
        assertArrayEquals(new byte[]{-121, 0, 3, 1, 10, 31, 0x3E, -1, -1, 30, 6, 0x2C, 1, -1, -1, -7, -1, -1, -1, -1}, written[0].getmRawData());
        assertArrayEquals(new byte[]{-121, 5, 3, 1, 10, 31, 0x3E, -1, -1, 0, 18, -1, -1, 20, 0, -7, -1, -1, -1, -1}, written[1].getmRawData());
        assertArrayEquals(new byte[]{-121, 10, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -6, -1, -1, -1, -1}, written[2].getmRawData());
        NiskoDeviceProgram[] third = tabs.get(2).toWritingPrograms();
        // Written program numbers are the tab number plus 0, 5 and 10 times one: 2, 7, 12 for tab
        // 2.
        assertEquals(Arrays.asList(2, 7, 12), Arrays.asList(third[0].getProgramNumber(), third[1].getProgramNumber(), third[2].getProgramNumber()));
        assertEquals(2, third[0].getmRawData()[8]);
    }

    @Test
    public void operationsWithoutAStartOrAnyLimitAreDroppedAndTheListPaddedForEditing() {
        ProgramOperationsAdapter adapter = new ProgramOperationsAdapter(0);
        List<OperationData> operations = adapter.getOperationDatas();
        operations.add(new OperationData(Utils.TimeToFormat(6, 0), 10, -1));
        operations.add(new OperationData(Utils.TimeToFormat(7, 0), -1, -1));
        operations.add(new OperationData("", 10, 2.5));
        operations.add(new OperationData(Utils.TimeToFormat(8, 0), -1, 2.5));
        // Without padding, entries with an empty start, or with both duration and quantity at -1,
        // are removed. Of the four, the 06:00 and 08:00 ones stay. Quantities here are raw
        // doubles, so -1 prints as -1.0.
        adapter.clearEmptyOperations(false);
        assertEquals(Utils.TimeToFormat(6, 0) + "|10|-1.0;" + Utils.TimeToFormat(8, 0) + "|-1|2.5;", operations(adapter));
        // With padding on, one blank operation is appended for editing: the two kept entries
        // become three, and the last has an empty start time.
        adapter.clearEmptyOperations(true);
        assertEquals(3, operations.size());
        assertEquals("", operations.get(2).getStartTime());
    }

    @Test
    public void aProgramIsValidWithADayOrAnIntervalButNotBothAndOneOperationAndGetsAYearLongSeason() {
        ProgramOperationsAdapter adapter = new ProgramOperationsAdapter(0);
        // A new program has neither a working day nor a repeat interval, which gives
        // msg_choose_day_or_interval.
        assertFalse(adapter.isProgramValid(context));
        assertEquals(context.getString(R.string.msg_choose_day_or_interval), ShadowToast.getTextOfLatestToast());
        adapter.setWorkingDays(new boolean[]{false, true, false, false, false, false, false});
        adapter.setmRepeateEveryXdays(2);
        // A day together with a two-day interval is also refused.
        assertFalse(adapter.isProgramValid(context));

        adapter.setmRepeateEveryXdays(-1);
        assertFalse(adapter.isProgramValid(context));
        // A day alone passes that check, but no operation is filled in yet, so the refusal is
        // msg_program_not_valid.
        assertEquals(context.getString(R.string.msg_program_not_valid), ShadowToast.getTextOfLatestToast());

        // Index 0 exists without any add because a new adapter's list already holds one operation
        // to edit.
        adapter.getOperationDatas().get(0).setStartTime(Utils.TimeToFormat(6, 0));
        adapter.getOperationDatas().get(0).setDuration(10);
        // Once valid, the season starts today. Calendar months count from 0, hence the +1, and the
        // end is 364 days later, so 365 days are counted inclusively.
        assertTrue(adapter.isProgramValid(context));
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DAY_OF_MONTH), adapter.getStartDateDay());
        assertEquals(today.get(Calendar.MONTH) + 1, adapter.getStartDateMM());
        today.add(Calendar.DAY_OF_MONTH, 364);
        assertEquals(today.get(Calendar.DAY_OF_MONTH), adapter.getEndDateDay());
    }
}
