/*
 * Runs the background scan services against advertising Meter objects, a local Collector and an
 * AccountService. It checks what reaches the collector, which statuses start StopAlertActivity and
 * post a notification, clean teardown without logger rights, and password upload when connectivity
 * returns. watch signs in, sets which meters are mine, launches ScanActivity and runs
 * ScanIntentService through AppState. The tests then poll with waitFor, and aWhile waits 1.5 s so
 * that an extra send or alert would have time to appear.
 */
package uk.co.gardaza.btlescan.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.AppState.waitFor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.ScanActivity;
import uk.co.gardaza.btlescan.activities.StopAlertActivity;
import uk.co.gardaza.btlescan.host.AccountService;
import uk.co.gardaza.btlescan.host.Collector;
import uk.co.gardaza.btlescan.host.Meter;

@RunWith(RobolectricTestRunner.class)
public class ScanIntentServiceTest {
    @Rule
    public AppState app = new AppState();
    private final Application context = RuntimeEnvironment.getApplication();
    private Collector collector;

    @Before
    public void startCollector() throws Exception {
        // Cleared so only readings sent in this test are counted.
        collector = Collector.start();
        collector.received.clear();
    }

    private Meter meter(String address, int id, int status) {
        Meter meter = new Meter(address, "NBLEW");
        meter.id = id;
        meter.accumulator = 0x01020304;
        meter.units = 0x11;
        meter.factor = 5;
        meter.status = status;
        // advertise() returns the same meter, so callers can still change its status while it
        // advertises.
        return meter.advertise();
    }

    /** The watch the scan screen starts with my meters. */
    private void watch(String... mine) throws Exception {
        app.signIn(2);
        MyDevices.getInstance().setFilterDevices(mine, context);
        app.launch(new Intent(context, ScanActivity.class));
        app.service(ScanIntentService.class);
    }

    private void aWhile() {
        long until = System.currentTimeMillis() + 1500;
        waitFor("a while", () -> System.currentTimeMillis() > until);
    }

    private static int little(byte[] bytes, int at, int count) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, at, count).order(ByteOrder.LITTLE_ENDIAN);
        // Two-byte values are masked to stay unsigned: bytes 0xFF, 0xFF give 65535, not -1.
        return count == 4 ? buffer.getInt() : buffer.getShort() & 0xFFFF;
    }

    @Test
    public void onlyMyMetersReadingReachesTheCollectorOncePerInterval() throws Exception {
        Meter mine = meter("C4:4F:33:00:00:01", 1234567, 0);
        meter("C4:4F:33:00:00:02", 7654321, 0);
        watch(mine.address);
        waitFor("my meter's reading at the collector", () -> !collector.received.isEmpty());
        aWhile();

        // Still one packet after the extra 1.5 s: the other meter is never sent, and mine is sent
        // once in that time.
        assertEquals(1, collector.received.size());
        byte[] sent = collector.received.get(0);
        // 38 bytes: the meter ID at 11–14, the accumulator at 24–27 and the factor at 28, all low
        // byte first, then a two-byte sum of bytes 0–35.
        assertEquals(38, sent.length);
        assertEquals(1234567, little(sent, 11, 4));
        assertEquals(0x01020304, little(sent, 24, 4));
        assertEquals(5, sent[28]);
        int sum = 0;
        for (int i = 0; i < 36; i++)
            sum += sent[i] & 0xFF;
        // 36 bytes of at most 255 sum to no more than 9180, so the 16-bit field never wraps.
        assertEquals(sum, little(sent, 36, 2));
    }

    @Test
    public void anAlertNotifiesOnceAgainWhenTheStatusChangesAndNotWhenAlertsEnd() throws Exception {
        // Status 0x0100 is reported as LEAK in the alert below.
        Meter mine = meter("C4:4F:33:00:00:01", 1234567, 0x0100);
        watch(mine.address);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alert screen is started on the application context, so it is polled there.
        waitFor("the alert screen", () -> shadowOf(context).peekNextStartedActivity() != null);
        Intent alert = shadowOf(context).getNextStartedActivity();
        assertEquals(StopAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(mine.address, alert.getStringExtra("MAK_EXTRA"));
        assertEquals("1234567", alert.getStringExtra("METERID_EXTRA"));
        assertEquals(context.getString(R.string.LEAK), alert.getStringExtra("ALERTS_EXTRA"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.noti_alert_at) + "1234567", notification.extras.getString(Notification.EXTRA_TITLE));
        // Both flags must be set, whatever else the notification carries.
        int alarm = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        assertEquals(alarm, notification.flags & alarm);

        aWhile();
        // getNextStartedActivity consumed the first alert, so null here means the unchanged status
        // did not start the screen again.
        assertNull("the same status notifies once", shadowOf(context).getNextStartedActivity());

        // Status 0x8100 lists LEAK and then overflow, joined by ", ".
        mine.status = 0x8100;
        waitFor("the alert screen again", () -> shadowOf(context).peekNextStartedActivity() != null);
        assertEquals(context.getString(R.string.LEAK) + ", " + context.getString(R.string.overflow),
                shadowOf(context).getNextStartedActivity().getStringExtra("ALERTS_EXTRA"));

        // Notifications are cleared first, so a count of 0 afterward means status 0 posted nothing
        // new.
        notifications.cancelAll();
        mine.status = 0;
        aWhile();
        assertNull(shadowOf(context).getNextStartedActivity());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void eitherWatchCreatedWithoutLoggerRightsIsDestroyedCleanly() {
        // With the static flag off, both service types must still survive create followed by
        // destroy.
        Consts.LOGGER_PERMISSION = false;
        Robolectric.buildService(ScanIntentService.class).create().destroy();
        Robolectric.buildService(ScanService.class).create().destroy();
    }

    @Test
    public void backOnlineMeterPasswordsNotYetSavedAreUploaded() throws Exception {
        AccountService service = AccountService.start();
        service.accounts.clear();
        service.requests.clear();
        service.add("user@example.com", "secret", "");
        watch("C4:4F:33:00:00:03", "C4:4F:33:00:00:04");
        // Only the first meter's password is flagged to be saved, so only it may be uploaded.
        MyDevices.getInstance().changePasswordDevice("C4:4F:33:00:00:03", 4321, true);
        MyDevices.getInstance().changePasswordDevice("C4:4F:33:00:00:04", 5678, false);

        // The connectivity broadcast triggers the upload. The wait ends once the flagged meter is
        // no longer marked to be saved.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the password saved", () -> !MyDevices.getInstance().getDevice("C4:4F:33:00:00:03").isShouldBeSaved());
        assertEquals(1, service.requests.size());
        assertEquals("InsertMeterPassword", service.requests.get(0).getString("RequestedOperation"));
        // 855638019 is 0x33000003, the same digits as the address's last four bytes 33:00:00:03.
        assertEquals("{\"email\":\"user@example.com\",\"ID\":\"855638019\",\"password\":\"4321\"}",
                service.requests.get(0).getString("OperationInput"));
    }
}
