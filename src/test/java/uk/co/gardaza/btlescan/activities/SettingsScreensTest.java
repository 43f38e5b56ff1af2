/*
 * Robolectric tests read a simulated meter's settings into the device, flow control, general
 * settings, device parameter and alert screens, edit them through fields, dialogs, spinners and
 * switches, and check the exact frames the app writes back. deviceScreen seeds the meter's kept
 * frames and opens it as my meter; further screens are reached by a tap or by menuItem followed by
 * app.next. Writes go through setAndWaitFor, which waits for the result toast, and sent picks the
 * last written frame by its first byte, so assertions compare whole 20-byte frames.
 */
package uk.co.gardaza.btlescan.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.AppState.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import uk.co.gardaza.btlescan.AppState;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.dialogs.FlowDialog;
import uk.co.gardaza.btlescan.host.Meter;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Rule
    public AppState app = new AppState();
    private final Context context = RuntimeEnvironment.getApplication();

    private Meter meter;

    /**
     * Builds a 20-byte frame from the given leading values, each cast to a byte so values above
     * 127 such as 0xF4 wrap negative; unset bytes stay zero, and more than 20 values would throw
     * an index exception.
     */
    private static byte[] frame(int... start) {
        byte[] frame = new byte[20];
        for (int i = 0; i < start.length; i++)
            frame[i] = (byte) start[i];
        return frame;
    }

    /**
     * A meter in m3 and m3/h with factor 1 holding its settings (flows in meter units: 1000000 is
     * 3.6 m3/h), saved in my meters, tapped on the scan screen by a technician, its data read.
     */
    private DeviceControlActivity deviceScreen() throws Exception {
        meter = new Meter("C4:4F:33:00:00:03", "NBLEW");
        meter.id = 7654321;
        meter.units = 0x11;
        meter.factor = 5;
        meter.password = 1234;
        // base gear 1300, gears 5, -3, 0, flows 3.6, 7.2, 18 m3/h
        meter.kept.put(3, frame(3, 0x14, 5, 0, 0, 5, -3, 0, 0x40, 0x42, 0x0F, 0, 0x80, 0x84, 0x1E, 0, 0x40, 0x4B, 0x4C, 0));
        // factor 1.0, m3/h and m3, pulses 2 and 3, width 100, low display 2 and counting, cw 123456,
        // ccw 789, status 0x0100, delta 10, log every 60, version 5, hardware 2
        meter.kept.put(4, frame(4, 5, 0x11, 0x32, 100, 0, 5, 0x40, 0xE2, 1, 0, 0x15, 3, 0, 1, 10, 60, 5, 0, 2));
        // error flags 3, back flow 500 (0.5 m3), leak search 30, reset 12, max flow 18 m3/h, its
        // delay 20, tilt 5, shock 40, qmin 1.8 m3/h, mask 0xFF
        meter.kept.put(5, frame(5, 3, 0, 0xF4, 1, 30, 12, 0x40, 0x4B, 0x4C, 0, 20, 5, 40, 0x20, 0xA1, 7, 0, 0xFF, 0));
        // 300 s delays, min 3.6 m3/h closing (2) with alert, max 18 m3/h closing (1) with alert
        meter.kept.put(14, frame(14, 0x2C, 1, 0x2C, 1, 0x40, 0x42, 0x0F, 0, 0x2C, 1, 0x82, 0x40, 0x4B, 0x4C, 0, 0x2C, 1, 0x81, 0));
        // Opens the meter through app.openMyMeter with 4, then waits for the retrieval toast, so
        // the screen is returned only after its data read has been reported.
        meter.advertise();
        DeviceControlActivity screen = app.openMyMeter(meter, 4);
        waitFor("the meter's data read reported", () -> screen.getString(R.string.msg_retr_succsess).equals(ShadowToast.getTextOfLatestToast()));
        return screen;
    }

    /** The screen a menu item of this screen opens (its own menu, as the action bar shows it). */
    private Intent menuItem(Activity screen, int item) {
        // The PopupMenu is used only to get a Menu to fill; the item must be visible before it is
        // selected, and peekNextStartedActivity leaves the started intent queued instead of
        // consuming it.
        Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
        screen.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(item).isVisible());
        screen.onOptionsItemSelected(menu.findItem(item));
        return shadowOf(screen).peekNextStartedActivity();
    }

    private GeneralSettingActivity generalSettings() throws Exception {
        DeviceControlActivity screen = deviceScreen();
        // The technician item opens the general settings, which app.next returns as the following
        // screen.
        menuItem(screen, R.id.menu_tech);
        return app.next(screen);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types the text a key at a time, as the field's range filter meets it. */
    private static void type(Activity screen, int id, String text) {
        // Each key is appended on its own so the field's input filter sees every step; a key that
        // would leave the range is refused, so typing 300 into the log interval leaves 30.
        EditText field = screen.findViewById(id);
        field.setText("");
        for (char key : text.toCharArray())
            field.getText().append(key);
    }

    /** Taps the screen's Set button, answers yes to its confirmation and waits for the meter's answer as a toast. */
    private void setAndWaitFor(Activity screen, int report) {
        // FIND_VIEWS_WITH_TEXT matches ignoring case and as a substring, so only views whose text
        // equals the set label exactly are clicked.
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(R.string.set), View.FIND_VIEWS_WITH_TEXT);
        for (View button : found)
            if (((TextView) button).getText().toString().equals(screen.getString(R.string.set)))
                button.performClick();
        // The confirmation's positive button sends the write; the wait passes only once the latest
        // toast equals the given report string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen.getString(report), () -> screen.getString(report).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The dialog a field of the device parameters opened. */
    private static FlowDialog dialog(Activity screen) {
        // Idling the main looper lets the pending fragment transaction run, so the lookup finds a
        // newly shown dialog or, once it has closed, returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return (FlowDialog) screen.getFragmentManager().findFragmentByTag("dialogFragment");
    }

    /** The last frame the app wrote to the meter with this opcode. */
    private byte[] sent(int opcode) {
        // Keeps the last received frame whose first byte matches; opcodes are passed as negative
        // ints and cast the same way, so -114 matches a first byte of 0x8E. Returns null when none
        // matches.
        byte[] last = null;
        for (byte[] frame : meter.received)
            if (frame[0] == (byte) opcode)
                last = frame;
        return last;
    }

    @Test
    public void flowControlShowsTheMeterLimitsAndWritesNewOnesFromNominalAndPercentages() throws Exception {
        DeviceControlActivity screen = deviceScreen();
        // Tapping the flow control row opens FlowControlActivity; its values are polled because
        // they appear after the screen starts.
        screen.findViewById(R.id.flow_control_layout).performClick();
        FlowControlActivity flow = app.next(screen);
        waitFor("the meter's limits shown", () -> text(flow, R.id.tvMax).equals("18.0"));
        assertEquals("3.6", text(flow, R.id.tvMin));
        assertEquals("M3H", text(flow, R.id.tvType));
        assertEquals("5", text(flow, R.id.edtTimetoAlert));
        assertTrue(((Switch) flow.findViewById(R.id.box_MinFlow_op)).isChecked());

        // Nominal 10 with min 20 and max 50 gives limits 8.0 and 15.0, that is 10 less 20 % and 10
        // plus 50 %; typing 120 into min leaves 12 because the third key would leave the field's
        // range.
        type(flow, R.id.edtNominal, "10");
        type(flow, R.id.edtMin, "120");
        assertEquals("12", text(flow, R.id.edtMin));
        type(flow, R.id.edtMin, "20");
        type(flow, R.id.edtMax, "50");
        assertEquals("8.0", text(flow, R.id.tvMin));
        assertEquals("15.0", text(flow, R.id.tvMax));
        type(flow, R.id.edtTimetoAlert, "10");
        ((Switch) flow.findViewById(R.id.box_MinFlow_op)).setChecked(false);

        // Muting the meter makes the first write end with the failure toast; after unmuting, the
        // second write must be accepted, and sent checks only that last frame.
        meter.mute = true;
        setAndWaitFor(flow, R.string.msg_flow_limits_failed);
        meter.mute = false;
        setAndWaitFor(flow, R.string.msg_flow_control_accepted);
        // 600 s delays, min 8 m3/h keeping its closing (2) and alert, max 15 m3/h not closing with alert
        assertArrayEquals(frame(-114, 0x58, 2, 0x58, 2, 0x8E, 0xE8, 0x21, 0, 0x58, 2, 0x82,
                0x0A, 0x94, 0x3F, 0, 0x58, 2, 0x80, 0), sent(-114));
    }

    @Test
    public void generalSettingsShowTheMeterSettingsWriteTheChangedOnesAndItsMenuOpensTheOtherScreens() throws Exception {
        GeneralSettingActivity general = generalSettings();
        // Version 5 and hardware 2 from the kept frame are expected to show together as "5.2".
        waitFor("the meter's settings shown", () -> text(general, R.id.ver).equals("5.2"));
        assertEquals(1.0, ((Spinner) general.findViewById(R.id.sFactor)).getSelectedItem());
        assertEquals("M3H", ((Spinner) general.findViewById(R.id.sFlowUnit)).getSelectedItem());
        assertEquals(2, ((Spinner) general.findViewById(R.id.sPulse_One)).getSelectedItem());
        assertEquals(3, ((Spinner) general.findViewById(R.id.sPulse_Tow)).getSelectedItem());
        assertEquals(2, ((Spinner) general.findViewById(R.id.sLowDisplaySpinner)).getSelectedItem());
        assertEquals("123456", text(general, R.id.edtcw));
        assertEquals("789", text(general, R.id.edtccw));
        assertTrue(((Switch) general.findViewById(R.id.swCountDir)).isChecked());

        ((Spinner) general.findViewById(R.id.sFlowUnit)).setSelection(1);
        type(general, R.id.edtLogInter, "300");
        assertEquals("30", text(general, R.id.edtLogInter));
        ((Switch) general.findViewById(R.id.swResetStatus)).setChecked(true);
        setAndWaitFor(general, R.string.msg_general_accep);
        // GPM (2) over m3 (1), the status reset, the rest as read
        assertArrayEquals(frame(-124, 5, 0x21, 0x32, 100, 0, 5, 0x40, 0xE2, 1, 0, 0x15, 3, 0, 0, 10, 30, 5, 0, 2),
                sent(-124));

        // Each menu item is checked only through the class of the intent it starts.
        assertEquals(DeviceParamsActivity.class.getName(), menuItem(general, R.id.menu_device_params).getComponent().getClassName());
        assertEquals(AlertConfigActivity.class.getName(), menuItem(general, R.id.menu_device_alerts_config).getComponent().getClassName());
        assertEquals(ApnConfigActivity.class.getName(), menuItem(general, R.id.apn_menu).getComponent().getClassName());
        assertEquals(CalibConfigActivity.class.getName(), menuItem(general, R.id.calib_menu).getComponent().getClassName());
    }

    @Test
    public void deviceParamsShowTheMeterGearsAndFlowsTakeInRangeValuesFromTheirDialogsAndSendThem() throws Exception {
        GeneralSettingActivity general = generalSettings();
        menuItem(general, R.id.menu_device_params);
        DeviceParamsActivity params = app.next(general);
        waitFor("the meter's parameters shown", () -> text(params, R.id.flow3).endsWith(" ->\t18"));
        assertEquals(params.getString(R.string.base_gear) + " ->\t1300", text(params, R.id.baseGear));
        assertEquals(params.getString(R.string.gear2) + " ->\t-3", text(params, R.id.gear2));
        assertEquals(params.getString(R.string.flow1) + " ->\t3.6", text(params, R.id.flow1));

        // Gear 1 is edited in a FlowDialog: 64 lies outside -63 to 63, so OK clears the field and
        // the hint shows the range; -7 is then accepted, shown on the row, and the dialog closes.
        params.findViewById(R.id.gear1).performClick();
        FlowDialog dialog = dialog(params);
        EditText number = dialog.getView().findViewById(R.id.flow_number);
        number.setText("64");
        dialog.getView().findViewById(R.id.ok_flow).performClick();
        assertEquals("", number.getText().toString());
        assertEquals("Between -63.0 and 63.0", number.getHint().toString());
        number.setText("-7");
        dialog.getView().findViewById(R.id.ok_flow).performClick();
        assertEquals(params.getString(R.string.gear1) + " ->\t-7", text(params, R.id.gear1));
        assertNull(dialog(params));

        params.findViewById(R.id.flow2).performClick();
        FlowDialog flowDialog = dialog(params);
        ((EditText) flowDialog.getView().findViewById(R.id.flow_number)).setText("9");
        flowDialog.getView().findViewById(R.id.ok_flow).performClick();
        // This screen writes through its own send_params button, so the accepted toast is awaited
        // here rather than through setAndWaitFor.
        params.findViewById(R.id.send_params).performClick();
        waitFor("accepted", () -> params.getString(R.string.msg_params_accep).equals(ShadowToast.getTextOfLatestToast()));
        // gear 1 -7, flow 2 9 m3/h (2500000), the rest as read
        assertArrayEquals(frame(-125, 0x14, 5, 0, 0, -7, -3, 0, 0x40, 0x42, 0x0F, 0, 0xA0, 0x25, 0x26, 0, 0x40, 0x4B, 0x4C, 0),
                sent(-125));
    }

    @Test
    public void alertConfigurationShowsTheMeterAlertsAndWritesTheEditedOnes() throws Exception {
        GeneralSettingActivity general = generalSettings();
        menuItem(general, R.id.menu_device_alerts_config);
        AlertConfigActivity alerts = app.next(general);
        waitFor("the meter's alerts shown", () -> text(alerts, R.id.edtqmin).equals("1.8"));
        assertEquals("0.5", text(alerts, R.id.edtback_flow_threshold));
        assertEquals("18.0", text(alerts, R.id.edtmax_flow_rate));
        assertEquals("12", text(alerts, R.id.edtreset_alert_time));
        assertEquals("255", text(alerts, R.id.edtmask_alert));
        assertEquals("M3H", text(alerts, R.id.mfrUnit));

        // Reset time 300 is cut to 30 by the range filter and max flow 9 replaces 18; these two
        // are the only fields changed in the written frame.
        type(alerts, R.id.edtreset_alert_time, "300");
        assertEquals("30", text(alerts, R.id.edtreset_alert_time));
        type(alerts, R.id.edtmax_flow_rate, "9");
        setAndWaitFor(alerts, R.string.msg_alert_config_acc);
        // reset after 30, max flow 9 m3/h (2500000), the rest as read
        assertArrayEquals(frame(-123, 3, 0, 0xF4, 1, 30, 30, 0xA0, 0x25, 0x26, 0, 20, 5, 40, 0x20, 0xA1, 7, 0, 0xFF, 0),
                sent(-123));
    }
}
