/*
 * Exercises the technician settings screens against a simulated meter: the APN screen, the
 * calibration screen and the device naming screen, each reached from the device screen's menus.
 * The helpers share the meter and device fields that openMyMeter sets, so it must run first;
 * settings then walks the technician menu to the general settings screen and on to the chosen
 * item. Results are checked on both sides: the frames the meter received, found with last or
 * meter.got, and the toasts and fields on screen. The naming test also runs the account service,
 * which records each JSON request the app sends.
 */
package uk.co.gardaza.btlescan.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.AppState.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.host.AccountService;
import uk.co.gardaza.btlescan.host.Meter;

@RunWith(RobolectricTestRunner.class)
public class MeterSettingsTest {
    @Rule
    public AppState app = new AppState();
    private final Context context = RuntimeEnvironment.getApplication();
    private final NiskoDeviceController controller = App.niskoDeviceController();

    private Meter meter;
    private DeviceControlActivity device;

    /** A technician opens his meter, saved with its password, from the scan screen and its data is read. */
    private void openMyMeter(int password) throws Exception {
        meter = new Meter("C4:4F:33:00:00:05", "NBLEW");
        meter.id = 7654321;
        meter.password = password;
        meter.label = "Garden";
        meter.advertise();
        device = app.openMyMeter(meter, 4);
    }

    /** The screen the general settings' menu item opens. */
    private <T extends Activity> T settings(int item) throws Exception {
        // Each step opens the next screen, which app.next returns; the generic type is whatever
        // screen the chosen item opens, and it is not checked.
        shadowOf(device).clickMenuItem(R.id.menu_tech);
        GeneralSettingActivity general = app.next(device);
        shadowOf(general).clickMenuItem(item);
        return app.next(general);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Lets the screen's delayed refreshes, which rewrite its fields, run out. */
    private static void settle() {
        // This is wall-clock time, not looper time: waitFor is polled until half a second has
        // passed.
        long end = System.currentTimeMillis() + 500;
        waitFor("the screen refreshed", () -> System.currentTimeMillis() > end);
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button's click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean toasted(Activity screen, int message) {
        // String.valueOf turns a missing toast into the text null, so the absence of a toast
        // compares as false rather than throwing; trim drops padding around the message.
        return screen.getString(message).equals(String.valueOf(ShadowToast.getTextOfLatestToast()).trim());
    }

    /** The frame the app wrote last that begins with this opcode. */
    private byte[] last(int op) {
        // Scans every received frame and keeps the latest match, so it returns null if the opcode
        // was never sent; the int is cast to byte so negative opcodes such as -110 compare equal.
        byte[] found = null;
        for (byte[] frame : meter.received)
            if (frame.length > 0 && frame[0] == (byte) op)
                found = frame;
        return found;
    }

    @Test
    public void apnIsReadInTwoPartsWrittenInTwoAndGsmChecked() throws Exception {
        openMyMeter(1234);
        meter.apn = "internet.provider.example.net";
        meter.gsm = true;
        ApnConfigActivity screen = settings(R.id.apn_menu);

        // The APN is read with two requests, 17 and 18, and their parts are joined in the field.
        screen.findViewById(R.id.readApn).performClick();
        waitFor("the APN read", () -> text(screen, R.id.edtApn).equals("internet.provider.example.net"));
        assertTrue(meter.got(17) && meter.got(18));
        // Waiting out the screen's refreshes keeps them from overwriting the text typed next.
        settle();

        ((EditText) screen.findViewById(R.id.edtApn)).setText("web.operator.example.org.il");
        // onSetClicked is called directly with no view, and asks for confirmation before sending.
        screen.onSetClicked(null);
        confirm();
        // The part with opcode -110 is sent after the first part, so its arrival together with the
        // accepted toast marks both parts done.
        waitFor("both parts accepted", () -> last(-110) != null && toasted(screen, R.string.msg_general_accep));
        // The 27-character APN is split at 19 characters: the first frame carries
        // web.operator.exampl in bytes 1 to 19, and the second carries the remaining e.org.il,
        // padded, hence the trim.
        assertEquals("web.operator.exampl", new String(last(-111), 1, 19, StandardCharsets.US_ASCII));
        assertEquals("e.org.il", new String(last(-110), 1, 19, StandardCharsets.US_ASCII).trim());

        screen.GSMCheck(null);
        waitFor("the GSM broadcast checked", () -> text(screen, R.id.checkStat).equals("GSM BROADCAST SUCCESS"));
        // The GSM check writes this frame and then request 13 before the screen reports success.
        assertTrue(meter.got(-127, 1, 1, 1, 1, 1, 1) && meter.got(13, 1));
    }

    @Test
    public void eachCalibrationModeTheChannelTheValveAndBridgeModeReachTheMeter() throws Exception {
        openMyMeter(1234);
        CalibConfigActivity screen = settings(R.id.calib_menu);
        // The reference flow showing 0 marks the calibration as read from the meter.
        waitFor("the calibration shown", () -> text(screen, R.id.edtRefFlow).equals("0"));
        ((EditText) screen.findViewById(R.id.edtRefFlow)).setText("70000");
        EditText index = screen.findViewById(R.id.edtIndex);
        // 256 is refused and the field is blanked, since the index must fit in one byte; 5 is
        // kept.
        index.setText("256");
        assertEquals("", index.getText().toString());
        index.setText("5");
        ((EditText) screen.findViewById(R.id.edtDelta)).setText("3");
        Spinner mode = screen.findViewById(R.id.sMode);
        // These are the mode codes for the spinner's first five positions, in order; after each
        // save the controller's stored mode must match.
        int[] codes = {20, 30, 1, 40, 50};
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            mode.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            screen.findViewById(R.id.save).performClick();
            waitFor("mode " + code + " accepted", () -> controller.getNiskoDeviceCalibConfig().getMode() == code
                    && toasted(screen, R.string.msg_general_accep));
        }
        // In the last calibration frame, reference flow 70000 is 0x00011170, sent as four bytes
        // low first (0x70, 0x11, 1, 0), followed by index 5, delta 3 and mode 50, the last mode
        // saved.
        assertArrayEquals(new byte[]{-109, 0x70, 0x11, 1, 0, 5, 3, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, last(-109));

        // Positions 5, 6 and 7 make the save button send the channel, the valve and the bridge
        // respectively.
        mode.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.edtChannel)).setText("12");
        screen.findViewById(R.id.save).performClick();
        waitFor("the channel sent", () -> last(-108) != null);
        // The channel goes out as ASCII text in bytes 1 to 19, padded.
        assertEquals("12", new String(last(-108), 1, 19, StandardCharsets.US_ASCII).trim());

