/*
 * Drives the scan screen's About and Language menu items, starting each test in the state a
 * completed login leaves the app in. Choosing Hebrew is checked three ways. The first is the saved
 * preference and the second is the screen redrawn at once, right to left. The third is a later
 * start where App.onCreate reapplies the saved language over the phone's English.
 */
package uk.co.gardaza.btlescan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class AboutAndLanguageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<ScanActivity> scan;

    @Before
    public void openTheScanScreenAsALoginLeavesIt() {
        // Stores the login with level 3 and an expiry that never passes, and gives the controller
        // the same rights, before the screen opens.
        SharedPreferencesManager.setUserNamePassword(context, "user@example.com", "secret", 3, Long.MAX_VALUE);
        App.niskoDeviceController().updatePermissions(3, Long.MAX_VALUE);
        scan = Robolectric.buildActivity(ScanActivity.class, new Intent(context, ScanActivity.class)).setup();
    }

    @After
    public void closeTheScanScreen() {
        // Takes the screen through its whole teardown so nothing stays running into the next test.
        scan.pause().stop().destroy();
    }

    @Test
    public void aboutShowsTheTextAndTheManifestVersion() {
        shadowOf(scan.get()).clickMenuItem(R.id.menu_about);
        // Running the main looper lets the posted dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The version follows the about text after a blank line and two spaces.
        assertEquals(context.getString(R.string.about_dialog_text) + "\n\n" + context.getString(R.string.version) + "  1.0",
                ((TextView) shadowOf(dialog).getView()).getText().toString());
    }

    @Test
    public void hebrewIsSavedShownRightToLeftAndAppliedAtTheNextStart() {
        shadowOf(scan.get()).clickMenuItem(R.id.menu_language);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Hebrew", shadowOf(chooser).getItems()[1]);
        shadowOf(chooser).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        // "iw" is the code Java's Locale uses for Hebrew.
        assertEquals("iw", SharedPreferencesManager.getStringByKey(context, Consts.DEFAULT_LANGUAGE));
        TextView empty = scan.get().findViewById(android.R.id.empty);
        assertEquals("לא נמצאו מונים", empty.getText().toString());
        assertTrue(empty.isLayoutRtl());
        assertEquals("מוני BLE", scan.get().getTitle().toString());

        // A new start begins in the phone's language; App.onCreate applies the saved one.
        RuntimeEnvironment.setQualifiers("en");
        // Under English qualifiers the resource is English again, so the saved choice is not yet
        // in force until onCreate runs.
        assertEquals("No meters found", context.getString(R.string.no_meters));
        ((App) context).onCreate();
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login button's label is Hebrew, so the saved language took effect for the new
        // screen.
        assertEquals("כניסה", ((TextView) login.findViewById(R.id.bLogin)).getText().toString());
    }
}
