/*
 * Drives the sign-up dialog opened from MainActivity's labSignUp link against a local
 * AccountService, which openSignUp clears before each test. A valid sign-up is checked through the
 * toast, the dialog's removal, the stored account and the exact JSON sent. A bad email, phone or
 * name is refused by an alert before any request is made. An email already registered is refused
 * by the service, and the dialog stays open. signUp fills the three fields and clicks the button.
 */
package uk.co.gardaza.btlescan.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.AppState.waitFor;
import static uk.co.gardaza.btlescan.activities.MainActivityTest.waitForAlert;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.MainActivity;
import uk.co.gardaza.btlescan.host.AccountService;

@RunWith(RobolectricTestRunner.class)
public class RegisterDialogTest {
    private AccountService service;
    private MainActivity activity;
    private RegisterDialog dialog;

    @Before
    public void openSignUp() throws Exception {
        service = AccountService.start();
        service.accounts.clear();
        service.requests.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.labSignUp).performClick();
        // Flushes the looper so the dialog's show transaction has run before it is looked up by
        // "registerDialog".
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (RegisterDialog) activity.getFragmentManager().findFragmentByTag("registerDialog");
    }

    @Test
    public void signUpRegistersANewAccount() throws Exception {
        signUp("A User", "new@example.com", "0123456789");
        // The reply comes back asynchronously, so the test waits until any toast exists before
        // comparing its text.
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.regis_succ), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAdded());
        assertTrue(service.accounts.containsKey("new@example.com"));
        // Compared as a string, so the key order email, phoneNumber, fullName matters.
        assertEquals("{\"email\":\"new@example.com\",\"phoneNumber\":\"0123456789\",\"fullName\":\"A User\"}",
                service.requests.get(0).getString("OperationInput"));
    }

    @Test
    public void aBadEmailAMissingFieldOrAnExistingUserIsRefused() throws Exception {
        signUp("A User", "not-an-email", "0123456789");
        assertEquals(activity.getString(R.string.mail_invalid), waitForAlert());
        signUp("A User", "new@example.com", "");
        assertEquals(activity.getString(R.string.phone_invalid), waitForAlert());
        signUp("", "new@example.com", "0123456789");
        assertEquals(activity.getString(R.string.name_invalid), waitForAlert());
        // None of the three refusals above reached the service.
        assertTrue(service.requests.isEmpty());

        service.add("old@example.com", "secret", "");
        // Clears the alert from the name check, so the next alert read is the service's refusal
        // and not the earlier one.
        ShadowAlertDialog.reset();
        signUp("A User", "old@example.com", "0123456789");
        // The message is regis_fail, a newline and a space, then user_already_exist.
        assertEquals(activity.getString(R.string.regis_fail) + "\n " + activity.getString(R.string.user_already_exist), waitForAlert());
        assertTrue(dialog.isAdded());
        // The refusal shows an alert only; no toast was shown in this test.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private void signUp(String name, String email, String phone) {
        View view = dialog.getView();
        ((TextView) view.findViewById(R.id.eFullName)).setText(name);
        ((TextView) view.findViewById(R.id.eEmail)).setText(email);
        ((TextView) view.findViewById(R.id.ePhone)).setText(phone);
        view.findViewById(R.id.singUp).performClick();
    }
}