        mode.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.edtValveStatus)).setText("1");
        ((EditText) screen.findViewById(R.id.edtValveto)).setText("300");
        screen.findViewById(R.id.save).performClick();
        waitFor("the valve accepted", () -> toasted(screen, R.string.msg_pro_immi_accepted));
        // Valve status 1 is followed by 300 as 0x012C, low byte first.
        assertTrue(meter.got(-106, 1, 0x2C, 1));

        mode.setSelection(7);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.edtBridge)).setText("1a ff zz");
        screen.findViewById(R.id.save).performClick();
        // The bridge text holds two hex bytes and one invalid token; the screen shows the meter's
        // answer as a bracketed list of hex bytes beginning fa, 1a, ff and then zeros.
        waitFor("the meter's answer shown", () -> text(screen, R.id.tv_resp).startsWith("[fa, 1a, ff, 00, 00,"));
    }

    @Test
    public void theMeterIsRenamedItsPasswordChangedUploadedAndRecoveredAndItsIdScanned() throws Exception {
        // The service starts with one account, and its setup requests are cleared so the list
        // counts only what the screen sends.
        AccountService service = AccountService.start();
        service.add("user@example.com", "secret", "");
        service.requests.clear();
        // 65535 is the meter's first password, so saving asks for the meter ID.
        openMyMeter(65535);
        shadowOf(device).clickMenuItem(R.id.settings);
        NameDeviceActivity screen = app.next(device);
        waitFor("the name shown", () -> text(screen, R.id.edtName).equals("Garden") && text(screen, R.id.edtPassword).equals("65535"));
        settle();
        screen.findViewById(R.id.forgotB).performClick();
        // No password is stored on the service yet, so recovery fails.
        waitFor("no password to recover yet", () -> toasted(screen, R.string.recovering_pass_failed));

        // With the meter's first password the ID is asked for, here from the QR code on the meter.
        screen.findViewById(R.id.save).performClick();
        assertEquals(screen.getString(R.string.insert_id_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The barcode scanner is registered with the package manager so the scan button's intent
        // resolves and its started activity can be captured.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(scanner, scan);
        screen.findViewById(R.id.scanB).performClick();
        Intent scanning = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(scanning, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", " 7654321\n").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("7654321", text(screen, R.id.mId));

        ((EditText) screen.findViewById(R.id.edtPassword)).setText("12345");
        // 12345 is turned away after the confirmation, with the name-and-password toast.
        screen.findViewById(R.id.save).performClick();
        confirm();
        assertEquals(screen.getString(R.string.toast_enter_name_pass_correct), ShadowToast.getTextOfLatestToast());
        // typed just before saving, as a refresh of the screen shows the meter's values again
        ((EditText) screen.findViewById(R.id.edtName)).setText("Orchard");
        ((EditText) screen.findViewById(R.id.edtPassword)).setText("4321");
        screen.findViewById(R.id.save).performClick();
        confirm();
        // Two requests are expected after the clear, with the upload second; the device's save
        // flag clearing marks the upload as done.
        waitFor("the password uploaded", () -> service.requests.size() == 2 && !MyDevices.getInstance().getDevice(meter.address).isShouldBeSaved());
        assertEquals(4321, meter.password);
        assertEquals("Orchard", meter.label);
        assertEquals(4321, MyDevices.getInstance().getDevice(meter.address).getPassword());
        assertEquals("Orchard", MyDevices.getInstance().getDevice(meter.address).getDeviceName());
        JSONObject upload = service.requests.get(1);
        assertEquals("InsertMeterPassword", upload.getString("RequestedOperation"));
        // The upload carries the account email, the meter ID and the new password, all as strings.
        assertEquals(new JSONObject().put("email", "user@example.com").put("ID", "7654321").put("password", "4321").toString(),
                new JSONObject(upload.getString("OperationInput")).toString());

        // A wrong stored password of 1 makes the forgot button fetch the uploaded 4321 back from
        // the service.
        MyDevices.getInstance().changePasswordDevice(meter.address, 1, false);
        screen.findViewById(R.id.forgotB).performClick();
        waitFor("the meter password recovered", () -> MyDevices.getInstance().getDevice(meter.address).getPassword() == 4321);
        assertEquals("4321", text(screen, R.id.edtPassword));
    }
}
