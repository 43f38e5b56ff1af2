/*
 * Robolectric tests follow an alert from a saved meter to its stop screen: the meter advertises
 * status 0x0100, ScanIntentService watches it, and the StopAlertActivity it starts is launched
 * from the application's queued intent. Pressing stop must clear the single notification and hide
 * the button; the tests then check either the reset frame and the screen closing, or, with the
 * meter not answering, the failure toast, the button back and no write.
 */
package uk.co.gardaza.btlescan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.AppState.waitFor;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.host.Meter;
import uk.co.gardaza.btlescan.services.ScanIntentService;

@RunWith(RobolectricTestRunner.class)
public class StopAlertActivityTest {
    @Rule
    public AppState app = new AppState();
    private final Application context = RuntimeEnvironment.getApplication();
    /** The meter's alert settings frame: reset flags 0x0103 at bytes 1-2, then the other settings. */
    private final byte[] alerts = {-123, 3, 1, 10, 0, 5, 6, 100, 0, 0, 0, 7, 8, 9, 50, 0, 0, 0, -1, -1};
    private Meter meter;
    private View stop;

    /** My meter (password 1234, saved) in a leak alert, watched: the screen the watch opens. */
    private StopAlertActivity alertScreen() throws Exception {
        // The password is set on the meter and on the saved entry, and the address is saved as
        // mine, before the scan screen and the service start.
        meter = new Meter("C4:4F:33:00:00:05", "NBLEW");
        meter.id = 1234567;
        meter.status = 0x0100;
        meter.password = 1234;
        meter.kept.put(5, alerts);
        meter.advertise();
        app.signIn(2);
        MyDevices.getInstance().setFilterDevices(new String[]{meter.address}, context);
        MyDevices.getInstance().changePasswordDevice(meter.address, 1234, false);
        app.launch(new Intent(context, ScanActivity.class));
        app.service(ScanIntentService.class);
        // The service starts the alert screen from the application context, so the test polls that
        // queue and launches the intent it takes.
        waitFor("the alert screen", () -> shadowOf(context).peekNextStartedActivity() != null);
        StopAlertActivity screen = app.launch(shadowOf(context).getNextStartedActivity());
        assertEquals("1234567", ((TextView) screen.findViewById(R.id.tvMeterId)).getText().toString());
        assertEquals(screen.getString(R.string.LEAK), ((TextView) screen.findViewById(R.id.tvAlerts)).getText().toString());
        return screen;
    }

    private void pressStop(StopAlertActivity screen) {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        stop = screen.findViewById(R.id.btn_stop_alert);
        stop.performClick();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(View.INVISIBLE, stop.getVisibility());
    }

    /** Idles the main looper while its clock runs, so the loading circle's animation ends. */
    private static void waitAnimated(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each poll moves the main looper's clock on by 100 ms before checking, so delayed
            // work runs between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void myMetersAlertOpensTheScreenAndStopResetsTheMetersAlerts() throws Exception {
        StopAlertActivity screen = alertScreen();
        pressStop(screen);
        waitAnimated("the screen closed", screen::isFinishing);

        // The reset is found as the alerts frame with its reset flag bytes 1 and 2 zeroed and
        // every other byte unchanged.
        assertTrue(meter.got(6, 0) && meter.got(5, 0));
        byte[] reset = alerts.clone();
        reset[1] = 0;
        reset[2] = 0;
        assertTrue(meter.received.stream().anyMatch(frame -> Arrays.equals(reset, frame)));
    }

    @Test
    public void aMeterThatDoesNotAnswerTheResetShowsTheFailureAndTheButtonAgain() throws Exception {
        StopAlertActivity screen = alertScreen();
        // The meter is told to leave 5 unanswered, the same key the alerts frame is kept under.
        meter.unanswered.add(5);
        pressStop(screen);
        waitAnimated("the button back", () -> stop.getVisibility() == View.VISIBLE);

        // The screen must stay open and got(-123) must be false; -123 is the leading byte of the
        // reset frame the other test finds.
        assertEquals(screen.getString(R.string.msg_stop_alert_f), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(meter.got(-123));
    }
}
