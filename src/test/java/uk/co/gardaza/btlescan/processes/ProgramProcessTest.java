/*
 * Feeds ProgramProcess one-program answers and checks where they land in the controller's program
 * list. Each answer puts its program number into byte 9, the start minutes, so getStartTimeMins
 * shows which answer was stored at an index. The run is marked in process by hand, takes answers
 * in order, skips the fifth of each group of five, and ends after answer 13.
 */
package uk.co.gardaza.btlescan.processes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;

@RunWith(RobolectricTestRunner.class)
public class ProgramProcessTest {
    @Rule
    public AppState app = new AppState();
    private final ProgramProcess process = new ProgramProcess((byte) 7);

    /** The meter's answer for one program: enabled, 300 litres at 06:00, its number in byte 9 (minutes). */
    private void answer(int number) {
        process.process(new byte[]{7, (byte) number, 3, 1, 10, 31, 0x3E, -1, -1, (byte) number, 6, 0x2C, 1, -1, -1, 1, -1, -1, -1, -1},
                RuntimeEnvironment.getApplication());
    }

    @Test
    public void programsAreStoredInTurnSkippingTheFifthOfEachCycleUntilAllAreRead() {
        List<NiskoDeviceProgram> programs = App.niskoDeviceController().getNiskoDevicePrograms();
        process.setInProcess(true);
        answer(0);
        // Answer 2 arrives while 1 is expected and is not stored, so index 2 stays empty until its
        // turn.
        answer(2);
        assertTrue(programs.get(2).isEmpty());
        // Numbers 4 and 9 are never sent and not waited for, so the run goes straight from 3 to 5
        // and from 8 to 10.
        for (int number : new int[]{1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12})
            answer(number);
        assertTrue(programs.get(4).isEmpty());
        assertEquals(12, programs.get(12).getStartTimeMins());
        assertTrue(process.isInProcess());
        // 13 is the last program read; 14 is the fifth of its group and stays empty.
        answer(13);
        assertFalse(process.isInProcess());
        assertTrue(process.isSuccess());
        assertEquals(13, programs.get(13).getStartTimeMins());
        assertTrue(programs.get(14).isEmpty());
    }
}
