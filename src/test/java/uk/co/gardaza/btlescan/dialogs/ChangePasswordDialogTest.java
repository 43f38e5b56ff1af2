/*
 * Opens the change-password dialog from the scan screen's menu, fills in email, current password
 * and new password twice, and saves. The test then proves the change through a separate login with
 * the new password. waitForAlert from MainActivityTest returns the text of the alert the dialog
 * shows when the request ends.
 */
package uk.co.gardaza.btlescan.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.activities.MainActivityTest.waitForAlert;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.ScanActivity;
import uk.co.gardaza.btlescan.database.WebService;
import uk.co.gardaza.btlescan.enums.ServiceMethod;
import uk.co.gardaza.btlescan.host.AccountService;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordDialogTest {

    @Test
    public void theServiceChangesThePasswordAndTheNewOneLogsIn() throws Exception {
        AccountService service = AccountService.start();
        service.add("user@example.com", "secret", "");
        // setup() takes the scan screen through create, start and resume, so its fragment manager
        // can show the dialog.
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class)).setup();
        scan.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_change_pass));
        // The menu handler shows the dialog by a transaction. Idling runs it so the tag
        // "renewPassDialog" is found.
        shadowOf(Looper.getMainLooper()).idle();

        View view = ((ChangePasswordDialog) scan.get().getFragmentManager().findFragmentByTag("renewPassDialog")).getView();
        ((TextView) view.findViewById(R.id.eEmail)).setText("user@example.com");
        ((TextView) view.findViewById(R.id.ePassword)).setText("secret");
        ((TextView) view.findViewById(R.id.eNewPass)).setText("newer");
        ((TextView) view.findViewById(R.id.eConfirmPass)).setText("newer");
        view.findViewById(R.id.bSave).performClick();

        // The change is awaited through its alert rather than checked at once after the click.
        assertEquals(scan.get().getString(R.string.changing_pass_success), waitForAlert());
        scan.pause().stop().destroy();
        // The screen is destroyed first, and the login then goes straight to the service through
        // WebService, with no UI involved.
        WebService login = new WebService(ServiceMethod.Login);
        login.login("user@example.com", "newer");
        assertEquals("Success", login.decodeResponse().getString("Status"));
    }
}
