/*
 * Tests the login screen against a local AccountService that holds accounts and keeps the requests
 * the app sends, both cleared before each test. It covers the launcher entry, the input check,
 * online login and the rights and details saved from it, and login from saved details without a
 * network. It also covers password recovery and the no-network dialog for login, recovery and
 * sign-up. The logIn helper fills both fields and presses login. waitForAlert then polls for the
 * resulting alert.
 */
package uk.co.gardaza.btlescan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.AppState.waitFor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.dialogs.RegisterDialog;
import uk.co.gardaza.btlescan.host.AccountService;
import uk.co.gardaza.btlescan.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AccountService service;

    @Before
    public void startService() throws Exception {
        service = AccountService.start();
        // Emptied each time so the accounts and request indexes start fresh in every test.
        service.accounts.clear();
        service.requests.clear();
    }

    @Test
    public void launcherOpensLoginAndAnEmptyPasswordShowsTheAlert() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ((TextView) activity.findViewById(R.id.edtEmail)).setText("user@example.com");
        activity.findViewById(R.id.bLogin).performClick();
        // Idling the main looper lets the alert show before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.toast_enter_mail_pass_correct),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void rightDetailsOpenTheScanScreenWithTheRightsTheCodeComputes() throws Exception {
        // Level 5 with an expiry within the hour: updatePermissions caps it at 2.
        String expiry = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(System.currentTimeMillis() + 1800000));
        // The third argument holds the account's level and expiry, separated by a comma.
        service.add("user@example.com", "secret", "5," + expiry);

        MainActivity activity = logIn("user@example.com", "secret");
        // Polls until an activity start has been recorded.
        waitFor("the scan screen started", () -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String[] saved = SharedPreferencesManager.getUserDetails(activity);
        // The expiry is compared as parsed back from the minute-precision text, not as the
        // original millisecond Date.
        assertArrayEquals(new String[]{"user@example.com", "2", "" + Utils.getDateBySimpleFormat(expiry, 0).getTime()},
                new String[]{saved[0], saved[2], saved[3]});
        // the password is kept only as a salted hash, and the next launch fills in the e-mail alone
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getAll().toString().contains("secret"));
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("user@example.com", ((TextView) next.findViewById(R.id.edtEmail)).getText().toString());
        assertEquals("", ((TextView) next.findViewById(R.id.edtPassword)).getText().toString());
        assertTrue(Consts.PROGRAM_PERMISSION);
        assertFalse(Consts.OVVERIDE_ALL_PERMISSIONS);
        // The first recorded request names the Login operation.
        assertEquals("Login", service.requests.get(0).getString("RequestedOperation"));
    }

    @Test
    public void wrongDetailsShowLoginFailed() throws Exception {
        // The account exists, but the test signs in with a different password.
        service.add("user@example.com", "secret", "");

        MainActivity activity = logIn("user@example.com", "wrong");

        // The failure message ends with a space.
        assertEquals(activity.getString(R.string.login_failed) + " ", waitForAlert());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedDetailsLogInWithoutTheNetwork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesManager.setUserNamePassword(context, "user@example.com", "secret", 3, Long.MAX_VALUE);
        // With no active network, the app has only the saved details to check against.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        MainActivity activity = logIn("user@example.com", "wrong");
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((TextView) activity.findViewById(R.id.edtPassword)).setText("secret");
        activity.findViewById(R.id.bLogin).performClick();

        // No wait is needed here, because the offline login starts the scan screen within the
        // click.
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Consts.TECH_PERMISSION);
        assertEquals("2", SharedPreferencesManager.getUserDetails(context)[2]);
        // No request reached the service, so the check used the stored details alone.
        assertTrue(service.requests.isEmpty());
    }

    @Test
    public void forgottenPasswordAsksTheServiceAndShowsItsAnswer() throws Exception {
        // The account exists, so the second recovery request succeeds.
        service.add("user@example.com", "secret", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((TextView) activity.findViewById(R.id.edtEmail)).setText("nobody@example.com");
        activity.findViewById(R.id.labForgotPass).performClick();
        // An e-mail the service does not hold gets the failure message.
        assertEquals(activity.getString(R.string.pass_recover_fail), waitForAlert());

        // Clears the shown dialogs so the next wait cannot pick up the previous alert.
        ShadowAlertDialog.reset();
        ((TextView) activity.findViewById(R.id.edtEmail)).setText("user@example.com");
        activity.findViewById(R.id.labForgotPass).performClick();
        assertEquals(activity.getString(R.string.pass_recover_check_mail), waitForAlert());
        // Index 1, because the failed lookup for the unknown e-mail was request 0.
        assertEquals("ForgotMyPassword", service.requests.get(1).getString("RequestedOperation"));
        assertEquals("{\"email\":\"user@example.com\"}", service.requests.get(1).getString("OperationInput"));
    }

    @Test
    public void withoutANetworkLoginSignUpAndForgottenPasswordShowTheNoNetDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = logIn("user@example.com", "secret");
        String offline = activity.getString(R.string.net_offline);
        assertEquals(offline, waitForAlert());

        ShadowAlertDialog.reset();
        activity.findViewById(R.id.labForgotPass).performClick();
        assertEquals(offline, waitForAlert());

        ShadowAlertDialog.reset();
        activity.findViewById(R.id.labSignUp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sign-up form is a dialog fragment, found by its tag once the looper has run.
        RegisterDialog register = (RegisterDialog) activity.getFragmentManager().findFragmentByTag("registerDialog");
        ((TextView) register.getView().findViewById(R.id.eFullName)).setText("A User");
        ((TextView) register.getView().findViewById(R.id.eEmail)).setText("user@example.com");
        ((TextView) register.getView().findViewById(R.id.ePhone)).setText("0123456789");
        register.getView().findViewById(R.id.singUp).performClick();
        assertEquals(offline, waitForAlert());

        // Each of the three actions stopped before reaching the service.
        assertTrue(service.requests.isEmpty());
    }

    /**
     * Builds a fresh login screen, fills in both fields and presses login, returning without
     * waiting for any answer.
     */
    private static MainActivity logIn(String email, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.edtEmail)).setText(email);
        ((TextView) activity.findViewById(R.id.edtPassword)).setText(password);
        activity.findViewById(R.id.bLogin).performClick();
        return activity;
    }

    /** The message of the alert shown once the app's request is answered (not its progress dialog). */
    public static String waitForAlert() {
        // A ProgressDialog is an AlertDialog too, so it is skipped while the request runs;
        // otherwise its message would be read instead of the answer.
        waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
