/*
 * Checks that ScanListDialog lists the meters it picks up. Two Meter objects advertise under the
 * name "NBLEW", the dialog is shown on a plain activity launched through AppState, and the test
 * waits until its list has held both addresses.
 */
package uk.co.gardaza.btlescan.dialogs;

import static uk.co.gardaza.btlescan.AppState.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.host.Meter;

@RunWith(RobolectricTestRunner.class)
public class ScanListDialogTest {
    @Rule
    public AppState app = new AppState();

    @Test
    public void listsTheMetersItHears() throws Exception {
        new Meter("C4:4F:33:00:00:01", "NBLEW").advertise();
        new Meter("C4:4F:33:00:00:02", "NBLEW").advertise();
        Activity host = app.launch(new Intent(RuntimeEnvironment.getApplication(), Activity.class));
        ScanListDialog dialog = new ScanListDialog();
        dialog.show(host.getFragmentManager(), "scan");
        // Runs the show transaction at once so getView() is not null on the next line.
        host.getFragmentManager().executePendingTransactions();
        ListView list = dialog.getView().findViewById(R.id.list);
        // The set accumulates across polls, so the order of items and repeated listings do not
        // matter. Only two distinct addresses end the wait.
        Set<String> heard = new HashSet<>();
        waitFor("both meters listed", () -> {
            for (int i = 0; i < list.getCount(); i++)
                heard.add(((NiskoDeviceGeneralData) list.getItemAtPosition(i)).getMak());
            return heard.size() == 2;
        });
    }
}
