/*
 * Shows LoginDialog on a bare Host activity and checks which screen a login opens. Credentials
 * never saved start no activity. Credentials saved through SharedPreferencesManager start
 * ScanActivity. logIn shows the dialog, flushes the main looper so the fragment exists, fills
 * email and password and clicks login. The second test also destroys the host to check it is not
 * marked finishing.
 */
package uk.co.gardaza.btlescan.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.ScanActivity;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
    /** The screen the dialog needs to be shown on (one that takes its messages). */
    public static class Host extends Activity implements LoginDialog.Communicator {
        /**
         * Messages from the dialog are ignored; the tests look only at which activity is started.
         */
        @Override
        public void onPassowrdDialodMessage(String message) {
        }
    }

    private static LoginDialog logIn(Activity host, String email, String password) {
        // show() commits a transaction that runs only when the main looper is idled. Until then
        // findFragmentByTag returns null.
        new LoginDialog().show(host.getFragmentManager(), "login");
        shadowOf(Looper.getMainLooper()).idle();
        LoginDialog dialog = (LoginDialog) host.getFragmentManager().findFragmentByTag("login");
        ((TextView) dialog.getView().findViewById(R.id.eEmail)).setText(email);
        ((TextView) dialog.getView().findViewById(R.id.ePassword)).setText(password);
        dialog.getView().findViewById(R.id.bLogin).performClick();
        return dialog;
    }

    @Test
    public void aNameAndPasswordNotSavedOpenNothing() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Nothing has been saved, so even this pair opens nothing and the next started activity
        // stays null.
        logIn(host, "admin", "admin");
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void savedDetailsOpenTheScanScreenAndTheAppOutlivesTheScreenBelowIt() {
        // An activity that is built but never set up serves only as the Context for the
        // preferences. The details must be saved before the login they are compared with.
        SharedPreferencesManager.setUserNamePassword(Robolectric.buildActivity(Host.class).get(), "user@example.com", "secret", 3, Long.MAX_VALUE);
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        logIn(controller.get(), "user@example.com", "secret");
        assertEquals(ScanActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // Android may destroy the screen below the scan screen: the app goes on
        controller.pause().stop().destroy();
        // Destruction through the controller is not a finish() call, so isFinishing stays false.
        assertFalse(controller.get().isFinishing());
    }
}
